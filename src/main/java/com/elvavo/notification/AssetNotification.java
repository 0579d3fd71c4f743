/*
 * Wraps a notification about a shared asset and classifies it once, in the constructor.
 * resourceType decides between animation, sticker and voice sticker. Only when none of those match
 * does resourceNetwork pick youku, youtube or itunes, each stored as a remote resource. The
 * getters return the stored classification, while the resource id is read from the attributes on
 * every call.
 */
package com.elvavo.notification;

import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.EmbeddedResource;

public class AssetNotification extends IMNotification {
	private IM800Message.MessageContentType contentType;
	private EmbeddedResource.ResourceType resourceType;
	private EmbeddedResource.ResourceNetwork resourceNetwork;
	
	public AssetNotification(final DefaultElvavoNotification notification) {
		super(notification);
		
		// Both lookups pass null as the fallback key, so only these exact names are consulted. A
		// missing attribute yields null, and equalsIgnoreCase with a null argument returns false,
		// so that attribute matches no branch.
		final String reqResourceType = notification.getStringAttribute("resourceType", null);
		final String reqResourceNetwork = notification.getStringAttribute("resourceNetwork", null);
		
		// Matching ignores case, and the first branch that matches wins. For example, resourceType
		// "Sticker" with resourceNetwork "youtube" gives sticker content and leaves
		// resourceNetwork null.
		if(EmbeddedResource.ResourceType.animation.name().equalsIgnoreCase(reqResourceType)) {
			contentType = IM800Message.MessageContentType.animation;
			resourceType = EmbeddedResource.ResourceType.animation;
		} else if(EmbeddedResource.ResourceType.sticker.name().equalsIgnoreCase(reqResourceType)) {
			contentType = IM800Message.MessageContentType.sticker;
			resourceType = EmbeddedResource.ResourceType.sticker;
		} else if(EmbeddedResource.ResourceType.voice_sticker.name().equalsIgnoreCase(reqResourceType)) {
			contentType = IM800Message.MessageContentType.voice_sticker;
			resourceType = EmbeddedResource.ResourceType.voice_sticker;
		} else if(EmbeddedResource.ResourceNetwork.youku.name().equalsIgnoreCase(reqResourceNetwork)) {
			contentType = IM800Message.MessageContentType.youku;
			resourceType = EmbeddedResource.ResourceType.remote;
			resourceNetwork = EmbeddedResource.ResourceNetwork.youku;
		} else if(EmbeddedResource.ResourceNetwork.youtube.name().equalsIgnoreCase(reqResourceNetwork)) { 
			contentType = IM800Message.MessageContentType.youtube;
			resourceType = EmbeddedResource.ResourceType.remote;
			resourceNetwork = EmbeddedResource.ResourceNetwork.youtube;
		} else if(EmbeddedResource.ResourceNetwork.itunes.name().equalsIgnoreCase(reqResourceNetwork)) { 
			contentType = IM800Message.MessageContentType.itunes;
			resourceType = EmbeddedResource.ResourceType.remote;
			resourceNetwork = EmbeddedResource.ResourceNetwork.itunes;
		}
	}
	
	public String getResourceId() {
		return notification.getStringAttribute("resourceId", null);
	}
	
	public EmbeddedResource.ResourceType getResourceType() {
		return resourceType;
	}

	public EmbeddedResource.ResourceNetwork getResourceNetwork() {
		return resourceNetwork;
	}
	
	/**
	 * Returns null when the constructor matched neither attribute, since contentType is then never
	 * assigned.
	 */
	@Override
	public IM800Message.MessageContentType getMessageType() {
		return contentType;
	}

	@Override
	public String genMessageBody() {
		return null;
	}
}

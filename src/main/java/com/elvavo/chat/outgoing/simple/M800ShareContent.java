/*
 * Describes an outgoing share of remote media from one of three networks, together with a map of
 * string attributes. The Builder copies the attribute map, and its validate step requires both the
 * share type and the map to be non-null. applyTo runs the base content logic and maps the share
 * type to a content type and a resource network with matching names. It then turns each map entry
 * into an AttributeExtension inside an EmbeddedResourceMetadata and attaches a remote
 * EmbeddedResource holding that metadata.
 */
package com.elvavo.chat.outgoing.simple;

import com.google.common.base.Preconditions;
import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.outgoing.M800MessageContent;
import com.elvavo.chat.outgoing.OutgoingMessageModule;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.EmbeddedResourceMetadata;

import java.util.HashMap;
import java.util.Map;

public class M800ShareContent extends M800MessageContent {

    public enum ShareType {
        YOUTUBE,
        YOUKU,
        ITUNES
    }

    private ShareType shareType;
    /**
     * Holds the builder's own HashMap copy, so later changes to the caller's map do not reach this
     * content.
     */
    private Map<String, String> attributes;

    private M800ShareContent() {

    }

    @Override
    public void applyTo(ElvavoMessage message, OutgoingMessageModule module) {
        super.applyTo(message, module);
        EmbeddedResource.ResourceNetwork resourceNetwork = null;
        IM800Message.MessageContentType contentType = null;
        // Each ShareType picks a network and a content type of the same name. For example, YOUKU
        // selects the youku network and the youku content type.
        switch (shareType) {
            case YOUTUBE:
                resourceNetwork = EmbeddedResource.ResourceNetwork.youtube;
                contentType = IM800Message.MessageContentType.youtube;
                break;
            case YOUKU:
                resourceNetwork = EmbeddedResource.ResourceNetwork.youku;
                contentType = IM800Message.MessageContentType.youku;
                break;
            case ITUNES:
                resourceNetwork = EmbeddedResource.ResourceNetwork.itunes;
                contentType = IM800Message.MessageContentType.itunes;
                break;
        }
        message.setContentType(contentType);
        // Every map entry becomes one attribute, and an empty map yields metadata with no
        // attributes. Iteration follows HashMap order, which need not match the caller's insertion
        // order.
        EmbeddedResourceMetadata embeddedResourceMetadata = new EmbeddedResourceMetadata();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            embeddedResourceMetadata.addAttribute(new AttributeExtension(entry.getKey(), entry.getValue()));
        }
        // Unlike an asset, a share has no id or URL of its own. It is typed remote and described
        // by its network plus the metadata attributes.
        EmbeddedResource embeddedResource = new EmbeddedResource(EmbeddedResource.ResourceType.remote, resourceNetwork);
        embeddedResource.setMetadata(embeddedResourceMetadata);
        message.setEmbeddedResource(embeddedResource);
    }

    @Override
    public boolean isTextOnly() {
        return false;
    }

    public static class Builder extends M800MessageContent.BaseBuilder<M800ShareContent, Builder> {
        public Builder() {
            super(new M800ShareContent());
        }

        public Builder setShareType(ShareType shareType) {
            this.content.shareType = shareType;
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            // new HashMap throws NullPointerException for a null map. A null therefore reaches
            // validate only if this setter is never called.
            this.content.attributes = new HashMap<>(attributes);
            return this;
        }

        @Override
        protected void validate() {
            super.validate();
            // Both fields are dereferenced in applyTo: the type by the switch and the map by the
            // loop.
            Preconditions.checkNotNull(content.shareType);
            Preconditions.checkNotNull(content.attributes);
        }
    }
}

/*
 * Parses message extensions for every MessageElementType. register() adds a provider for each
 * type's element name and namespace. parseExtension then looks up the type of the parser's current
 * element and hands the parser to the matching element class. Types that share one class, such as
 * the receipts and chat states, pass the type along so the class can tell them apart. A type
 * without a case is logged as an error and yields null.
 */
package com.elvavo.channel.provider;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.Delay;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.GroupLeft;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupRoles;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.packet.element.SMSReceipt;
import com.elvavo.chat.packet.element.Tags;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoMessageProvider implements PacketExtensionProvider {
	private static final String logTag = "ElvavoMessageProvider";
	
	public static void register() {
		//register all pair of <element_name, namespace>
		for(MessageElementType type: MessageElementType.values()) {
			// A fresh provider is made per type; none holds state, since parseExtension reads only
			// the parser and the static log tag.
			ProviderManager.addExtensionProvider(type.getName(), type.getNamespace(), new ElvavoMessageProvider());
		}
	}


	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// The type comes from the element the parser sits on when Smack calls in, so the cases
		// need no name checks of their own.
		MessageElementType type = MessageElementType.fromNameAndNamespace(parser.getName(), parser.getNamespace());
		BaseElvavoExtension pe = null;

		switch (type) { 
		case TAGS:
			pe = new Tags(parser);
			break;
		case SERVER_RECEIPT:
		// Five receipt and request types share MessageReceipt, which receives the type to keep
		// them apart.
		case CLIENT_RECEIPT:
		case DISPLAYED_RECEIPT:
		case CLIENT_REQUEST:
		case SERVER_REQUEST:
			pe = new MessageReceipt(type, parser);
			break;
		case SMS_RECEIPT:
			pe = new SMSReceipt(parser);
			break;
		case ELVAVO_IDENTITY:
			pe = new ElvavoIdentity(parser);
			break;
		case XMPP_DELAY:
			pe = new Delay(parser);
			break;
		case CHATSTATES_ACTIVE:
		// The five chat-state types share ChatState in the same way, each passing its own type.
		case CHATSTATES_INACTIVE:
		case CHATSTATES_COMPOSING:
		case CHATSTATES_PAUSED:
		case CHATSTATES_GONE:
			pe = new ChatState(type, parser);
			break;
		case GROUP_JOINED:
			pe = new GroupJoined(parser);
			break;
		case GROUP_LEFT:
			pe = new GroupLeft(parser);
			break;
		case GROUP_PROPERTIES:
			pe = new GroupProperties(parser);
			break;
		case GROUP_ROLES:
			pe = new GroupRoles(parser);
			break;
		// Both incoming and plain group elements parse into ChatGroup without the type, so the
		// result does not record which of the two arrived.
		case GROUP_INCOMING:
			pe = new ChatGroup(parser);
			break;
		case GROUP:
			pe = new ChatGroup(parser);
			break;
		case EMBEDDED_DATA:
			pe = new EmbeddedData(parser);
			break;
		case EMBEDDED_FILE:
			pe = new EmbeddedFile(parser);
			break;
		case XMPP_GEOLOC:
			pe = new GeoLoc(parser);
			break;
		case XMPP_NICK:
			pe = new Nick(parser);
			break;
		case EPHEMERAL:
			pe = new Ephemeral(parser);
			break;
		case EMBEDDED_RESOURCE:
			pe = new EmbeddedResource(parser);
			break;
		case FEATURE:
			pe = new FeatureExtension(parser);
			break;
		case CUSTOM_JOINED:
			pe = new CustomJoined(parser);
			break;
		case INQUIRY_TERMINATED:
			pe = new InquiryTerminated(parser);
			break;
		case RECORD:
			pe = new Record(parser);
			break;
		default:
			// pe stays null here, so Smack gets no extension object for this element.
			Log.error(logTag, "Serious Error! Cannot parse this extension:" + type.getName() + ":" + type.getNamespace());
			break;
		}

		return pe;
	}
}

/*
 * Models one roster entry and its attached contacts, and turns them into the XML carried in a
 * roster packet. An item holds a jid, subscription, flags and a collection of RosterContact
 * subclasses. buildXml writes the item element and places inside it each contact's own buildXml
 * output and the profile extension's XML. Contacts are read back one at a time by
 * RosterContact.parseContact. It picks the subclass from the element name, takes the key from an
 * attribute, and stores each child element as a name/value pair that the subclass getters look up
 * by fixed names. The jid, contact keys and contact values pass through escapeXml before being
 * written.
 */
package com.elvavo.roster;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a item entry in the roster.
 */
public class ElvavoRosterItem implements PacketExtension {
	private static final String logTag = ElvavoRosterItem.class.getSimpleName();

	public SocialNetworkType socialNetworkType;
	public SocialUserType socialUserType;
	public String socialId;
	public String jid;
	public Subscription subscription;
	public boolean verified;
	/**
	 * A HashSet, so an identity added twice is kept once.
	 */
	public Set<String> identities = new HashSet<String>();
	public UserProfileExtension profileExtension; // profile ext
	/**
	 * A HashSet has no defined iteration order, so buildXml may write the contacts in any order.
	 */
	public Collection<RosterContact> contacts = new HashSet<RosterContact>();
	public String name;
	public boolean additional;
	public ElvavoRosterSource source;
	
	public String nickname;
	public String displayName;
	public String avatarUrl;

	@Override
	public String getElementName() {
		// Returns null, and so does getNamespace; toXML builds the element through buildXml and
		// reads neither.
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	/**
	 * Writes the item start tag with its attributes, then these children in order: isAdditional,
	 * each contact, the profile XML. For jid a@b with no type, verified true and subscription
	 * both, the start tag is <item jid="a@b" verified="true" subscription="both">. The type
	 * attribute is left out when socialUserType is null.
	 */
	public String buildXml() {
		final StringBuilder sb = new StringBuilder();

		sb.append("<item ");
		sb.append("jid=\"").append(escapeXml(jid)).append("\"");
		if (socialUserType != null) {
			sb.append(" type=\"").append(socialUserType.name()).append("\"");
		}
		sb.append(" verified=\"").append(verified).append("\"");
		// The enum constant itself is written, so the lowercase constants give the XMPP values
		// directly, e.g. both.
		sb.append(" subscription=\"").append(subscription).append("\"");
		sb.append(">");

		// is addition
		sb.append("<isAdditional>").append(String.valueOf(additional)).append("</isAdditional>");

		// add contact information
		if (contacts != null) {
			for (RosterContact contact : contacts) {
				sb.append(contact.buildXml());
			}
		}
		
		//add profile info 
		if(this.profileExtension != null){			
			// The extension's XML is inserted as it is, without escaping.
			sb.append(profileExtension.toXML());
		}

		sb.append("</item>");
		return sb.toString();
	}

	/**
	 * Roster item status defined by XMPP specification.
	 */
	public static enum Subscription {
		// Do not modify the constant name
		none, to, from, both, remove;
	}

	/**
	 * Base of the three contact kinds. Its ContactType fixes the element name passed to
	 * DefaultPacketExtension and the attribute that holds contactKey.
	 */
	public static abstract class RosterContact extends DefaultPacketExtension {
		public static enum ContactType {
			NativeContactType("nativeContact"), SocialContactType("socialContact"), ElvavoContactType("elvavoContact");

			private final String mXMLElementName;

			ContactType(String xmlElementName) {
				mXMLElementName = xmlElementName;
			}

			public String getXmlElementName() {
				return mXMLElementName;
			}

			/**
			 * Matches exactly and case-sensitively against the three element names, e.g.
			 * socialContact gives SocialContactType; null or any other name gives null.
			 */
			public static ContactType fromXmlElementName(String xmlElementName) {
				if (xmlElementName == null)
					return null;

				if (xmlElementName.equals(ContactType.NativeContactType.getXmlElementName()))
					return ContactType.NativeContactType;
				if (xmlElementName.equals(ContactType.SocialContactType.getXmlElementName()))
					return ContactType.SocialContactType;
				if (xmlElementName.equals(ContactType.ElvavoContactType.getXmlElementName()))
					return ContactType.ElvavoContactType;
				return null;
			}
		}

		/**
		 * This is the default key when nothing is parsed. parseContact overwrites it, and it
		 * becomes null for elvavoContact or when the attribute is absent.
		 */
		public String contactKey = "-1";
		private final ContactType contactType;

		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		public RosterContact(ContactType contactType) {
			super(contactType.getXmlElementName(), null);
			this.contactType = contactType;
		}

		/**
		 * Writes <name key="...">, then one child per stored name with its escaped value, then the
		 * closing tag; the names are not escaped. A native contact with key 42 and phoneNumber 555
		 * gives <nativeContact uid="42"><phoneNumber>555</phoneNumber></nativeContact>.
		 */
		public String buildXml() {
			final StringBuilder sb = new StringBuilder();
			sb.append("<").append(getElementName());
			// The attribute name is uid or socialId, as parseContact reads it; other types use the
			// ContactType constant name.
			sb.append(String.format(" %s=\"", getContactType() == ContactType.NativeContactType ? "uid"
					: getContactType() == ContactType.SocialContactType ? "socialId" : getContactType().name()));
			sb.append(escapeXml(contactKey)).append("\">");

			// getNames gives the names stored through setValue, which parseContact fills from
			// child elements.
			Collection<String> keySet = getNames();
			for (String key : keySet) {
				String value = getValue(key);
				sb.append("<").append(key).append(">").append(escapeXml(value)).append("</").append(key).append(">");
			}

			sb.append("</").append(getElementName()).append(">");
			return sb.toString();
		}

		public ContactType getContactType() {
			return contactType;
		}

		/**
		 * The parser must be on the start tag of a nativeContact, socialContact or elvavoContact
		 * element. Each child element is read as a name/text pair until the contact's closing tag
		 * or the end of the document. An unknown tag is logged and gives null without advancing
		 * the parser.
		 */
		public static RosterContact parseContact(XmlPullParser parser) throws XmlPullParserException, IOException {
			String tagName = parser.getName();
			ContactType type = ContactType.fromXmlElementName(tagName);
			if (type == null) {
				Log.error(logTag, "Cannot parse xml tag:" + tagName);
				return null;
			}

			RosterContact packet = null;
			// The key attribute depends on the kind: uid for native contacts, socialId for social
			// ones.
			switch (type) {
			case NativeContactType:
				packet = new RosterNativeContact();
				packet.contactKey = parser.getAttributeValue("", "uid");
				break;
			case SocialContactType:
				packet = new RosterSocialContact();
				packet.contactKey = parser.getAttributeValue("", "socialId");
				break;
			case ElvavoContactType:
				packet = new RosterElvavoContact();
				packet.contactKey = null;
				break;
			default:
				return null;
			}

			int eventType;
			while (true) {
				// Advances one event at a time; text and other events between children are passed
				// over, because only START_TAG is acted on.
				parser.next();
				eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// nextText reads the child's text and leaves the parser on that child's
					// END_TAG, which is why the event type is read again below; a child that holds
					// nested elements makes nextText throw.
					String value = parser.nextText();
					if (name != null && value != null) {
						packet.setValue(name, value);
					}
				}

				eventType = parser.getEventType();
				if (eventType == XmlPullParser.END_TAG) {
					// A child's end tag has a different name, so only the contact's own closing
					// tag ends the loop; this match ignores case, unlike fromXmlElementName.
					if (tagName.equalsIgnoreCase(parser.getName())) {
						break;
					}

				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}

			return packet;
		}
	}

	public static class RosterNativeContact extends RosterContact {
		public RosterNativeContact() {
			super(ContactType.NativeContactType);
		}

		/**
		 * The uid attribute read by parseContact.
		 */
		public String getContactId() {
			return contactKey;
		}

		public String getPhoneNumber() {
			return this.getValue("phoneNumber");
		}

		public String getNormalizedPhoneNumber() {
			return this.getValue("normalizedPhoneNumber");
		}
	}

	public static class RosterSocialContact extends RosterContact {
		public RosterSocialContact() {
			super(ContactType.SocialContactType);
		}

		// facebook id, etc..
		public String getSocialId() {
			return contactKey;
		}

		/**
		 * Each getter returns the text of the child element of that name, or null when there was
		 * no such child.
		 */
		public String getFirstNameOrFullName() {
			return this.getValue("firstNameOrFullName");
		}

		public String getLastName() {
			return this.getValue("lastName");
		}

		public String getMiddleName() {
			return this.getValue("middleName");
		}

		public String getSex() {
			return this.getValue("sex");
		}

		public String getProfileUrl() {
			return this.getValue("profileUrl");
		}

		public String getPictureSquareUrl() {
			return this.getValue("pictureSquareUrl");
		}

		public String getCoverSource() {
			return this.getValue("coverSource");
		}

		public String getEmail() {
			return this.getValue("email");
		}
	}

	public static class RosterElvavoContact extends RosterContact {
		public RosterElvavoContact() {
			super(ContactType.ElvavoContactType);
		}

		public String getPhoneNumber() {
			return this.getValue("phoneNumber");
		}

		public String getNormalizedPhoneNumber() {
			return this.getValue("normalizedPhoneNumber");
		}
	}

	public void addIdentity(String identity) {
		identities.add(identity);
	}

	/**
	 * Returns null for null input. Escapes the five predefined XML entities, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}

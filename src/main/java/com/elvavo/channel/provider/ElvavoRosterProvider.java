/*
 * Reads roster and user-profile IQs into an ElvavoRosterPacket, and note presence extensions into
 * a NoteExtension. parseIQ walks the payload: a query start tag sets packet-wide version, source,
 * extended-details flag and social fields. Each item start goes to parseItem, which consumes it up
 * to its closing tag and builds an ElvavoRosterItem from attributes and child elements. A bare
 * profile becomes a single item holding only a UserProfileExtension. Items then take the query's
 * social fields and source. The provider keeps no state, so one instance serves all three
 * registrations.
 */
package com.elvavo.channel.provider;

import com.google.common.collect.Sets;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.NoteExtension;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;
import com.elvavo.roster.ElvavoRosterItem;
import com.elvavo.roster.ElvavoRosterPacket;
import com.elvavo.roster.ElvavoRosterSource;

import java.io.IOException;
import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoRosterProvider implements IQProvider, PacketExtensionProvider {
	private final static String logTag = "ElvavoRosterProvider";
	
	public static void register() {
		ElvavoRosterProvider provider = new ElvavoRosterProvider();
		ProviderManager.addIQProvider("query", "jabber:iq:roster", provider);
		ProviderManager.addIQProvider("profile", "urn:elvavo:user:profile", provider);
		ProviderManager.addExtensionProvider("note", "urn:elvavo:xmpp:presence:note", provider);
	}

	/**
	 * Expects the parser on an item start tag and returns with it on the matching item end tag, or
	 * at document end. Children seen before an item start are ignored because item is still null.
	 */
	private ElvavoRosterItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		boolean done = false;
		ElvavoRosterItem item = null;

		while (!done) {
			int eventType = parser.getEventType();

			if (XmlPullParser.START_TAG == eventType) {
				String name = parser.getName();

				if (name.equals("item")) {
					item = new ElvavoRosterItem();

					String jid = parser.getAttributeValue("", "jid");
					String nickname = parser.getAttributeValue("", "name");
					String strSource = parser.getAttributeValue("", "source");

					item.jid = jid;
					item.nickname = nickname;
					if (strSource != null) {
						try {
							// For example, source="abc" is looked up as ABC. A name with no
							// constant is logged, leaves source unset, and parsing goes on.
							item.source = ElvavoRosterSource.valueOf(strSource.toUpperCase());
						} catch (IllegalArgumentException e) {
							Log.error(logTag, "Failed to get source", e);
						}
					}

					item.displayName = parser.getAttributeValue("", "ask");

					String subscription = parser.getAttributeValue("", "subscription");
					// A missing subscription counts as "none". valueOf is case-sensitive, so the
					// value must match a Subscription constant exactly or it throws.
					if (subscription == null)
						subscription = "none";

					item.subscription = ElvavoRosterItem.Subscription.valueOf(subscription);
					final String verified = parser.getAttributeValue("", "verified");

					// Only a present attribute changes verified; parseBoolean gives true just for
					// "true", in any case.
					if (verified != null) {
						item.verified = Boolean.parseBoolean(verified);
					}

					final String displayOrder = parser.getAttributeValue("", "order");
					final String type = parser.getAttributeValue("", "type");

					if (type != null) {
						item.socialUserType = SocialUserType.valueOf(type);
					}

					item.avatarUrl = displayOrder;
				}

				if (item != null) {
					if (ElvavoRosterItem.RosterContact.ContactType.ElvavoContactType.getXmlElementName().equals(name)
							|| ElvavoRosterItem.RosterContact.ContactType.NativeContactType.getXmlElementName().equals(
									name)
							|| ElvavoRosterItem.RosterContact.ContactType.SocialContactType.getXmlElementName().equals(
									name)) {
						final ElvavoRosterItem.RosterContact rosterContact = ElvavoRosterItem.RosterContact
								.parseContact(parser);

						// For example, children in the order Elvavo then native end as [native].
						// Native then Elvavo also end as [native], because the list is no longer
						// empty. Every other contact kind is simply appended.
						if (rosterContact != null) {
							if (rosterContact instanceof ElvavoRosterItem.RosterElvavoContact) {
								// Add only if none exists
								if (item.contacts.size() == 0) {
									// Any earlier contact, of any kind, keeps this Elvavo contact
									// out.
									item.contacts.add(rosterContact);
								}
							} else if (rosterContact instanceof ElvavoRosterItem.RosterNativeContact) {
								// Remove all existing RosterElvavoContact
								if (item.contacts.size() > 0) {
									// Find all RosterElvavoContact
									final Collection<ElvavoRosterItem.RosterElvavoContact> elvavoContacts = Sets.newHashSet();
									for (ElvavoRosterItem.RosterContact c : item.contacts) {
										if (c instanceof ElvavoRosterItem.RosterElvavoContact) {
											elvavoContacts.add((ElvavoRosterItem.RosterElvavoContact) c);
										}
									}

									if (elvavoContacts.size() > 0) {
										Log.debug(logTag, item.jid + " - dropped RosterElvavoContact: "
												+ elvavoContacts.size());
										item.contacts.removeAll(elvavoContacts);
									}
								}
								// A native contact drops the Elvavo ones, and a Elvavo contact is
								// never added after it, so an item never holds both.
								item.contacts.add(rosterContact);
							} else {
								item.contacts.add(rosterContact);
							}
						}
					} else if (name.equals("isAdditional")) {
						final String isAdditional = parser.nextText();
						if (isAdditional != null)
							item.additional = Boolean.parseBoolean(isAdditional);
					} else if (name.equals("group")) {
						String groupName = parser.nextText();
						// Blank group names are dropped; each non-blank one goes to addIdentity.
						if (groupName != null && groupName.trim().length() > 0) {
							item.addIdentity(groupName);
						}
					} else if (name.equalsIgnoreCase("status")) {
						String status = parser.nextText();
						if (status != null && status.trim().length() > 0) {
							item.name = status;
						}
					} else if (name.equals("profile")) {
						item.profileExtension = new UserProfileExtension(parser);
					}
				}
			}

			// The event is read again because nextText and the nested contact and profile parsers
			// move the parser. After nextText it sits on the child's end tag, for example
			// </group>, which does not end the item.
			int eventType2 = parser.getEventType();
			if (XmlPullParser.END_TAG == eventType2) {
				if (parser.getName().equals("item")) {
					done = true;
				}
			} else if (XmlPullParser.END_DOCUMENT == eventType2) {
				done = true;
			}

			if (!done) {
				parser.next();
			}
		}

		return item;
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		ElvavoRosterPacket iq = new ElvavoRosterPacket();
		ElvavoRosterItem item = null;

		while (!done) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("query")) {
					iq.setVersion(parser.getAttributeValue(null, "ver"));
					iq.setSource(parser.getAttributeValue(null, "source"));
					// A missing extendedDetails attribute parses as false.
					iq.setExtendedDetails(Boolean.parseBoolean(parser.getAttributeValue(null, "extendedDetails")));
					String socialType = parser.getAttributeValue(null, "socialType");
					if(socialType != null){
						// The value is upper-cased before valueOf, so "x" is looked up as "X". An
						// unknown value throws IllegalArgumentException out of parseIQ.
						iq.socialNetworkType = SocialNetworkType.valueOf(socialType.toUpperCase());
					}
					iq.socialId =  parser.getAttributeValue(null, "socialId");
				} else if (name.equals("item")) {
					
					item = parseItem(parser);
					// Each item copies the query's social type and id as they stand when the item
					// is read.
					item.socialNetworkType = iq.socialNetworkType;
					item.socialId = iq.socialId;
					
					// A query-level source replaces any source parseItem read from the item.
					// Unlike in parseItem, an unknown value here throws rather than being logged.
					if (iq.source != null)
						item.source = ElvavoRosterSource.valueOf(iq.source.toUpperCase());
					
					iq.addRosterItem(item);
				} else if(name.equals("profile")) {
					// A profile start builds an item only while none has been read, so it serves a
					// bare profile IQ and not one that follows roster items.
					if(item == null) {
						item = new ElvavoRosterItem();
						item.profileExtension = new UserProfileExtension(parser);
						iq.addRosterItem(item);
						// The profile result carries no roster version.
						iq.setVersion(null);
					}
				}
			}

			if (parser.getEventType() == XmlPullParser.END_TAG) {
				String name = parser.getName();
				// Either closing tag ends parsing, matching the two IQ elements registered above.
				// Item end tags left by parseItem fall through to next().
				if (name.equals("query") || name.equals("profile")) 
				{
					done = true;
				}
			} else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				done = true;
			}

			if (!done) {
				parser.next();
			}
		}

		return iq;
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		PacketExtension extension = null;
		// Only note elements give an extension; any other name returns null.
		switch (parser.getName()) {
		case "note":
			extension = new NoteExtension(parser);
			break;
		}
		return extension;
	}
}

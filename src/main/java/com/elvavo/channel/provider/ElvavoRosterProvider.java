/*
 * Turns roster and profile IQ payloads, plus presence note extensions, into Elvavo objects for
 * Smack, with register installing one shared instance under three element and namespace pairs.
 * parseIQ walks parser events from the opening query or profile tag to its closing tag. It reads
 * packet attributes and hands each item element to parseItem, which reads the item's attributes
 * and children and returns with the parser on the item's end tag. The packet's social type and id,
 * and its source when present, are then copied onto each item. parseExtension builds a note
 * extension.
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

/**
 * Parses roster and profile IQs and presence note extensions into Elvavo packets. One instance
 * serves all three registrations.
 */
public class ElvavoRosterProvider implements IQProvider, PacketExtensionProvider {

	private static final String logTag = ElvavoRosterProvider.class.getSimpleName();
	
	/**
	 * Smack looks a provider up by element name plus namespace, so "profile" is routed here only
	 * under urn:elvavo:user:profile.
	 */
	public static void register() {
		ElvavoRosterProvider provider = new ElvavoRosterProvider();
		ProviderManager.addIQProvider("query", "jabber:iq:roster", provider);
		ProviderManager.addIQProvider("profile", "urn:elvavo:user:profile", provider);
		ProviderManager.addExtensionProvider("note", "urn:elvavo:xmpp:presence:note", provider);
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ElvavoRosterPacket packet = new ElvavoRosterPacket();
		// Stays null until the first item or top-level profile is read; that null is what lets a
		// profile seen before any item become a roster item of its own.
		ElvavoRosterItem item = null;
		
		while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if (tagName.equals("query")) {
					packet.setVersion(parser.getAttributeValue(null, "ver"));
					packet.setSource(parser.getAttributeValue(null, "source"));
					packet.setExtendedDetails(Boolean.parseBoolean(parser.getAttributeValue(null, "extendedDetails")));
					String socialType = parser.getAttributeValue(null, "socialType");
					if (socialType != null) {
						// The name is uppercased before lookup, and an unknown social type throws
						// IllegalArgumentException out of parseIQ, since nothing here catches it.
						packet.socialType = SocialNetworkType.valueOf(socialType.toUpperCase());
					}
					packet.socialId = parser.getAttributeValue(null, "socialId");
				} else if (tagName.equals("item")) {
					// parseItem starts on this item start tag and returns with the parser on its
					// end tag; the next() at the bottom of this loop then steps past that tag.
					item = parseItem(parser);
					item.socialType = packet.socialType;
					item.socialId = packet.socialId;
					
					// The packet's source overrides the source of each item
					if (packet.source != null) {
						// Uppercased like socialType and not caught either, so an unknown packet
						// source throws; when the query has no source, the item keeps the source
						// parseItem read.
						item.source = ElvavoRosterSource.valueOf(packet.source.toUpperCase());
					}
					packet.addRosterItem(item);
				} else if (tagName.equals("profile") && item == null) {
					// A profile without a preceding item becomes a roster item of its own
		    		item = new ElvavoRosterItem();
		    		item.userProfile = new UserProfileExtension(parser);
		    		packet.addRosterItem(item);
		    		
		    		packet.setVersion(null);    		
				}
			}
		
			//loop termination
			int eventType = parser.getEventType();
			if (XmlPullParser.END_TAG == eventType) {
				String tagName = parser.getName();
				// Only query and profile end tags finish the parse, while an item end tag just
				// falls through to next(). A top-level profile that was skipped because an item
				// had already been read still ends the loop at its end tag.
				if (tagName.equals("query") || tagName.equals("profile")) {
					break;
				}
			}
			else if (XmlPullParser.END_DOCUMENT == eventType) {
				break;
			}

			parser.next();
		}
		return packet;
	}

	/**
	 * Reads the item start tag's attributes first, then its child elements, and loops until the
	 * item end tag, where it stops without advancing. It returns null only if the document ends
	 * before any item start tag is seen.
	 */
	private ElvavoRosterItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		ElvavoRosterItem item = null;
		while (XmlPullParser.END_DOCUMENT != parser.getEventType()) {
			if (XmlPullParser.START_TAG == parser.getEventType()) {
				String tagName = parser.getName();
				
				if (tagName.equals("item")) {
					String jid = null;
					String name = null;
					String source = null;
					
					item = new ElvavoRosterItem();
					jid = parser.getAttributeValue("", "jid");
					name = parser.getAttributeValue("", "name");
					source = parser.getAttributeValue("", "source");
					
					item.jid = jid;
					item.name = name;
					if (source != null)
					{
						try {
							// An unknown source is logged and skipped, so item.source stays as the
							// new item had it unless parseIQ later applies the packet source.
							item.source = ElvavoRosterSource.valueOf(source.toUpperCase());
						} catch (IllegalArgumentException ex) {
							Log.e(logTag, "Failed to get source", ex);
						} 
					}
					item.ask = parser.getAttributeValue("", "ask");
					
					String subscription = parser.getAttributeValue("", "subscription");
					if (subscription == null) subscription = "none";
					// A missing subscription falls back to "none"; the value must match an enum
					// constant name exactly, since no case change is applied, and a mismatch
					// throws IllegalArgumentException out of parseItem.
					item.subscription = ElvavoRosterItem.Subscription.valueOf(subscription);

					String verified = parser.getAttributeValue("", "verified");
					if (verified != null) {
						item.verified = Boolean.parseBoolean(verified);
					}
					
					String type = parser.getAttributeValue("", "type");
					if(type != null) {
						item.type = SocialUserType.valueOf(type);
					}
					
					item.order = parser.getAttributeValue("", "order");
				}
				
				// Child elements are only read once the item element has started
				if (item != null) {
					// A Elvavo contact is only kept while the item has no contacts; a native contact replaces any Elvavo contacts.
					if (ElvavoRosterItem.RosterContact.ContactType.ElvavoContactType.getXmlElementName().equals(tagName) 
							|| ElvavoRosterItem.RosterContact.ContactType.NativeContactType.getXmlElementName().equals(tagName)
							|| ElvavoRosterItem.RosterContact.ContactType.SocialContactType.getXmlElementName().equals(tagName)) {						
						// For the children elvavoContact, elvavoContact, nativeContact,
						// elvavoContact, the list ends with only the native contact. The first
						// Elvavo contact is added and the second is skipped because the list is no
						// longer empty. The native contact then removes the first and is added,
						// and the last Elvavo contact is skipped. A null result from parseXML adds
						// nothing.
						ElvavoRosterItem.RosterContact contact = ElvavoRosterItem.RosterContact.parseXML(parser);
					    
						if(contact != null) {
							if (contact instanceof ElvavoRosterItem.RosterElvavoContact)
							{
								if (item.contacts.size() == 0) {
									item.contacts.add(contact);
								}
							} 
							else if (contact instanceof ElvavoRosterItem.RosterNativeContact) {
								// Drop the Elvavo contacts already added before adding the native contact
								if (item.contacts.size() > 0)
								{
									// Matches are gathered first and removed afterwards, because
									// removing from item.contacts inside the for-each would throw
									// ConcurrentModificationException; removeAll matches by
									// equals.
									Collection<ElvavoRosterItem.RosterElvavoContact> elvavoContactsToDelete = Sets.newHashSet();
									
									for (ElvavoRosterItem.RosterContact rosterContact : item.contacts) {
										if (rosterContact instanceof ElvavoRosterItem.RosterElvavoContact) {
											elvavoContactsToDelete.add((ElvavoRosterItem.RosterElvavoContact) rosterContact);
										}
									}
									
									if (elvavoContactsToDelete.size() > 0) {
										Log.d(logTag, item.jid + " - dropped RosterElvavoContact: " + elvavoContactsToDelete.size());
										item.contacts.removeAll(elvavoContactsToDelete);
									}
								}
								item.contacts.add(contact);
							}
							else {
								item.contacts.add(contact);
							}
						}
					} else if (tagName.equals("isAdditional")) {
						// nextText leaves the parser on this element's end tag, as it does for the
						// group and status reads below, so the check at the loop's bottom sees
						// that tag rather than the item's.
						String isAdditionalString = parser.nextText();
						if (isAdditionalString != null) {
							item.isAdditional = Boolean.parseBoolean(isAdditionalString);
						}
					} else if (tagName.equals("group")) {
						String group = parser.nextText();
						if (group != null && group.trim().length() > 0) {
							item.addGroup(group);
						}
					} else if(tagName.equalsIgnoreCase("status")) {
						String status = parser.nextText();
						if(status != null && status.trim().length() > 0) {
							item.status = status;
						}
					} else if(tagName.equals("profile")) {
						item.userProfile = new UserProfileExtension(parser);
					}
				}
			}

			// Breaking here leaves the parser on the item end tag for parseIQ to step past.
			if (XmlPullParser.END_TAG == parser.getEventType()) {
				if (parser.getName().equals("item"))
					break;
			}

			parser.next();
		}
		return item;
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		PacketExtension extension = null;
		String element = parser.getName();
		
		// Only "note" produces an extension; any other element name returns null.
		switch (element) {
			case "note":
				extension = new NoteExtension(parser);
				break;
		}
		return extension;
	}
}

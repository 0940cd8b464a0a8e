/*
 * Models one roster entry and its attached contacts, writing them to XML for outgoing roster
 * queries and reading contact elements back with a pull parser. toXML writes the item attributes,
 * then each contact's own XML, then the optional user profile XML. Each RosterContact keeps its
 * fields as name-value pairs in the DefaultPacketExtension it extends. Its identifier, a social id
 * or a native uid, is held separately and written as an attribute. parseXML picks the subclass
 * from the current start tag, sets its identifier and fills its values from child elements. The
 * three subclasses expose typed getters that read those pairs by the string constants declared at
 * the top of the class.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoRosterItem implements PacketExtension {
    /**
     * Keys the typed getters read from a contact's values. parseXML stores each child element
     * under its own tag name, so these must equal the element names in the received XML or the
     * getters return nothing.
     */
    public static final String CoverSource = "coverSource";
    public static final String Email = "email";
    public static final String FirstNameOrFullName = "firstNameOrFullName";
    public static final String LastName = "lastName";
    public static final String MiddleName = "middleName";
    public static final String NormalizedPhoneNumber = "normalizedPhoneNumber";
    public static final String PhoneNumber = "phoneNumber";
    public static final String PictureSquareUrl = "pictureSquareUrl";
    public static final String ProfileUrl = "profileUrl";
    public static final String Sex = "sex";

    private static final String logTag = ElvavoRosterItem.class.getSimpleName();

    /**
     * toXML writes the constant's name as the subscription attribute, and ElvavoRosterStorage
     * copies the value into stored user rows.
     */
    public enum Subscription {
        none, to, from, both, remove
    }

    /**
     * ElvavoRosterStorage chooses how to store or delete the item by the runtime subclass of each
     * contact here. A null or empty collection is treated as an Elvavo-only user.
     */
    public Collection<RosterContact> contacts = new HashSet<>();
    public SocialNetworkType socialType;
    public String socialId;
    public String jid;
    public String ask;
    public SocialUserType type;
    public boolean verified;
    public Subscription subscription;

    public boolean isAdditional;
    /**
     * groups, name, status, order and source are not written by toXML; status is copied into
     * stored user rows by ElvavoRosterStorage.
     */
    public Set<String> groups = new HashSet<>();
    public String name;
    public String status;
    public String order;
    public ElvavoRosterSource source;

    public UserProfileExtension userProfile;

    @Override
    public String getNamespace() {
        return null;
    }

    @Override
    public String getElementName() {
        return null;
    }

    @Override
    public String toXML() {
        StringBuilder builder = new StringBuilder();

        // jid is escaped because it sits inside a quoted attribute. type is written only when set,
        // while verified and subscription are written every time.
        builder.append("<item ")
                .append("jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");

        if (type != null) {
            builder.append(" type=\"").append(type.name()).append("\"");
        }

        builder.append(" verified=\"").append(verified).append("\"")
                .append(" subscription=\"").append(subscription).append("\"")
                .append(">");

        // isAdditional goes out as a child element, not an attribute, and comes before the
        // contacts and the profile.
        builder.append("<isAdditional>").append(String.valueOf(isAdditional)).append("</isAdditional>");

        if (contacts != null) {
            for (RosterContact contact : contacts) {
                builder.append(contact.toXML());
            }
        }

        if (userProfile != null) {
            builder.append(userProfile.toXML());
        }

        builder.append("</item>");
        return builder.toString();
    }

    /**
     * The backing collection is a set, so adding the same group name twice stores it once.
     */
    public void addGroup(String group) {
        groups.add(group);
    }

    /**
     * The element name passed to the superclass comes from the ContactType, so each subclass
     * serializes and is parsed under its own tag.
     */
    public abstract static class RosterContact extends DefaultPacketExtension {


        private final ContactType contactType;

        public RosterContact(ContactType contactType) {
            super(contactType.getXmlElementName(), null);
            this.contactType = contactType;
        }

        /**
         * Ties each contact kind to its XML element name; parse maps a tag name back to the kind.
         */
        public enum ContactType {
            NativeContactType("nativeContact"),
            SocialContactType("socialContact"),
            ElvavoContactType("elvavoContact");

            private final String mXMLElementName;

            ContactType(String xmlElementName) {
                mXMLElementName = xmlElementName;
            }

            public String getXmlElementName() {
                return mXMLElementName;
            }

            /**
             * Matches the element name exactly and case-sensitively. Null or an unknown name
             * returns null, which parseXML treats as an unparseable tag. Example: "socialContact"
             * gives SocialContactType, while "SocialContact" gives null.
             */
            public static ContactType parse(@Nullable String string) {
                ContactType type = null;

                if (string != null) {
                    if (string.equals(NativeContactType.getXmlElementName())) {
                        type = NativeContactType;
                    } else if (string.equals(SocialContactType.getXmlElementName())) {
                        type = SocialContactType;
                    } else if (string.equals(ElvavoContactType.getXmlElementName())) {
                        type = ElvavoContactType;
                    }
                }

                return type;
            }
        }

        /**
         * Holds "-1" until set. parseXML overwrites it with the attribute value, which is null
         * when the attribute is absent, and always sets it to null for Elvavo contacts.
         */
        public String identifier = "-1";

        @Override
        public String toXML() {
            StringBuilder builder = new StringBuilder();
            builder.append("<").append(getElementName());

            // Social contacts write the identifier as socialId and native contacts as uid, the
            // same attribute names parseXML reads back.
            builder.append(String.format(" %s=\"", getContactType() == ContactType.SocialContactType ? "socialId"
                    : getContactType() == ContactType.NativeContactType ? "uid" : getContactType()));
            builder.append(StringUtils.escapeForXML(identifier));
            builder.append("\">");

            String value;
            // Writes one child element per stored name. Values are escaped; names are written as
            // stored.
            for (String name : getNames()) {
                value = getValue(name);
                builder.append("<").append(name).append(">");
                builder.append(StringUtils.escapeForXML(value));
                builder.append("</").append(name).append(">");
            }

            builder.append("</").append(getElementName()).append(">");
            return builder.toString();
        }

        public ContactType getContactType() {
            return contactType;
        }

        /**
         * The parser must be on a contact start tag. Returns null, after logging, when the tag is
         * not one of the three contact element names.
         */
        public static RosterContact parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
            String tagName = parser.getName();
            ContactType contactType = ContactType.parse(tagName);
            RosterContact rosterContact;

            if (contactType == null) {
                Log.e(logTag, "Cannot parse xml tag:" + tagName);
                return null;
            }

            switch (contactType) {
                case SocialContactType:
                    rosterContact = new RosterSocialContact();
                    // Social contacts carry their id in the socialId attribute and native contacts
                    // in uid. Elvavo contacts have none, so their identifier is null.
                    rosterContact.identifier = parser.getAttributeValue("", "socialId");
                    break;
                case NativeContactType:
                    rosterContact = new RosterNativeContact();
                    rosterContact.identifier = parser.getAttributeValue("", "uid");
                    break;
                case ElvavoContactType:
                    rosterContact = new RosterElvavoContact();
                    rosterContact.identifier = null;
                    break;
                default:
                    return null;
            }

            // Each child start tag is read as a name with text content. nextText leaves the parser
            // on that child's end tag, and because its name differs from the contact tag the loop
            // goes on. A child with nested elements makes nextText throw.
            do {
                parser.next();

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    String text = parser.nextText();
                    if (name != null && text != null) {
                        rosterContact.setValue(name, text);
                    }
                }

                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.END_TAG) {
                    // The loop stops at an end tag whose name equals the opening tag, ignoring
                    // case, or at the end of the document.
                    if (tagName.equalsIgnoreCase(parser.getName())) {
                        break;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } while (true);

            // On return the parser sits on the contact's end tag, or at the end of the document.
            return rosterContact;
        }
    }

    /**
     * Address-book contact. Its identifier holds the uid, which ElvavoRosterStorage parses as a
     * long.
     */
    public static class RosterNativeContact extends RosterContact {
        public RosterNativeContact() {
            super(ContactType.NativeContactType);
        }

        @Nonnull
        public String getContactId() {
            return identifier;
        }

        public void setContactId(String v) {
            identifier = v;
        }

        public String getPhoneNumber() {
            return getValue(PhoneNumber);
        }

        public String getNormalizedPhoneNumber() {
            return getValue(NormalizedPhoneNumber);
        }
    }

    /**
     * Social-network contact. Its identifier is the social id, and the getters read profile fields
     * stored from its child elements.
     */
    public static class RosterSocialContact extends RosterContact {
        public RosterSocialContact() {
            super(ContactType.SocialContactType);
        }

        public String getSocialId() {
            return identifier;
        }

        public String getFirstNameOrFullName() {
            return getValue(FirstNameOrFullName);
        }

        public String getLastName() {
            return getValue(LastName);
        }

        public String getMiddleName() {
            return getValue(MiddleName);
        }

        public String getSex() {
            return getValue(Sex);
        }

        public String getProfileUrl() {
            return getValue(ProfileUrl);
        }

        public String getPictureUrl() {
            return getValue(PictureSquareUrl);
        }

        public String getCoverUrl() {
            return getValue(CoverSource);
        }

        public String getEmail() {
            return getValue(Email);
        }
    }

    /**
     * Elvavo contact. It carries no identifier, only phone fields.
     */
    public static class RosterElvavoContact extends RosterContact {
        public RosterElvavoContact() {
            super(ContactType.ElvavoContactType);
        }

        public String getPhoneNumber() {
            return getValue(PhoneNumber);
        }

        public String getNormalizedPhoneNumber() {
            return getValue(NormalizedPhoneNumber);
        }
    }

}

/*
 * Models a group chat room as a group element that can be read from and written back to XML. The
 * parser constructor hands the stream to parseXML, and parseElement fills the id, version and
 * creation time from the group tag, the owner, members and properties from their child tags, and
 * the subject from its text. toXML writes the id, subject, members and properties, then gives
 * subclasses the appendExtras hook before closing the element. getCreatedDate turns the stored
 * creation string into a Date and falls back to the current time.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatGroup extends BaseElvavoExtension {
    private static final String TAG = ChatGroup.class.getSimpleName();
    /**
     * Millisecond timestamp with a literal Z; getCreatedDate sets the UTC time zone explicitly
     * because the Z is matched as plain text, not read as a zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A set, so adding a member equal to one already held leaves the group unchanged, and HashSet
     * order means toXML does not write members in insertion order.
     */
    private Set<ChatMember> members = new HashSet<ChatMember>();
    private ChatOwner owner;
    private String groupId;
    private String subject;
    private long version;
    private String createdOn;
    /**
     * Keyed by property name; HashMap order means properties are not written in the order they
     * were added.
     */
    private Map<String,GroupProperty> properties = new HashMap<String, GroupProperty>();

    public ChatGroup() {

    }

    public ChatGroup(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Parsed after the field initializers so members and properties exist
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        // optAttribute leaves out a null id and optElement skips a null subject; owner, version
        // and creation time are parsed but never written.
        final XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("id", getGroupId()).rightAngelBracket();
        xml.optElement("subject", getSubject());

        for (ChatMember member : getMembers()) {
            xml.append(member.toXML());
        }

        for (GroupProperty property : getProperties()) {
            xml.append(property.toXML());
        }

        // Runs after members and properties and before closeElement, so whatever a subclass
        // appends lands inside the group element.
        appendExtras(xml);

        xml.closeElement(getElementName());

        return xml;
    }
    
    protected void appendExtras(final XmlStringBuilder xml) {
        // For subclass to override
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Matches on tag name only, so GROUP_INCOMING, which shares the name group, is handled
        // here too.
        if (MessageElementType.GROUP.getName().equalsIgnoreCase(elementName)) {
            setGroupId(parser.getAttributeValue(null, "id"));
            String tempVersion = parser.getAttributeValue(null, "version");
            // A missing or non-numeric version makes parseLong throw; the error is logged and
            // version keeps its previous value, 0 for a new group.
            try {
                setVersion(Long.parseLong(tempVersion));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse group version : " + tempVersion, e);
            }
            setCreatedOn(parser.getAttributeValue(null, "createdOn"));
        } else if (MessageElementType.GROUP_OWNER.getName().equalsIgnoreCase(elementName)) {
            setOwner(new ChatOwner(parser));
        } else if (MessageElementType.GROUP_MEMBER.getName().equalsIgnoreCase(elementName)) {
            addMember(new ChatMember(parser));
        } else if (MessageElementType.GROUP_PROPERTY.getName().equalsIgnoreCase(elementName)) {
            addProperty(new GroupProperty(parser));
        } else if ("subject".equalsIgnoreCase(elementName)) {
            setSubject(ElvavoStringUtils.fromXmlEscapeString(parser.nextText()));
        } else {
            Log.e(TAG, "Not supported xml tag:" + elementName);
        }
    }

    /**
     * Returns the live set, not a copy, so changes made through it alter this group.
     */
    public Set<ChatMember> getMembers() {
        return members;
    }

    public void addMember(ChatMember member) {
        this.members.add(member);
    }

    public ChatOwner getOwner() {
        return owner;
    }

    public void setOwner(ChatOwner owner) {
        this.owner = owner;
    }
    
    /**
     * Replaces any property of the same name: adding two properties both named colour keeps only
     * the second.
     */
    public void addProperty(@Nonnull final GroupProperty property) {
        this.properties.put(property.getName(), property);
    }
    
    public Collection<GroupProperty> getProperties() {
        return this.properties.values();
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
    
    private void setCreatedOn(final String createdOn) {
        this.createdOn = createdOn;
    }
    
    public String getCreatedOn() {
        return createdOn;
    }
    
    /**
     * Returns the current time both when no creation string was parsed and when it fails to match
     * DATE_PATTERN, so a fallback cannot be told apart from a real date.
     */
    public Date getCreatedDate() {
        final String strDate = getCreatedOn();
        if (strDate == null) {
            return new Date();
        }

        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // between threads.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date;
        try {
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            Log.e(TAG, e);
            date = new Date();
        }

        return date;
    }
}

/*
 * Represents one member of a group chat, parsed from a member element and written back as one.
 * parseElement takes the jid, join time and role from the member tag and builds the identity,
 * profile and status objects from their child tags. toXML writes only the jid, an admin role flag
 * and the identity, while getUserProfile combines the parsed profile and status into a
 * UserProfile.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.channel.packet.extension.StatusExtension;
import com.elvavo.channel.packet.extension.UserProfileExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.room.ElvavoChatMemberRole;
import com.elvavo.type.UserProfile;

import java.io.IOException;

import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatMember extends BaseElvavoExtension {
    private static final String TAG = ChatMember.class.getSimpleName();

    private String jid;
    private String joinedOn;
    private ElvavoChatMemberRole role;
    private ElvavoIdentity identity;
    private UserProfileExtension profileExtension;
    private StatusExtension statusExtension;

    public ChatMember() {
    }

    public ChatMember(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_MEMBER.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_MEMBER.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .attribute("jid", getJid());

        // Only Admin writes role="1"; a Member or unset role writes no role attribute, which the
        // parser reads back as Member.
        if (getRole() == ElvavoChatMemberRole.Admin)
            xml.attribute("role", "1");

        xml.rightAngelBracket();

        ElvavoIdentity identity = getIdentity();
        if (identity != null) {
            xml.append(identity.toXML());
        }

        xml.closeElement(getElementName());

        return xml;
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        // getElementName() is member, so this branch reads the attributes of the member tag
        // itself.
        if (getElementName().equalsIgnoreCase(elementName)) {
            setJid(parser.getAttributeValue(null, "jid"));
            setJoinedOn(parser.getAttributeValue("", "joinedOn"));

            // Any value other than "1", including a missing attribute, yields Member, so role is
            // never null after parsing.
            if ("1".equals(parser.getAttributeValue(null, "role"))) {
                role = ElvavoChatMemberRole.Admin;
            } else {
                role = ElvavoChatMemberRole.Member;
            }

        } else if (MessageElementType.ELVAVO_IDENTITY.getName().equalsIgnoreCase(elementName)) {
            setIdentity(new ElvavoIdentity(parser));
        } else if ("profile".equalsIgnoreCase(elementName)) {
            // Profile and status are kept only for getUserProfile and are not written back by
            // toXML.
            setProfileExtension(new UserProfileExtension(parser));
        } else if ("status".equalsIgnoreCase(elementName)) {
            setStatusExtension(new StatusExtension(parser));
        } else {
            Log.e(TAG, "Not supported xml tag:" + elementName);
        }
    }

    private void setJoinedOn(String joinedOn) {
        this.joinedOn = joinedOn;
    }

    public String getJoinedOn() {
        return joinedOn;
    }

    public ElvavoChatMemberRole getRole() {
        return role;
    }

    public void setRole(ElvavoChatMemberRole role) {
        this.role = role;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    @Nullable
    public ElvavoIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(ElvavoIdentity identity) {
        this.identity = identity;
    }

    private void setProfileExtension(final UserProfileExtension profileExt) {
        this.profileExtension = profileExt;
    }

    private void setStatusExtension(final StatusExtension statusExt) {
        this.statusExtension = statusExt;
    }

    /**
     * Builds a new UserProfile on each call, and only when a profile tag was parsed; the status
     * passed in may still be null if no status tag came with it.
     */
    @Nullable
    public UserProfile getUserProfile() {
        return (profileExtension != null ? new UserProfile(profileExtension, statusExtension) : null);
    }
}

/*
 * Parses a group membership reply into a set of ChatGroup objects plus optional result-set paging.
 * The constructor walks the parser, adding a ChatGroup at each group start tag and parsing a
 * result-set element when one appears. It stops at the closing "membership" tag or at end of
 * document.
 */
package com.elvavo.chat.packet;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.chat.packet.element.ChatGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.packet.ResultSetPacket;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * GroupMembershipResponse is the iq packet the system responds to GroupMembershipRequest
 *
 */
public class GroupMembershipResponse extends ElvavoIQ {
    /**
     * A HashSet, so groups that ChatGroup's equals treats as equal are kept only once.
     */
    private Set<ChatGroup> groups;
    private ResultSetPacket resultSet;

    GroupMembershipResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        setType(Type.RESULT);

        groups = new HashSet<ChatGroup>();

        while (true) {
            final int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG) {
                final String elementName = parser.getName();
                if (MessageElementType.GROUP.getName().equalsIgnoreCase(elementName)) {
                    groups.add(new ChatGroup(parser));
                } else if (ResultSetPacket.getRootTag().equals(elementName)) {
                    try {
                        // Parser and IO errors are rethrown as they are; any other exception from
                        // parseXML is wrapped in IOException to fit the constructor's throws
                        // clause.
                        resultSet = ResultSetPacket.parseXML(parser);
                    } catch (XmlPullParserException | IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (ElvavoChatIQType.MEMBERSHIP.getName().equalsIgnoreCase(parser.getName())) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            parser.next();
        }
    }

    /**
     * The XEP-0059 paging information of this page, or null when the reply has none.
     */
    public ResultSetPacket getResultSet() {
        return resultSet;
    }

    public Set<ChatGroup> getGroups() {
        // Read-only view; never null, and empty when no group element appeared.
        return Collections.unmodifiableSet(groups);
    }
}

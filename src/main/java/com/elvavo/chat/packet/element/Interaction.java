package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One archived message: &lt;interaction xmlns='urn:xmpp:elvavo:archive'&gt;&lt;message …/&gt;&lt;/interaction&gt;.
 */
public class Interaction extends BaseElvavoExtension {

    private Message message;

    public Interaction(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.INTERACTION.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.INTERACTION.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        StringBuilder xml = new StringBuilder("<").append(getElementName()).append(" xmlns='")
                .append(getNamespace()).append("'>");
        if (message != null) {
            xml.append(message.toXML());
        }
        return xml.append("</").append(getElementName()).append('>').toString();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if ("message".equalsIgnoreCase(elementName)) {
            try {
                message = PacketParserUtils.parseMessage(parser);
            } catch (XmlPullParserException | IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Cannot parse archived message", e);
            }
        }
    }

    public Message getMessage() {
        return message;
    }

    /**
     * @return the archived message's time from its delay stamp (urn:xmpp:delay), or 0 when it has
     * none.
     */
    public long getCreationDate() {
        PacketExtension extension = message == null ? null
                : message.getExtension(MessageElementType.XMPP_DELAY.getName(), MessageElementType.XMPP_DELAY.getNamespace());
        if (extension instanceof Delay) {
            Date stamp = ElvavoStringUtils.convertDateStr(((Delay) extension).getStamp());
            if (stamp != null) {
                return stamp.getTime();
            }
        }
        return 0;
    }
}

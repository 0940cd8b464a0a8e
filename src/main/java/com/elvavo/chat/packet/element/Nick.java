package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The sender's nickname (XEP-0172): &lt;nick xmlns='http://jabber.org/protocol/nick'&gt;name&lt;/nick&gt;.
 */
public class Nick extends BaseElvavoExtension {

    private String nickName;

    public Nick(String nickName) {
        this.nickName = nickName;
    }

    public Nick(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.XMPP_NICK.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.XMPP_NICK.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .rightAngelBracket().escape(nickName == null ? "" : nickName).closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            nickName = parser.nextText();
        }
    }

    public String getNickName() {
        return nickName;
    }
}

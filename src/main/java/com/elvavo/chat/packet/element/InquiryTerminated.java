package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Marks that a custom (inquiry) chat was ended by the other side:
 * &lt;inquiry_terminated xmlns='urn:m800:xmpp:generic'/&gt;. It carries no data.
 */
public class InquiryTerminated extends BaseElvavoExtension {

    public InquiryTerminated(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.INQUIRY_TERMINATED.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.INQUIRY_TERMINATED.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) {
    }
}

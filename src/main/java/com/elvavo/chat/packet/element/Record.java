package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The archive record of a message and the record before it in the same conversation:
 * &lt;record xmlns='urn:xmpp:elvavo' id='…' prev='…'/&gt;.
 */
public class Record extends BaseElvavoExtension {

    private String recordId;
    private String prevRecordId;

    public Record(String recordId, String prevRecordId) {
        this.recordId = recordId;
        this.prevRecordId = prevRecordId;
    }

    public Record(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.RECORD.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.RECORD.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("id", recordId).optAttribute("prev", prevRecordId).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            recordId = parser.getAttributeValue(null, "id");
            prevRecordId = parser.getAttributeValue(null, "prev");
        }
    }

    public String getRecordId() {
        return recordId;
    }

    public String getPrevRecordId() {
        return prevRecordId;
    }
}

package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Delivery report of an SMS sent through the SMS carrier:
 * &lt;receipt xmlns='urn:elvavo:sms' status='success' code='0' cost='0.1' segments='2' failed='0'/&gt;.
 */
public class SMSReceipt extends BaseElvavoExtension {

    private String status;
    private int code;
    private double cost;
    private int segmentCount;
    private int failedSegmentCount;

    public SMSReceipt(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.SMS_RECEIPT.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.SMS_RECEIPT.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("status", status).attribute("code", String.valueOf(code))
                .attribute("cost", String.valueOf(cost)).attribute("segments", String.valueOf(segmentCount))
                .attribute("failed", String.valueOf(failedSegmentCount)).closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            status = parser.getAttributeValue(null, "status");
            code = parseInt(parser.getAttributeValue(null, "code"));
            segmentCount = parseInt(parser.getAttributeValue(null, "segments"));
            failedSegmentCount = parseInt(parser.getAttributeValue(null, "failed"));
            String costValue = parser.getAttributeValue(null, "cost");
            try {
                cost = costValue == null ? 0 : Double.parseDouble(costValue);
            } catch (NumberFormatException e) {
                cost = 0;
            }
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public double getCost() {
        return cost;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public int getFailedSegmentCount() {
        return failedSegmentCount;
    }
}

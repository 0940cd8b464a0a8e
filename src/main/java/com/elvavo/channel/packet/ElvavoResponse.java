/*
 * Management response IQ of type RESULT: parseXML reads the child element's attributes and text
 * into a JSON string, and getElvavoResponse maps that JSON onto a DTO class the caller names,
 * using Jackson. The recipient is the fixed management host rather than one built from a carrier.
 */
package com.elvavo.channel.packet;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoResponse extends ElvavoIQ {

    private static final String LOG_TAG = ElvavoResponse.class.getSimpleName();

    public static final String CHILD_TYPE = "elvavo-response";
    public static final String CHILD_NAMESPACE = "jabber:iq:elvavo:management";

    private static final String MGMT_HOST = "mgmt.elvavo.com";

    private String json;

    public ElvavoResponse() {
        super();
        //set to and type here
        setTo(getRecipient());
        setType(IQ.Type.RESULT);
    }

    /**
     * Expects the parser on the child's start tag, so the attribute loop reads that element's
     * attributes; attributes with empty names are dropped.
     */
    public void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> attributes = new HashMap<>();

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if (!TextUtils.isEmpty(attrName)) {
                attributes.put(attrName, attrValue);
            }
        }
        setChildElementAttributes(attributes);

        int eventType = parser.getEventType();

        // Stops at the first END_TAG event of any element; each TEXT event, CDATA included,
        // overwrites the JSON, so only the last text chunk is kept.
        while (eventType != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.TEXT) {
                setJson(parser.getText());
            }
            eventType = parser.next();
        }
    }

    @Override
    public String getRecipient() {
        return MGMT_HOST;
    }

    @Override
    protected String getChildElementName() {
        return CHILD_TYPE;
    }

    @Override
    protected String getChildElementNamespace() {
        return CHILD_NAMESPACE;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getJson() {
        return this.json;
    }

    public <T> T getElvavoResponse(Class<T> dtoClass) {
        T result = null;
        // No JSON, e.g. from an empty response element, gives null without calling the mapper; a
        // read or mapping failure is logged and also gives null.
        if (this.json == null) {
            return null;
        }
        try {
            ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
            result = mapper.readValue(this.json, dtoClass);
        } catch (IOException e) {
            Log.e(LOG_TAG, e);
        }

        return result;
    }
}

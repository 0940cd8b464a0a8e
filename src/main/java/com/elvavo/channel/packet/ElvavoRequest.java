/*
 * Management request IQ of type SET: a request object is serialized to JSON with Jackson and
 * placed as CDATA inside the child element, addressed to the carrier's management host. Subclasses
 * change the element name, namespace and JSON source by overriding the hooks, while
 * getChildElementXML keeps the layout: opening tag with namespace and any custom attributes, then
 * an optional CDATA body, then the closing tag.
 */
package com.elvavo.channel.packet;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ElvavoRequest extends ElvavoIQ {

    private static final String LOG_TAG = ElvavoRequest.class.getSimpleName();

    private static final String ELEMENT_NAME = "elvavo-request";
    private static final String NAMESPACE = "jabber:iq:elvavo:management";

    private static final String MGMT_PREFIX = "mgmt.";
    private static final String DEFAULT_CARRIER = "elvavo.com";

    private Object request;
    private String carrier = DEFAULT_CARRIER;

    /**
     * Field initializers have already run here, so the recipient comes from the default carrier
     * and is mgmt.elvavo.com.
     */
    ElvavoRequest() {
        super();
        setTo(getRecipient());
        setType(IQ.Type.SET);
    }

    private ElvavoRequest(@NonNull String carrier) {
        this();
        this.carrier = carrier;
        // this() addressed it before the carrier was known
        setTo(getRecipient());
    }

    public ElvavoRequest(Object request) {
        this();
        setRequest(request);
    }

    public ElvavoRequest(Object request, String carrier) {
        this(carrier);
        setRequest(request);
    }

    private Object getRequest() {
        return request;
    }

    protected void setRequest(Object request) {
        this.request = request;
    }

    @Override
    public String getChildElementXML() {
        XmlStringBuilder buffer = new XmlStringBuilder()
                .halfOpenElement(getChildElementName())
                .xmlnsAttribute(getChildElementNamespace());

        // To support custom attributes
        if (getChildElementAttributes() != null) {
            // Keys and values come from setChildElementAttributes; optAttribute leaves out entries
            // whose value is null.
            for (Map.Entry<String, String> entry : getChildElementAttributes().entrySet()) {
                buffer.optAttribute(entry.getKey(), entry.getValue());
            }
        }

        buffer.rightAngelBracket();

        // Read through the overridable getJsonBody, so ElvavoCustomRequest's raw string is used
        // here in place of a serialized object.
        String body = getJsonBody();

        // A null or empty body gives an element with no content.
        if (!TextUtils.isEmpty(body)) {
            //to avoid output XML is not valid.
            body = body.replace("]]>", "]]]]><![CDATA[>");
            buffer.append("<![CDATA[").append(body).append("]]>");
        }

        buffer.closeElement(getChildElementName());

        return buffer.toString();
    }

    @Override
    public String getRecipient() {
        // E.g. carrier "elvavo.com" gives "mgmt.elvavo.com".
        return MGMT_PREFIX + getCarrier();
    }

    private String getCarrier() {
        return carrier;
    }

    @Override
    protected String getChildElementName() {
        return ELEMENT_NAME;
    }

    @Override
    protected String getChildElementNamespace() {
        return NAMESPACE;
    }

    String getJsonBody() {
        // Returns null when there is no request object or serialization fails; the failure is only
        // logged, so the IQ goes out without a body.
        String json = null;
        if (getRequest() != null) {
            ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
            try {
                json = mapper.writeValueAsString(getRequest());
            } catch (JsonProcessingException e) {
                Log.e(LOG_TAG, e);
            }
        }
        return json;
    }
}

package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One group property: &lt;property name='…' value='…' [scope='user']&gt;[body]&lt;/property&gt;. A large
 * value (the group icon as base64) travels as the body while value holds a placeholder.
 */
public class GroupProperty extends BaseElvavoExtension {

    private String name;
    private String value;
    private String scope;
    private String body;

    public GroupProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public GroupProperty(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_PROPERTY.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_PROPERTY.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName())
                .optAttribute("name", name).optAttribute("value", value).optAttribute("scope", scope);
        if (body == null) {
            return xml.closeEmptyElement();
        }
        return xml.rightAngelBracket().escape(body).closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            name = parser.getAttributeValue(null, "name");
            value = parser.getAttributeValue(null, "value");
            scope = parser.getAttributeValue(null, "scope");
            String text = parser.nextText();
            body = (text == null || text.length() == 0) ? null : text;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

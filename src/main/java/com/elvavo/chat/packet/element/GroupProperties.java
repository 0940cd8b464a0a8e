package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Group property changes: &lt;properties xmlns='urn:elvavo:group' [id=groupId]&gt;&lt;property …/&gt;…&lt;/properties&gt;.
 * Properties are kept by name; a later one with the same name replaces the earlier.
 */
public class GroupProperties extends BaseElvavoExtension {

    private String groupId;
    private final Map<String, GroupProperty> properties = new LinkedHashMap<>();

    public GroupProperties() {
    }

    public GroupProperties(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_PROPERTIES.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_PROPERTIES.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .optAttribute("id", groupId).rightAngelBracket();
        for (GroupProperty property : properties.values()) {
            xml.append(property.toXML());
        }
        return xml.closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            groupId = parser.getAttributeValue(null, "id");
        } else if (MessageElementType.GROUP_PROPERTY.getName().equalsIgnoreCase(elementName)) {
            addProperty(new GroupProperty(parser));
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void addProperty(GroupProperty property) {
        properties.put(property.getName(), property);
    }

    public Map<String, GroupProperty> getProperties() {
        return properties;
    }
}

/*
 * Carries a management error as an empty "management-error" element with "code" and "name"
 * attributes. It can be built empty, from an ElvavoError's code and name, or by parsing, where
 * parseElement reads both attributes off the matching start tag; toXML writes them back.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.type.ElvavoError;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoManagementError extends BaseElvavoExtension {
    public static final String ELEMENT_NAME = "management-error";
    public static final String ELEMENT_NAMESPACE = "jabber:iq:elvavo:management";

    private String name;
    private int code;

    public ElvavoManagementError() {
        super();
        // -1 marks an unknown code. The parser constructor does not pass through here, so a parsed
        // error keeps 0 unless parseElement matches the element.
        this.code = -1;
    }

    public ElvavoManagementError(@Nonnull final ElvavoError error) {
        this();
        this.setCode(error.code());
        this.setName(error.name());
    }

    /*
     * Constructors
     */

    public ElvavoManagementError(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    /*
     * Extension
     */

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return ELEMENT_NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder()
            .halfOpenElement(getElementName())
            .xmlnsAttribute(getNamespace())
            .attribute("code", String.valueOf(getCode()))
            .attribute("name", getName())
            .closeEmptyElement();
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (getElementName().equalsIgnoreCase(elementName)) {
            setName(parser.getAttributeValue(null, "name"));

            try {
                final String value = parser.getAttributeValue(null, "code");
                // A missing attribute (null) or non-numeric text makes parseInt throw, and the
                // code falls back to -1; for example, code="abc" gives -1.
                setCode(Integer.parseInt(value));
            } catch (Exception e) {
                setCode(-1);
            }
        }
    }

    /*
     * Accessors
     */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}

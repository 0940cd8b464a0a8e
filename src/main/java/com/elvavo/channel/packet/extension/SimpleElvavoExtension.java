/*
 * Writes and reads an extension element that holds at most one attribute and one text value, with
 * subclasses supplying the element name, namespace and attribute name. One constructor stores the
 * given values, and the other passes the parser to the base class. parseElement fills both fields
 * when the named element is reached. toXML writes a self-closing element when the value is null or
 * empty, and otherwise writes the value, escaped unless a subclass makes isEscaped return false.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import javax.annotation.Nullable;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SimpleElvavoExtension extends BaseElvavoExtension {

	private String attributeValue;
	private String value;

	protected SimpleElvavoExtension(@Nullable String attributeValue, @Nullable String value) {
		// These setters run before any subclass constructor body, and setValue goes to a subclass
		// override if one exists.
		setAttributeValue(attributeValue);
		setValue(value);
	}

	protected SimpleElvavoExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder()
				.halfOpenElement(getElementName())
				.xmlnsAttribute(getNamespace());

		String elementName = getElementName();
		if (elementName != null && !elementName.isEmpty()) {
			// optAttribute writes the attribute only when its value is non-null.
			builder.optAttribute(getAttributeName(), getAttributeValue());
		}

		if (value != null && !value.isEmpty()) {
			builder.rightAngelBracket();
			// Escaping turns a value such as a<b into a&lt;b. Subclasses whose value is already
			// markup switch it off.
			if(isEscaped()) {
				builder.escape(value);
			} else {
				builder.append(value);
			}
			builder.closeElement(getElementName());
		}
		else {
			builder.closeEmptyElement();
		}

		return builder;
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		if (getElementName().equalsIgnoreCase(elementName)) {
			if (getAttributeName() != null) {
				setAttributeValue(parser.getAttributeValue(null, getAttributeName()));
			}
			// The parser has already undone the escaping done in toXML.
			setValue(PacketParserUtils.parseElementText(parser));
		}
	}

	protected boolean isEscaped() {
		return true;
	}

	@Nullable
	protected abstract String getAttributeName();

	@Nullable
	public String getAttributeValue() {
		return attributeValue;
	}

	private void setAttributeValue(@Nullable String attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Nullable
	public String getValue() {
		return value;
	}

	protected void setValue(@Nullable String value) {
		this.value = value;
	}
}

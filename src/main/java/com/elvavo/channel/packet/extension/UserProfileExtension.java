/*
 * Holds a user's profile as a set of attribute child elements under one profile element. It is
 * built either from a UserProfile, whose XML attributes become the set, or from a parser through
 * the inherited parseXML, where parseElement adds each attribute child it is given. toXML writes
 * the attributes in the set's iteration order, which a HashSet does not fix.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.type.UserProfile;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * User's profile extension.
 *
 * <profile xmlns="urn:elvavo:user:profile">
 *     <attribute>...</attribute>
 *     <attribute>...</attribute>
 *     ....
 * </profile>
 */
public class UserProfileExtension extends BaseElvavoExtension {

	public static final String ELEMENT_NAME = "profile";
	public static final String NAMESPACE = "urn:elvavo:user:profile";

	/**
	 * This set is created before any constructor body runs, so parsing adds to an empty set.
	 */
	private Set<AttributeExtension> attributes = new HashSet<AttributeExtension>();

	/**
	 * Setting operation.
	 * 
	 * @param userProfile
	 */
	public UserProfileExtension(@Nonnull UserProfile userProfile) {
		setAttributes(userProfile.toXmlAttributes());
	}

	public UserProfileExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
		parseXML(parser);
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder builder = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
				.rightAngelBracket();

		for (AttributeExtension attribute : getAttributes()) {
			builder.append(attribute.toXML());
		}

		builder.closeElement(getElementName());

		return builder;
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		// Matches on the parser's current name, ignoring case, rather than on the elementName
		// passed in.
		if ("attribute".equalsIgnoreCase(parser.getName())) {
			addAttribute(new AttributeExtension(parser));
		}
	}

	private void addAttribute(@Nonnull AttributeExtension attributeExt) {
		// A HashSet keeps only one of two attributes that are equal by AttributeExtension's equals
		// and hashCode.
		attributes.add(attributeExt);
	}

	public void setAttributes(Set<AttributeExtension> attributes) {
		this.attributes = attributes;
	}

	public Set<AttributeExtension> getAttributes() {
		return attributes;
	}
}

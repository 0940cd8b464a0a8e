/*
 * Reads a status element that has no namespace and no attribute, is built only from a parser, and
 * exposes its text through getStatus.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusExtension extends SimpleElvavoExtension {
	
	public static final String ELEMENT_NAME = "status";
	private static final String namespace = null;
		
	public StatusExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}
	
	@Override
	@Nullable
	protected String getAttributeName() {
		return null;
	}
	
	/**
	 * Returns the text the superclass stored while parsing, or null if no status element was
	 * reached.
	 */
	public String getStatus() {
		return getValue();
	}
	
}

/*
 * Carries a JSON string as the element's text, wrapped in CDATA so that it is written unescaped.
 * Every path that sets the value goes through setJson, including the superclass constructor and
 * parsing. setJson keeps the raw json and the wrapped value in step.
 */
package com.elvavo.channel.packet.extension;

import android.text.TextUtils;

import java.io.IOException;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SimpleElvavoJsonExtension extends SimpleElvavoExtension {

	private String json;

	public SimpleElvavoJsonExtension(@Nullable String attributeValue, @Nullable String json) {
		super(attributeValue, null);
		setJson(json);
	}

	public SimpleElvavoJsonExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	protected boolean isEscaped() {
		return false;
	}

	public final void setJson(@Nullable String json) {
		this.json = json;

		if (TextUtils.isEmpty(json)) {
			super.setValue(null);
		} else {
			// Escape to CDATA
			String element = json;
			// Each ]]> is split across two CDATA sections, so a json of a]]>b becomes
			// <![CDATA[a]]]]><![CDATA[>b]]>.
			element = element.replace("]]>", "]]]]><![CDATA[>");
			element = "<![CDATA[" + element + "]]>";
			super.setValue(element);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final String getJson() {
		return json;
	}

	/**
	 * Redirect method call to the Json string setter.
	 */
	@Override
	protected final void setValue(@Nullable String value) {
		setJson(value);
	}
}

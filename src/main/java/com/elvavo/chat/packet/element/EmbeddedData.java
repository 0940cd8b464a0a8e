/*
 * Holds an embedded payload with its type, content id, max age and file size, and converts it to
 * and from both XML and JSON. The parser path fills the fields in parseElement and toXML writes
 * them back, while fromJson and toJsonString use an ObjectMapper supplied by the caller. fileSize
 * uses -1 for unknown, and both JSON helpers return null instead of throwing when conversion
 * fails.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class EmbeddedData extends BaseElvavoExtension implements IM800Message.InnerData {
	private static final String TAG = EmbeddedData.class.getSimpleName();
	
	private String type;
	private String cid;
	private String maxAge;
	private long fileSize;
	private String data;
	
	@Nullable
	public static EmbeddedData fromJson(@Nonnull final String json, @Nonnull final ObjectMapper mapper) {
    	try {
    		return mapper.readValue(json, EmbeddedData.class);
        } catch (Exception e) {
        	Log.e(TAG, "Failed to create embedded data", e);
        	return null;
        }
		
    }
	
	public EmbeddedData() {
		fileSize = -1;
	}
	
	public EmbeddedData(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
	}

	@Override
	@JsonIgnore
	public String getElementName() {
		return MessageElementType.EMBEDDED_DATA.getName();
	}

	@Override
	@JsonIgnore
	public String getNamespace() {
		return MessageElementType.EMBEDDED_DATA.getNamespace();
	}

	@Override
	public CharSequence toXML() {
		final XmlStringBuilder xml = new XmlStringBuilder()
		.halfOpenElement(getElementName())
		.xmlnsAttribute(getNamespace())
		.optAttribute("type", getType())
		.optAttribute("cid", getCid())
		.optAttribute("max-age", getMaxAge());
		
		// Sizes of 0 or less, including the -1 default, produce no fileSize attribute.
		if (getFileSize() > 0) {
			xml.optAttribute("fileSize", String.valueOf(getFileSize()));
		}
		
		final String data = getData();
		if (data != null) {
			// The payload is escaped as XML text before it is appended.
			xml.rightAngelBracket()
			.escape(data)
			.closeElement(getElementName());
		} else {
			// With null data the element is self-closed instead of being written with an empty
			// body.
			xml.closeEmptyElement();
		}

		return xml;
	}

	@Override
	protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
		if (getElementName().equalsIgnoreCase(elementName)) {
			setType(parser.getAttributeValue(null, "type"));
			
			String strFileSize = parser.getAttributeValue(null, "fileSize");
			// A missing attribute makes parseLong(null) throw, so fileSize becomes -1;
			// fileSize='2048' gives 2048.
			try {
				setFileSize(Long.parseLong(strFileSize));
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse file size: " + strFileSize);
				setFileSize(-1);
			}
			
			setCid(parser.getAttributeValue(null, "cid"));
			setMaxAge(parser.getAttributeValue(null, "max-age"));
			// nextText reads the text content of the data element as the payload.
			setData(parser.nextText());
		} else {
			Log.e(TAG, "Not supported xml tag:" + elementName);
		}
	}
	
	@Override
	public String getMaxAge() {
		return maxAge;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getCid() {
		return cid;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public String getData() {
		return data;
	}
	
	/**
	 * Returns null when Jackson cannot serialize the object, after logging the error.
	 */
	public String toJsonString(final @Nonnull ObjectMapper mapper) {
		String json = null;
        try {
        	json = mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
        	Log.e(TAG, "Failed to parse to json", e);
        }
	    return json;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setMaxAge(final String maxAge) {
		this.maxAge = maxAge;
	}

	public void setCid(final String cid) {
		this.cid = cid;
	}

	public void setFileSize(final long size) {
		this.fileSize = size;
	}

	public void setData(final String data) {
		this.data = data;
	}
}

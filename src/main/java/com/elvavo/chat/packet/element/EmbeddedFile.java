/*
 * Describes a file attached to a chat message and converts it between three forms. The first is an
 * XML element whose attributes hold the name, MIME type, thumbnail id, size, duration, date and
 * expiry, with the download URL in a nested jabber:x:oob child. The second is a JSON string
 * written and read through a caller-supplied Jackson ObjectMapper. The third is the
 * IM800Message.FileInfo getters. parseElement fills fields from the XML root element and its url
 * child, and toXML writes them back.
 */
package com.elvavo.chat.packet.element;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import proguard.annotation.KeepPublicClassMembers;

@JsonIgnoreProperties(ignoreUnknown = true)
@KeepPublicClassMembers
public class EmbeddedFile extends BaseElvavoExtension implements IM800Message.FileInfo {
    private static final String TAG = EmbeddedFile.class.getSimpleName();

    /**
     * Returns null instead of throwing when Jackson rejects the input, such as malformed JSON or a
     * value of the wrong type. Unknown keys are skipped because of the class-level ignoreUnknown.
     */
    @Nullable
    public static EmbeddedFile fromJson(@Nonnull String jsonString, @Nonnull ObjectMapper objectMapper) {
        EmbeddedFile file = null;

        try {
            file = objectMapper.readValue(jsonString, EmbeddedFile.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse embedded file", e);
        }

        return file;
    }

    private String name;
    private String mimeType;
    private String thumbnailCid;
    private String creationDate;
    private String expiration;
    private String url;

    private long size;
    private float duration;

    /**
     * -1 marks size and duration as not yet known. The parser constructor does not apply these
     * defaults and leaves them to parseElement.
     */
    public EmbeddedFile() {
        size = -1;
        duration = -1f;
    }

    public EmbeddedFile(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @JsonIgnore
    @Override
    public String getElementName() {
        return MessageElementType.EMBEDDED_FILE.getName();
    }

    @JsonIgnore
    @Override
    public String getNamespace() {
        return MessageElementType.EMBEDDED_FILE.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        // String.valueOf never yields null, so size and duration are always written. The -1
        // defaults come out as size="-1" and duration="-1.0".
        XmlStringBuilder xml = new XmlStringBuilder()
                .halfOpenElement(this.getElementName())
                .xmlnsAttribute(this.getNamespace())
                .optAttribute("name", getName())
                .optAttribute("mime-type", getMimeType())
                .optAttribute("thumbnail-cid", getThumbnailCid())
                .optAttribute("size", String.valueOf(getSize()))
                .optAttribute("duration", String.valueOf(getDuration()))
                .optAttribute("date", getCreationDate())
                .optAttribute("expires", getExpiration())
                .rightAngelBracket();

        appendOob(xml);
        xml.closeElement(this.getElementName());
        return xml;
    }

    /**
     * Writes the URL as <x xmlns="jabber:x:oob"><url><![CDATA[...]]></url></x>, so characters such
     * as & or < in the URL need no escaping.
     */
    private void appendOob(XmlStringBuilder xml) {
        xml.halfOpenElement("x")
                .xmlnsAttribute("jabber:x:oob")
                .rightAngelBracket();

        xml.openElement("url")
                .append("<![CDATA[")
                .append(splitCdataEnd(getUrl()))
                .append("]]>")
                .closeElement("url");

        xml.closeElement("x");
    }

    /**
     * A CDATA section cannot contain ]]>, so each occurrence is split across two sections. For
     * example, "a]]>b" becomes "a]]]]><![CDATA[>b", which inside the wrapper reads back as a]]
     * followed by >b. Null passes through as null.
     */
    private static String splitCdataEnd(String text) {
        return text == null ? null : text.replace("]]>", "]]]]><![CDATA[>");
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Element names match without regard to case. The root element supplies every field except
        // the URL, which comes from a url child.
        if (this.getElementName().equalsIgnoreCase(name)) {
            // Only the name goes through ElvavoStringUtils.fromXmlEscapeString; the other
            // attributes are stored exactly as the parser returns them.
            setName(ElvavoStringUtils.fromXmlEscapeString(parser.getAttributeValue(null, "name")));
            setMimeType(parser.getAttributeValue(null, "mime-type"));
            setThumbnailCid(parser.getAttributeValue(null, "thumbnail-cid"));

            String sizeString = parser.getAttributeValue(null, "size");

            // A missing attribute gives Long.parseLong a null, which throws just as non-numeric
            // text does, so both cases end as -1.
            try {
                setSize(Long.parseLong(sizeString));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse file size: " + sizeString);
                setSize(-1);
            }

            String durationString = parser.getAttributeValue(null, "duration");

            // Float.parseFloat(null) throws NullPointerException rather than
            // NumberFormatException, which is why the catch takes any Exception.
            try {
                setDuration(Float.parseFloat(durationString));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse file duration: " + durationString);
                setDuration(-1);
            }

            setDate(parser.getAttributeValue(null, "date"));
            setExpiration(parser.getAttributeValue(null, "expires"));
        } else {
            if ("url".equalsIgnoreCase(name)) {
                // nextText reads the url element's text content.
                setUrl(parser.nextText());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public String getCreationDate() {
        return creationDate;
    }

    @Override
    public String getExpiration() {
        return expiration;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Jackson uses the key thumbnail_cid for this property instead of the getter-derived
     * thumbnailCid.
     */
    @JsonProperty("thumbnail_cid")
    @Override
    public String getThumbnailCid() {
        return thumbnailCid;
    }

    /**
     * Returns null when Jackson cannot serialize the object; the failure is only logged.
     */
    public String toJsonString(@Nonnull ObjectMapper objectMapper) {
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Log.e(TAG, e);
        }
        return jsonString;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setThumbnailCid(String thumbnailCid) {
        this.thumbnailCid = thumbnailCid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the value that getCreationDate returns and that toXML writes as the date attribute.
     */
    public void setDate(String creationDate) {
        this.creationDate = creationDate;
    }
}

/*
 * Holds a set of name/value AttributeExtension children under one metadata element, keyed by
 * attribute name. Attributes arrive through addAttribute or from attribute children during
 * parsing. toXML writes each one back inside the element.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.AttributeExtension;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmbeddedResourceMetadata extends BaseElvavoExtension {

    /**
     * Attribute names for video and music details. The class stores attributes of any name and
     * does not check them against these.
     */
    public static final String KEY_VIDEO_ID = "videoId";
    public static final String KEY_VIDEO_NAME = "videoName";
    public static final String KEY_VIDEO_DURATION = "duration";
    public static final String KEY_VIDEO_THUMBNAIL = "thumbnail";
    public static final String KEY_VIDEO_VIEW_COUNT = "viewCount";
    public static final String KEY_MUSIC_ID = "trackId";
    public static final String KEY_MUSIC_NAME = "trackName";
    public static final String KEY_MUSIC_URL = "artworkUrl";
    public static final String KEY_MUSIC_PREVIEW_URL = "previewUrl";
    public static final String KEY_MUSIC_ARTIST_NAME = "artistName";

    /**
     * Keyed by AttributeExtension.getName, so adding a second attribute with an existing name
     * replaces the first. Being a HashMap, it gives toXML and getAttributes no fixed order.
     */
    private Map<String, AttributeExtension> attributes = new HashMap<>();

    public EmbeddedResourceMetadata() {
    }

    /**
     * Package-private; EmbeddedResource calls it when it meets a metadata child during XML
     * parsing.
     */
    EmbeddedResourceMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
        this.parseXML(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.EMBEDDED_RESOURCE_METADATA.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.EMBEDDED_RESOURCE_METADATA.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder()
                .halfOpenElement(this.getElementName())
                .xmlnsAttribute(this.getNamespace())
                .rightAngelBracket();

        Collection<AttributeExtension> exts = this.attributes.values();

        for (AttributeExtension ext : exts) {
            xml.append(ext.toXML());
        }

        xml.closeElement(this.getElementName());
        return xml;
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only attribute children are read, matched without regard to case; anything else is
        // ignored.
        if ("attribute".equalsIgnoreCase(name)) {
            this.addAttribute(new AttributeExtension(parser));
        }
    }

    public void addAttribute(AttributeExtension attr) {
        attributes.put(attr.getName(), attr);
    }

    /**
     * Returns null when no attribute has that name.
     */
    public AttributeExtension getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Returns the map's live values view, so it reflects attributes added later.
     */
    public Collection<AttributeExtension> getAttributes() {
        return this.attributes.values();
    }
}

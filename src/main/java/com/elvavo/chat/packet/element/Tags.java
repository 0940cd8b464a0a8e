package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tags that mark what a message is: &lt;tags xmlns='urn:elvavo'&gt;&lt;tag&gt;location&lt;/tag&gt;&lt;/tags&gt;.
 */
public class Tags extends BaseElvavoExtension {

    public static final String TAG = "tag";
    public static final String LOCATION = "location";
    public static final String PUSH_NOTIFICATION = "push-notification";
    public static final String SYSTEM_NOTIFICATION = "system-notification";

    private final Set<String> tags = new LinkedHashSet<>();

    private Tags() {
    }

    public Tags(XmlPullParser parser) throws XmlPullParserException, IOException {
        parseXML(parser);
    }

    /**
     * @return a tags element marking a shared location.
     */
    public static Tags newLocationMessageTag() {
        Tags tags = new Tags();
        tags.tags.add(LOCATION);
        return tags;
    }

    @Override
    public String getElementName() {
        return MessageElementType.TAGS.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.TAGS.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName()).xmlnsAttribute(getNamespace())
                .rightAngelBracket();
        for (String tag : tags) {
            xml.element(TAG, tag);
        }
        return xml.closeElement(getElementName());
    }

    @Override
    protected void parseElement(String elementName, XmlPullParser parser) throws XmlPullParserException, IOException {
        if (TAG.equalsIgnoreCase(elementName)) {
            String tag = parser.nextText();
            if (tag != null) {
                tags.add(tag.trim().toLowerCase(java.util.Locale.US));
            }
        }
    }

    public boolean isLocationMessageTag() {
        return tags.contains(LOCATION);
    }

    public boolean isPushNotificationTag() {
        return tags.contains(PUSH_NOTIFICATION);
    }

    public boolean isSystemNotificationTag() {
        return tags.contains(SYSTEM_NOTIFICATION);
    }
}

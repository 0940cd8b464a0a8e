/*
 * Result-set-management "set" element used for paging. Outgoing, toXML writes max when it is
 * positive, plus before and after cursors that each carry the shared optional filter attribute.
 * Incoming, parseElement reads max, first, last and count from child elements. The two directions
 * use different fields: first, last and count are only parsed, while before, after and filter are
 * only written.
 */
package com.elvavo.channel.packet.extension;

import java.io.IOException;

import javax.annotation.Nonnegative;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SetExtension extends BaseElvavoExtension {
    public static final String ELEMENT_NAME = "set";
    private static final String RSM_NAMESPACE = "http://jabber.org/protocol/rsm";

    /**
     * A max of 0 or below is left out of the output; a parsed non-numeric max becomes -1.
     */
    private int max;
    private String first;
    private String last;
    private String after;
    private String before;
    private String filter;
    /**
     * Kept as the raw element text, not converted to a number.
     */
    private String count;

    public SetExtension(@Nonnegative final int maximum) {
        this.max = maximum;
    }

    public SetExtension(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return RSM_NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(getElementName()).xmlnsAttribute(getNamespace()).rightAngelBracket();

        if (max > 0) {
            builder.element("max", String.valueOf(max));
        }

        // filter is attached to whichever of before and after is set, so setting both puts the
        // same filter on each.
        if (before != null) {
            builder.halfOpenElement("before")
                    .optAttribute("filter", filter)
                    .rightAngelBracket()
                    .append(before)
                    .closeElement("before");
        }

        if (after != null) {
            builder.halfOpenElement("after")
                    .optAttribute("filter", filter)
                    .rightAngelBracket()
                    .append(after)
                    .closeElement("after");
        }

        return builder.closeElement(getElementName());
    }

    @Override
    protected void parseElement(final String elementName, final XmlPullParser parser) throws XmlPullParserException, IOException {
        if ("max".equalsIgnoreCase(elementName)) {
            final String value = PacketParserUtils.parseElementText(parser);

            try {
                // Example: <max>abc</max> throws NumberFormatException and sets max to -1, while
                // "10" gives 10.
                max = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                max = -1;
            }
        } else if ("first".equalsIgnoreCase(elementName)) {
            first = PacketParserUtils.parseElementText(parser);
        } else if ("last".equalsIgnoreCase(elementName)) {
            last = PacketParserUtils.parseElementText(parser);
        } else if ("count".equalsIgnoreCase(elementName)) {
            count = PacketParserUtils.parseElementText(parser);
        }
    }

    /*
     * Public
     */

    public int getMax() {
        return max;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(final String after) {
        this.after = after;
    }

    public String getFirst() {
        return first;
    }

    public String getLast() {
        return last;
    }

    public String getCount() {
        return count;
    }

    public void setBefore(final String before) {
        this.before = before;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }
}

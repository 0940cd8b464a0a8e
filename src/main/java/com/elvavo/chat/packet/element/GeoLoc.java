/*
 * Carries a latitude and longitude as decimal text in lat and lon child elements of the
 * XMPP_GEOLOC element. Values are either set directly or filled by parseElement when read from
 * XML. toXML writes them with String.valueOf, so 22.3 appears as "22.3".
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoLoc extends BaseElvavoExtension {
    private double latitude;
    private double longitude;

    public GeoLoc(double latitude, double longitude) {
        this.setLatitude(latitude);
        this.setLongitude(longitude);
    }

    /**
     * If the XML lacks a lat or lon child, that coordinate keeps the Java default of 0.0.
     */
    public GeoLoc(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getElementName() {
        return MessageElementType.XMPP_GEOLOC.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.XMPP_GEOLOC.getNamespace();
    }

    @Override
    public CharSequence toXML() {
        return new XmlStringBuilder()
                .halfOpenElement(this.getElementName())
                .xmlnsAttribute(this.getNamespace())
                .rightAngelBracket()
                .element("lat", String.valueOf(this.getLatitude()))
                .element("lon", String.valueOf(this.getLongitude()))
                .closeElement(this.getElementName());
    }

    @Override
    protected void parseElement(String name, XmlPullParser parser) throws XmlPullParserException, IOException {
        // Names match without regard to case; nextText reads the child's text content.
        if ("lat".equalsIgnoreCase(name)) {
            String latitude = parser.nextText();
            try {
                this.setLatitude(Double.parseDouble(latitude));
            } catch (Exception e) {
                this.setLatitude(-1);
            }
        } else if ("lon".equalsIgnoreCase(name)) {
            String longitude = parser.nextText();
            try {
                this.setLongitude(Double.parseDouble(longitude));
            } catch (Exception e) {
                this.setLongitude(-1);
            }
        }
    }


    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}

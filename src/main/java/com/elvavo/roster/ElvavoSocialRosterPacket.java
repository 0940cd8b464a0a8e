/*
 * Builds the social-network variant of the roster query. The source is set to social. No ver or
 * extendedDetails attribute is written, and a type attribute carries the user type. After the
 * items, an RSM set element carries the paging values. count, max and page are each written only
 * when nonzero, so an all-zero packet sends an empty set element.
 */
package com.elvavo.roster;

import org.jivesoftware.smack.util.StringUtils;

public class ElvavoSocialRosterPacket extends ElvavoRosterPacket {

    public ElvavoSocialRosterPacket() {
        super();
        source = "social";
    }

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<query xmlns=\"jabber:iq:roster\" ");


        if (source != null) {
            builder.append("source=\"").append(StringUtils.escapeForXML(source)).append("\" ");
        }

        if (socialType != null) {
            builder.append("socialType=\"").append(socialType.name()).append("\" ");
        }
        if (socialId != null) {
            builder.append("socialId=\"").append(StringUtils.escapeForXML(socialId)).append("\" ");
        }
        if (userType != null) {
            builder.append("type=\"").append(userType.name()).append("\" ");
        }
        builder.append(">");

        if (getRosterItems() != null) {
            // Iterates under the collection's own monitor, as the parent class does.
            synchronized (getRosterItems()) {
                for (ElvavoRosterItem item : getRosterItems()) {
                    builder.append(item.toXML());
                }
            }
        }

        builder.append("<set xmlns=\"http://jabber.org/protocol/rsm\">");
        if (count != 0) {
            builder.append("<count>").append(count).append("</count>");
        }
        if (max != 0) {
            builder.append("<max>").append(max).append("</max>");
        }
        if (page != 0) {
            // page goes out as the RSM index element, the position of the first requested item.
            builder.append("<index>").append(page).append("</index>");
        }


        builder.append("</set>");

        builder.append("</query>");
        return builder.toString();
    }

}

/*
 * Builds the roster query IQ sent to the server. The constructor makes it a GET with an empty
 * version. getChildElementXML writes a jabber:iq:roster query whose attributes come from the
 * public fields, followed by each roster item's XML. The paging fields max, page and count are
 * kept here, but only ElvavoSocialRosterPacket writes them.
 */
package com.elvavo.roster;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.util.Collection;
import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoRosterPacket extends ElvavoIQ implements IElvavoPacket {
    /**
     * Written as the extendedDetails attribute on every query, true unless changed.
     */
    public boolean extendedDetails = true;

    /**
     * Sent as the source attribute and omitted when null; ElvavoSocialRosterPacket sets it to
     * social.
     */
    public String source = "native";

    public Collection<ElvavoRosterItem> rosterItems = new HashSet<>();

    public String version;
    public SocialNetworkType socialType;
    public SocialUserType userType;
    public String socialId;

    /**
     * Zero means not set; ElvavoSocialRosterPacket leaves out each of these that is zero.
     */
    public int max = 0;
    public int page = 0;
    public int count = 0;

    public ElvavoRosterPacket() {
        super();
        setType(IQ.Type.GET);
        // The version check below only tests for null, so this empty default still writes ver="".
        // Calling setVersion(null) drops the attribute.
        setVersion("");
    }

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<query xmlns=\"jabber:iq:roster\" ");

        if (getVersion() != null) {
            builder.append(" ver=\"").append(StringUtils.escapeForXML(getVersion())).append("\" ");
        }

        if (source != null) {
            builder.append("source=\"").append(StringUtils.escapeForXML(source)).append("\" ");
        }

        builder.append("extendedDetails=\"").append(String.valueOf(extendedDetails)).append("\" ");
        if (socialType != null) {
            builder.append("socialType=\"").append(socialType.name()).append("\" ");
        }
        if (socialId != null) {
            builder.append("socialId=\"").append(StringUtils.escapeForXML(socialId)).append("\" ");
        }

        builder.append(">");

        if (getRosterItems() != null) {
            // Iterates under the collection's own monitor, so only writers that lock the same
            // object are kept out while the items are serialized.
            synchronized (getRosterItems()) {
                for (ElvavoRosterItem item : getRosterItems()) {
                    builder.append(item.toXML());
                }
            }
        }

        builder.append("</query>");
        return builder.toString();
    }

    public boolean isExtendedDetails() {
        return extendedDetails;
    }

    public void setExtendedDetails(boolean extendedDetails) {
        this.extendedDetails = extendedDetails;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Collection<ElvavoRosterItem> getRosterItems() {
        return rosterItems;
    }

    /**
     * A null collection makes getChildElementXML write no items.
     */
    public void setRosterItems(Collection<ElvavoRosterItem> rosterItems) {
        this.rosterItems = rosterItems;
    }

    public void addRosterItem(ElvavoRosterItem rosterItem) {
        rosterItems.add(rosterItem);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

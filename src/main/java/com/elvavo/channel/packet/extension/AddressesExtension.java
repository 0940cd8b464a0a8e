package com.elvavo.channel.packet.extension;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 The <addresses/> extension is used to include several addresses to the payload.
 */
public class AddressesExtension extends BaseElvavoExtension {
    private static final String ELEMENT_NAME = "addresses";
    private static final String NAMESPACE = "http://jabber.org/protocol/address";

    private Map<String, Type> addresses = new HashMap<>();

    public enum Type {
        to, cc, bcc
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        final XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace())
                .rightAngelBracket();

        for (Map.Entry<String, Type> address : getAddresses().entrySet()) {
            xml.halfOpenElement("address")
                    .attribute("jid", address.getKey())
                    .attribute("type", address.getValue())
                    .closeEmptyElement();
        }

        xml.closeElement(getElementName());

        return xml;
    }

    @Override
    protected void parseElement(final String elementName, final XmlPullParser parser) throws XmlPullParserException, IOException {
    }

    /**
     * Add an address as JID along with its type.
     * @param jid The JID of the recipient to be added to parent message packet.
     * @param type Type for the recipient to be added to parent message packet, it can be
     *             one of "to", "cc" and "bcc".
     */
    public void addAddress(@Nonnull final String jid, @Nonnull final Type type) {
        addresses.put(jid, type);
    }

    private Map<String, Type> getAddresses() {
        return addresses;
    }
}

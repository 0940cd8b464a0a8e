/*
 * Smack PacketExtension that can also populate itself by reading from an XmlPullParser.
 */
package com.elvavo.channel.packet.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

public interface ElvavoPacketExtension extends PacketExtension {
    void parseXML(XmlPullParser parser) throws Exception;
}

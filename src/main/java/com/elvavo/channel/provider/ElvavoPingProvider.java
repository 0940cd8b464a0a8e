/*
 * IQ provider for ping elements in the urn:xmpp:ping namespace; the returned packet takes nothing
 * from the payload, and parsing only moves ahead to the end of the ping element.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoPingPacket;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoPingProvider implements IQProvider {
	public static void register() {
		ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new ElvavoPingProvider());
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
        ElvavoPingPacket packet = new ElvavoPingPacket();
        boolean done = false;
        // Stops on </ping>, compared case-insensitively, or at the end of the document, leaving
        // the parser there; other end tags, such as that of a nested child, are passed over.
        while (!done) {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.END_TAG) {
	            String name = parser.getName();
	            if ("ping".equalsIgnoreCase(name)) {
	            	done = true;
	            }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
            	done = true;
            }
            if (!done) {
            	parser.next();
            }
        }
        return packet;
		
	}
}

/*
 * Smack IQ provider that turns an allocations element into an ElvavoAllocateResources built from
 * the element's text. Smack uses it only after register has added it to ProviderManager.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoAllocateResources;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoAllocateResourcesProvider implements IQProvider {
	/**
	 * Registers for the "allocations" element in the "jabber:iq:elvavo:management" namespace.
	 */
	public static void register() {
		ProviderManager.addIQProvider(
			"allocations", 
			"jabber:iq:elvavo:management", 
			new ElvavoAllocateResourcesProvider());
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ElvavoAllocateResources allocateRes = new ElvavoAllocateResources();
		
		// Walks events from the current position until the first end tag of any element, and
		// leaves the parser on that end tag.
		boolean done = false;
        while (!done) {
            int eventType = parser.getEventType();
            // setJson is called once for each text event.
            if (eventType == XmlPullParser.TEXT) {
            	String text = parser.getText();
            	allocateRes.setJson(text);
            } else if (eventType == XmlPullParser.END_TAG) {
            	done = true;
            }
            
            if (!done) {
            	parser.next();
            }
        }

        return allocateRes;
	}

}

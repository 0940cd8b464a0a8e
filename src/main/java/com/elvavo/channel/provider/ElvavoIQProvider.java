/*
 * Parses blocking elements, file-sharing allocations and last-activity queries into IQ packets.
 * register installs one shared instance for every ElvavoIQProviderSupported pair. parseIQ maps the
 * current element back to its pair and reads it accordingly.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.filetransfer.FileSharingResponse;
import com.elvavo.xmpp.LastActivityResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoIQProvider implements IQProvider {
	
	public static void register() {
		ElvavoIQProvider provider = new ElvavoIQProvider(); 
		
		for (ElvavoIQProviderSupported iqProvider : ElvavoIQProviderSupported.values()) {
			ProviderManager.addIQProvider(
				iqProvider.getName(), 
				iqProvider.getNamespace(), 
				provider);
		}
	}
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Stays null for NONE, so an unsupported element yields a null IQ.
		ElvavoIQ packet = null;
	
		// only parse supported query namespace
		ElvavoIQProviderSupported providerType = ElvavoIQProviderSupported.fromString(parser.getName(), parser.getNamespace());

		ElvavoBlockIQ blockIQ = null;
		// The blocking cases have no break between them. The first case reached creates the packet
		// and sets its type, the null checks stop later cases from replacing it, and all three
		// then share the item loop.
		switch (providerType) {
		case BLOCK_LIST:
			packet = blockIQ = ElvavoBlockIQ.createBlocklistRequest();
			packet.setType(IQ.Type.RESULT);
		case BLOCK_USER:
			if (packet == null) {
				packet = blockIQ = ElvavoBlockIQ.createBlockRequest();
				packet.setType(IQ.Type.SET);
			}
		case UNBLOCK_USER:
			if (packet == null) {
				packet = blockIQ = ElvavoBlockIQ.createUnblockRequest();
				packet.setType(IQ.Type.SET);
			}
			// Adds the jid of each item start tag and stops on the end tag named like the block
			// type; for <block><item jid='a'/></block> the target is "a" and the loop ends at
			// </block>.
			done: while (true) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					blockIQ.addTarget(parser.getAttributeValue("", "jid"));
				}
				
				if (parser.getEventType() == XmlPullParser.END_TAG && blockIQ.getBlockType().name().equalsIgnoreCase(parser.getName())) {
					break done;
				}
				parser.next();
			}
			
			break;
		case FILE_TRANSFER_ALLOCATE:
			packet = new FileSharingResponse(parser);
			break;
		case XMPP_LAST:
			LastActivityResponse lastActivityResponse = new LastActivityResponse();
			packet = lastActivityResponse;
			
			// seconds="903" on the query tag gives setSeconds(903), and a non-numeric value throws
			// NumberFormatException; the loop also stops at the end of the document.
			done: while (true) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "query".equals(parser.getName())) {
					String secondsStr = parser.getAttributeValue("","seconds");
					if (secondsStr != null) {
						lastActivityResponse.setSeconds(Long.parseLong(secondsStr));
					}
				}
				
				if ((parser.getEventType() == XmlPullParser.END_TAG && ElvavoIQProviderSupported.XMPP_LAST.getName().equalsIgnoreCase(parser.getName())) ||
					(parser.getEventType() == XmlPullParser.END_DOCUMENT)) {
					break done;
				}
				parser.next();
			}
			
			break;
		default:
			break;
		}
		
		return packet;
	}

}

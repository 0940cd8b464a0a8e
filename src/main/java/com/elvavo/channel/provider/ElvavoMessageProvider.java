/*
 * Smack extension provider that turns message child elements into BaseElvavoExtension objects.
 * register adds a new instance for every MessageElementType pair. parseExtension maps the current
 * element's name and namespace back to a MessageElementType and hands the parser to the element
 * class for that type. Classes that cover several elements, such as receipts and chat states, also
 * receive the type, so one class can tell those elements apart. A type with no case of its own is
 * logged and yields null.
 */
package com.elvavo.channel.provider;

import com.elvavo.Log;
import com.elvavo.channel.packet.extension.BaseElvavoExtension;
import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.ChatGroup;
import com.elvavo.chat.packet.element.ChatState;
import com.elvavo.chat.packet.element.CustomJoined;
import com.elvavo.chat.packet.element.Delay;
import com.elvavo.chat.packet.element.EmbeddedData;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.GeoLoc;
import com.elvavo.chat.packet.element.GroupJoined;
import com.elvavo.chat.packet.element.GroupLeft;
import com.elvavo.chat.packet.element.GroupProperties;
import com.elvavo.chat.packet.element.GroupRoles;
import com.elvavo.chat.packet.element.InquiryTerminated;
import com.elvavo.chat.packet.element.ElvavoIdentity;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.chat.packet.element.Nick;
import com.elvavo.chat.packet.element.Record;
import com.elvavo.chat.packet.element.SMSReceipt;
import com.elvavo.chat.packet.element.Tags;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoMessageProvider implements PacketExtensionProvider {

	private static final String logTag = ElvavoMessageProvider.class.getSimpleName();
	
	/**
	 * A separate instance per type works as well as a shared one, since the provider holds no
	 * instance state.
	 */
	public static void register() {
		for (MessageElementType elementType : MessageElementType.values()) {
			ProviderManager.addExtensionProvider(
				elementType.getName(), 
				elementType.getNamespace(), 
				new ElvavoMessageProvider());
		}
	}
	
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// Stays null on the default branch and is returned as null.
		BaseElvavoExtension extension = null;
		
		MessageElementType type = MessageElementType.fromString(parser.getName(), parser.getNamespace());
		
		// only process supported type
		switch (type) {
		case TAGS:
			extension = new Tags(parser);
			break;
		// Five receipt kinds share MessageReceipt; the type argument records which element was
		// read.
		case SERVER_RECEIPT:
		case CLIENT_RECEIPT:
		case DISPLAYED_RECEIPT:
		case SERVER_REQUEST:
		case CLIENT_REQUEST:
			extension = new MessageReceipt(type, parser);
			break;
		case SMS_RECEIPT:
			extension = new SMSReceipt(parser);
			break;
		case ELVAVO_IDENTITY:
			extension = new ElvavoIdentity(parser);
			break;
		case XMPP_DELAY:
			extension = new Delay(parser);
			break;
		// All five chat states share ChatState and are told apart by the type argument.
		case CHATSTATES_ACTIVE:
		case CHATSTATES_COMPOSING:
		case CHATSTATES_PAUSED:
		case CHATSTATES_INACTIVE:
		case CHATSTATES_GONE:
			extension = new ChatState(type, parser);
			break;
		case GROUP_JOINED:
			extension = new GroupJoined(parser);
			break;
		case GROUP_LEFT:
			extension = new GroupLeft(parser);
			break;
		case GROUP_PROPERTIES:
			extension = new GroupProperties(parser);
			break;
		case GROUP_ROLES:
			extension = new GroupRoles(parser);
			break;
		// GROUP and GROUP_INCOMING go to the same ChatGroup constructor, which gets no type
		// argument.
		case GROUP:
		case GROUP_INCOMING:
			extension = new ChatGroup(parser);
			break;
		case EMBEDDED_DATA:
			extension = new EmbeddedData(parser);
			break;
		case EMBEDDED_FILE:
			extension = new EmbeddedFile(parser);
			break;
		case XMPP_GEOLOC:
			extension = new GeoLoc(parser);
			break;
		case XMPP_NICK:
			extension = new Nick(parser);
			break;
		case EPHEMERAL:
			extension = new Ephemeral(parser);
			break;
		case EMBEDDED_RESOURCE:
			extension = new EmbeddedResource(parser);
			break;
		case FEATURE:
			extension = new FeatureExtension(parser);
			break;
		case CUSTOM_JOINED:
			extension = new CustomJoined(parser);
			break;
		case INQUIRY_TERMINATED:
			extension = new InquiryTerminated(parser);
			break;
		case RECORD:
			extension = new Record(parser);
			break;
		// Reached for any constant without its own case; the log names that type's name and
		// namespace, and the method returns null.
		default:
			Log.e(logTag, "Serious Error! Cannot parse this extension:" 
					+ type.getName() + ":" + type.getNamespace());
			break;
		}
		
		return extension;
	}

}

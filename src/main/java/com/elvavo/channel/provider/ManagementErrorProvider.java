/*
 * Supplies Smack with a parser for the management-error extension. getInstance creates one
 * provider on its first call and returns that same one afterwards, register installs it under
 * jabber:iq:elvavo:management, and each parseExtension call hands the parser to a new
 * ElvavoManagementError.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.extension.ElvavoManagementError;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each parse builds a new ElvavoManagementError from the parser positioned on the management-error
 * element.
 */
public class ManagementErrorProvider implements PacketExtensionProvider {
	
	/**
	 * Stays null until getInstance first runs.
	 */
	private static ManagementErrorProvider instance = null;
	
	public static void register() {
		ProviderManager.addExtensionProvider("management-error", "jabber:iq:elvavo:management", ManagementErrorProvider.getInstance());
	}
	
	public static ManagementErrorProvider getInstance() {
		if (instance == null) {
			instance = new ManagementErrorProvider();
		}
		return instance;
	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		return new ElvavoManagementError(parser);
	}

}

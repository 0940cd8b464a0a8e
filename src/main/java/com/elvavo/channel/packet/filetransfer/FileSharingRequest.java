/*
 * Builds a get IQ that asks the server to allocate a file transfer. getChildElementXML writes the
 * allocation element with the server type and an optional transcode flag. It then writes a group
 * element if a group id was set, otherwise an addresses element if a user JID was set, and last a
 * feature element derived from the content type. The child elements are rebuilt from the fields on
 * every call, so setters take effect only if called before serialization.
 */
package com.elvavo.channel.packet.filetransfer;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.extension.FeatureExtension;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;
import com.elvavo.chat.message.ChatFeatureType;
import com.elvavo.chat.message.IM800Message;
import com.elvavo.chat.packet.element.ChatGroup;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * File Sharing Request Packet
 */
public class FileSharingRequest extends ElvavoIQ {
	private String groupId;
	private String userJid;
	/**
	 * Stays mfs unless setServerType replaces it.
	 */
	private FileServerType serverType = FileServerType.mfs;
	private boolean transcode;
	private IM800Message.MessageContentType contentType;

	/**
	 * Leaves contentType null, so the feature falls back to video sharing, and leaves transcode
	 * false.
	 */
	public FileSharingRequest() {
		this.setType(IQ.Type.GET);
	}

	public FileSharingRequest(@Nonnull IM800Message.MessageContentType contentType, boolean transcode) {
		this.setType(IQ.Type.GET);
		this.transcode = transcode;
		this.contentType = contentType;
	}

	@Override
	public String getChildElementXML() {
		XmlStringBuilder xmlBuilder = new XmlStringBuilder()
				.halfOpenElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName())
				.xmlnsAttribute(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace())
				.attribute("type", getServerType());
		if(transcode){
			// Written only when transcoding is requested; false leaves the attribute out.
			xmlBuilder.attribute("transcode", "1");
		}
		xmlBuilder.rightAngelBracket();

		ChatGroup group = getGroup();
		AddressesExtension address = getAddresses();

		// The group wins when both a group id and a user JID are set. With neither set, no target
		// element is written.
		if (group != null) {
			xmlBuilder.append(group.toXML());
		} else if (address != null) {
			xmlBuilder.append(address.toXML());
		}

		xmlBuilder.append(getFeature().toXML());

		return xmlBuilder.closeElement(ElvavoIQProviderSupported
				.FILE_TRANSFER_ALLOCATE.getName()).toString();
	}

	private ChatGroup getGroup() {
		ChatGroup group = (groupId == null) ?
				null : new ChatGroup();
		if (group != null) {
			group.setGroupId(groupId);
		}
		return group;
	}

	private AddressesExtension getAddresses() {
		AddressesExtension addressExt = (userJid == null) ?
				null : new AddressesExtension();
		if (addressExt != null) {
			// The single address is added with type to, marking it as the recipient.
			addressExt.addAddress(userJid, AddressesExtension.Type.to);
		}
		return addressExt;
	}

	private FeatureExtension getFeature() {
		// Anything other than image or audio (including no content type) is shared as video
		ChatFeatureType featureType;
		if (contentType == IM800Message.MessageContentType.image) {
			featureType = ChatFeatureType.SHARING_IMAGE;
		} else if (contentType == IM800Message.MessageContentType.audio) {
			featureType = ChatFeatureType.SHARING_AUDIO;
		} else {
			featureType = ChatFeatureType.SHARING_VIDEO;
		}

		// For an image message this gives a one-element array holding SHARING_IMAGE's value.
		int[] featureTypeValues = {featureType.getValue()};
		return new FeatureExtension(featureTypeValues);
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setUserJid(String userJid) {
		this.userJid = userJid;
	}

	private FileServerType getServerType() {
		return serverType;
	}

	public void setServerType(FileServerType type) {
		this.serverType = type;
	}
}

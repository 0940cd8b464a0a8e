/*
 * Builds a GET IQ whose child is the file-transfer allocate element, with its namespace and a type
 * attribute of mfs, wrapping the given addresses extension.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.extension.AddressesExtension;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.provider.ElvavoIQProviderSupported;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ElvavoMeSettingRequest extends ElvavoIQ {

    private AddressesExtension addresses;

    public ElvavoMeSettingRequest(@Nonnull AddressesExtension addresses) {

        this.setType(IQ.Type.GET);
        // Only the reference is stored, and toXML runs each time the child XML is requested, so
        // later changes to the extension show up in the output.
        this.addresses = addresses;
    }

    @Override
    public String getChildElementXML() {
        return new XmlStringBuilder().
                halfOpenElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName()).
                xmlnsAttribute(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getNamespace()).
                attribute("type", FileServerType.mfs).
                rightAngelBracket().
                append(this.addresses.toXML()).
                closeElement(ElvavoIQProviderSupported.FILE_TRANSFER_ALLOCATE.getName()).
                toString();
    }
}

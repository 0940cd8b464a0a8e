/*
 * Wraps an ElvavoAllocationsExtension in a RESULT IQ addressed to the management host. The JSON
 * text and the parsed allocation collection are both read from and written to that extension, and
 * its XML becomes this IQ's child element.
 */
package com.elvavo.channel.packet;

import com.elvavo.channel.packet.extension.ElvavoAllocationsExtension;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;

public class ElvavoAllocateResources extends ElvavoIQ {
    public static final String ELVAVO_PACKET_TYPE = "allocations";
    public static final String ELVAVO_PACKET_NS = "jabber:iq:elvavo:management";

    /**
     * Created once per packet and owns the JSON, so setJson and getJson pass straight through to
     * it.
     */
    private final ElvavoAllocationsExtension allocationsExtension= new ElvavoAllocationsExtension();

    public ElvavoAllocateResources() {
        //set to and type here
        this.setTo("mgmt.elvavo.com");
        this.setType(IQ.Type.RESULT);
    }

    public void setJson(String json) {
        allocationsExtension.setJson(json);
    }

    public String getJson() {
        return allocationsExtension.getJson();
    }

    @Nullable
    public Collection<MUMSInstanceAllocation> getAllocateResources() {
        return allocationsExtension.getAllocateResources();
    }

    @Override
    public String getChildElementXML() {
        return allocationsExtension.toXML().toString();
    }
}

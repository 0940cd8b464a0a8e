/*
 * Builds a SET request asking centralized storage to delete the conversation with one peer,
 * addressed through the parent to the carrier's "cs." address. The child is an empty
 * archive-namespace "delete" element carrying "with" and, once setScope has been called, a "scope"
 * of local or global.
 */
package com.elvavo.chat.packet;

import android.support.annotation.NonNull;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DeleteConversationRequest extends CentralizedStorageRequest {
    private String with;
    private Scope scope;

    public DeleteConversationRequest(@NonNull String with,
                                     @NonNull String carrierName) {
        super(carrierName);
        setType(IQ.Type.SET);
        this.with = with;
    }

    @Nullable
    @Override
    public String getChildElementXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.DELETE_CHAT_ROOM.getName())
                .xmlnsAttribute(ElvavoChatIQType.DELETE_CHAT_ROOM.getNamespace())
                .attribute("with", with)
                .optAttribute("scope", scope)
                .closeEmptyElement();

        return builder.toString();
    }

    /**
     * Optional; while scope is null, optAttribute leaves the scope attribute out of the XML.
     */
    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public static enum Scope {
        local,
        global,
    }
}

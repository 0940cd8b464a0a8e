/*
 * Builds a GET request for archived records. It reuses the summary request's addressing, type and
 * paging fields but writes a "retrieve" element. One constructor filters by peer and record type
 * and pages through a set element. The other fetches a single record by id, and the paging set is
 * then left out.
 */
package com.elvavo.chat.packet;

import android.support.annotation.NonNull;

import com.elvavo.chat.packet.element.Record;

import javax.annotation.Nullable;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class FetchChatRoomRecordRequest extends FetchChatRoomSummaryRequest {
    private String with;
    private FetchChatRoomRecordRequest.Type type;

    private String recordId;

    public FetchChatRoomRecordRequest(@Nullable String with,
                                      @NonNull FetchChatRoomRecordRequest.Type type,
                                      @NonNull String carrierName) {
        super(carrierName);
        this.with = with;
        this.type = type;
    }

    public FetchChatRoomRecordRequest(@NonNull String recordId,
                                      @NonNull String carrierName) {
        super(carrierName);
        this.recordId = recordId;
    }

    @Nullable
    @Override
    public String getChildElementXML() {
        // The with and type attributes are omitted when null, so the record-id constructor yields
        // a bare retrieve element around the record.
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.CHAT_ROOM_RECORD.getName())
                .xmlnsAttribute(ElvavoChatIQType.CHAT_ROOM_RECORD.getNamespace())
                .optAttribute("with", with)
                .optAttribute("type", type)
                .rightAngelBracket();

        // A record id takes precedence: the child is then one Record element, and any max or
        // filter set on this request is not written.
        if (recordId != null) {
            builder.append(new Record(recordId, null).toXML());
        } else {
            builder.append(buildSetExtension().toXML());
        }

        builder.closeElement(ElvavoChatIQType.CHAT_ROOM_RECORD.getName());
        return builder.toString();
    }

    public enum Type {
        call,
        chat,
        all,
    }
}

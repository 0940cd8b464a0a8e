/*
 * Builds a GET request listing conversation summaries from centralized storage, addressed to the
 * carrier's "cs." address. Callers may set a page size and a before/after filter.
 * buildSetExtension turns these into the set element placed inside "list", and the record-request
 * subclass reuses it for its own paging.
 */
package com.elvavo.chat.packet;

import android.support.annotation.NonNull;

import com.elvavo.channel.packet.extension.SetExtension;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class FetchChatRoomSummaryRequest extends CentralizedStorageRequest {
    private FilterDirection filterDirection;
    private FilterType filterType;
    private String filterValue;
    /**
     * Page size passed to SetExtension; stays 0 unless setMax is called.
     */
    private int max;

    public FetchChatRoomSummaryRequest(@NonNull String carrierName) {
        super(carrierName);
        setType(IQ.Type.GET);
    }

    @Nullable
    @Override
    public String getChildElementXML() {
        final XmlStringBuilder builder = new XmlStringBuilder()
                .halfOpenElement(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName())
                .xmlnsAttribute(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getNamespace())
                .rightAngelBracket()
                .append(buildSetExtension().toXML())
                .closeElement(ElvavoChatIQType.CHAT_ROOM_SUMMARY.getName());

        return builder.toString();
    }

    public void setFilter(@NonNull FilterDirection direction, @NonNull FilterType type, @NonNull String value) {
        filterDirection = direction;
        filterType = type;
        filterValue = value;
    }

    public void setMax(int max) {
        this.max = max;
    }

    SetExtension buildSetExtension() {
        final SetExtension setExtension = new SetExtension(max);

        // With no filter set, the direction is null and neither branch runs, so only the page size
        // is sent. Example: After, RecordId and "r42" set after to "r42" and the filter to
        // "recordId".
        if (filterDirection == FilterDirection.Before) {
            setExtension.setBefore(filterValue);
            setExtension.setFilter(filterType.getFilterName());
        } else if (filterDirection == FilterDirection.After) {
            setExtension.setAfter(filterValue);
            setExtension.setFilter(filterType.getFilterName());
        }

        return setExtension;
    }

    public enum FilterDirection {
        Before,
        After
    }

    public enum FilterType {
        /**
         * getFilterName supplies the string handed to SetExtension.setFilter.
         */
        Time("ts"),
        RecordId("recordId");

        private String filterName;

        FilterType(String filterName) {
            this.filterName = filterName;
        }

        public String getFilterName() {
            return filterName;
        }
    }
}

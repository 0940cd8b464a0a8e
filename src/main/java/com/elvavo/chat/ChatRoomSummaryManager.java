package com.elvavo.chat;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.extension.SetExtension;
import com.elvavo.chat.message.MessageListener;
import com.elvavo.chat.packet.FetchChatRoomIMResponse;
import com.elvavo.chat.packet.FetchChatRoomSummaryRequest;
import com.elvavo.chat.packet.element.Interaction;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Pages chat room summaries from the server on a background thread and hands each message to the
 * message listener. Sync bounds are persisted so an interrupted sync can resume from them.
 */
public class ChatRoomSummaryManager {
    private static final int MAX_PAGE_SIZE = 50;
    private static final String TAG = ChatRoomSummaryManager.class.getSimpleName();

    private final IElvavoConnect connection;
    private final MessageListener messageListener;
    private final String carrierName;
    private final ElvavoScheduler scheduler;
    /**
     * Held in memory only. It is set after a complete sync, and resetSynced allows another run.
     */
    private final AtomicBoolean synced;

    ChatRoomSummaryManager(IElvavoConnect connection, ElvavoScheduler scheduler) {
        this.connection = connection;
        this.carrierName = connection.getConfiguration().getCarrierName();
        this.messageListener = connection.getMessageListener();
        this.scheduler = scheduler;
        this.synced = new AtomicBoolean(false);
    }

    public void syncChatRoomSummary(@Nullable final Date startDate) {
        if (synced.get()) {
            Log.w(TAG, "Chat room summary is already synced!");
            return;
        }

        // A null start date means sync up to now.
        final Date finalStartDate = startDate == null ? new Date() : startDate;

        scheduler.submitToBackgroundThread(new Runnable() {
            @Override
            public void run() {
                syncSummary(
                        getEarliestSyncTime(),
                        getLatestSyncTime(),
                        finalStartDate);
            }
        });
    }

    public boolean isSynced() {
        return synced.get();
    }

    public void resetSynced() {
        synced.set(false);
    }

    /**
     * Fetches one page per call, then recurses with the new bounds. First it moves forward from
     * latestRT until past syncRT, then backward from earliestRT until a page returns null. Bounds
     * are stored only on completion or failure.
     */
    private void syncSummary(@Nullable Date earliestRT, @Nullable Date latestRT, @NonNull Date syncRT) {
        //Times stored when a page fails
        Date toTime = latestRT;
        Date fromTime = earliestRT;

        try {
            if (latestRT != null) {
                //Fetch pages after latestRT until it passes syncRT
                if (!latestRT.after(syncRT)) {
                    // syncRT + 1 is the end time, so an empty or short page returns a time past
                    // syncRT. That ends the forward phase on the next call.
                    toTime = fetchSummaryPage(latestRT, new Date(syncRT.getTime() + 1), false);
                    syncSummary(earliestRT, toTime, syncRT);
                    return;
                }
                //Then fetch pages before earliestRT
                if (earliestRT != null) {
                    // A null end time makes an empty or short page return null. earliestRT then
                    // becomes null and the backward phase ends.
                    fromTime = fetchSummaryPage(earliestRT, null, true);
                    syncSummary(fromTime, latestRT, syncRT);
                    return;
                }
                //Nothing left to fetch
                setLatestSyncTime(latestRT);
                setEarliestSyncTime(null);
                synced.set(true);
                return;
            }

            //No sync yet, start fetching before syncRT
            Date endRT = new Date(syncRT.getTime() + 1);
            fromTime = fetchSummaryPage(endRT, null, true);
            toTime = endRT;
            syncSummary(fromTime, toTime, syncRT);

        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "Failed to sync chat room summary", e);
            setLatestSyncTime(toTime);
            setEarliestSyncTime(fromTime);
        }
    }

    /**
     * Fetch a summary page from server and process its messages
     *
     * @param startTime Base timestamp of the time filter
     * @param endTime Time returned when the page is empty or the last one
     * @param ascending If <code>true</code>, fetch summary before <code>startTime</code>, otherwise after it
     * @return the timestamp to continue fetching from, or the result for an empty or last page
     * @throws IllegalStateException if not connected or no valid response is received
     */
    @Nullable
    private Date fetchSummaryPage(@NonNull Date startTime, @Nullable Date endTime, boolean ascending) {
        FetchChatRoomSummaryRequest request = new FetchChatRoomSummaryRequest(carrierName);
        request.setMax(getPageSize());
        request.setFilter(
                ascending ? FetchChatRoomSummaryRequest.FilterDirection.Before : FetchChatRoomSummaryRequest.FilterDirection.After,
                FetchChatRoomSummaryRequest.FilterType.Time,
                ElvavoStringUtils.formatDateStr(startTime.getTime()));

        ElvavoChannel channel = connection.getChannel();
        if (channel == null) {
            throw new IllegalStateException("Not connected to elvavo channel");
        }

        // Both callbacks count down, so await returns on success or error. There is no timeout, so
        // the thread waits until one callback runs.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<FetchChatRoomIMResponse> result = new AtomicReference<>();
        channel.sendIQ(request, new ElvavoIQCallback() {
            @Override
            public void complete(String iqId, ElvavoIQ response) {
                // Any other response type leaves result null, which becomes an
                // IllegalStateException below.
                if (response instanceof FetchChatRoomIMResponse) {
                    result.set((FetchChatRoomIMResponse) response);
                }
                latch.countDown();
            }

            @Override
            public void error(ElvavoIQ response) {
                latch.countDown();
            }
        });

        try {
            latch.await();
            FetchChatRoomIMResponse res = result.get();
            if (res != null) {
                return processSummaryResponse(res, startTime, ascending, endTime);
            } else {
                throw new IllegalStateException("Failed to get FetchChatRoomIMResponse");
            }

        } catch (InterruptedException e) {
            // Rethrown as IllegalStateException so syncSummary's catch stores progress.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Validate and process {@link FetchChatRoomIMResponse}
     *
     * @param response Raw FetchChatRoomIMResponse returned from server
     * @param sortAscending If <code>true</code>, records must not be later than <code>baseTime</code>,
     * otherwise not earlier
     * @return <code>lastPageLastTime</code> for an empty page; for the last page (page count < max page size)
     * the bound of the processed records and <code>lastPageLastTime</code>, or null; otherwise the timestamp
     * of the farthest record
     * @throws IllegalArgumentException if <code>response</code> anything wrong
     */
    private Date processSummaryResponse(@NonNull FetchChatRoomIMResponse response, @NonNull Date baseTime, boolean sortAscending, @Nullable Date lastPageLastTime) {
        //Check validity of response
        SetExtension set = response.getSet();

        if (set == null) {
            throw new IllegalArgumentException("Receives invalid response, cannot find <set>!");
        }

        List<Interaction> interactions = response.getInteractions();

        // Parsed as (no first and no last) or no interactions. Either way, the caller's end time
        // is returned.
        if (TextUtils.isEmpty(set.getFirst()) && TextUtils.isEmpty(set.getLast()) || interactions.size() == 0) {
            return lastPageLastTime;
        }

        Date lastTime;
        long baseTS = baseTime.getTime();
        // lastTS tracks the record farthest from base: the earliest when ascending, the latest
        // otherwise.
        long lastTS = baseTS;

        for (Interaction interaction : interactions) {
            long interactionTS = interaction.getCreationDate();
            if (sortAscending && interactionTS > baseTS || //When sorted ascending, the timestamp cannot be greater then baseTime
                    !sortAscending && interactionTS < baseTS) { //When sorted descending, the timestamp cannot be smaller then baseTime
                throw new IllegalArgumentException("Receives invalid response, wrong record ts!");
            }

            // Example: base 100, ascending, records 90 and 80 give lastTS 80.
            if (sortAscending == interactionTS < lastTS) {//ascending but interaction ts earlier, or descending but interaction ts later
                lastTS = interactionTS;
            }

            //Valid, process the message
            messageListener.processPacket(interaction.getMessage());
        }

        // A page shorter than the page size is treated as the last one.
        if (interactions.size() < getPageSize()) {//Last page process
            if (lastPageLastTime == null) {
                lastTime = null;
            } else {
                if (sortAscending) {
                    lastTS = Math.min(lastTS, lastPageLastTime.getTime());
                } else {
                    lastTS = Math.max(lastTS, lastPageLastTime.getTime());
                }
                lastTime = new Date(lastTS);
            }
        } else {//Not last page
            //Check whether fetch RT moving forward
            if (baseTS == lastTS) {
                lastTS = sortAscending ? lastTS + 1 : lastTS - 1;
            }
            lastTime = new Date(lastTS);
        }

        return lastTime;
    }

    @Nullable
    Date getLatestSyncTime() {
        String value = ElvavoDatabase.Chat.SummarySyncLatestTime.value();
        // Stored as a millisecond string. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        return value == null ? null : new Date(Long.valueOf(value));
    }

    @Nullable
    Date getEarliestSyncTime() {
        String value = ElvavoDatabase.Chat.SummarySyncEarliestTime.value();
        return value == null ? null : new Date(Long.valueOf(value));
    }

    void setLatestSyncTime(@Nullable Date ts) {
        if (ts == null) {
            ElvavoDatabase.Chat.SummarySyncLatestTime.set(null);
        } else {
            ElvavoDatabase.Chat.SummarySyncLatestTime.set(ts.getTime());
        }
    }

    void setEarliestSyncTime(@Nullable Date ts) {
        if (ts == null) {
            ElvavoDatabase.Chat.SummarySyncEarliestTime.set(null);
        } else {
            ElvavoDatabase.Chat.SummarySyncEarliestTime.set(ts.getTime());
        }
    }

    /**
     * Return the page size of summary synchronization
     *
     * @return page size
     */
    int getPageSize() {
        // Used both as the request maximum and for the last-page test, so the two always agree.
        return MAX_PAGE_SIZE;
    }
}

/*
 * Feeds a chat's message list to a RecyclerView and keeps it current from the messaging service.
 * On construction it subscribes to the messenger's message-event stream. New incoming or outgoing
 * messages are added at index 0 of items, and changed messages replace their entry by ID. Older
 * pages are fetched on request, and a set of anchor IDs stops the same page from being requested
 * twice at once. Attaching stores the RecyclerView for scrolling. Detaching cancels both
 * subscriptions and clears the anchors; nothing re-subscribes to events afterwards, so a detached
 * adapter stops reacting to new messages.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.data.ellanix.tng.consumer.executor.MainThreadScheduler;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.model.im.event.ChatMessageEvent;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.view.recycler.ReactiveRecyclerAdapter;
import com.ellanix.tng.consumer.view.modern.rxchat.ui.bubble.ChatRoomBubble;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class RxIMMessageAdapter extends ReactiveRecyclerAdapter<IMMessage> {
    private Scheduler threadScheduler = Schedulers.newThread();
    private PublishSubject<UpdateEvent> updateSubject;
    private Subscription messageSubscription;
    private RecyclerView recyclerView;
    private VerySimpleMessenger messenger;
    private String targetTngId;

    private Set<String> unusedIds = new ConcurrentSkipListSet<>();


    /**
     * Holds the first-item message IDs of previous-page requests that are in flight. It is a
     * concurrent set because it is read on the caller's thread and changed in callbacks.
     */
    private Set<String> pendingPageRequestIds = new ConcurrentSkipListSet<>();
    private Subscription pendingSubscription;
    /**
     * Number of messages asked for in each previous-page or head-page query.
     */
    private static final int PAGE_SIZE = 5;

    public RxIMMessageAdapter(String targetId, List<IMMessage> initialItems, Observable<List<IMMessage>> underlyingDataSource, ReactiveViewHolderFactory<IMMessage> holderFactory) {
        super(underlyingDataSource, holderFactory);

        // The short constructor passes null here, so items holds nothing until the base class or
        // setAdapter fills it.
        this.items = initialItems;

        updateSubject = PublishSubject.create();
        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        // The event subscription starts here, before targetTngId is assigned below.
        subscribeToChatEvents(messenger.getNewIMMessageEventObs());

        targetTngId = targetId;
    }

    public RxIMMessageAdapter(String targetId, Observable<List<IMMessage>> underlyingDataSource, ReactiveViewHolderFactory<IMMessage> holderFactory) {
        this(targetId, null, underlyingDataSource, holderFactory);
    }

    @Override
    public int getItemViewType(int position) {
        IMMessage message = getItem(position);
        // The view type is the ordinal of the bubble enum, so the holder factory must map these
        // ordinals back to bubble layouts.
        return ChatRoomBubble.getBubbleTypeByImMessage(message).ordinal();
    }


    @Override
    public void onBindViewHolder(ReactiveViewHolder<IMMessage> holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    /**
     * Loads the page older than the message at index 0 and adds it to items. Calls with the same
     * first ID are ignored until the running request succeeds or fails, which frees that ID for a
     * retry. For example, two scroll callbacks with first ID "m1" start one query, not two.
     */
    public void notifyUpdatePreviousPage() {

        final String firstMessageId = getItem(0).getID();

        if (pendingPageRequestIds.contains(firstMessageId)) {
            return;
        }
        pendingPageRequestIds.add(firstMessageId);

        // Only the latest subscription is kept, so cancellation on detach covers only the most
        // recent page request. The anchor set is cleared there as well.
        pendingSubscription = getPreviousPage(firstMessageId)
                .observeOn(MainThreadScheduler.getInstance().getScheduler())
                .subscribe(new Subscriber<List<IMMessage>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "getPreviousPage failed lastMessageId: %s", firstMessageId);
                        pendingPageRequestIds.remove(firstMessageId);
                    }

                    @Override
                    public void onNext(List<IMMessage> imMessages) {
                        items.addAll(imMessages);
                        Timber.d("addPreviousPageItem notifyItemRangeInserted startPosition: %s itemCount: %s", 0, imMessages.size());
                        notifyItemRangeInserted(0, imMessages.size());
                        // The anchor is freed here, or in onError if the query fails, so that
                        // anchor can be requested again.
                        pendingPageRequestIds.remove(firstMessageId);
                    }
                });
    }



    /**
     * Incoming messages are kept only if the sender ID contains targetTngId as a substring, which
     * keeps other chats' messages out of this list. Own messages are always accepted. Both paths
     * skip messages whose ID is already present. Each insert goes to index 0, rebinds the whole
     * list, and scrolls to the last adapter position.
     */
    private void insertNewMessage(IMMessage message) {
        Timber.d("insertNewMessage size: %d", items.size());
        if (!message.sendFromMyself()) { //only insert message if it contain target Id
            if (message.getSenderID().contains(targetTngId) && !containsMessage(message)) {
                items.add(0, message);
                notifyDataSetChanged();
                if (recyclerView != null) recyclerView.scrollToPosition(getItemCount() - 1);
            }
        } else {
            if (!containsMessage(message)) {
                items.add(0, message);
                notifyDataSetChanged();
                if (recyclerView != null) recyclerView.scrollToPosition(getItemCount() - 1);
            }
        }
    }

    /**
     * Replaces every stored message whose ID matches the changed message, ignoring case. The list
     * index of each match is converted to an adapter position before only that one row is
     * notified.
     */
    private void updateMessage(final IMMessage message) {

        Observable.just(items).flatMapIterable(new Func1<List<IMMessage>, Iterable<IMMessage>>() {
            @Override
            public Iterable<IMMessage> call(List<IMMessage> imMessages) {
                return imMessages;
            }
        }).filter(new Func1<IMMessage, Boolean>() {
            @Override
            public Boolean call(IMMessage imMessage) {
                return imMessage.getID().equalsIgnoreCase(message.getID());
            }
        }).subscribe(new Subscriber<IMMessage>() {
            @Override
            public void onCompleted() {
                Timber.d("CHAT_MSG_DATA_CHANGED onCompleted");
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(IMMessage imMessage) {
                int found = items.indexOf(imMessage);
                if (found >= 0) {
                    int position = positionToRealPosition(found);
                    items.set(found, message);
                    notifyItemRangeChanged(position, 1);
                }
            }
        });

    }


    /**
     * Drops any earlier event subscription first, so each adapter holds at most one. Event types
     * other than the three handled here are logged and otherwise ignored.
     */
    private void subscribeToChatEvents(Observable<ChatMessageEvent> newMessageObs) {
        if (messageSubscription != null) {
            messageSubscription.unsubscribe();
            messageSubscription = null;
        }

        this.messageSubscription = newMessageObs.doOnNext(new Action1<ChatMessageEvent>() {
            @Override
            public void call(ChatMessageEvent chatMessageEvent) {
                Timber.d("ChatMessage Event: %s", chatMessageEvent);
                if (ChatMessageEvent.EventType.NEW_INCOMING.equals(chatMessageEvent.getEventType()) || ChatMessageEvent.EventType.NEW_OUTGOING.equals(chatMessageEvent.getEventType())) {
                    insertNewMessage(chatMessageEvent.getIMMessage());
                } else if (ChatMessageEvent.EventType.CHAT_MSG_DATA_CHANGED.equals(chatMessageEvent.getEventType())) {
                    updateMessage(chatMessageEvent.getIMMessage());
                }
            }
        }).subscribe();
    }


    /**
     * Compares by ID using TextUtils.equals, which treats two null IDs as equal. The scan is
     * linear over all items on every new message.
     */
    private boolean containsMessage(IMMessage message) {
        for (IMMessage msg : items) {
            if (TextUtils.equals(msg.getID(), message.getID())) {
                return true;
            }
        }
        return false;
    }

    private enum UpdateEventStatus {
        UPDATING_HEAD_TO_LATEST,
        UPDATE_PREVIOUS_PAGE_ONCE,
        MODIFY_DATA
    }


    /**
     * Pairs an update status with a payload; toString exists for log output.
     */
    private static class UpdateEvent {
        Object obj;
        UpdateEventStatus status;

        public UpdateEvent(UpdateEventStatus mStatus, Object mObj) {
            status = mStatus;
            obj = mObj;
        }

        @Override
        public String toString() {
            return "UpdateEvent{" +
                    "mStatus=" + status +
                    ", mObj=" + obj +
                    '}';
        }
    }

    @RxLogObservable
    private Observable<List<IMMessage>> loadMessages() {
        // Collects every message the messenger returns for this chat into a single list.
        return messenger.queryMessages(targetTngId)
                .toList();
    }

    @RxLogObservable
    public Observable<List<IMMessage>> getPreviousPage(final String lastMessageId) {
        Timber.d("getPreviousPage lastMessageId: %s", lastMessageId);
        return messenger.queryMessageByLastMessageID(targetTngId, PAGE_SIZE, true, lastMessageId)
                .toList();
    }

    @RxLogObservable
    public Observable<List<IMMessage>> getHeadPage(final String headMessageId) {
        Timber.d("getHeadPage headMessageId: %s", headMessageId);
        return messenger.queryMessageByLastMessageID(targetTngId, PAGE_SIZE, false, headMessageId)
                .toList()
                .map(new Func1<List<IMMessage>, List<IMMessage>>() {
                    @Override
                    public List<IMMessage> call(List<IMMessage> imMessages) {
                        // Reverses in place before emitting, so the head page reaches subscribers
                        // in the opposite order from the one the messenger returned.
                        Collections.reverse(imMessages);
                        Timber.d("getHeadPage imMessages: %s", imMessages);
                        return imMessages;
                    }
                });
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The reference is kept only so insertNewMessage can scroll to the newest message; it is
        // null whenever the adapter is detached.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
        if (messageSubscription != null) {
            messageSubscription.unsubscribe();
            messageSubscription = null;
        }
        if (pendingSubscription != null) {
            pendingSubscription.unsubscribe();
            pendingSubscription = null;
        }
        // Clearing the anchors matters because the cancelled request never reaches onError or
        // onNext to remove its own ID.
        pendingPageRequestIds.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @RxLogObservable
    public Observable<IMMessage> findByMsgId(final String msgId) {
        return Observable.from(items)
                .filter(new Func1<IMMessage, Boolean>() {
                    @Override
                    public Boolean call(IMMessage imMessage) {
                        return imMessage.getID().equals(msgId);
                    }
                })
                .map(new Func1<IMMessage, IMMessage>() {
                    @Override
                    public IMMessage call(IMMessage message) {

                        return message;
                    }
                })
                .observeOn(MainThreadScheduler.getInstance().getScheduler());
    }
}

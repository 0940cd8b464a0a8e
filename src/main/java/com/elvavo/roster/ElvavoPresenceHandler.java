/*
 * Processes incoming presence packets by their type. The sender's bare JID comes first, and any
 * status text is written to the database. Available and unavailable packets then update the
 * in-memory presence storage, and so do error packets from a bare JID. Subscription requests are
 * handled by the roster's subscription mode: the request is stored as an incoming friend request,
 * refused, or accepted. Listeners registered with the presence storage are notified only after
 * that storage has changed.
 */
package com.elvavo.roster;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.Delay;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.listener.IElvavoPresenceListener;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.SystemClock;

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoPresenceHandler implements IElvavoPacketListener {
    private static final String TAG = ElvavoPresenceHandler.class.getSimpleName();

    private ElvavoConnectImpl connect;

    public ElvavoPresenceHandler(ElvavoConnectImpl connect) {
        this.connect = connect;
    }

    @Override
    public void process(String requestId, IElvavoPacket packet) {
        // Any other packet type is ignored without logging.
        if (packet instanceof ElvavoPresence) {
            boolean needUpdate = false;

            ElvavoPresence presence = (ElvavoPresence) packet;

            ElvavoRoster roster = connect.getElvavoRoster();
            // The cast assumes the roster is always a ElvavoRosterImpl; any other implementation
            // throws ClassCastException here.
            ElvavoRosterImpl.SubscriptionMode subscriptionMode = ((ElvavoRosterImpl)roster).getSubscriptionMode();

            String fromJid = presence.getFrom();
            // The resource is stripped, so "a@host/phone" becomes "a@host". All storage, database
            // and friend-request keys below use this bare form.
            String user = StringUtils.parseBareAddress(fromJid);
            if (TextUtils.isEmpty(user)) {
                Log.e(TAG, "Cannot get sender JID from packet!");
                return;
            }

            String status = presence.getStatus();
            // This runs before the type switch, so status text is recorded for every presence
            // type, including subscribe and error packets.
            if (status != null) {
                updateUserStatus(user, status);
            }

            switch (presence.getType()) {
                case available:
                case unavailable:
                    // An available packet stores or overwrites the entry. An unavailable packet
                    // removes it, so the storage's isUserOnline returns false for that user
                    // afterwards.
                    if (presence.getType() == ElvavoPresence.Type.available) {
                        connect.getPresenceStorage().storePresence(user, presence);
                    } else {
                        connect.getPresenceStorage().removePresence(user);
                    }

                    needUpdate = true;
                    break;
                // Subscribed and unsubscribed packets, and the unsubscribe case below, change no
                // state and notify no listeners.
                case subscribed:
                    break;
                case unsubscribed:
                    break;
                case subscribe:
                    //check config and process the presence accordingly
                    switch (subscriptionMode) {
                        case manual:
                            //store presence
                            Presence jPresence = presence.getPresence();
                            // The delay stamp is used when the packet has one. Otherwise, or when
                            // there is no wrapped Smack packet, creationTime is -1 and the current
                            // clock time is used.
                            long creationTime = jPresence == null ? -1 : getCreationDate(jPresence);

                            storeIncomingFriendRequest(user, creationTime < 0 ? new Date(SystemClock.getInstance().currentTimeMillis()) :
                                    new Date(creationTime), presence.getNote());
                            break;
                        case reject_all:
                            // The replies in reject_all and accept_all go back to the full sender
                            // address, resource included, and nothing is stored locally.
                            ElvavoPresence responsePacket = new ElvavoPresence(ElvavoPresence.Type.unsubscribed);
                            responsePacket.setTo(presence.getFrom());
                            connect.sendPresence(responsePacket);
                            break;
                        case accept_all:
                            ElvavoPresence response = new ElvavoPresence(ElvavoPresence.Type.subscribed);
                            response.setTo(presence.getFrom());
                            connect.sendPresence(response);
                            break;
                        default:
                            break;
                    }
                    break;
                case unsubscribe:
                    break;
                case error:
                    // An error is stored only when the sender has an empty resource part. An error
                    // from "a@host" is stored, while one from "a@host/phone" is ignored.
                    if (android.text.TextUtils.equals("", StringUtils.parseResource(fromJid))) {
                        //store presence error
                        connect.getPresenceStorage().storePresence(user, presence);

                        needUpdate = true;
                    }
                    break;
            }

            // Notification comes after the storage update, so a listener that reads the presence
            // storage sees the new state.
            if (needUpdate) {
                notifyPresenceListeners(presence);
            }
        }
    }

    private void notifyPresenceListeners(ElvavoPresence presence) {
        // The view is backed by the storage's listener set. Listeners run one by one on the thread
        // that called process.
        Collection<IElvavoPresenceListener> listeners = connect.getPresenceStorage().getPresenceListeners();
        for (IElvavoPresenceListener listener : listeners){
            listener.onPresenceChanged(presence);
        }
    }

    private void updateUserStatus(String userJid, String status) {
        // When the JID is the logged-in user's own, the local profile status is also set. The two
        // factory updates below run for every sender.
        if (userJid.equals(ElvavoDatabase.User.getUserJid())) {
            ElvavoDatabase.UserProfile.ProfileStatus.set(status);
        }
        ManagedObjectFactory.ElvavoUser.updateStatusForUser(userJid, status);
        ManagedObjectFactory.UserProfile.updateUserStatus(userJid, status);
    }

    private void storeIncomingFriendRequest(String from, Date creationDate, String note) {
        // The same context is used for the duplicate query and the insert.
        ManagedObjectContext moc = new ManagedObjectContext();

        if (ManagedObjectFactory.AddFriendRequest.query(from,
                ElvavoRoster.AddFriendRequestDirection.Incoming, moc) != null) {
            return; // ignore if Add Friend Request is already existing
        }

        // When the sender is already a known user, the request is dropped, even if no friend
        // request record exists.
        if (null != ManagedObjectFactory.ElvavoUser.queryElvavoUserByJid(from)) {
            return; // ignore if user is already in friend userlist
        }

        Log.d(TAG, "insertAddFriendRequest, from = " + from + " note = " + note);

        ManagedObjectFactory.AddFriendRequest.insert(from, ElvavoRoster.AddFriendRequestDirection.Incoming,
                creationDate, note, moc);
    }

    /**
     * The server's time of the presence: its delay stamp (urn:xmpp:delay) in ms, or -1 without one.
     */
    private static long getCreationDate(Presence presence) {
        PacketExtension extension = presence.getExtension(MessageElementType.XMPP_DELAY.getName(), MessageElementType.XMPP_DELAY.getNamespace());
        // Only an extension that is a Delay counts. An unparseable stamp string also gives null,
        // and so -1.
        Date stamp = extension instanceof Delay ? ElvavoStringUtils.convertDateStr(((Delay) extension).getStamp()) : null;
        return stamp == null ? -1 : stamp.getTime();
    }
}

/*
 * Sends IQs, presences, offline-fetch requests and chat messages over the XMPP connection, and
 * routes replies or failures back to the caller's listener. Each send goes through submitPacket,
 * which checks the channel, returns at once and queues deliverPacket on the executor.
 * deliverPacket registers a one-shot InternalPacketListener under a filter, arms a timeout on the
 * shared Timer and then writes the packet. The first matching reply, a send failure or the timeout
 * reaches the listener, and the responded flag stops the others from also firing. Sends without a
 * listener are fire-and-forget, while lastOnlineState and the stored availability flag gate
 * repeated online/offline presences.
 */
package com.elvavo.channel;

import android.text.TextUtils;

import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoOfflineFetchRequest;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.chat.muc.ElvavoMessageSerializer;
import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.MessageReceipt;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.ElvavoXMPPTCPConnection;

public abstract class ChannelPacket extends ChannelConnection {

	private static final String logTag = ChannelPacket.class.getSimpleName();

    private PacketListener connectionListener;
    /**
     * One Timer thread runs every response timeout task for this channel.
     */
    private Timer timeoutTimer = new Timer();

    /**
     * Null until the server echoes the first online/offline presence; after that, true if the last
     * echoed one was available.
     */
    Boolean lastOnlineState;
    private ElvavoMessageSerializer messageSerializer = new ElvavoMessageSerializer();

    ChannelPacket() {

    }

    @Override
    protected void resetListeners() {
        super.resetListeners();
        // Cancelling discards every scheduled timeout, so requests still waiting receive no
        // SDK_TIMEOUT error.
        timeoutTimer.cancel();
    }

    @Override
	public int sendIQ(@Nonnull final ElvavoIQ iq, @Nullable final ElvavoIQCallback callback) {
        // Captured so the callback can compare it with the ID of the packet it receives; when it
        // is null the ID check is skipped.
        final String requestId = iq.getPacketID();
        final IElvavoPacketListener listener;

        if (callback != null) {
            listener = new IElvavoPacketListener() {
                @Override
                public void process(String id, IElvavoPacket packet) {
                    try {
                        // Timeout is tested first because notifyError stamps the error IQ with the
                        // request ID, so it would also pass the ID check. Replies arrive already
                        // converted by ListenerWrapper: a plain IQ reply comes in as an ElvavoIQ,
                        // while a Message or Presence fails the instanceof test below.
                        if (packet.getPacketError() != null && packet.getPacketError().getElvavoError() == ElvavoError.SDK_TIMEOUT) {
                            callback.error(ElvavoIQ.newIQError(ElvavoError.SDK_TIMEOUT));
                        } else if (requestId != null && !requestId.equals(id)) {
                            Log.e(logTag, "sendIQ:packetID is not equal");
                            ElvavoIQ iq = ElvavoIQ.newIQError(ElvavoError.PACKET_ID_NOT_EQUAL);
                            callback.error(iq);

                        } else if (!(packet instanceof ElvavoIQ)) {
                            Log.e(logTag, "sendIQ:response is not ElvavoIQ :" + packet.getClass().getName());
                            ElvavoIQ iq = ElvavoIQ.newIQError(ElvavoError.INVALID_PACKET);
                            callback.error(iq);
                        } else {
                            ElvavoIQ responseIQ = (ElvavoIQ) packet;
                            if (responseIQ.getType().equals(IQ.Type.ERROR)) {
                                callback.error(responseIQ);
                            } else {
                                callback.complete(id, responseIQ);
                            }
                        }
                    } catch (Throwable e) {
                        // Any Throwable from the callback is logged and swallowed, so it does not
                        // escape into the Smack listener thread or the Timer thread that invoked
                        // process.
                        Log.e(logTag, "Error on sending call back!", e);
                    }
                }
            };
        } else {
            // Without a callback the IQ is sent with no listener, so no reply filter or timeout is
            // set up.
            listener = null;
        }

        long customTimeout = iq.getCustomTimeout();
        // A negative custom timeout falls back to the configured default: -1 uses
        // getConfiguration().getTimeout(), while 5000 waits 5000 ms before the timeout task fires.
        long timeout = (customTimeout < 0) ? getConfiguration().getTimeout(): customTimeout;
        // The returned code only says whether the IQ was queued; the reply, a send failure or a
        // timeout arrives later through the callback.
        return submitPacket(iq, listener, null, timeout);
	}

    @Override
	public int sendPresence (@Nonnull final ElvavoPresence presence) {
		int result = 0;
    	// The state check applies only to online/offline presences, which pass if no state is
    	// known yet or if their availability differs from lastOnlineState. Example: after an
    	// available presence was echoed, lastOnlineState is true, so a second available one gives
    	// true != true, which is false, and is rejected below.
    	if (!presence.isOnOfflinePresence() || lastOnlineState == null 
    			|| lastOnlineState != (presence.getType() == ElvavoPresence.Type.available)) 
    	{
    		// Reads the stored availability flag, defaulting to false when it is unset.
    		boolean status = ElvavoDatabase.UserPresence.UserAvailable.booleanValue(false);
    		// Any presence other than unavailable is sent; an unavailable one is sent only while
    		// the stored flag says the user is available.
    		if (presence.getType() != ElvavoPresence.Type.unavailable ? true : status) {
    			// This listener has no filter, so submitPacket matches the reply by this
    			// presence's packet ID.
    			result = sendPacket(presence.getPresence(), new IElvavoPacketListener() {
					@Override
					public void process(String packetID, IElvavoPacket packet) {
						// Only a presence reply updates state; the error IQ from a timeout or send
						// failure leaves lastOnlineState and the stored flag unchanged, so the
						// same presence can be sent again.
						if ((packet instanceof Presence || packet instanceof ElvavoPresence) && 
								presence.isOnOfflinePresence()) {
							lastOnlineState = presence.getType() == ElvavoPresence.Type.available;
							if (presence.getType() == ElvavoPresence.Type.available)
								ElvavoDatabase.UserPresence.UserAvailable.set(true);
							else if (presence.getType() == ElvavoPresence.Type.unavailable)
								ElvavoDatabase.UserPresence.UserAvailable.set(false);
						}		
					}
				});
    		} else {
    			Log.i(logTag, "Already send a online/offline presence to server");
    			result = ElvavoError.ILLEGAL_STATE.code();
    		}
    	} else {
    		Log.i(logTag, "Already send a online/offline presence to server. Last is online : " + lastOnlineState);
    		result = ElvavoError.ILLEGAL_STATE.code();
    	}    	
		return result;
	}

    @Override
    public int sendPresence (ElvavoPresence presence, IElvavoPacketListener listener) {
        // Skips the online/offline state checks and updates neither lastOnlineState nor the stored
        // flag.
        return sendPacket(presence.getPresence(), listener);
    }

    @Override
    public int sendOfflineFetch() {
        String userJID = ElvavoDatabase.User.getUserJid();
        // Returns UNKNOWN_USER unless a user JID is stored; the request itself is sent without a
        // listener.
        int result = ElvavoError.UNKNOWN_USER.code();
        if (!TextUtils.isEmpty(userJID)) {
            result = sendPacket(new ElvavoOfflineFetchRequest (), null);
        }
        return result;
    }

    @Override
    public int sendElvavoMessage(ElvavoMessage message) {
        int result;

        if (message != null) {
            // The sender is set to the connection's configured JID, overwriting any from value
            // already on the message.
            message.setFrom(getConnection().getConfiguration().getJID());

            Packet xmppMessage = messageSerializer.toXML(message);
            // No listener is passed, so no receipt is awaited and no timeout is armed.
            result = sendPacket(xmppMessage, null);
        } else {
            result = ElvavoError.INVALID_PACKET.code();
        }
        return result;
    }
	
    @Override
	public int sendElvavoMessage(ElvavoMessage elvavoMessage, @Nonnull final IElvavoPacketListener listener) {
        int result;
        if (elvavoMessage != null) {
            elvavoMessage.setFrom(getConnection().getConfiguration().getJID());

            final String messageId = elvavoMessage.getMessageId();
            // Matches a Message carrying a receipt for this message ID. The server receipt is
            // checked first; if it is absent or names another ID, a client receipt with the
            // matching ID is accepted instead.
            PacketFilter filter = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    boolean accept = false;

                    if (packet instanceof Message) {
                        PacketExtension extension = packet.getExtension(MessageElementType.SERVER_RECEIPT.getName(), MessageElementType.SERVER_RECEIPT.getNamespace());
                        if (extension == null || !TextUtils.equals(messageId, ((MessageReceipt)extension).getId())) {
                            extension = packet.getExtension(MessageElementType.CLIENT_RECEIPT.getName(), MessageElementType.CLIENT_RECEIPT.getNamespace());
                            if (extension != null && TextUtils.equals(messageId, ((MessageReceipt)extension).getId())) {
                                accept = true;
                            }
                        } else {
                            accept = true;
                        }
                    }
                    return accept;
                }
            };
            Packet xmppMessage = messageSerializer.toXML(elvavoMessage);
            // A negative custom timeout means the configured default, as in sendIQ.
            long customTimeout = elvavoMessage.getCustomTimeout();
            // The listener is one-shot, so only the first matching receipt, server or client, is
            // delivered; later receipts for the same ID are ignored.
            result = submitPacket(xmppMessage, listener, filter, (customTimeout < 0) ? getConfiguration().getTimeout() : customTimeout);
        } else {
            result = ElvavoError.INVALID_PACKET.code();
        }
        return result;
	}

    /**
     * Setup the connection listener to XMPPTCPConnection.
     */
    void addConnectionListener(XMPPConnection connection) {
        // The listener is built once and reused, so every connection it is added to forwards
        // packets to the same response wrappers.
        if (connectionListener == null) {
            connectionListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    for (ListenerWrapper listenerWrapper : getResponseWrappers().values()) {
                        // Every incoming packet goes to every response wrapper; each wrapper
                        // applies its own filter and conversion, so unmatched packets are dropped
                        // there.
                        listenerWrapper.process(packet.getPacketID(), packet);
                    }
                }
            };
        }
        connection.addPacketListener (connectionListener, null);
    }

    int sendPacket (Packet packet, @Nullable final IElvavoPacketListener listener) {
        // Uses the configured default timeout.
        return submitPacket(packet, listener, null, getConfiguration().getTimeout());
    }

    private int submitPacket (final Packet packet, @Nullable final IElvavoPacketListener listener, @Nullable final PacketFilter filter, final long timeout) {
        // Checked before queueing so callers get NOT_CONNECTED_SERVER at once; deliverPacket
        // checks again because the channel can drop before the executor runs the task.
        if (!isChannelValidated()) {
            Log.e(logTag, "CAN NOT send packet, No connected to server now");
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // With no listener the packet goes out as it is. With a listener but no filter,
                // replies are matched by the outgoing packet ID, since an IQ and its result share
                // one ID.
                if (listener == null || filter != null) {
                    deliverPacket(packet, listener, filter, timeout);
                } else {
                    PacketIDFilter packetIdFilter = new PacketIDFilter(packet.getPacketID());
                    deliverPacket(packet, listener, packetIdFilter, timeout);
                }
            }
        });

		// NO_ERROR means queued, not sent.
		return ElvavoError.NO_ERROR.code();
    }

    private void deliverPacket(Packet packet, @Nullable IElvavoPacketListener listener, @Nullable PacketFilter filter, long timeout) {
        final String packetID = packet.getPacketID();

        if (!isChannelValidated()) {
            Log.e(logTag, "Channel is not connected!");

            if (listener != null) {
                // The error IQ carries the outgoing packet ID, so the ID check in sendIQ's
                // callback still passes.
                notifyError(ElvavoError.NOT_CONNECTED_SERVER, packetID, listener);
            }
            return;
        }

        InternalPacketListener internalListener = null;
        final ElvavoXMPPTCPConnection connection = getConnection();
        // The listener is registered and the timeout armed before sending, so a fast reply is not
        // missed. Without a listener nothing is registered, and a send failure is only logged.
        if (listener != null && filter != null){
            internalListener = new InternalPacketListener(listener, filter);
            connection.addPacketListener(internalListener, filter);

            scheduleResponseTimeout(internalListener, timeout, packetID);
        }

        try {
            connection.sendPacket (packet);

        } catch (Exception e) {
            Log.e(logTag, "Failed to send request or process response:", e);
            if (internalListener != null) {
                // Force internalListener.responded to be true to prevent the timeout notification being fired
                internalListener.responded.set(true);
                // The Smack listener stays registered until the timeout task removes it; the
                // responded flag turns any later match into a no-op.
                notifyError(ElvavoError.NOT_CONNECTED_SERVER, packetID, listener);
            }
        }
    }

    private void scheduleResponseTimeout(final InternalPacketListener internalListener, long timeout, final String requestId) {
        // The task runs on the Timer thread after timeout milliseconds even when a reply already
        // came, because it is also what unregisters the listener.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ElvavoXMPPTCPConnection connection = getConnection();
                connection.removePacketListener(internalListener);

                // Reply timeout
                if (!internalListener.responded.get()) {
                    Log.d(logTag, "Request id:" + requestId + " the response is null, send the service_unavailable error");
                    // TimeOut
                    notifyError(ElvavoError.SDK_TIMEOUT, requestId, internalListener.listener);
                }
            }
        }, timeout);
    }

    /**
     * Builds an error IQ stamped with packetID and calls the listener directly on the current
     * thread: the executor thread for send failures, the Timer thread for timeouts.
     */
    private void notifyError(ElvavoError elvavoError, String packetID, IElvavoPacketListener listener) {
        ElvavoIQ iq = ElvavoIQ.newIQError(elvavoError);
        iq.setPacketID(packetID);

        listener.process(packetID, iq);
    }

    protected abstract ElvavoXMPPTCPConnection getConnection();
    protected abstract ExecutorService getExecutor();

    public abstract boolean isChannelConnected();
    @Override
    public abstract boolean isChannelValidated();
    public abstract boolean isValidUserConnection();

    /**
     * One-shot bridge between a Smack listener and an IElvavoPacketListener, registered for a
     * single request.
     */
    private static class InternalPacketListener implements PacketListener {
        private final IElvavoPacketListener listener;
        private final PacketFilter filter;
        /**
         * Shared by the packet callback, the send-failure path and the timeout task; the first to
         * set it decides the single outcome the listener sees, and the timeout task only reads it.
         */
        private final AtomicBoolean responded;

        private InternalPacketListener(IElvavoPacketListener listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
            this.responded = new AtomicBoolean(false);
        }

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {
            // compareAndSet lets only the first matching packet through, even if several arrive on
            // different threads.
            if (responded.compareAndSet(false, true)) {
                String packetID = packet.getPacketID();

                // ListenerWrapper applies the filter again and converts the Smack packet to an
                // IElvavoPacket before calling the listener.
                new ListenerWrapper(listener, filter)
                        .process(packetID, packet);
            }
        }

    }
}

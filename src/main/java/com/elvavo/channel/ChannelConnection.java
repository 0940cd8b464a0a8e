/*
 * Abstract base for a channel connection. It adds sets of creation and connection listeners to the
 * packet listeners inherited from ChannelPacketListenerStore, and declares the state and send
 * operations that subclasses implement. The sets are CopyOnWriteArraySets, so adding the same
 * listener twice keeps a single entry, and iteration works on a snapshot while other threads add
 * or remove listeners. The getters return read-only views backed by the live sets.
 */
package com.elvavo.channel;

import android.support.annotation.NonNull;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.chat.message.ElvavoMessage;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.connect.object.ElvavoIQCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class ChannelConnection extends ChannelPacketListenerStore {
    /**
     * Iteration never throws ConcurrentModificationException, because each change copies the
     * underlying array.
     */
    private final Set<ChannelCreationListener> creationListeners = new CopyOnWriteArraySet<>();
    private final Set<ChannelConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();

    public ChannelConnection() {
        super();
    }

    public void addChannelCreationListener(@NonNull ChannelCreationListener listener) {
        creationListeners.add(listener);
    }

    public void removeChannelCreationListener(@NonNull ChannelCreationListener listener) {
        creationListeners.remove(listener);
    }

    Collection<ChannelCreationListener> getChannelCreationListeners() {
        // The view follows later adds and removes, but callers cannot change the set through it.
        return Collections.unmodifiableCollection(creationListeners);
    }

    public void addChannelConnectionListener(@NonNull ChannelConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeChannelConnectionListener(@NonNull ChannelConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public Collection<ChannelConnectionListener> getChannelConnectionListeners() {
        return Collections.unmodifiableCollection(connectionListeners);
    }

    @Override
    protected void resetListeners() {
        // The inherited packet listeners are cleared first, then both sets here. An override in a
        // subclass should call this method to keep the full reset.
        super.resetListeners();
        creationListeners.clear();
        connectionListeners.clear();
    }

    public abstract boolean isChannelValidated();

    public abstract ChannelConfiguration getConfiguration();

    public abstract int sendPresence(@Nonnull ElvavoPresence packet);

    public abstract int sendPresence(ElvavoPresence packet, IElvavoPacketListener callback);

    public abstract int sendIQ(@Nonnull ElvavoIQ packet, @Nullable ElvavoIQCallback callback);

    public abstract int sendElvavoMessage(ElvavoMessage msg);

    public abstract int sendElvavoMessage(ElvavoMessage msg, @Nonnull IElvavoPacketListener listener);

    public abstract int sendOfflineFetch();
}

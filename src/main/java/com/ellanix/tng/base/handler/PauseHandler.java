package com.ellanix.tng.base.handler;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

import timber.log.Timber;

public abstract class PauseHandler extends Handler implements PausableHandler {


    private boolean paused;
    /**
     * Vector keeps buffered messages in arrival order and synchronizes each single access.
     */
    final Vector<Message> pendingMessages = new Vector<>();

    /**
     * Call in {@link android.app.Activity#onResume()} to process all buffered messages
     */
    @Override
    public final void resume() {
        Timber.d("PauseHandler.resume()");
        paused = false;

        // Replay re-sends through the looper, so if pause is called again before they run, they
        // are buffered again in the same order.
        while (pendingMessages.size() > 0) {
            Message message = pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            sendMessage(message);
        }
    }

    /**
     * Call in {@link android.app.Activity#onPause()} to store messages in pause state
     */
    @Override
    public final void pause() {
        Timber.d("PauseHandler.pause()");
        paused = true;
    }

    /**
     * Should return whether message should be buffered if paused or not
     *
     * @param message 消息
     * @return true to buffer the message while paused
     */
    protected abstract boolean shouldStoreMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        Timber.d("handleMessage: paused: %s", paused);
        // While paused, a message for which shouldStoreMessage returns false is dropped, not
        // deferred.
        if (paused) {
            if (shouldStoreMessage(msg)) {
                Timber.d("storeMessage");
                Message msgCopy = new Message();
                // A copy is kept because the looper recycles msg once handleMessage returns, and
                // its fields may then be reused.
                msgCopy.copyFrom(msg);
                pendingMessages.add(msgCopy);
            }
        } else
            processMessage(msg);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Do actual message processing from this method rather than {@link #handleMessage(Message)}
     *
     * @param msg message
     */
    protected abstract void processMessage(Message msg);

}

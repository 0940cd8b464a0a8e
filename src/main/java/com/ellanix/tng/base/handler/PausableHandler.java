package com.ellanix.tng.base.handler;

import android.os.Message;

/**
 * sendMessage and sendMessageDelayed match android.os.Handler signatures, so a Handler subclass
 * fulfils them without extra code.
 */
public interface PausableHandler {
    /**
     * Buffer messages when paused, else process them
     *
     * @param message message
     */
    boolean sendMessage(Message message);

    /**
     * Call in {@link android.app.Activity#onPause()} to store messages in pause state
     */
    void pause();

    /**
     * Call in {@link android.app.Activity#onResume()} to process all buffered messages
     */
    void resume();

    /**
     * @return true if looper is paused else false
     */
    boolean isPaused();

    boolean sendMessageDelayed(Message message, long delayMillis);
}

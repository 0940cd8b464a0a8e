/*
 * Pause handler that buffers every message while paused and treats each message's obj as a
 * Runnable.
 */
package com.ellanix.tng.base.handler;

import android.os.Message;

public class RunnablePauseHandler extends PauseHandler {
    @Override
    protected boolean shouldStoreMessage(Message message) {
        return true;
    }

    @Override
    protected void processMessage(Message msg) {
        // A message whose obj is not a Runnable makes this cast throw; the Runnable is posted back
        // to this handler's queue.
        post((Runnable) msg.obj);
    }
}

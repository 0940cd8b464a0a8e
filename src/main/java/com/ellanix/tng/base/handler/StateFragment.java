/*
 * Fragment that owns a RunnablePauseHandler and ties it to its own lifecycle, so runnables sent
 * while the fragment is paused run once it resumes.
 */
package com.ellanix.tng.base.handler;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class StateFragment extends Fragment {
    private RunnablePauseHandler pauseHandler;

    /**
     * Returns null until onCreate has run, so callers must wait for it.
     */
    public RunnablePauseHandler getHandler() {
        return pauseHandler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pauseHandler = new RunnablePauseHandler();
    }

    @Override
    public void onPause() {
        pauseHandler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        pauseHandler.resume();
        super.onResume();
    }
}

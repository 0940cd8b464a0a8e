package com.m800.sdk.call.internal.media;

import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.internal.CallSessionStateManager;
import com.m800.sdk.call.internal.util.logging.AbstractLogger;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Handles updating of specific media functionality.
 */
public abstract class MediaController {

    /**
     * Subclasses use stateManager to limit actions to certain call states. The executor runs work
     * off the caller's thread, such as listener callbacks and surface attachment.
     */
    protected CallSessionStateManager stateManager;
    protected Executor executor;
    protected AbstractLogger logger;

    public MediaController(CallSessionStateManager stateManager,
                           Executor executor,
                           AbstractLogger logger){
        this.stateManager = stateManager;
        this.executor = executor;
        this.logger = logger;
    }

    /**
     * Called when the call has just started.
     * @param mediaTypes the media types of the call
     */
    public abstract void start(Set<IM800CallSession.Media> mediaTypes);

    /**
     * Activate / Deactivates the specific media, based on the Media Type
     * @param mediaTypes the media types that should be enabled for the call
     */
    public abstract void update(Set<IM800CallSession.Media> mediaTypes);
}

package com.elvavo.channel;

/**
 * Listener for channel connection state changes
 */
public interface ChannelConnectionListener {
    /**
     * Update in channel allocation
     */
	void channelAllocationUpdated();

    /**
     * Channel just closed
     */
    void channelClosed();

    /**
     * Channel just closed on error
     * @param e an exception on why it's closed
     */
	void channelClosedOnError(Exception e);

    /**
     * Reconnection will be tried after the given number of seconds.
     */
    void reconnectingIn(int second);

    /**
     * Reconnection succeeded.
     */
    void reconnectionSuccessful();

    /**
     * Reconnection failed.
     */
    void reconnectionFailed(Exception e);

}

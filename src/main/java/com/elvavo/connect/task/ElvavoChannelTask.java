package com.elvavo.connect.task;

/**
 * A task kept for resending over the channel (e.g. a paid store transaction still to be claimed);
 * providers queue them and the queue runs them once the channel is up.
 */
public interface ElvavoChannelTask extends Runnable {
}

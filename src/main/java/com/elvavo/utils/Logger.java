package com.elvavo.utils;

/**
 * Logging as the chat and file-transfer modules use it.
 */
public interface Logger {

    void d(String tag, String msg);

    void e(String tag, Throwable tr);

    void e(String tag, String msg, Throwable tr);
}

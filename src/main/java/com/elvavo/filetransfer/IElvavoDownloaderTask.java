/*
 * Declares one method, geTaskKey, which returns a task's key string.
 */
package com.elvavo.filetransfer;

public interface IElvavoDownloaderTask {
    public String geTaskKey();
}

/*
 * Gives chat code access to its shared file settings, message settings, logger and background
 * scheduler.
 */
package com.elvavo.chat;

import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoScheduler;

public interface ChatModule {
    public FileConfigs getFileConfigs();
    public MessageConfigs getMessageConfigs();
    public Logger getLogger();
    public ElvavoScheduler getScheduler();
}

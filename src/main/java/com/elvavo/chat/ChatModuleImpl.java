/*
 * Holds one process-wide chat module. The holder class is not initialised until the first
 * getInstance call, and JVM class initialisation makes that creation thread-safe. Each getter
 * returns the same object created with the instance.
 */
package com.elvavo.chat;

import com.elvavo.chat.outgoing.MessageConfigs;
import com.elvavo.chat.outgoing.file.FileConfigs;
import com.elvavo.utils.Logger;
import com.elvavo.utils.ElvavoLogger;
import com.elvavo.utils.ElvavoScheduler;
import com.elvavo.utils.ElvavoSchedulerImpl;

public class ChatModuleImpl implements ChatModule {

    private FileConfigs fileConfigs = new FileConfigs();
    private MessageConfigs messageConfigs = new MessageConfigs();
    private Logger logger = new ElvavoLogger();
    /**
     * No setters exist here, so these objects stay fixed once the instance is built.
     */
    private ElvavoScheduler scheduler = new ElvavoSchedulerImpl();

    private static class LazyHolder {
        private static final ChatModuleImpl instance = new ChatModuleImpl();
    }

    public static ChatModuleImpl getInstance() {
        return LazyHolder.instance;
    }

    private ChatModuleImpl() { }

    @Override
    public FileConfigs getFileConfigs() {
        return fileConfigs;
    }

    @Override
    public MessageConfigs getMessageConfigs() {
        return messageConfigs;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ElvavoScheduler getScheduler() {
        return scheduler;
    }
}

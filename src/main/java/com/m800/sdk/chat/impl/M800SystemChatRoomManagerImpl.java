/*
 * Watches the one system team chat room and relays its room events to SDK listeners on the main
 * thread. The constructor builds the room ID from the carrier string and registers this object
 * with the shared DBChatRoomListener under that ID. Listeners sit in a concurrent queue, so they
 * can be added or removed from any thread while a main-thread loop is notifying them. Only room
 * creation, last-update-time and unread-count events are forwarded; every other callback here has
 * an empty body.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.sc.IM800SystemChatRoomListener;
import com.m800.sdk.chat.sc.IM800SystemChatRoomManager;
import com.elvavo.chat.ChatConstant;
import com.elvavo.chat.room.DBChatRoomListener;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class M800SystemChatRoomManagerImpl implements IM800SystemChatRoomManager, IChatRoomListener
{
    /**
     * The queue's iterator never throws ConcurrentModificationException, so edits during a
     * notification loop are safe for the loop. Adding the same listener twice makes it get every
     * event twice.
     */
    private Queue<IM800SystemChatRoomListener> listeners = new ConcurrentLinkedQueue<>();
    private String systemRoomId;

    public M800SystemChatRoomManagerImpl(String appCarrier) {
        // The ID is derived, not looked up: for a carrier "x", the string "team@x" is combined
        // with the SYSTEM_TEAM type. The same carrier therefore always yields the same room ID.
        systemRoomId = ChatConstant.generateRoomId("team@" + appCarrier, ElvavoChatType.SYSTEM_TEAM);
        DBChatRoomListener.getInstance().addChatRoomListener(systemRoomId, this);
    }

    @Override
    public void addChatRoomListener(IM800SystemChatRoomListener listener)
    {
        // Null is rejected here with a clear message before it can reach the queue.
        if (listener == null)
        {
            throw new NullPointerException("Listener is null!");
        }
        listeners.add(listener);
    }

    @Override
    public void removeChatRoomListener(IM800SystemChatRoomListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("Listener is null!");
        }
        // Removes one matching entry; a listener that was never added leaves the queue unchanged.
        listeners.remove(listener);
    }

    @Override
    public void clearChatRoomListeners()
    {
        listeners.clear();
    }

    @Override
    public IM800ChatRoom getSystemChatRoom()
    {
        // A new ManagedObjectContext is created on every call. A null result, or a room whose
        // stored type is not SYSTEM_TEAM, makes this method return null rather than a room.
        DBChatRoom dbChatRoom = ManagedObjectFactory.ChatRoom.roomWithRoomId(systemRoomId, false, new ManagedObjectContext());
        if (dbChatRoom != null && dbChatRoom.getType() == ElvavoChatType.SYSTEM_TEAM)
        {
            return new M800ChatRoomImpl(dbChatRoom);
        }
        return null;
    }

    @Override
    public String getSystemChatRoomID()
    {
        return systemRoomId;
    }


    /**
     * Empty handler: group name, image, theme, membership and role events are not passed on to
     * system room listeners.
     */
    @Override
    public void groupNameChanged(String roomId, String newName)
    {

    }

    @Override
    public void groupImageChanged(String roomId)
    {

    }

    @Override
    public void groupThemeChanged(String roomId, String themeId)
    {

    }

    @Override
    public void onCurrentUserLeft(String roomId)
    {

    }

    @Override
    public void onChatRoomCreated(final String roomId, ElvavoChatType roomType)
    {
        // The queue is read only when the Runnable runs. A listener added after posting but before
        // it runs is still notified. The room type is not passed on.
        ElvavoServiceExecutor.postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (IM800SystemChatRoomListener listener : listeners)
                {
                    listener.onChatRoomCreated(roomId);
                }
            }
        });
    }

    @Override
    public void onChatRoomRemoved(String roomId, ElvavoChatType chatType)
    {

    }

    @Override
    public void onLastUpdateTimeChanged(final String roomId, ElvavoChatType roomType, final Date lastUpdateTime)
    {
        ElvavoServiceExecutor.postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (IM800SystemChatRoomListener listener : listeners)
                {
                    listener.onLastUpdateTimeChanged(roomId, lastUpdateTime);
                }
            }
        });
    }

    @Override
    public void onUnreadCountChanged(final String roomId, ElvavoChatType roomType, final int unreadCount)
    {
        ElvavoServiceExecutor.postOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (IM800SystemChatRoomListener listener : listeners)
                {
                    listener.onUnreadCountChanged(roomId, unreadCount);
                }
            }
        });
    }

    @Override
    public void onCustomAttributeChanged(String roomId, String key, String value) {

    }

    @Override
    public void onMemberJoined(String roomId, ElvavoChatType roomType, DBChatParticipant member)
    {

    }

    @Override
    public void onMemberLeft(String roomId, ElvavoChatType roomType, DBChatParticipant member)
    {

    }

    @Override
    public void onRoleChanged(String roomId, DBChatParticipant member)
    {

    }
}

/*
 * Turns database change notifications for chat rooms, participants and room attributes into
 * IChatRoomListener callbacks. One instance registers itself with ManagedObjectContext for those
 * three tables when the class loads, and keeps listeners grouped by room id, where the key "0"
 * holds listeners for every room. Each change becomes a creation, rename, last update, unread
 * count, membership, role or property callback, delivered to that room's listeners together with
 * the all-room listeners.
 */
package com.elvavo.chat.room;

import com.elvavo.connect.object.IChatRoomListener;
import com.elvavo.database.DBAttribute;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBChatRoomListener implements ManagedObjectContext.ManagedObjectListener {

	private static final DBChatRoomListener instance;
	/**
	 * Runs once at class initialization, so the first call to getInstance both creates the
	 * instance and starts receiving change events.
	 */
	static
	{
		instance = new DBChatRoomListener();
		ManagedObjectContext.registerManagedObjectListener(ElvavoTable.ChatRoom, instance);
		ManagedObjectContext.registerManagedObjectListener(ElvavoTable.ChatParticipant, instance);
		ManagedObjectContext.registerManagedObjectListener(ElvavoTable.Attribute, instance);
	}

	/**
	 * The outer map is concurrent, but the inner HashSets are only changed and copied inside
	 * synchronized methods; callbacks always iterate copies, never these sets.
	 */
	private final Map<String, Set<IChatRoomListener>> listenersByRoomId = new ConcurrentHashMap<String, Set<IChatRoomListener>>();

	private DBChatRoomListener() {
	}

	public static DBChatRoomListener getInstance()
	{
		return instance;
	}
	
	public synchronized void addChatRoomListener(@Nullable String roomId, @Nonnull IChatRoomListener listener) {
		if (roomId == null) {
			roomId = "0"; //All room
		}

		Set<IChatRoomListener> listeners = listenersByRoomId.get(roomId);
		if (listeners == null) {
			listeners = new HashSet<IChatRoomListener>();
			listenersByRoomId.put(roomId, listeners);
		}

		listeners.add(listener);
	}

	/**
	 * Removing the last listener leaves an empty set in the map, so the isEmpty check in
	 * onManagedObjectChanged stays false afterwards.
	 */
	public synchronized void removeChatRoomListener(@Nullable String roomId, @Nonnull IChatRoomListener listener) {
		if (roomId == null) {
			roomId = "0"; //All room
		}

		Set<IChatRoomListener> listeners = listenersByRoomId.get(roomId);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Reports the removal to the room's listeners plus the all-room listeners; a null roomId
	 * notifies no one.
	 */
	public void chatRoomRemovedFromDB(String roomId, ElvavoChatType chatType) {
		Set<IChatRoomListener> roomListeners = getListenersForRoom(roomId);
		if (roomListeners != null) {
			for (IChatRoomListener listener : roomListeners) {
				listener.onChatRoomRemoved(roomId, chatType);
			}
		}
	}

	/**
	 * Collects the listeners of a specific room together with those registered for all rooms.
	 * 
	 * @param roomId the room id
	 * @return a copy of the listeners, or null if roomId is null
	 */
	private synchronized Set<IChatRoomListener> getListenersForRoom(final String roomId) {
		if (roomId == null) {
			return null;
		}
		// A fresh set merges both groups, so a listener registered for room "r1" and for "0" is
		// called once, and callers can iterate it without holding the lock.
		Set<IChatRoomListener> listeners = new HashSet<IChatRoomListener>();

		Set<IChatRoomListener> roomListeners = listenersByRoomId.get(roomId);
		if (roomListeners != null) {
			listeners.addAll(roomListeners);
		}

		roomListeners = listenersByRoomId.get("0"); //Listen to all room events
		if (roomListeners != null) {
			listeners.addAll(roomListeners);
		}

		return listeners;
	}

	@Override
	public void onManagedObjectChanged(ManagedObject managedObject) {
		// Exits early when the map has no entries, skipping the instanceof checks and the
		// participant lookup.
		if (!listenersByRoomId.isEmpty()) {
			if (managedObject instanceof DBChatRoom) {
				DBChatRoom chatRoom = (DBChatRoom) managedObject;
				String roomId = chatRoom.getRoomId();
				ElvavoChatType chatType = chatRoom.getType();
				Set<IChatRoomListener> roomListeners = getListenersForRoom(roomId);

				if (roomListeners == null) {
					return;
				}

				// A change to roomId together with at least one other field counts as creation.
				// For example, a new row setting roomId and roomName gives only onChatRoomCreated,
				// while a row changing only roomName gives groupNameChanged.
				if (chatRoom.getNumberOfValuesChanged() > 1 && chatRoom.isValueChanged("roomId")) {
					for (IChatRoomListener listener : roomListeners) {
						listener.onChatRoomCreated(roomId, chatType);
					}
				} else {
					// Outside creation, each of these three fields is checked on its own, so one
					// update can fire several callbacks.
					if (chatRoom.isValueChanged("roomName")) {
						for (IChatRoomListener listener : roomListeners) {
							listener.groupNameChanged(roomId, chatRoom.getRoomName());
						}
					}

					if (chatRoom.isValueChanged("lastUpdate")) {
						for (IChatRoomListener listener : roomListeners) {
							listener.onLastUpdateTimeChanged(roomId, chatType, chatRoom.getLastUpdate());
						}
					}

					if (chatRoom.isValueChanged("unreadCount")) {
						for (IChatRoomListener listener : roomListeners) {
							listener.onUnreadCountChanged(roomId, chatType, chatRoom.getUnreadCount());
						}
					}
				}
			} else if (managedObject instanceof DBChatParticipant) {
				DBChatParticipant participant = (DBChatParticipant) managedObject;
				if (participant.isValueChanged("status")
						|| participant.isValueChanged("role")) {
					// The check uses the role after the change, so a participant who has just
					// become Creator is skipped as well.
					if (participant.getRole() == ElvavoChatMemberRole.Creator) {
						//Changes of the creator are not reported
						return;
					}

					String roomId = participant.getRoomId();
					ElvavoChatType chatType = participant.getType();
					String currentUserJid = ElvavoDatabase.User.getUserJid();
					Set<IChatRoomListener> roomListeners = getListenersForRoom(roomId);

					if (roomListeners == null) {
						return;
					}

					// Looks up the current user in a new context without creating a row; a missing
					// row counts as not active.
					DBChatParticipant me = ManagedObjectFactory.ChatParticipant.getParticipantWithJid(currentUserJid,
							participant.getRoomId(), false, new ManagedObjectContext());
					boolean iAmActive = me != null && me.isActive();

					for (IChatRoomListener listener : roomListeners) {
						if (participant.isValueChanged("status")) {
							// A join is reported to every listener. The current user leaving gets
							// onCurrentUserLeft. Another member leaving is reported only while the
							// current user is still active in the room.
							if (participant.isActive()) {
								listener.onMemberJoined(roomId, chatType, participant);
							} else if (participant.getJid().equals(currentUserJid)) {
								listener.onCurrentUserLeft(roomId);
							} else if (iAmActive) {
								listener.onMemberLeft(roomId, chatType, participant);
							}
						}

						// Role changes are reported in the same pass, so a change to both status
						// and role gives two callbacks per listener.
						if (participant.isValueChanged("role")) {
							listener.onRoleChanged(participant.getRoomId(), participant);
						}
					}
				}
			} else if (managedObject instanceof DBAttribute) {
				DBAttribute attribute = (DBAttribute) managedObject;

				// Only room_property and custom_room_property attributes are treated as room
				// events, and the room id is read from extra1.
				if (("room_property".equals(attribute.getType()))
						|| "custom_room_property".equals(attribute.getType())) {
					if (attribute.isValueChanged("value")) {
						String roomId = attribute.getExtra1();
						String propertyName = attribute.getName();
						String newValue = attribute.getValue();
						Set<IChatRoomListener> roomListeners = getListenersForRoom(roomId);
						if (roomListeners == null) {
							return;
						}

						// A name with no matching ElvavoChatRoomProperty still reaches
						// onCustomAttributeChanged, just like the default case.
						ElvavoChatRoomProperty property = ElvavoChatRoomProperty.fromPropertyName(propertyName);
						if (property != null) {
							// groupImageToken reports only that the image changed, without the new
							// value; theme passes the new value on.
							switch (property) {
							case groupImageToken:
								for (IChatRoomListener listener : roomListeners) {
									listener.groupImageChanged(roomId);
								}
								break;
							case theme:
								for (IChatRoomListener listener : roomListeners) {
									listener.groupThemeChanged(roomId, newValue);
								}
								break;
							default:
								for (IChatRoomListener listener : roomListeners) {
									listener.onCustomAttributeChanged(roomId, propertyName, newValue);
								}
								break;
							}
						} else {
							for (IChatRoomListener listener : roomListeners) {
								listener.onCustomAttributeChanged(roomId, propertyName, newValue);
							}
						}
					}
				}
			}
		}
	}
}

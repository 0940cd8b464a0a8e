/*
 * Chat room that also carries custom string attributes. The room fields come from the base
 * constructor, and the map passed in serves as the live attribute store. setCustomAttribute
 * updates that map and writes the value through ManagedObjectFactory under custom_room_property,
 * keyed by this room's id.
 */
package com.m800.sdk.chat.impl;

import android.text.TextUtils;

import com.m800.sdk.chat.custom.IM800CustomChatRoom;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.ManagedObjectFactory;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

class M800CustomChatRoomImpl extends M800ChatRoomImpl implements IM800CustomChatRoom {

    private final Map<String, String> customAttributes;

    M800CustomChatRoomImpl(DBChatRoom dbChatRoom, @Nonnull Map<String, String> attributes) {
        super(dbChatRoom);
        // The map is kept by reference, so changes made by whoever passed it are seen here.
        customAttributes = attributes;
    }

    @Override
    public Map<String, String> getCustomAttributes() {
        return Collections.unmodifiableMap(customAttributes);
    }

    @Override
    public String getCustomAttribute(String key) {
        return customAttributes.get(key);
    }

    @Override
    public void setCustomAttribute(String key, String value) {
        if(TextUtils.isEmpty(key))
            throw new IllegalArgumentException("Attribute name is null or empty!");

        // The in-memory map is updated before the write, so it already holds the new value if the
        // write throws.
        customAttributes.put(key, value);
        ManagedObjectFactory.Attribute.setAttribute(
                "custom_room_property",
                key, getRoomID(), value);
    }
}

/*
 * Holds one group id, given to the constructor and carried as the value of the id attribute that
 * getAttributeName names.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import javax.annotation.Nullable;

public class GroupLeave extends SimpleElvavoExtension {
    public GroupLeave(String groupId) {
        super(groupId, null);
    }

    @Override
    public String getElementName() {
        return MessageElementType.GROUP_LEAVE.getName();
    }

    @Override
    public String getNamespace() {
        return MessageElementType.GROUP_LEAVE.getNamespace();
    }

    @Override
    @Nullable
    protected String getAttributeName() {
        return "id";
    }
}

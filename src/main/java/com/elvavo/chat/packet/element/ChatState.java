/*
 * Represents a chat state element whose name and namespace come entirely from the
 * MessageElementType it holds, so one class covers every chat state, with equality based on that
 * type alone.
 */
package com.elvavo.chat.packet.element;

import com.elvavo.channel.packet.extension.SimpleElvavoExtension;
import com.elvavo.chat.packet.MessageElementType;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatState extends SimpleElvavoExtension {
    
    private MessageElementType state;

    public ChatState(MessageElementType state) {
        super(null, null);
        this.state = state;
    }

    public ChatState(@Nonnull MessageElementType state, XmlPullParser parser) throws XmlPullParserException, IOException {
        super(null, null);
        // state is assigned before parseXML because getElementName and getNamespace read it.
        this.state = state;
        parseXML(parser);
    }

    @Override
    public String getElementName() {
        return state.getName();
    }

    @Override
    public String getNamespace() {
        return state.getNamespace();
    }

    @Override
    protected String getAttributeName() {
        return null;
    }
    
    public MessageElementType getState() {
        return this.state;
    }

    @Override
    public int hashCode()
    {
        return (state == null) ? 0 : state.hashCode();
    }

    @Override
    public boolean equals(Object otherObject)
    {
        // Two instances are equal when they hold the same type, such as two
        // ChatState(CHATSTATES_COMPOSING) objects, which agrees with hashCode above.
        return (!(otherObject instanceof ChatState)) ? false : ((ChatState)otherObject).getState() == getState();
    }
}

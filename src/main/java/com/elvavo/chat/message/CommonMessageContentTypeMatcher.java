/*
 * Decides a message's content type by asking a fixed chain of matchers in order (embedded file,
 * embedded resource, ephemeral, location) and taking the first non-null answer. When no matcher
 * answers, a non-empty body makes the message sms in SMS chats and normal elsewhere. A message
 * with neither yields null. A lazily created shared instance is available, and the public
 * constructor also allows separate instances.
 */
package com.elvavo.chat.message;

import com.elvavo.chat.packet.MessageElementType;
import com.elvavo.chat.packet.element.EmbeddedFile;
import com.elvavo.chat.packet.element.EmbeddedResource;
import com.elvavo.chat.packet.element.Ephemeral;
import com.elvavo.chat.packet.element.Tags;
import com.elvavo.chat.room.ElvavoChatType;
import com.elvavo.filetransfer.FileMimeTypeMatcher;

import java.util.ArrayList;
import java.util.List;

public class CommonMessageContentTypeMatcher implements M800MessageContentTypeMatcher {

    private List<M800MessageContentTypeMatcher> matchers;

    private static CommonMessageContentTypeMatcher sharedInstance;

    /**
     * The class lock ensures that concurrent first calls create only one instance.
     */
    public static CommonMessageContentTypeMatcher getSharedInstance() {
        synchronized (CommonMessageContentTypeMatcher.class) {
            if (sharedInstance == null) {
                sharedInstance = new CommonMessageContentTypeMatcher();
            }
            return sharedInstance;
        }
    }

    public CommonMessageContentTypeMatcher() {
        matchers = createMatchers();
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers and
     * must not depend on them. List order sets priority, because match stops at the first hit.
     */
    protected List<M800MessageContentTypeMatcher> createMatchers() {
        List<M800MessageContentTypeMatcher> matchers = new ArrayList<>();

        matchers.add(new FileContentMatcher(new FileMimeTypeMatcher()));
        matchers.add(new ResourceContentMatcher());
        matchers.add(new EphemeralContentMatcher());
        matchers.add(new LocationContentMatcher());

        return matchers;
    }

    @Override
    public IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct) {
        for (M800MessageContentTypeMatcher matcher : matchers) {
            IM800Message.MessageContentType type = matcher.match(m, mct);

            if (type != null) {
                return type;
            }
        }

        // Reached only when every matcher returned null, as for a plain text message with no
        // embedded elements. A null or empty body gives null.
        if (m.getBody() != null && !m.getBody().isEmpty()) {
            if (mct == ElvavoChatType.SMS) {
                return IM800Message.MessageContentType.sms;
            }

            return IM800Message.MessageContentType.normal;
        }

        return null;
    }

    /**
     * Maps an embedded file's MIME type to audio, image or video through FileMimeTypeMatcher. A
     * missing MIME type or any other file type falls back to file. Without an embedded file it
     * returns null, so the chain continues.
     */
    static class FileContentMatcher implements M800MessageContentTypeMatcher {
        private FileMimeTypeMatcher fileMimeTypeMatcher;

        public FileContentMatcher(FileMimeTypeMatcher fileMimeTypeMatcher) {
            this.fileMimeTypeMatcher = fileMimeTypeMatcher;
        }

        @Override
        public IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct) {
            EmbeddedFile ee = (EmbeddedFile) m.getMessageElement(MessageElementType.EMBEDDED_FILE);

            if (ee == null) {
                return null;
            }

            String mimeType = ee.getMimeType();

            if (mimeType == null) {
                return IM800Message.MessageContentType.file;
            }

            IM800Message.MessageContentType messageContentType;
            switch (fileMimeTypeMatcher.getFileType(mimeType)) {
                case FileMimeTypeMatcher.TYPE_AUDIO:
                    messageContentType = IM800Message.MessageContentType.audio;
                    break;
                case FileMimeTypeMatcher.TYPE_IMAGE:
                    messageContentType = IM800Message.MessageContentType.image;
                    break;
                case FileMimeTypeMatcher.TYPE_VIDEO:
                    messageContentType = IM800Message.MessageContentType.video;
                    break;
                default:
                    messageContentType = IM800Message.MessageContentType.file;

            }
            return messageContentType;
        }
    }

    /**
     * Stickers, animations and voice stickers map directly, and a remote resource maps by its
     * network. A remote resource with no network or an unlisted one returns null, leaving the
     * later matchers and the body fallback to decide.
     */
    static class ResourceContentMatcher implements M800MessageContentTypeMatcher {

        @Override
        public IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct) {
            EmbeddedResource ee = (EmbeddedResource) m.getMessageElement(MessageElementType.EMBEDDED_RESOURCE);

            if (ee == null) {
                return null;
            }

            EmbeddedResource.ResourceType resourceType = ee.getType();

            switch (resourceType) {
                case sticker:
                    return IM800Message.MessageContentType.sticker;
                case animation:
                    return IM800Message.MessageContentType.animation;
                case voice_sticker:
                    return IM800Message.MessageContentType.voice_sticker;
                case remote:
                    EmbeddedResource.ResourceNetwork resourceNetwork = ee.getNetwork();

                    if (resourceNetwork != null) {
                        switch (resourceNetwork) {
                            case youtube:
                                return IM800Message.MessageContentType.youtube;
                            case itunes:
                                return IM800Message.MessageContentType.itunes;
                            case youku:
                                return IM800Message.MessageContentType.youku;
                        }
                    }
            }

            return null;
        }
    }

    /**
     * Any ephemeral element makes the message ephemeral, whatever its body, unless the file or
     * resource matcher already answered.
     */
    static class EphemeralContentMatcher implements M800MessageContentTypeMatcher {
        @Override
        public IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct) {
            Ephemeral ephemeral = (Ephemeral) m.getMessageElement(MessageElementType.EPHEMERAL);

            if (ephemeral != null) {
                return IM800Message.MessageContentType.ephemeral;
            }

            return null;
        }
    }

    /**
     * Needs both the exact body "Shared a location" and a tags element flagged as a location tag.
     * Without the tag, that body falls through to normal.
     */
    static class LocationContentMatcher implements M800MessageContentTypeMatcher {
        private static final String LOCATION_BODY = "Shared a location";

        @Override
        public IM800Message.MessageContentType match(ElvavoMessage m, ElvavoChatType mct) {
            String body = m.getBody();

            Tags tags = (Tags) m.getMessageElement(MessageElementType.TAGS);

            if (!LOCATION_BODY.equals(body)
                    || tags == null || !tags.isLocationMessageTag()) {
                return null;
            }

            return IM800Message.MessageContentType.location;
        }
    }
}

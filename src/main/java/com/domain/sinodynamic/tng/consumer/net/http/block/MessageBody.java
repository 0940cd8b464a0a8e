/*
 * Request body that holds a JSON string, a list of multipart post parts, or both. It is built with
 * MessageBodyBuilder, whose build returns the same mutable body. The lookup methods scan the parts
 * in insertion order and filter them by subclass, returning null or an empty list when nothing
 * matches.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.util.ArrayList;
import java.util.List;

public class MessageBody {
    /**
     * Defaults to an empty string; toString returns only this value, so post parts don't appear in
     * it.
     */
    private String applicationJson = "";
    private List<PostPart> postParts = new ArrayList<>();

    private MessageBody() {

    }

    public static MessageBodyBuilder getBuilder() {
        return new MessageBodyBuilder();
    }

    public static class MessageBodyBuilder {
        private MessageBody body = new MessageBody();

        public MessageBodyBuilder setApplicationJson(String jsonString) {
            body.setApplicationJson(jsonString);
            return this;
        }

        public MessageBodyBuilder addPostPart(PostPart postPart) {
            body.addPostPart(postPart);
            return this;
        }

        public MessageBody build() {
            return body;
        }
    }

    public String getApplicationJson() {
        return applicationJson;
    }

    private void setApplicationJson(String jsonString) {
        this.applicationJson = jsonString;
    }

    public boolean isEmpty() {
        // The body counts as empty only when the JSON is null or zero length and there are no
        // parts; for example, JSON "" with one file part is not empty.
        return (applicationJson == null || applicationJson.length() == 0) && postParts.size() == 0;
    }

    public void addPostPart(PostPart part) {
        postParts.add(part);
    }

    /**
     * Returns the live list, so changes to it alter the body.
     */
    public List<PostPart> getPostPartList() {
        return postParts;
    }

    public StrPostPart getFirstStrPostPart() {
        for (PostPart part : postParts) {
            if (part instanceof StrPostPart) return (StrPostPart) part;
        }
        return null;
    }

    public FilePostPart getFilePostPart() {
        for (PostPart part : postParts) {
            if (part instanceof FilePostPart) return (FilePostPart) part;
        }
        return null;
    }

    public List<FilePostPart> getFilePostParts() {
        // A new list is made on each call, so changing it doesn't touch the body's parts.
        List<FilePostPart> filePostParts = new ArrayList<>();
        for (PostPart part : postParts) {
            if (part instanceof FilePostPart) filePostParts.add((FilePostPart) part);
        }
        return filePostParts;
    }

    public List<StrPostPart> getStringPostParts() {
        List<StrPostPart> stringPostParts = new ArrayList<>();
        for (PostPart part : postParts) {
            if (part instanceof StrPostPart) stringPostParts.add((StrPostPart) part);
        }
        return stringPostParts;
    }

    @Override
    public String toString() {
        return applicationJson;
    }
}

package com.elvavo.notification;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * JSON body of system and team messages: a text, a link and an image (URL or inline data).
 * Written with Jackson as the chat message body; unset parts are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ElvavoJsonMessage {

    private String text;
    private String link;
    private String imageUrl;
    private String imageData;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }
}

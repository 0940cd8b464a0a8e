/*
 * Holds a notification's title and body for NotificationMessage readers. The setters return this,
 * so both fields can be filled in one chained expression.
 */
package com.data.ellanix.tng.consumer.model;

import com.domain.sinodynamic.tng.consumer.model.NotificationMessage;

public class NotificationMessageImpl implements NotificationMessage {

    /**
     * Both fields stay null until set, and toString then prints the word null inside the quotes.
     */
    private String title;
    private String body;

    @Override
    public String getTitle() {
        return title;
    }

    public NotificationMessageImpl setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String getBody() {
        return body;
    }

    public NotificationMessageImpl setBody(String body) {
        this.body = body;
        return this;
    }

    @Override
    public String toString() {
        return "NotificationMessageImpl{" +
                "title='" + title + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}

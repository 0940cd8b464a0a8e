/*
 * Plain holder for an SMS sender and its message text, built with chained setters that each return
 * this.
 */
package com.data.ellanix.tng.consumer.model;

public class SMSObj {

    private String from;
    private String message;

    public String getFrom() {
        return from;
    }

    public SMSObj setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public SMSObj setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Unset fields print as null, quoted just like real values.
     */
    @Override
    public String toString() {
        return "SMSObj{" +
                "from='" + from + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}

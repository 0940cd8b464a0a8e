/*
 * Contract for a notification that exposes a title and a body as strings.
 */
package com.domain.sinodynamic.tng.consumer.model;

public interface NotificationMessage {
    String getTitle();

    String getBody();
}

package com.domain.sinodynamic.tng.consumer.exception;

/**
 * Something looked up (e.g. a chat room) could not be found or made.
 */
public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }
}

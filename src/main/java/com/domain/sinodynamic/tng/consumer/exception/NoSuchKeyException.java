package com.domain.sinodynamic.tng.consumer.exception;

/**
 * A key has no entry (e.g. no version for a module key). Unchecked: thrown inside Rx functions.
 */
public class NoSuchKeyException extends RuntimeException {

    public NoSuchKeyException() {
        super();
    }

    public NoSuchKeyException(String message) {
        super(message);
    }
}

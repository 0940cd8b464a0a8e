package com.domain.sinodynamic.tng.consumer.model;

/**
 * A user as listed by UserRepository.
 */
public class User {
    private final int userId;

    public User(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}

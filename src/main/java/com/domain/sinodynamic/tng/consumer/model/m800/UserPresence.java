package com.domain.sinodynamic.tng.consumer.model.m800;

/**
 * Presence of a messaging user; constants named as the SDK's IM800UserManager.UserPresence.
 */
public enum UserPresence {
    Online,
    Offline,
    Hidden
}

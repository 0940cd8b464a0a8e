package com.m800.sdk.call;

/**
 * The media a call carried.
 */
public enum M800CallMedia {
    AUDIO, VIDEO, AUDIO_VIDEO
}

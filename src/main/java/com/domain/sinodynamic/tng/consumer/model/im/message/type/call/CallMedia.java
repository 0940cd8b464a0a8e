/*
 * Lists the media a call message can record: audio, video or both.
 */
package com.domain.sinodynamic.tng.consumer.model.im.message.type.call;

public enum CallMedia {
    AUDIO,
    AUDIO_VIDEO,
    VIDEO
}

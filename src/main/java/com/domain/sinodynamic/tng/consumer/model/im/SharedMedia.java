package com.domain.sinodynamic.tng.consumer.model.im;

import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.m800.IMLocation;

import java.io.File;

/**
 * A media file to be sent in a chat, filled step by step.
 */
public class SharedMedia implements MsgSharedMedia {
    private final File file;
    private final IMMessage.ContentType contentType;
    private BitmapWrapper thumbnail;
    private IMLocation location;
    private long duration;

    public SharedMedia(File file, IMMessage.ContentType contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    @Override
    public File getFile() {
        return file;
    }

    public IMMessage.ContentType getContentType() {
        return contentType;
    }

    @Override
    public BitmapWrapper getThumbnail() {
        return thumbnail;
    }

    public SharedMedia setThumbnail(BitmapWrapper thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    @Override
    public IMLocation getLocation() {
        return location;
    }

    public SharedMedia setLocation(IMLocation location) {
        this.location = location;
        return this;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public SharedMedia setDuration(long duration) {
        this.duration = duration;
        return this;
    }
}

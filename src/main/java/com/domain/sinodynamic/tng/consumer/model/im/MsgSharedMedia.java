package com.domain.sinodynamic.tng.consumer.model.im;

import com.domain.sinodynamic.tng.consumer.model.BitmapWrapper;
import com.domain.sinodynamic.tng.consumer.model.m800.IMLocation;

import java.io.File;

/**
 * A media file to be sent in a chat, with its thumbnail, location and duration.
 */
public interface MsgSharedMedia {
    File getFile();

    BitmapWrapper getThumbnail();

    IMLocation getLocation();

    long getDuration();
}

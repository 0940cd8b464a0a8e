/*
 * Read-only view of a user's profile fields, which extends Serializable so instances can go
 * through Java serialization.
 */
package com.m800.sdk.user;

import android.support.annotation.NonNull;

import java.io.Serializable;

public interface IM800UserProfile extends Serializable {

    enum Gender {
        Male,
        Female,
        Undefined
    }

    /**
     * The JID is the only value here marked non-null.
     */
    @NonNull
    String getJID();

    String getName();

    String getStatus();

    String getEmailAddress();

    Gender getGender();

    String getBirthday();

    String getProfileImageURL();

    String getCoverImageURL();

    String getVideoURL();

    String getVideoThumbnailURL();

    double getDistance();
}

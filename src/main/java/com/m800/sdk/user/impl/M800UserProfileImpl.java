/*
 * Builds a read-only user profile snapshot from one of several stored or fetched profile records,
 * normalizing each into the same set of fields. Every constructor sets the JID before the name,
 * because setName falls back to the part of the JID before the first "@" when the record has no
 * name. Numeric gender codes and gender strings are both mapped onto Gender. Each media path is
 * joined onto the media file server base URI passed in, giving null when either is missing.
 * Distance stays -1 unless the distance-taking constructor supplies one.
 */
package com.m800.sdk.user.impl;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.m800.sdk.user.IM800UserProfile;
import com.elvavo.database.DBElvavoUserView;
import com.elvavo.database.DBSuggestedProfile;
import com.elvavo.database.DBUserProfile;
import com.elvavo.type.UserProfile;

import java.net.URI;

/**
 * A class for storing the data of user profile.
 */
public class M800UserProfileImpl implements IM800UserProfile {

    private String JID;
    private String name;
    private Gender gender;
    private String emailAddress;
    private String birthDay;
    private String profileImageURL;
    private String coverImageURL;
    private String videoURL;
    private String videoThumbnailURL;
    /**
     * -1 marks a distance that was not supplied; only the five-argument constructor overwrites it.
     */
    private double distance = -1;
    private String status;

    /**
     * Gender arrives here as an Integer code and goes through toGender, unlike the UserProfile
     * path, which parses a string.
     */
    public M800UserProfileImpl(DBElvavoUserView dbElvavoUserView, URI MFSUri) {
        setJID(dbElvavoUserView.getJid());
        setName(dbElvavoUserView.getElvavoName());
        setGender(toGender(dbElvavoUserView.getGender()));
        setEmailAddress(dbElvavoUserView.getEmail());
        setBirthDay(dbElvavoUserView.getBirthDay());
        setProfileImageURL(resolveMediaUrl(dbElvavoUserView.getImageTag(), MFSUri));
        setCoverImageURL(resolveMediaUrl(dbElvavoUserView.getCoverImage(), MFSUri));
        setVideoURL(resolveMediaUrl(dbElvavoUserView.getVideo(), MFSUri));
        setVideoThumbnailURL(resolveMediaUrl(dbElvavoUserView.getVideoThumb(), MFSUri));
        setStatus(dbElvavoUserView.getStatus());
    }

    M800UserProfileImpl(DBSuggestedProfile dbSuggestedProfile, URI MFSUri) {
        setJID(dbSuggestedProfile.getJid());
        setName(dbSuggestedProfile.getName());
        setGender(toGender(dbSuggestedProfile.getGender()));
        setEmailAddress(dbSuggestedProfile.getEmail());
        setBirthDay(dbSuggestedProfile.getBirthDay());
        setProfileImageURL(resolveMediaUrl(dbSuggestedProfile.getImageTag(), MFSUri));
        setCoverImageURL(resolveMediaUrl(dbSuggestedProfile.getCoverImage(), MFSUri));
        setVideoURL(resolveMediaUrl(dbSuggestedProfile.getVideo(), MFSUri));
        setVideoThumbnailURL(resolveMediaUrl(dbSuggestedProfile.getVideoThumb(), MFSUri));
        setStatus(dbSuggestedProfile.getStatus());
    }

    M800UserProfileImpl(DBUserProfile dbUserProfile, URI MFSUri) {
        setJID(dbUserProfile.getJid());
        setName(dbUserProfile.getName());
        setGender(toGender(dbUserProfile.getGender()));
        setEmailAddress(dbUserProfile.getEmail());
        setBirthDay(dbUserProfile.getBirthDay());
        setProfileImageURL(resolveMediaUrl(dbUserProfile.getImageTag(), MFSUri));
        setCoverImageURL(resolveMediaUrl(dbUserProfile.getCoverImage(), MFSUri));
        setVideoURL(resolveMediaUrl(dbUserProfile.getVideo(), MFSUri));
        setVideoThumbnailURL(resolveMediaUrl(dbUserProfile.getVideoThumb(), MFSUri));
        setStatus(dbUserProfile.getStatus());
    }

    /**
     * Leaves distance at -1; see loadFromUserProfile for how an empty JID or a null profile is
     * handled.
     */
    M800UserProfileImpl(String JID, UserProfile userProfile, URI MFSUri) {
        loadFromUserProfile(JID, userProfile, MFSUri);
    }

    M800UserProfileImpl(String JID, UserProfile userProfile, URI MFSUri, double distance) {
        loadFromUserProfile(JID, userProfile, MFSUri);
        setDistance(distance);
    }

    /**
     * The JID is always stored, but the other fields are filled only when the JID is non-empty and
     * the profile is non-null. Otherwise they keep their defaults, so gender is null rather than
     * Undefined and every URL is null.
     */
    private void loadFromUserProfile(String JID, UserProfile userProfile, URI MFSUri) {
        setJID(JID);

        if (!TextUtils.isEmpty(JID) && userProfile != null) {
            setName(userProfile.getName());
            setGender(parseGender(userProfile.getSex()));
            setEmailAddress(userProfile.getEmail());
            setBirthDay(userProfile.getBirthday());
            setProfileImageURL(resolveMediaUrl(userProfile.getImageUrl(), MFSUri));
            setCoverImageURL(resolveMediaUrl(userProfile.getCoverUrl(), MFSUri));
            setVideoURL(resolveMediaUrl(userProfile.getVideoUrl(), MFSUri));
            setVideoThumbnailURL(resolveMediaUrl(userProfile.getVideoThumbUrl(), MFSUri));
            setStatus(userProfile.getStatus());
        }
    }

    /**
     * Maps 0 to Male and 1 to Female; null and every other code, for example 2 or -1, give
     * Undefined.
     */
    private Gender toGender(Integer genderCode) {
        if (genderCode == null) {
            return Gender.Undefined;
        } else {
            return genderCode == 0 ? Gender.Male : genderCode == 1 ? Gender.Female : Gender.Undefined;
        }
    }

    /**
     * Matches "male" or "female" ignoring case, then tries the text as a number for toGender, so
     * "FEMALE" and "1" both give Female. Null or non-numeric text makes parseInt throw and yields
     * Undefined. Besides returning the result, it also writes it into the gender field, which the
     * caller then sets again.
     */
    private Gender parseGender(String genderString) {
        if ("male".equalsIgnoreCase(genderString)) {
            gender = Gender.Male;
        } else if ("female".equalsIgnoreCase(genderString)) {
            gender = Gender.Female;
        } else {
            try {
                int genderCode = Integer.parseInt(genderString);
                gender = toGender(genderCode);
            } catch (Exception e) {
                gender = Gender.Undefined;
            }
        }

        return gender;
    }

    /**
     * Drops a single leading slash and appends the path directly to the base URI's string form
     * without adding a separator; for example, "/img/a.jpg" becomes "img/a.jpg" after the base
     * text. Returns null when the base URI is null or the path is null or empty.
     */
    private String resolveMediaUrl(String path, URI MFSUri) {
        String uri = null;
        if (MFSUri != null && !TextUtils.isEmpty(path)) {
            path = path.startsWith("/") ? path.substring(1) : path;
            uri = MFSUri.toString() + path;
        }
        return uri;
    }

    void setJID(String JID) {
        this.JID = JID;
    }

    void setName(String name) {
        if (TextUtils.isEmpty(name)) {
            String[] arr = getJID().split("@");
            if (arr[0].length() > 0) {
                this.name = arr[0];
            }
        } else {
            this.name = name;
        }
    }

    void setGender(Gender gender) {
        this.gender = gender;
    }

    private void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    private void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    private void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    private void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    private void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    private void setVideoThumbnailURL(String videoThumbnailURL) {
        this.videoThumbnailURL = videoThumbnailURL;
    }

    private void setDistance(double distance) {
        this.distance = distance;
    }

    void setStatus(String status) {
        this.status = status;
    }

    /**
     *
     * @return JID of the user
     */
    @Override
    @NonNull
    public String getJID() {
        return JID;
    }

    /**
     *
     * @return Name of the user
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     *
     * @return Gender of the user
     */
    @Override
    public Gender getGender() {
        return gender;
    }

    /**
     *
     * @return Email address of the user
     */
    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     *
     * @return Birthday of the user
     */
    @Override
    public String getBirthday() {
        return birthDay;
    }

    /**
     *
     * @return Profile image URL of the user
     */
    @Override
    public String getProfileImageURL() {
        return profileImageURL;
    }

    /**
     *
     * @return Cover image URL of the user
     */
    @Override
    public String getCoverImageURL() {
        return coverImageURL;
    }

    /**
     *
     * @return ElvavoMe URL of the user
     */
    @Override
    public String getVideoURL() {
        return videoURL;
    }

    /**
     *
     * @return ElvavoMe thumbnail's URL of the user
     */
    @Override
    public String getVideoThumbnailURL() {
        return videoThumbnailURL;
    }

    /**
     * Distance between the user and the logged in user, or -1 if it was not given.
     * @return A double denotes the distance
     */
    @Override
    public double getDistance() {
        return distance;
    }

    /**
     * @return The status of the user
     */
    @Override
    public String getStatus() {
        return status;
    }
}

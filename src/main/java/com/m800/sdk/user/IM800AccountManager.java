package com.m800.sdk.user;

import com.m800.sdk.common.IM800FileTransferListener;
import com.m800.sdk.common.M800PacketError;

import java.io.File;

/**
 * Read and update the signed-in user's own profile. Each setter reports its outcome only through
 * its callback; nothing is returned.
 */
public interface IM800AccountManager {

    /**
     * Get current user's account name
     * @return current user's account name
     */
    String getName();

    /**
     * Get current user's status
     * @return current user's status
     */
    String getStatus();

    /**
     * Get current user's email address
     * @return current user's email address
     */
    String getEmailAddress();

    /**
     * Get current user's gender
     * @return current user's gender
     */
    IM800UserProfile.Gender getGender();

    /**
     * Get current user's birthday
     * @return current user's birthday
     */
    String getBirthday();

    /**
     * Get user's PIN code
     * @return PIN code
     */
    String getPin();

    /**Get the profile image URL.
     * @return profile image URL
     */
    String getProfileImageUrl();

    /**Get profile image thumbnail URL.
     * @return thumbnail profile image URL.
     */
    String getProfileImageThumbnailUrl();

    /**Get cover image URL.
     * @return cover image URL.
     */
    String getCoverImageUrl();

    /**Get caller video URL.
     * @return caller video URL.
     */
    String getCallerVideoUrl();

    /**Get caller video thumbnail URL.
     * @return thumbnail URL of caller video.
     */
    String getCallerVideoThumbnailUrl();

    /**Set profile picture.
     * @param profileImage A {@link File} object specifying the location of the image to be set to profile image.
     * @param callback A {@link UpdateUserProfileMediaSourceCallback} object to get the status of sending
     *                 profile image.
     */
    void setProfileImage(File profileImage, UpdateUserProfileMediaSourceCallback callback);

    /**Upload cover image.
     * @param coverImageFile A {@link File} object specifying the location of the image to be set to cover image.
     * @param callback A {@link UpdateUserProfileMediaSourceCallback} object to get the status of sending
     *                 cover image.
     */
    void setCoverImage(File coverImageFile, UpdateUserProfileMediaSourceCallback callback);

    /**Upload caller ID video.
     * @param callerVideo A {@link File} object specifying the location of the video to be set to caller video.
     * @param callback A {@link UpdateUserProfileMediaSourceCallback} object to get the status of sending
     *                 caller video.
     */
    void setCallerVideo(File callerVideo, UpdateUserProfileMediaSourceCallback callback);

    /**Delete profile image on the server.
     * @param callback A {@link DeleteUserProfileMediaSourceCallback} object to get the status of sending profile
     *                 image deletion.
     */
    void deleteProfileImage(DeleteUserProfileMediaSourceCallback callback);

    /**Delete cover image on the server.
     * @param callback A {@link DeleteUserProfileMediaSourceCallback} object to get the status of sending cover image deletion.
     */
    void deleteCoverImage(DeleteUserProfileMediaSourceCallback callback);

    /**Delete caller ID video on the server.
     * @param callback A {@link DeleteUserProfileMediaSourceCallback} object to get the status of sending caller video deletion.
     */
    void deleteCallerVideo(DeleteUserProfileMediaSourceCallback callback);

    /**Get notification of the status of each transfer.*/
    public interface UpdateUserProfileMediaSourceCallback extends IM800FileTransferListener {
        /**Inidcate the status of each media transfer is successfully completed.
         * @param id The ID of the media transfer.
         * @param fileUrl The URL of the file transfered.
         * @param thumbnailUrl The URL of the thumbnail file transfered.
         */
        void complete(int id, String fileUrl, String thumbnailUrl);

        /**Indicate the status of each media transfer is failed.
         * @param error The packet error code of the failure.
         * @param message The error message of the failure.
         */
        void error(M800PacketError error, String message, int id, String url);
    }

    /**Get notification of the status of each update.*/
    public interface DeleteUserProfileMediaSourceCallback {
        /**Inidcate the status of profile update is successfully completed.*/
        void complete();

        /**Indicate the status of profile update is failed.
         * @param error The packet error code of the failure.
         * @param message The error message of the failure.
         */
        void error(M800PacketError error, String message);
    }

    /**
     * Text fields are updated one at a time, each with its own callback. There is no batched
     * update.
     */
    void setName(String name, UpdateUserProfileCallback callback);

    void setStatus(String status, UpdateUserProfileCallback callback);

    void setEmailAddress(String emailAddress, UpdateUserProfileCallback callback);

    void setGender(IM800UserProfile.Gender gender, UpdateUserProfileCallback callback);

    /**
     * The birthday is passed as three separate ints, while getBirthday returns a String. Any
     * conversion between the two happens in the implementation.
     */
    void setBirthday(int year, int month, int day, UpdateUserProfileCallback callback);

    /**
     * Shared by every text-field setter. Unlike the media callbacks, it carries no ID or URL, so a
     * caller with several updates in flight cannot tell which one completed.
     */
    interface UpdateUserProfileCallback {
        void complete();

        void error(M800PacketError error, String message);
    }

}

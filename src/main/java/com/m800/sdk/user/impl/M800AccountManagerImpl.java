/*
 * Implements the account manager. Profile reads come straight from ElvavoDatabase, while most
 * writes are wrapped in UpdatePatch objects and run one at a time on a background thread.
 * enqueuePatch appends a patch to patchQueue and starts UpdateUserProfileTask if no task is
 * running. The task drains the queue in order, calling doUpdate on each patch, and exits once the
 * queue stays empty through a five-minute wait. setStatus is the exception: it sends its request
 * directly and reports through SetStatusHandler. Media URL getters join a stored relative path
 * onto a base URI. The connection and updateFuture are guarded by the instance lock.
 */
package com.m800.sdk.user.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.user.IM800AccountManager;
import com.m800.sdk.user.IM800UserProfile.Gender;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.IElvavoPacket;
import com.elvavo.connect.object.IElvavoPacketListener;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class M800AccountManagerImpl implements IM800AccountManager {

    private static final String TAG = M800AccountManagerImpl.class.getSimpleName();
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Read and written only through synchronized accessors. Patches get the connection that is
     * current when they are created, and doUpdate is also handed the one that is current when the
     * patch runs.
     */
    private ElvavoConnectMassMarket connect;
    private Context context;
    /**
     * FIFO: patches are added with offerLast and taken with pollFirst, so updates are applied in
     * request order.
     */
    private final LinkedBlockingDeque<UpdatePatch> patchQueue = new LinkedBlockingDeque<>();
    private final Runnable updateTask = new UpdateUserProfileTask();
    /**
     * Non-null while a task is submitted or running. The task clears it under the same lock just
     * before it exits.
     */
    private Future<?> updateFuture;

    public M800AccountManagerImpl(Context context) {
        this.context = context;
    }

    public synchronized void setElvavoConnect(ElvavoConnectMassMarket connect) {
        this.connect = connect;
    }

    private synchronized ElvavoConnectMassMarket getElvavoConnect() {
        return connect;
    }

    /**
     * Synchronized with the task's exit check. Either the running task will still see the new
     * patch, or updateFuture is already null or done and a new task is submitted.
     */
    private synchronized void enqueuePatch(UpdatePatch patch) {
        // contains compares with equals, so a patch equal to one already waiting is not queued a
        // second time.
        if (patch != null && !patchQueue.contains(patch)) {
            patchQueue.offerLast(patch);
            if (updateFuture == null || updateFuture.isDone()) {
                updateFuture = ElvavoServiceExecutor.submitToBackgroundThread(updateTask);
            }
        }
    }

    @Override
    public void setName(String name, UpdateUserProfileCallback callback) {
        // A null name is sent as an empty string rather than rejected.
        if (name == null) {
            name = "";
        }

        Bundle profileData = new Bundle();
        // The Bundle key is the enum constant's name; the value is the raw string.
        profileData.putString(UpdateProfileDataPatch.UserProfileField.Name.name(), name);

        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(context, getElvavoConnect(), callback);
        patch.setData(profileData);
        enqueuePatch(patch);
    }

    @Override
    public void setStatus(String status, final UpdateUserProfileCallback callback) {
        M800PacketError result = null;

        // Checks run in this order. An empty or null status gives INVALID_PARAMETER without
        // touching the network. No network, or a null connection, both give NETWORK_NOT_AVAILABLE.
        if (!TextUtils.isEmpty(status)) {
            if (ElvavoNetworkUtil.isNetworkAvailable(context)) {
                ElvavoConnectMassMarket connect = getElvavoConnect();
                if (connect != null) {
                    int code = connect.setUserStatus(status, new SetStatusHandler(callback));
                    if (code == ElvavoError.NO_ERROR.code()) {
                        result = M800PacketError.NO_ERROR;
                    } else {
                        result = M800PacketErrorUtil.getM800PacketError(code);
                    }
                } else {
                    result = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                result = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            result = M800PacketError.INVALID_PARAMETER;
        }

        // Only failures found before sending are reported here. When the request was accepted,
        // SetStatusHandler reports the server's answer later.
        if (callback != null && result != M800PacketError.NO_ERROR) {
            final M800PacketError finalResult = result;
            ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(finalResult, finalResult.getDescription());
                }
            });
        }
    }



    @Override
    public void setGender(Gender gender, UpdateUserProfileCallback callback) {
        if (gender == null) {
            // A null gender is stored as Undefined, written in lower case.
            gender = Gender.Undefined;
        }

        Bundle profileData = new Bundle();
        // Stored in lower case, for example "undefined"; getGender matches it back without regard
        // to case.
        profileData.putString(UpdateProfileDataPatch.UserProfileField.Gender.name(), gender.name().toLowerCase());

        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(context, getElvavoConnect(), callback);
        patch.setData(profileData);
        enqueuePatch(patch);
    }

    @Override
    public void setBirthday(int year, int month, int day, UpdateUserProfileCallback callback) {
        // month goes straight into Calendar.MONTH, which counts from 0. For example,
        // setBirthday(1990, 4, 12) is sent as "1990-05-12".
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        updateBirthday(calendar.getTimeInMillis(), callback);
    }

    private void updateBirthday(long timestamp, UpdateUserProfileCallback callback) {
        // If formatting throws, the empty string stays and is still queued as the birthday.
        String formattedDate = "";

        try {
            // A fixed US locale keeps the yyyy-MM-dd digits in ASCII whatever the device locale
            // is.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // The timestamp was built in UTC, so format it in UTC as well
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date(timestamp);
            formattedDate = dateFormat.format(date);
        } catch (Exception e) {
        }

        Bundle profileData = new Bundle();
        profileData.putString(UpdateProfileDataPatch.UserProfileField.Birthday.name(), formattedDate);

        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(context, getElvavoConnect(), callback);
        patch.setData(profileData);
        enqueuePatch(patch);
    }

    @Override
    public void setEmailAddress(String emailAddress, UpdateUserProfileCallback callback) {
        // A null address is sent as an empty string.
        if (emailAddress == null) {
            emailAddress = "";
        }

        Bundle profileData = new Bundle();
        profileData.putString(UpdateProfileDataPatch.UserProfileField.Email.name(), emailAddress);

        UpdateProfileDataPatch patch = new UpdateProfileDataPatch(context, getElvavoConnect(), callback);
        patch.setData(profileData);
        enqueuePatch(patch);
    }

    @Override
    public String getName() {
        return ElvavoDatabase.UserProfile.ProfileName.value();
    }

    @Override
    public String getStatus() {
        return ElvavoDatabase.UserProfile.ProfileStatus.value();
    }

    @Override
    public Gender getGender() {
        // Compares the stored text with each Gender name, ignoring case. An empty value, or one
        // that matches no constant, gives Undefined.
        String genderStr = ElvavoDatabase.UserProfile.ProfileSex.value();
        Gender gender = Gender.Undefined;

        if (!TextUtils.isEmpty(genderStr)) {
            for (Gender g: Gender.values()) {
                if (g.name().equalsIgnoreCase(genderStr)) {
                    gender = g;
                    break;
                }
            }
        }
        return gender;
    }

    @Override
    public String getBirthday() {
        return ElvavoDatabase.UserProfile.ProfileBirthday.value();
    }

    @Override
    public String getEmailAddress() {
        return ElvavoDatabase.UserProfile.ProfileEmail.value();
    }

    @Override
    public void setProfileImage(File profileImage, UpdateUserProfileMediaSourceCallback callback) {
        // The file is passed on as is; this method does no null or existence check before queuing.
        UpdateProfileMediaPatch patch = new UpdateProfileMediaPatch(getElvavoConnect(), profileImage, UpdateProfileMediaPatch.ProfileMediaType.ProfileImage, callback);
        enqueuePatch(patch);
    }

    @Override
    public void setCoverImage(File coverImage, UpdateUserProfileMediaSourceCallback callback) {
        UpdateProfileMediaPatch patch = new UpdateProfileMediaPatch(getElvavoConnect(), coverImage, UpdateProfileMediaPatch.ProfileMediaType.CoverImage, callback);
        enqueuePatch(patch);
    }

    @Override
    public void setCallerVideo(File callerVideo, UpdateUserProfileMediaSourceCallback callback) {
        UpdateProfileMediaPatch patch = new UpdateProfileMediaPatch(getElvavoConnect(), callerVideo, UpdateProfileMediaPatch.ProfileMediaType.CallerVideo, callback);
        enqueuePatch(patch);
    }

    @Override
    public String getProfileImageUrl() {
        // Each media getter returns null when the base URI or the stored path is missing;
        // buildMediaUrl does the check.
        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
        return buildMediaUrl(ElvavoDatabase.UserProfile.ProfileImage.value(), mfsUri);
    }

    @Override
    public String getProfileImageThumbnailUrl() {
        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
        return buildMediaUrl(ElvavoDatabase.UserProfile.ProfileImageThumb.value(), mfsUri);
    }

    @Override
    public String getCoverImageUrl() {
        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
        return buildMediaUrl(ElvavoDatabase.UserProfile.ProfileCover.value(), mfsUri);
    }

    @Override
    public String getCallerVideoUrl() {
        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
        return buildMediaUrl(ElvavoDatabase.UserProfile.ProfileVideo.value(), mfsUri);
    }

    @Override
    public String getCallerVideoThumbnailUrl() {
        URI mfsUri = ManagedObjectFactory.UserProfile.getMfsUri();
        return buildMediaUrl(ElvavoDatabase.UserProfile.ProfileVideoThumb.value(), mfsUri);
    }

    @Override
    public void deleteProfileImage(DeleteUserProfileMediaSourceCallback callback) {
        // Queued like the setters, so a delete runs only after the patches that were queued before
        // it.
        DeleteProfileMediaPatch patch = new DeleteProfileMediaPatch(getElvavoConnect(), DeleteProfileMediaPatch.ProfileMediaType.ProfileImage, callback);
        enqueuePatch(patch);
    }

    @Override
    public void deleteCoverImage(DeleteUserProfileMediaSourceCallback callback) {
        DeleteProfileMediaPatch patch = new DeleteProfileMediaPatch(getElvavoConnect(), DeleteProfileMediaPatch.ProfileMediaType.CoverImage, callback);
        enqueuePatch(patch);
    }

    @Override
    public void deleteCallerVideo(DeleteUserProfileMediaSourceCallback callback) {
        DeleteProfileMediaPatch patch = new DeleteProfileMediaPatch(getElvavoConnect(), DeleteProfileMediaPatch.ProfileMediaType.CallerVideo, callback);
        enqueuePatch(patch);
    }

    @Override
    public String getPin() {
        return ElvavoDatabase.User.getCurrentUserPIN();
    }

    private String buildMediaUrl(String relativePath, URI baseUri) {
        String mediaUrl = null;
        // Removes at most one leading slash and concatenates without adding one, so the base must
        // end with a slash. For example, base "X/" and path "/a.jpg" give "X/a.jpg".
        if (baseUri != null && !TextUtils.isEmpty(relativePath)) {
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            mediaUrl = baseUri.toString() + relativePath;
        }

        return mediaUrl;
    }

    /**
     * Receives the server's reply to setUserStatus. A packet with no packet error counts as
     * success.
     */
    private class SetStatusHandler implements IElvavoPacketListener {

        private UpdateUserProfileCallback callback;

        private SetStatusHandler(UpdateUserProfileCallback callback) {
            this.callback = callback;
        }

        @Override
        public void process(String handler, final IElvavoPacket packet) {
            if (callback != null) {
                ElvavoServiceExecutor.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The packet is read inside the main-thread runnable, which is why it is
                        // captured as final.
                        ElvavoPacketError error = packet.getPacketError();
                        if (error == null) {
                            callback.complete();
                        } else {
                            callback.error(M800PacketErrorUtil.getM800PacketError(error),
                                    M800PacketErrorUtil.getM800PacketErrorMessage(error));
                        }
                    }
                });
            }
        }
    }

    private class UpdateUserProfileTask implements Runnable {

        @Override
        public void run() {
            // Handles one patch per pass, and blocks during doUpdate, so only one patch is in
            // progress at a time.
            while (true) {
                UpdatePatch patch = null;
                try {
                    // Waits up to 5 minutes for another patch. A timeout or interrupt yields null,
                    // which ends the task unless a patch was queued meanwhile.
                    patch = patchQueue.pollFirst(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // An interrupt only gets logged. The throw clears the thread's interrupted
                    // flag, and the null patch leads to the exit check below.
                    Log.e(TAG, e.toString(), e);
                }

                if (patch == null) {
                    // Takes the same lock as enqueuePatch. A patch queued before this check keeps
                    // the loop going, and one queued after it finds updateFuture null and starts a
                    // new task.
                    synchronized (M800AccountManagerImpl.this) {
                        if (patchQueue.isEmpty()) {
                            updateFuture = null;
                            break;
                        }
                    }
                    // The queue changed between the timed poll and the check, so the loop polls
                    // again.
                    continue;
                }

                long startTime = System.currentTimeMillis();
                boolean patchApplied;

                Log.d(TAG, "Update user profile (Start), patchName:" + patch.getPatchName());
                // The returned error is only logged here; each patch reports to its own callback.
                M800PacketError error = patch.doUpdate(getElvavoConnect());
                patchApplied = error == M800PacketError.NO_ERROR;
                Log.d(TAG, "Update user profile (End), " + "patchApplied:" + patchApplied
                        + ", timeSpent:" + (System.currentTimeMillis() - startTime));
            }
        }
    }
}

/*
 * Applies requested changes from a Bundle to the locally stored own profile and sends them to the
 * server, blocking the calling thread until an outcome is known. doUpdate walks the
 * UserProfileField keys in declaration order and lets the per-field updaters edit the profile
 * object in memory. It sends the profile only when at least one field actually changed. The send
 * result arrives through SetOwnProfileHandler, which sets the shared volatile error field that
 * doUpdate polls every 100 ms. The final outcome is then posted to the main thread as complete or
 * error on the caller's callback.
 */
package com.m800.sdk.user.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.M800PacketErrorUtil;
import com.m800.sdk.user.IM800AccountManager;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.IElvavoConnect;
import com.elvavo.connect.ElvavoConnectMassMarket;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoServiceExecutor;

import javax.annotation.Nullable;

class UpdateProfileDataPatch extends UpdatePatch {

    private static final String TAG = UpdateProfileDataPatch.class.getSimpleName();

    /**
     * Bundle keys are these constants' names, for example "Email"; keys not listed here are
     * ignored.
     */
    enum UserProfileField {
        Name,
        Gender,
        Birthday,
        Email
    }

    private Context context;
    private IM800AccountManager.UpdateUserProfileCallback callback;

    /**
     * Null means the outcome is still pending; doUpdate's polling loop ends once this becomes
     * non-null, whether it is set synchronously or by SetOwnProfileHandler.
     */
    private volatile M800PacketError error;
    /**
     * Set by updateEmail or by the handler's error path; when it is still null at the end, the
     * error's own description is used.
     */
    private String errorMessage;

    private enum UpdateStatus {
        NewChange,
        NothingChange,
        InvalidChange
    }

    UpdateProfileDataPatch(Context context,
                                  ElvavoConnectMassMarket massMarketService,
                                  IM800AccountManager.UpdateUserProfileCallback callback) {
        super (massMarketService);
        this.callback = callback;
        this.context = context;

    }

    @Override
    public String getPatchName() {
        return TAG;
    }

    @Override
    public M800PacketError doUpdate(@Nullable IElvavoConnect connectService) {

        int newChanges = 0;

        // If no stored profile exists, updateField reports NothingChange for every key, so the
        // call ends as NO_ERROR without sending anything.
        UserProfile userProfile = ElvavoDatabase.UserProfile.getUserProfile();


        Bundle data = getData();
        if (data != null) {
            try {
                UserProfileField[] keys = UserProfileField.values();
                // Stops at the first invalid field; earlier fields may already be changed on the
                // in-memory profile, but nothing is sent. For example, {Name: "A", Email: "x"}
                // counts one change for Name, then Email fails the format check and the result is
                // INVALID_PARAMETER.
                for (UserProfileField key : keys) {
                    if (data.containsKey(key.name())) {
                        UpdateStatus status = updateField(userProfile, data, key);
                        if (status == UpdateStatus.NewChange) {
                            newChanges++;
                        } else if (status == UpdateStatus.InvalidChange) {
                            error = M800PacketError.INVALID_PARAMETER;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or applying fields is reported as INVALID_PARAMETER.
                error = M800PacketError.INVALID_PARAMETER;
            }
        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }

        if (error == null) {
            // With no real change, for example when every value equals the stored one, success is
            // reported at once without a server request.
            if (newChanges > 0) {
                // Returns null when the request was accepted, which leaves error null so the loop
                // below waits for the handler.
                error = sendProfileUpdate( userProfile, connectService);
            } else {
                error = M800PacketError.NO_ERROR;
            }
        }

        // wait for update profile completion
        while (error == null) {
            // An interruption ends the wait with UNDEFINED if no result has arrived yet.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                if (error == null) {
                    error = M800PacketError.UNDEFINED;
                }
            }
        }

        if (callback != null) {
            // The runnable reads error and errorMessage when it runs on the main thread rather
            // than capturing them at this point.
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    if (UpdateProfileDataPatch.this.error == M800PacketError.NO_ERROR) {
                        callback.complete();
                    } else {
                        if (UpdateProfileDataPatch.this.errorMessage == null) {
                            UpdateProfileDataPatch.this.errorMessage = UpdateProfileDataPatch.this.error.getDescription();
                        }
                        callback.error(UpdateProfileDataPatch.this.error, UpdateProfileDataPatch.this.errorMessage);
                    }

                }

            };

            ElvavoServiceExecutor.postOnMainThread(runnable);
        }

        return error;
    }

    /**
     * Dispatches to the per-field updater; a null profile, Bundle or field gives NothingChange.
     */
    private UpdateStatus updateField(UserProfile userProfile, Bundle key, UserProfileField field) {
        UpdateStatus status = UpdateStatus.NothingChange;
        if (userProfile != null && key != null && field != null) {

            switch (field) {
                case Name:
                    status = updateName(userProfile, key);
                    break;
                case Gender:
                    status = updateGender(userProfile, key);
                    break;
                case Birthday:
                    status = updateBirthday(userProfile, key);
                    break;
                case Email:
                    status = updateEmail(userProfile, key);
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    /**
     * Name, gender and birthday follow the same rule: a missing or empty value is InvalidChange, a
     * value equal to the stored one is NothingChange, and anything else is written to the profile
     * as NewChange.
     */
    private UpdateStatus updateName(UserProfile userProfile, Bundle key) {
        UpdateStatus status = UpdateStatus.NothingChange;
        if (userProfile != null && key != null) {
            String value = key.getString(UserProfileField.Name.name(), "");
            if (!TextUtils.isEmpty(value)) {
                if (!value.equals(userProfile.getName())) {
                    userProfile.setName(value);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }
        return status;
    }

    /**
     * The gender string is stored as given, with no check that it names a known gender.
     */
    private UpdateStatus updateGender(UserProfile userProfile, Bundle key) {
        UpdateStatus status = UpdateStatus.NothingChange;
        if (userProfile != null && key != null) {
            String value = key.getString(UserProfileField.Gender.name(), "");
            if (!TextUtils.isEmpty(value)) {
                if (!value.equals(userProfile.getSex())) {
                    userProfile.setSex(value);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }
        return status;
    }

    private UpdateStatus updateBirthday(UserProfile userProfile, Bundle key) {
        UpdateStatus status = UpdateStatus.NothingChange;
        if (userProfile != null && key != null) {
            String value = key.getString(UserProfileField.Birthday.name(), "");
            if (!TextUtils.isEmpty(value)) {
                if (!value.equals(userProfile.getBirthday())) {
                    userProfile.setBirthday(value);
                    status = UpdateStatus.NewChange;
                }
            } else {
                status = UpdateStatus.InvalidChange;
            }
        }
        return status;
    }

    /**
     * Unlike the other fields, an empty value here clears an email that is already stored,
     * returning NewChange with an empty string, and is NothingChange when none is stored. A
     * non-empty value must match Patterns.EMAIL_ADDRESS; otherwise it sets a specific errorMessage
     * and returns InvalidChange.
     */
    private UpdateStatus updateEmail(UserProfile userProfile, Bundle key) {
        UpdateStatus status = UpdateStatus.NothingChange;
        if (userProfile != null && key != null) {
            String value = key.getString(UserProfileField.Email.name(), "");
            if (!TextUtils.isEmpty(value)) {
                if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {

                    if (!value.equals(userProfile.getEmail())) {
                        userProfile.setEmail(value);
                        status = UpdateStatus.NewChange;
                    }
                } else {
                    errorMessage = "The provided email's format is invalid.";
                    status = UpdateStatus.InvalidChange;
                }
            } else if (!TextUtils.isEmpty(userProfile.getEmail())) {
                userProfile.setEmail(value);
                status = UpdateStatus.NewChange;
            } else {
                status = UpdateStatus.NothingChange;
            }
        }
        return status;
    }

    /**
     * Returns null only when setOwnProfile accepted the request, meaning the outcome will come
     * through the handler. No network or no connection gives NETWORK_NOT_AVAILABLE, and a non-zero
     * return code is mapped to the matching packet error.
     */
    private M800PacketError sendProfileUpdate(UserProfile userProfile, @Nullable IElvavoConnect connectService) {
        M800PacketError packetError = null;

        if (userProfile != null) {
            if (ElvavoNetworkUtil.isNetworkAvailable(context)) {
                if (connectService != null) {
                    SetOwnProfileHandler handler = new SetOwnProfileHandler();
                    int code = connectService.setOwnProfile(userProfile, handler);
                    if (code != ElvavoError.NO_ERROR.code()) {
                        packetError = M800PacketErrorUtil.getM800PacketError(code);
                    }
                } else {
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        return packetError;
    }

    /**
     * Completes the wait in doUpdate by setting error. On failure the message is stored before the
     * error, so when the polling thread sees error non-null, the volatile write makes that message
     * visible too.
     */
    private class SetOwnProfileHandler implements ElvavoIQCallback {

        @Override
        public void complete(String packetId, ElvavoIQ response) {
            UpdateProfileDataPatch.this.error = M800PacketError.NO_ERROR;
        }

        @Override
        public void error(ElvavoIQ response) {
            UpdateProfileDataPatch.this.errorMessage = M800PacketErrorUtil.getM800PacketErrorMessage(response);
            UpdateProfileDataPatch.this.error = M800PacketErrorUtil.getM800PacketError(response);
        }

    }
}

/*
 * Shared call-screen logic that writes localized status text, a talking-time clock and the peer's
 * name and picture into a CallViewBase for one IM800CallSession. synchronizeState reads the
 * session state, and updateStatus picks the text; it starts the one-second timer when talking
 * begins and stops it on termination. While setActivated(true) is in effect, each tick posts
 * synchronizeState back to the main thread. loadPeerProfile finds the peer in a cached profile
 * list for Onnet calls and uses the remote user id otherwise. release unsubscribes and shuts the
 * timer down.
 */
package com.ellanix.tng.consumer.view.modern.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.util.Log;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.store.WebStrStore;
import com.domain.sinodynamic.tng.consumer.json.JSONException;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.GsonUtil;
import com.google.common.base.Predicate;
import com.google.common.reflect.TypeToken;
import com.m800.sdk.M800SDK;
import com.m800.sdk.call.IM800CallSession;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.very.simple.VerySimpleMessenger;
import com.ellanix.tng.base.model.web.im.Profile;
import com.ellanix.tng.consumer.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

class BaseCallPresenterImpl implements BaseCallPresenter {

    private final static String TAG = BaseCallPresenterImpl.class.getSimpleName();

    /**
     * Bound to the main looper so that timer ticks, which run on the Timer's own thread, post view
     * updates back to the UI thread.
     */
    private Handler mainHandler;
    private CallViewBase view;
    private IM800CallSession callSession;
    private TalkingTimeUpdateTimer talkingTimeTimer;
    private Context appContext;
    private VerySimpleMessenger messenger;
    private BaseRepo repo;
    private Cache cache;
    private CompositeSubscription subscriptions;
    
    BaseCallPresenterImpl(Context context, IM800CallSession session, CallViewBase callViewBase) {
        mainHandler = new Handler(Looper.getMainLooper());
        // Only the application context is kept; it serves the string resource lookups.
        appContext = context.getApplicationContext();
        messenger = ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER);
        view = callViewBase;
        callSession = session;
        talkingTimeTimer = new TalkingTimeUpdateTimer();
        repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
        cache = HybridCache.getInstance();
        // The direction is pushed to the view once, here; it is not refreshed later.
        callViewBase.setIncoming(callSession.getDirection() == IM800CallSession.Direction.Incoming);
        subscriptions = new CompositeSubscription();
    }

    @Override
    public void synchronizeState() {
        updateStatus(callSession.getState());
    }

    @Override
    public void setActivated(boolean activated) {
        // Only gates whether ticks post UI refreshes; once started, ticking itself goes on either
        // way.
        talkingTimeTimer.setUpdating(activated);
    }

    @Override
    public void release() {
        subscriptions.unsubscribe();

        if (talkingTimeTimer != null) {
            // stopTicking cancels only when ticking had started. The extra cancel also ends the
            // Timer's thread when Talking was never reached.
            talkingTimeTimer.stopTicking();
            talkingTimeTimer.timer.cancel();
        }

    }

    private String peerName;

    /** The name loadPeerProfile found for the peer, or null before it ran or when none matched. */
    public String getPeerName() {
        return peerName;
    }

    @Override
    public void loadPeerProfile() {
        // For Onnet calls the peer comes from the cached KEY_FDLIST_PROFILE_LIST entry. With no
        // entry or no match, the view is left untouched.
        if(this.callSession.getCallType() == IM800CallSession.CallType.Onnet) {
            String result = this.cache.getWebStrStore().getStr("KEY_FDLIST_PROFILE_LIST", null);
            if (result != null) {
                try {
                    JSONObject profile = new JSONObject(result);
                    // The cached entry is a JSON object whose "value" holds a URL-encoded JSON
                    // array of Profile, decoded here as UTF-8.
                    String profileJson = profile.getString("value");
                    String decodeJson = URLDecoder.decode(profileJson, "UTF-8");
                    Timber.d("profileJson: %s", decodeJson);
                    Timber.d("mCallID: %s tngNumber: %s", this.callSession.getRemoteUserID(), this.messenger.extractIDFromJid(this.callSession.getRemoteUserID()));
                    Timber.d("mCallRemoteNativeID: %s tngNumber: %s", this.callSession.getRemoteNativeContactID(), this.messenger.extractIDFromJid(this.callSession.getRemoteUserID()));

                    // Keeps the profiles whose tngNumber equals, ignoring case, the id the
                    // messenger extracts from the remote user's JID; profiles with no number never
                    // match. The first match is used.
                    ArrayList<Profile> contactIDS = filter((ArrayList<Profile>) GsonUtil.fromJson(decodeJson, new TypeToken<ArrayList<Profile>>() {
                    }.getType()), new Predicate<Profile>() {
                        @Override
                        public boolean apply(Profile item) {
                            return item.getTngNumber() != null ? item.getTngNumber().equalsIgnoreCase(messenger.extractIDFromJid(callSession.getRemoteUserID())) : false;
                        }
                    });

                    Timber.d("result count: %d", contactIDS.size());

                    if(contactIDS.size() > 0) {
                        Profile _profile = contactIDS.get(0);
                        Timber.d("Profile: %s", _profile);
                        CallPeerDetails details = new CallPeerDetails();
                        details.name = peerName = _profile.getName();
                        view.setPeerDetails(details);
                        String profilePic = _profile.getProfilePic();
                        // Shows the profile picture when there is one, or the default user image
                        // otherwise.
                        if (profilePic != null) {
                            view.loadPeerCoverImage(profilePic);
                        } else {
                            view.showDefaultImage(R.drawable.img_user_image_none);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // Other call types show the raw remote user id as the name, with the default image.
            CallPeerDetails details = new CallPeerDetails();
            details.name = peerName = this.callSession.getRemoteUserID();
            view.setPeerDetails(details);
            view.showDefaultImage(R.drawable.img_user_image_none);
        }
    }

    private String getString(@StringRes int resId, Object... formatArgs) {
        return appContext.getString(resId, formatArgs);
    }

    private void updateStatus(IM800CallSession.State state) {
        WebStrStore webStrStore = cache.getWebStrStore();
        // The stored LANG entry is read as a JSON object whose "value" is a locale such as
        // "zh_HK", which maps to "zh-hk". Any unlisted value, or a JSONException, keeps "en".
        String fmt = "en";
        try {
            JSONObject language = new JSONObject(webStrStore.getStr("LANG", ""));
            String ls = language.getString("value");
            if(ls.equalsIgnoreCase("en_US")){
                fmt = "en";
            }
            else if(ls.equalsIgnoreCase("zh_HK")){
                fmt = "zh-hk";
            }
            else if(ls.equalsIgnoreCase("zh_CN")){
                fmt = "zh-cn";
            }
            else if(ls.equalsIgnoreCase("fil")){
                fmt = "fil";
            }
            else if(ls.equalsIgnoreCase("id")){
                fmt = "id";
            }
        } catch (JSONException e) {
            // keep the default language
        }

        // States not listed below leave the text empty, so the view gets an empty status.
        String text = "";
        boolean mCallIsIncoming = callSession.getDirection() == IM800CallSession.Direction.Incoming;
        switch (state) {
            case Created:
                if (mCallIsIncoming) {
                    text = repo.getLanguageFromNativeJson(fmt,"im_call_incoming");
                } else {
                    text = repo.getLanguageFromNativeJson(fmt,"im_call_outgoing");
                }
                break;
            case Answering:
                text = repo.getLanguageFromNativeJson(fmt,"im_call_answering");
                break;
            case Talking:
                // Called on every Talking sync, including each tick, but the compareAndSet in
                // startTicking schedules the timer only once.
                talkingTimeTimer.startTicking();
                text = getTalkingTimeText();
                break;
            case Hold:
            case ForceHold:
            case RemoteHold:
                // Hold states show the elapsed time followed by the hold string.
                text = getTalkingTimeText() + getString(R.string.calling_status_hold);
                break;
            case Terminated:
            case Destroyed:
                talkingTimeTimer.stopTicking();
                // A terminate code of 0 appends the final talking time; any other code shows the
                // terminated text alone.
                if (callSession.getTerminateCode() == 0) {
                    text = repo.getLanguageFromNativeJson(fmt,"im_call_terminated") + " " + getTalkingTimeText();
                } else {
                    text = repo.getLanguageFromNativeJson(fmt,"im_call_terminated");;
                }
                break;
        }
        view.setStatus(text);
    }

    @StringRes
    private int getTerminateMessageRes(int terminateCode) {
        int resId;
        switch (terminateCode) {
            case 14:
                resId = R.string.terminate_number_busy;
                break;
            case 16:
                resId = R.string.terminate_call_declined;
                break;
            case 17:
                resId = R.string.terminate_call_not_authorized;
                break;
            case 2:
                resId = R.string.terminate_call_not_exist;
                break;
            case 3:
                resId = R.string.terminate_forbidden;
                break;
            case 13:
                resId = R.string.terminate_incomplete_number;
                break;
            case 10:
                resId = R.string.terminate_invalid_number;
                break;
            case 11:
                resId = R.string.terminate_no_answer;
                break;
            case 20:
                if (M800SDK.getInstance().getCreditManager().isCreditActive()) {
                    resId = R.string.terminate_not_enough_credit;
                } else {
                    resId = R.string.terminate_credit_inactive;
                }
                break;
            case 5:
                resId = R.string.terminate_remote_disable_notification;
                break;
            case 15:
                resId = R.string.terminate_require_upgrade;
                break;
            case 12:
                resId = R.string.terminate_uninstalled;
                break;
            case 1:
                resId = R.string.terminate_poor_network;
                break;
            case 18:
                resId = R.string.terminate_destination_not_supported;
                break;
            default:
                resId = R.string.terminate_generic;
        }
        return resId;
    }

    /**
     * getTalkingTime is in milliseconds. For example, 125000 gives 125000/1000f/60 = 2.08, so
     * minutes is 2; seconds is 125 - 120 = 5; the result is "02:05". Minutes above 99 print in
     * full, as in "100:00".
     */
    private String getTalkingTimeText() {
        long talkingTime = callSession.getTalkingTime();
        Log.d(TAG, "talking time:" + System.currentTimeMillis() + " " + callSession.getTalkingTime());
        int minutes = (int) (talkingTime / 1000f / 60);
        int seconds = (int) (talkingTime / 1000f) - minutes * 60;
        return (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * The flags are atomic because the Timer thread and the main thread both read and write them.
     */
    private class TalkingTimeUpdateTimer {
        private AtomicBoolean updating = new AtomicBoolean(false);
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicInteger ticks = new AtomicInteger(0);
        private final Timer timer = new Timer();

        private void setUpdating(boolean updating) {
            // Just sets the flag; passing the value it already holds is a no-op.
            this.updating.compareAndSet(!updating, updating);
        }

        private void startTicking() {
            if (started.compareAndSet(false, true)) {
                // The first tick fires immediately, then one fires every 1000 ms. Fixed-rate
                // scheduling runs late ticks in quick succession to catch up.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        ticks.incrementAndGet();
                        // Ticks that arrive while updating is off are dropped, not queued.
                        if (updating.get()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    synchronizeState();
                                }
                            });
                        }
                    }
                }, 0, 1000);
            }
        }

        private void stopTicking() {
            if (started.compareAndSet(true, false)) {
                // Cancels the Timer itself. A cancelled java.util.Timer accepts no new tasks, so
                // ticking cannot be restarted on this instance.
                timer.cancel();
            }
        }
    }


    /**
     * Returns a new list with the matching elements in their original order. A null list throws
     * NullPointerException in the loop.
     */
    public static <T> ArrayList<T> filter(ArrayList<T> col, Predicate<T> predicate) {
        ArrayList<T> result = new ArrayList<T>();
        for (T element: col) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }
        return result;
    }
}

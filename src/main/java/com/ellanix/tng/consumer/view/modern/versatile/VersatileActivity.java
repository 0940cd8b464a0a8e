/*
 * Hosts the app's main fragment stack and forwards activity-level events to the BaseFragment on
 * top of the main container, which it looks up through the Navigator. onCreate does several things
 * in order: it cancels a notification, restores the resolution flag, hooks the network and
 * app-status listeners, reads the launching intent, adds the first versatile fragment on a fresh
 * start, and connects a GoogleApiClient for fused location. Work that comes from an intent is
 * queued rather than run at once. Triggered actions wait in onResumeActions until
 * onResumeFragments, and incoming-call pushes wait in onM800ConnectActions until afterM800Connect.
 * Connectivity changes, notification messages, foreground/background switches and shakes each go
 * to the top fragment, and nothing is forwarded when there is none.
 */
package com.ellanix.tng.consumer.view.modern.versatile;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.function.Action00;
import com.domain.sinodynamic.tng.consumer.interfacee.Restartable;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.model.NotificationMessageListener;
import com.domain.sinodynamic.tng.consumer.model.im.event.CallEvent;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.github.tbouron.shakedetector.library.ShakeDetector;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ellanix.tng.base.m800.GreatNotificationMessageChannel;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.listener.M800StatusProvider;
import com.ellanix.tng.base.m800.rpc.RPCEngine;
import com.ellanix.tng.base.m800.rpc.RPCMetaImpl;
import com.ellanix.tng.base.m800.rpc.RPCServants;
import com.ellanix.tng.base.model.location.LocationProvider;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.receiver.NetworkStateListener;
import com.ellanix.tng.base.util.AppStatusTracker;
import com.ellanix.tng.base.view.UncommittedUriHolder;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.consumer.receiver.NetworkStateReceiver;
import com.ellanix.tng.consumer.util.ShakeEventDetector;
import com.ellanix.tng.consumer.view.modern.call.CallAnswerScreenActivity;
import com.ellanix.tng.consumer.view.modern.call.CallScreenActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class VersatileActivity extends PreZygoteActivity
        implements Restartable, M800StatusProvider, LocationProvider, UncommittedUriHolder,
        ShakeEventDetector.OnShakeListener {

    /**
     * Bundle key that carries resolvingConnectionError across recreation, so a resolution screen
     * that is already showing is not launched again after, for example, a rotation.
     */
    private static final String RESOLVING_ERROR_KEY = "GOOGLE_CLIENT_RESOLVING_CONNECTION_ERROR";
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int RESOLUTION_REQUEST_CODE = 10;
    /**
     * Shared default receiver. It is registered for broadcasts between onResume and onPause, while
     * its listener stays hooked from onCreate to onDestroy.
     */
    private NetworkStateReceiver networkStateReceiver = NetworkStateReceiver.getDefault();
    /**
     * Becomes true only after requestLocationUpdates returns normally and false only after
     * removeLocationUpdates does. This keeps updates from being requested twice and makes removal
     * run only after a request.
     */
    private AtomicBoolean locationUpdating = new AtomicBoolean(false);
    /**
     * Set when a resolution activity is launched. While true, further connection failures start no
     * new resolution until onActivityResult clears it.
     */
    private boolean resolvingConnectionError = false;
    /**
     * Data of the last VIEW intent seen by handleIntentInput. Holders read it through
     * getUncommittedUri, and nothing here resets it.
     */
    private Uri uncommittedUri;

    @Override
    protected ZygoteNavigator createNavigator() {
        // Goes through getDefaultNavigator, so a subclass that overrides that method changes the
        // navigator used here too.
        return getDefaultNavigator();
    }

    /**
     * Fused location callback. Each fix calls requestLocationUpdate, which returns without doing
     * anything while locationUpdating is true, so in the normal state a fix is only logged.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Timber.d("onLocationChanged location: %s", location);
            requestLocationUpdate();
        }
    };

    /**
     * Location updates start only once the client reports connected. A suspension is only logged
     * and leaves locationUpdating as it was.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override public void onConnected(@Nullable Bundle bundle) {
            Timber.d("onConnected Google ApiClient");
            requestLocationUpdate();
        }

        @Override public void onConnectionSuspended(int i) {
            Timber.d("onConnectionSuspended");
        }
    };

    /**
     * Allows one resolution at a time through resolvingConnectionError. If launching the
     * resolution throws, the error is printed and connect is called again directly, with the flag
     * left true. A failure that has no resolution is only logged.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override public void onConnectionFailed(ConnectionResult connectionResult) {
            Timber.d("onConnectionFailed ConnectionResult: %s", connectionResult);
            if (!resolvingConnectionError) {
                if (connectionResult.hasResolution()) {
                    resolvingConnectionError = true;
                    try {
                        connectionResult.startResolutionForResult(VersatileActivity.this, RESOLUTION_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        googleApiClient.connect();
                    }
                }
            }
        }
    };

    /**
     * Normal interval 2*60*1000 = 120000 ms (two minutes), and updates no faster than 30*1000 =
     * 30000 ms, at balanced power accuracy.
     */
    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(2 * 60 * 1000);
        locationRequest.setFastestInterval(30 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    /**
     * Null until onCreate builds it. getLastLocation uses it without a null check, so that method
     * must not be called before onCreate.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Assigns the new client to the field and returns that same instance.
     */
    private GoogleApiClient buildGoogleApiClient() {
        return googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(connectionFailedListener)
                .build();
    }

    private List<Action00> onResumeActions = new ArrayList<>();  // run once, at the next onResumeFragments

    private List<Action00> onM800ConnectActions = new ArrayList<>();  // run once after the M800 connection succeeds

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("VersatileActivity onCreate");
        // Cancels notification id 1 through the application context's NotificationManager.
        NotificationManager manager = (NotificationManager) RefSingleton.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
        // Runs before googleApiClient.connect, so a failure callback from that connect already
        // sees the restored flag.
        restoreResolvingState(savedInstanceState);
        networkStateReceiver.registerListener(networkStateListener);
        AppStatusTracker.get().addListener(appStatusListener);
        // Only queues work from the launching intent. The actions run later, in onResumeFragments
        // or afterM800Connect.
        handleIntentInput();
        // Only on a fresh start. After recreation the fragment manager restores the existing
        // stack, and adding the fragment again would duplicate it.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // These arguments travel with the first fragment added through the Navigator.
            bundle.putBoolean("KEY_VERY_FIRST_FRAGMENT", true);
            bundle.putInt("KEY_CUSTOM_TRANSITION_ANIMATION", 0);
            bundle.putInt("KEY_CUSTOM_TRANSITION_ANIMATION_BACK", 2);
            ((Navigator) navigator).toVersatile(NavigationCommands.generateAdd(bundle));
        }
        // Builds the client only once per instance, then connects it unless it is already
        // connected.
        if (googleApiClient == null) {
            googleApiClient = buildGoogleApiClient();
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        // onResume registers the listener too. Registering here means messages are routed even
        // before the first resume.
        registerNotificationListener();
    }

    /**
     * A fresh start (null bundle) keeps the default false.
     */
    private void restoreResolvingState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            resolvingConnectionError = savedInstanceState.getBoolean(RESOLVING_ERROR_KEY, false);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(RESOLVING_ERROR_KEY, resolvingConnectionError);
    }

    /**
     * Any result for RESOLUTION_REQUEST_CODE clears the flag, so later failures can try to resolve
     * again. Only RESULT_OK reconnects, and only when the client is neither connecting nor
     * connected. Every request code is still passed to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESOLUTION_REQUEST_CODE) {
            resolvingConnectionError = false;
            if (resultCode == RESULT_OK) {
                if (googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * VIEW and triggered-action intents restart the activity with the new intent, so the fresh
     * instance's onCreate handles them. Any other intent replaces the stored one and is handled in
     * place; for example, an incoming-call intent is queued for afterM800Connect.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Timber.d("onNewIntent Intent: %s", intent);
        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) || "com.domain.sinodynamic.tng.consumer.do.triggered.action".equals(intent.getAction())) {
                Timber.d("Restart Activity");
                this.restart(intent);
                return;
            }
        }
        setIntent(intent);
        handleIntentInput();
    }

    /**
     * Restarts with a plain explicit intent that has no action, so the new instance queues nothing
     * from it.
     */
    @Override public void restart() {
        restart(new Intent(this, VersatileActivity.class));
    }

    /**
     * Finishes this instance and starts the given intent. The new instance reads that intent
     * through getIntent in its onCreate.
     */
    public void restart(Intent intent) {
        finish();
        startActivity(intent);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Timber.d("onAttachFragment: %s", fragment);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Timber.d("onResumeFragments");
        // Each queued action runs once, because it is removed after its call. An exception is
        // printed and does not stop its removal or the actions after it. This runs here rather
        // than in onResume because the fragments are resumed by this point.
        Iterator<Action00> iterator = onResumeActions.iterator();
        while (iterator.hasNext()) {
            Action00 action00 = iterator.next();
            try {
                action00.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iterator.remove();
        }
    }

    /**
     * Acts on three intent actions. A null intent or any other action is ignored.
     */
    private void handleIntentInput() {
        final Intent intent = getIntent();
        Timber.d("handleIntentInput Intent: %s", intent);
        if (intent != null && "com.domain.sinodynamic.tng.consumer.do.triggered.action".equals(intent.getAction())) {
            // Deferred until the next onResumeFragments. The final intent reference is captured by
            // the queued action.
            onResumeActions.add(new Action00() {
                @Override public void call() {
                    Timber.d("handleIntentInput messageStr: %s", intent.getStringExtra("message"));
                    RPCEngine rpcEngine = ServantManager.getManager().getServant(RPCServants.RPC_ENGINE);
                    // The RPC metadata is a separate Intent carrying three boolean flags. The
                    // original intent goes to the engine unchanged, and its result is only logged.
                    Intent extraInfoIntent = new Intent();
                    extraInfoIntent.putExtra("CACHE_IT", true);
                    extraInfoIntent.putExtra("IS_TRIGGERED_ACTION", true);
                    extraInfoIntent.putExtra("DO_NOT_SEND", true);
                    RPCMetaImpl rpcMeta = new RPCMetaImpl(extraInfoIntent);
                    rpcEngine.handle(intent, rpcMeta, new ResultListener<Throwable>() {
                        @Override public void onResult(boolean success, Throwable obj) {
                            Timber.d("onResult success: %s throwable: %s", success, obj);
                        }
                    });
                }
            });
        } else if (intent != null && "com.domain.sinodynamic.tng.consumer.do.incoming.call.arrived".equals(intent.getAction())) {
            // Waits for the next afterM800Connect, where the messenger is given the intent's
            // extras. If the connection already happened, the action stays queued until
            // afterM800Connect is called again.
            onM800ConnectActions.add(new Action00() {
                @Override public void call() {
                    ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER)
                            .handlePushNotification(intent.getExtras());
                }
            });
        } else if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // A VIEW intent with no data leaves any earlier uncommittedUri in place.
            if (uri != null) {
                uncommittedUri = uri;
                Timber.d("Found a uncommitted URI: %s", uncommittedUri);
            }
        }
    }

    /**
     * Forwards app foreground/background changes to the top fragment of the main container, if
     * there is one.
     */
    private AppStatusTracker.Listener appStatusListener = new AppStatusTracker.Listener() {
        @Override
        public void onBecameForeground(Activity activity) {
            Timber.d("onBecameForeGround");
            Navigator navigator = (Navigator) getNavigator();
            BaseFragment baseFragment = navigator.getTopBaseFragmentForMainFragmentContainer();
            if (baseFragment != null) {
                baseFragment.onActivityBecomeForeground();
            }
        }

        @Override
        public void onBecameBackground(Activity activity) {
            Timber.d("onBecameBackground");
            Navigator navigator = (Navigator) getNavigator();
            BaseFragment baseFragment = navigator.getTopBaseFragmentForMainFragmentContainer();
            if (baseFragment != null) {
                baseFragment.onActivityBecomeBackground();
            }
        }
    };

    /**
     * Each registration here is paired with an unregistration in onPause.
     */
    @Override protected void onResume() {
        super.onResume();
        registerNetworkStateReceiver();
        registerNotificationListener();
        // A shake listener is created on every resume and stopped on every pause, so shakes are
        // only reported while this activity is resumed.
        ShakeEventDetector.getShakeEventDetector().createListener(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterNetworkStateReceiver();
        unregisterNotificationListener();
        ShakeEventDetector.getShakeEventDetector().stopListen();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Undoes what onCreate set up. Location updates are removed before disconnect because
     * removeLocationUpdates needs the client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShakeDetector.destroy();
        AppStatusTracker.get().removeListener(appStatusListener);
        networkStateReceiver.unregisterListener(networkStateListener);
        disableLocationUpdate();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        // Drops the call-event subscription made in afterM800Connect, so no call screen is
        // launched from a destroyed activity.
        if (callEventSubscription != null) {
            callEventSubscription.unsubscribe();
            callEventSubscription = null;
        }
    }

    /**
     * Holds the subscription from listenCallEventObservable. Each later call to that method
     * replaces it.
     */
    private Subscription callEventSubscription;

    /**
     * Passes each connectivity change to the top fragment of the main container, if there is one.
     */
    private NetworkStateListener networkStateListener = new NetworkStateListener() {
        @Override
        public void onConnectivityChanged(boolean connected) {
            Timber.d("onConnectivityChanged connected: %s", connected);
            Navigator navigator = (Navigator) getNavigator();
            BaseFragment baseFragment = navigator.getTopBaseFragmentForMainFragmentContainer();
            if (baseFragment != null) {
                baseFragment.onConnectivityChanged(connected);
            }
        }
    };

    public void registerNetworkStateReceiver() {
        Timber.d("registerNetworkStateReceiver");
        // Listens only for CONNECTIVITY_ACTION broadcasts.
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateReceiver, intentFilter);
    }

    public void unregisterNetworkStateReceiver() {
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    protected String getPageName() {
        return "Nothing";
    }

    protected Navigator getDefaultNavigator() {
        return Navigator.getInstance(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_modern_splash;
    }

    /**
     * Returns the top fragment's own result for the message. When there is no top fragment, it
     * logs and returns true.
     */
    private NotificationMessageListener notificationListener = new NotificationMessageListener() {
        @Override
        public boolean onMessage(IBaseNotificationPayload notificationPayload) {
            Timber.d("onMessage message: %s", notificationPayload);
            Navigator navigator = (Navigator) getNavigator();
            BaseFragment baseFragment = navigator.getTopBaseFragmentForMainFragmentContainer();
            if (baseFragment != null) {
                return baseFragment.onMessage(notificationPayload);
            } else {
                Timber.d("Oh my Goodness Top Fragment is Null??");
                return true;
            }
        }
    };

    protected void registerNotificationListener() {
        GreatNotificationMessageChannel.getInstance().registerMessageListener(notificationListener);
    }

    protected void unregisterNotificationListener() {
        GreatNotificationMessageChannel.getInstance().unregisterMessageListener(notificationListener);
    }

    /**
     * Returns null without the coarse location permission or while the client is not connected.
     */
    @Nullable
    @Override
    public Location getLastLocation() {
        if (TNGPermissionMgr.isAllPermissionGranted(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}) && googleApiClient.isConnected()) {
            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } else {
            return null;
        }
    }

    /**
     * Does nothing when the client is null or updates are already on. The flag is set only after
     * the request returns normally. A thrown exception is logged by its message and leaves the
     * flag false, so a later call, such as from onConnected, can try again.
     */
    @Override
    public void requestLocationUpdate() {
        if (googleApiClient != null && !locationUpdating.get()) {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), locationListener);
                locationUpdating.set(true);
            } catch (Exception e) {
                Timber.d(e.getMessage());
            }
        }
    }

    /**
     * The reverse of requestLocationUpdate: it runs only while updates are on. The flag stays true
     * if removal throws.
     */
    @Override
    public void disableLocationUpdate() {
        if (googleApiClient != null && locationUpdating.get()) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                locationUpdating.set(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public boolean isListeningLocationUpdate() {
        return locationUpdating.get();
    }

    @Override public Uri getUncommittedUri() {
        return uncommittedUri;
    }

    /**
     * Subscribes to call events first, then drains the queued actions. Each action runs once, and
     * errors are printed without stopping the rest.
     */
    @Override
    public void afterM800Connect() {
        Timber.d("afterM800Connect");
        listenCallEventObservable(ServantManager.getManager().getServant(MsgServants.VERY_SIMPLE_MESSENGER)
                .getNewIMCallEventObs());
        Iterator<Action00> iterator = onM800ConnectActions.iterator();
        while (iterator.hasNext()) {
            Action00 perform = iterator.next();
            Timber.d("mPendingActionInOnM800Connect :%s", perform.toString());
            try {
                perform.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            iterator.remove();
        }
    }

    @Override
    public void afterM800DisConnect() {

    }

    @Override
    public void afterM800SignUp() {
        Timber.d("afterM800SignUp");
    }


    @Override public void afterM800SignOut() {

    }

    /**
     * Unsubscribes any earlier subscription, so only one is ever active. NO_PERMISSION opens the
     * answer page with an empty id and need_permission true. NEW_INCOMING opens the answer page
     * and NEW_OUTGOING opens the call page, both only when a session is present. Any other event
     * type is ignored.
     */
    public void listenCallEventObservable(Observable<CallEvent> callEventObservable) {
        if (callEventSubscription != null) {
            callEventSubscription.unsubscribe();
            callEventSubscription = null;
        }
        callEventSubscription = callEventObservable.doOnNext(new Action1<CallEvent>() {
            @Override
            public void call(CallEvent callEvent) {
                Timber.d("CallEvent Subscription: %s", callEvent);
                if (callEvent.getEventType().equals(CallEvent.EventType.NO_PERMISSION)) {
                    gotoOnnetCallAnswerPage("", true);
                } else if (callEvent.getEventType().equals(CallEvent.EventType.NEW_INCOMING)) {
                    if (callEvent.getIMCallSession() != null) {
                        gotoOnnetCallAnswerPage(callEvent.getIMCallSession().getCallID(), false);
                    }
                } else if (callEvent.getEventType().equals(CallEvent.EventType.NEW_OUTGOING)) {
                    if (callEvent.getIMCallSession() != null) {
                        gotoOnnetCallPage(callEvent.getIMCallSession().getCallID());
                    }
                }
            }
        }).subscribe();
    }

    /**
     * Opens CallScreenActivity in a new task with clear-top, passing the id under "callSessionId".
     */
    public void gotoOnnetCallPage(String callID) {
        Intent intent = new Intent();
        intent.setClass(this, CallScreenActivity.class);
        intent.putExtra("callSessionId", callID);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Same launch flags as gotoOnnetCallPage, and also adds the "need_ask_permission" flag for
     * CallAnswerScreenActivity.
     */
    public void gotoOnnetCallAnswerPage(String callID, Boolean need_permission) {
        Intent intent = new Intent();
        intent.setClass(this, CallAnswerScreenActivity.class);
        intent.putExtra("callSessionId", callID);
        intent.putExtra("need_ask_permission", need_permission);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onShake() {
        Timber.d("onShake");
        // A null top fragment fails the instanceof check, so the shake is dropped.
        BaseFragment top = ((Navigator) getNavigator()).getTopBaseFragmentForMainFragmentContainer();
        if (top instanceof VersatileView) {
            ((VersatileView) top).onShakeDetected();
        }
    }
}

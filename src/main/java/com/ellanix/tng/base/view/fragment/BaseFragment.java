/*
 * Base class for the app's screen fragments, linking each one to its host activity, a navigator
 * and the URL navigation flow. onAttach binds the activity, and many methods later cast it to
 * provider interfaces. onCreate then builds the presenter, the navigator and a navigation session
 * taken from the activity's next direction. onActivityCreated checks that session and runs the
 * optional enter animation. Results reach the fragment through listener lists for activity and
 * fragment results, and through a one-shot Answerable and AnswerPullable, while the top/underlying
 * state is driven from outside through dispatchBeingTop and dispatchUnderlying.
 */
package com.ellanix.tng.base.view.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.util.Tools;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandler;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandlerHolder;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.function.Action03;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.ResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.m800.IBaseNotificationPayload;
import com.domain.sinodynamic.tng.consumer.model.NotificationMessageListener;
import com.domain.sinodynamic.tng.consumer.model.help.SimpleTimer;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.ellanix.tng.base.customexception.CannotFindThisPathSegmentException;
import com.ellanix.tng.base.customexception.ViewNavigationNotHandledexception;
import com.ellanix.tng.base.events.DumbEvent;
import com.ellanix.tng.base.m800.listener.M800StatusProvider;
import com.ellanix.tng.base.model.location.LocationProvider;
import com.ellanix.tng.base.navigation.NavigatorResProvider;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.navigation.omi.NavigationDirection;
import com.ellanix.tng.base.navigation.omi.NavigationSession;
import com.ellanix.tng.base.navigation.omi.NextNavigationDirectionOwner;
import com.ellanix.tng.base.navigation.omi.PathSegment;
import com.ellanix.tng.base.navigation.omi.URLNavigator;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeView;
import com.ellanix.tng.base.presentation.presenter.fragment.BaseFragmentPresenter;
import com.ellanix.tng.base.receiver.NetworkStateListener;
import com.ellanix.tng.base.view.BaseActivityView;
import com.ellanix.tng.base.view.BaseFragmentView;
import com.ellanix.tng.base.view.bridge.AnswerPullable;
import com.ellanix.tng.base.view.bridge.AnswerPullableReceiver;
import com.ellanix.tng.base.view.bridge.Answerable;
import com.ellanix.tng.base.view.bridge.AnswerableReceiver;
import com.ellanix.tng.base.view.bridge.BridgeAnswer;
import com.ellanix.tng.base.view.bridge.FragmentResultListener;
import com.ellanix.tng.base.view.bridge.FragmentResultListenerRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The host activity must implement NavigatorResProvider, BaseActivityView,
 * NextNavigationDirectionOwner, PermissionHandlerHolder, LocationProvider and M800StatusProvider,
 * because methods here cast activity to each of them.
 */
public abstract class BaseFragment<N extends ZygoteNavigator> extends Fragment implements NotificationMessageListener,
        M800StatusProvider, LocationProvider, ErrorCodeView, NetworkStateListener,
        BaseFragmentView<N>, AnswerPullableReceiver, AnswerableReceiver,
        FragmentResultListenerRegister, Backable ,CustomLifecycle{

    private static final String TAG = "BaseFragment";
    protected NavigatorResProvider navigatorResProvider;
    public BaseRepoFactory.AppRepoMode mAppRepoMode = BaseRepoFactory.AppRepoMode.NORMAL;
    protected BaseActivityView activityView;
    protected N navigator;
    protected FragmentActivity activity;
    protected Cache cache;
    protected NavigationSession navigationSession;
    /**
     * Resolves the handler from the activity on every call, so it only works once onAttach has set
     * activity.
     */
    protected PermissionHandlerHolder permissionHandlerHolder = new PermissionHandlerHolder() {
        @Override
        public PermissionHandler getPermissionHandler() {
            return ((PermissionHandlerHolder) activity).getPermissionHandler();
        }
    };
    private ProgressDialog loadingDialog;
    private URLNavigator urlNavigator;
    private BaseFragmentPresenter<ErrorCodeHandler, BaseFragmentView> presenter;
    /**
     * Set by accept and cleared in onCreate after delivery; while it is set, a second accept
     * throws.
     */
    private volatile boolean answerableSet = false;
    private Answerable storedAnswerable;
    /**
     * Set by receive and cleared in dispatchBeingTop after the answer is pulled; while it is set,
     * a second receive throws.
     */
    private volatile boolean answerPullableSet = false;
    private AnswerPullable answerPullable;
    private View rootView;
    /**
     * Result of prepareTransition in onActivityCreated, read by hasAnimated; stays false when the
     * fragment has no arguments.
     */
    private boolean animated;
    /**
     * Started in prepareTransition and ended at the start of animateTransition, where exceptions
     * from end are ignored.
     */
    private SimpleTimer timer;
    /**
     * When true, onCreateView leaves the root INVISIBLE until an enter animation makes it VISIBLE.
     */
    private boolean hiddenOnCreateView = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();

    public PermissionHandlerHolder getPermissionHandlerHolder() {
        return permissionHandlerHolder;
    }

    /**
     * The navigator is null on the first attach because onCreate builds it afterwards, hence the
     * null check; on a later attach the existing navigator gets the new activity as its resource
     * provider.
     */
    protected void bindActivity() {
        activity = getActivity();
        navigatorResProvider = (NavigatorResProvider) activity;
        activityView = (BaseActivityView) activity;
        if (navigator != null) {
            navigator.setNavigationResProvider(navigatorResProvider);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        servantManager = ServantManager.getManager();
        cache = HybridCache.getInstance();
        urlNavigator = URLNavigator.getInstance();
        presenter = new BaseFragmentPresenter<ErrorCodeHandler, BaseFragmentView>(this,
                new ErrorCodeHandler(this)) {

        };
        // Order matters: setupNavigationSession calls setNavigatorSession on the navigator made
        // here, and the stored Answerable is delivered last, so its hook sees a ready navigator
        // and session.
        navigator = createNavigator();
        setupNavigationSession();
        // An Answerable accepted before onCreate is delivered once here. This class never passes a
        // later one to onAnswerableAccepted. Clearing the flag allows a further accept.
        if (answerableSet) {
            onAnswerableAccepted(storedAnswerable);
            answerableSet = false;
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs first, so a session still holding a pending direction fails with
        // ViewNavigationNotHandledexception before the enter animation starts.
        ensureNoPendingDirection();
        handleReceivedPathSegment();
        // Without arguments no transition is prepared and hasAnimated stays false; with arguments
        // but no animation key, getEnterAnimation gives 0, so the root fades in.
        if (getArguments() != null) {
            animated = prepareTransition(rootView, getEnterAnimation());
            if (animated) {
                if (shouldAnimate()) {
                    animateTransition(rootView, getEnterAnimation());
                }
            }
        }
    }

    @Override
    public Answerable getStoredAnswerable() {
        // Still returns the last accepted Answerable after onCreate has delivered it; only the
        // flag is cleared.
        return storedAnswerable;
    }

    /**
     * Hook for subclasses, run from onCreate after the navigator and navigation session are set
     * up.
     */
    protected void onAnswerableAccepted(Answerable answerable) {

    }

    // Fragment Result Listener started
    List<FragmentResultListener> fragmentResultListeners = new ArrayList<>();

    @Override
    public void registerFragmentResultListener(FragmentResultListener listener) {
        // Listeners are kept in registration order and may be added more than once; each is
        // dropped only after it consumes a result.
        fragmentResultListeners.add(listener);
    }

    /**
     * Offers the answer to listeners in order until one returns true, which is then removed.
     * Example: with A, B, C registered, A returns false and B true, so B is removed, C never sees
     * the answer and A stays. An empty list drops the answer.
     */
    protected void dispatchFragmentResult(BridgeAnswer bundle) {
        for (int i = 0; i < fragmentResultListeners.size(); i++) {
            FragmentResultListener resultListener = fragmentResultListeners.get(i);
            if (resultListener.onFragmentResult(bundle)) {
                fragmentResultListeners.remove(i);
                break;
            }
        }
    }
    // Fragment Result Listener end

    @Override
    public N getNavigator() {
        return navigator;
    }


    /**
     * Takes the activity's pending direction and parses its next stop (null when there is none)
     * with this fragment's scope into a session. The session goes to the navigator, and the stop
     * and scope go back to the activity. Needs createNavigator to have returned a non-null
     * navigator.
     */
    protected void setupNavigationSession() {
        NavigationDirection navigationDirection =
                ((NextNavigationDirectionOwner) activity).getNextNavigationDirection();
        PathSegment nextStop = null;
        if (navigationDirection != null) {
            nextStop = navigationDirection.getNextStop();
        }
        navigationSession = NavigationSession.parse(nextStop, getNavigationScope());
        navigator.setNavigatorSession(navigationSession);
        ((NextNavigationDirectionOwner) activity)
                .updateNavigationSession(nextStop, getNavigationScope());
    }


    protected PathSegment getNextStopPathSegment() {
        // Null when the session has no further direction.
        return navigationSession.getNextNavigationDirection() != null
                ? navigationSession.getNextNavigationDirection().getNextStop() : null;
    }

    protected void ensureNoPendingDirection() {
        // Throws whenever the session still holds a next direction; isNoDirection is the
        // overridable test.
        NavigationDirection direction = navigationSession.getNextNavigationDirection();
        if (!isNoDirection(direction)) throw new ViewNavigationNotHandledexception();
    }

    protected boolean isNoDirection(@Nullable NavigationDirection navigationDirection) {
        return navigationDirection == null;
    }

    protected void handleReceivedPathSegment() {
        // Looks up the direction for the segment this session received. A segment the URL
        // navigator does not know is only logged; a direction that shouldContinueNavigation
        // rejects raises ViewNavigationNotHandledexception.
        try {
            NavigationDirection direction =
                    urlNavigator.getNavigationDirection(navigationSession.getPathSegmentReceived());
            if (!shouldContinueNavigation(direction))
                throw new ViewNavigationNotHandledexception();
        } catch (CannotFindThisPathSegmentException e) {
            e.printStackTrace();
        }
    }

    protected boolean shouldContinueNavigation(@Nullable NavigationDirection direction) {
        // Null counts as continuing. A last stop disposes the URL navigator and returns false; any
        // other direction returns true.
        if (direction == null) return true;
        if (direction.isLastStop()) {
            if (direction.isLastStop()) {
                urlNavigator.dispose();
            }
            return false;
        }
        return true;
    }


    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Clickable so touches landing on empty parts of this root are consumed here rather than
        // reaching views beneath it.
        rootView.setClickable(true);
        if (isHiddenOnCreateView()) {
            rootView.setVisibility(View.INVISIBLE);
        }
        // Subclasses may replace the root; the returned view becomes rootView and is the one
        // animated and made visible.
        rootView = onCreateView(rootView, inflater, container, savedInstanceState);
        return rootView;
    }

    public View onCreateView(View rootView, LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Default keeps the inflated root unchanged.
        return rootView;
    }

    protected abstract int getLayoutId();

    /**
     * Scope passed with the next stop to NavigationSession.parse and back to the activity in
     * setupNavigationSession.
     */
    protected abstract String getNavigationScope();

    /**
     * Subclasses that give their navigator through getNavigator need not override this.
     */
    protected N createNavigator() {
        // The base getNavigator returns the navigator field, which is still unset when onCreate
        // calls this, so a subclass must override this or getNavigator to supply a non-null
        // navigator before setupNavigationSession uses it.
        return getNavigator();
    }

    protected int getEnterAnimation() {
        // Missing arguments or a missing key give 0, the fade.
        return getArguments() != null ?
                getArguments().getInt("KEY_CUSTOM_TRANSITION_ANIMATION", 0) : 0;
    }

    protected int getExitAnimation() {
        // Same lookup under the back key, also defaulting to 0.
        return getArguments() != null ?
                getArguments().getInt("KEY_CUSTOM_TRANSITION_ANIMATION_BACK", 0) : 0;
    }


    // 0: fade, 1: slide from right, 2: slide from left, 3: slide from top, 4: slide from bottom
    protected boolean prepareTransition(View rootView, int animId) {
        // Puts the root at the animation's starting point: alpha 0 for id 0, or a full display
        // width or height off-screen for ids 1 to 4. Example: id 1 with a display width of 1080
        // sets translationX to 1080, and animateTransition later brings it back to 0. Ids above 4
        // return false but still start the timer; negative ids do nothing.
        boolean anim = false;
        if (animId >= 0 && animId >= 0) {
            if (animId == 0) {
                rootView.setAlpha(0);
                anim = true;
            } else if (1 == animId) {
                // Index 0 of the display size drives horizontal offsets and index 1 vertical ones.
                rootView.setTranslationX(Tools.getDisplaySize(activity)[0]);
                anim = true;
            } else if (2 == animId) {
                rootView.setTranslationX(-Tools.getDisplaySize(activity)[0]);
                anim = true;
            } else if (3 == animId) {
                rootView.setTranslationY(-Tools.getDisplaySize(activity)[1]);
                anim = true;
            } else if (4 == animId) {
                rootView.setTranslationY(Tools.getDisplaySize(activity)[1]);
                anim = true;
            }

            timer = new SimpleTimer();
            timer.start();
        }
        return anim;
    }

    /**
     * A subclass returning false keeps the prepared offset after onActivityCreated, so it can
     * start the animation later through animateIn or scheduleTransition.
     */
    protected boolean shouldAnimate() {
        return true;
    }

    protected boolean animateIn() {
        // Refuses while the animating flag is set. animateTransition sets the flag, and only
        // setAnimating(false) clears it, so after one animation this returns false until a
        // subclass clears it.
        return isAnimating() ? false : animateTransition(rootView, getEnterAnimation());
    }

    protected final void scheduleTransition(int delayMillis) {
        scheduleTransitionWithResult(delayMillis, null);
    }

    protected void scheduleTransitionWithResult(int delayMillis, @Nullable final ResultListener<Void> resultListener) {
        // After delayMillis on the handler's looper, runs animateIn and reports whether it started
        // to the optional listener, with null data; rootView is read when the runnable runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean succeed = animateIn();
                if (resultListener != null) {
                    resultListener.onResult(succeed, null);
                }
            }
        }, delayMillis);
    }

    protected boolean animateTransition(View rootView, int anim) {
        // Ends the preparation timer. For ids 0 to 4 it then marks animating, shows the root and
        // animates it over 250 ms back to alpha 1 or zero translation. Any other id leaves the
        // view alone and returns false. setRootVisibility acts on the rootView field rather than
        // the parameter.
        boolean animated = true;
        if (timer != null) {
            try {
                timer.end();
            } catch (Exception ex) {

            }
        }

        if (0 == anim) {
            setAnimating(true);
            setRootVisibility(View.VISIBLE);
            rootView.animate().alpha(1).setDuration(250).start();
        } else if (1 == anim) {
            setAnimating(true);
            setRootVisibility(View.VISIBLE);
            rootView.animate().translationX(0).setDuration(250).start();
        } else if (2 == anim) {
            setAnimating(true);
            setRootVisibility(View.VISIBLE);
            rootView.animate().translationX(0).setDuration(250).start();
        } else if (3 == anim) {
            setAnimating(true);
            setRootVisibility(View.VISIBLE);
            rootView.animate().translationY(0).setDuration(250).start();
        } else if (4 == anim) {
            setAnimating(true);
            setRootVisibility(View.VISIBLE);
            rootView.animate().translationY(0).setDuration(250).start();
        } else {
            animated = false;
        }
        return animated;
    }

    protected boolean isAnimating() {
        return animating.get();
    }

    protected void setAnimating(boolean animating) {
        this.animating.set(animating);
    }

    private AtomicBoolean animating = new AtomicBoolean(false);

    protected boolean hasAnimated() {
        // Reports whether prepareTransition accepted the enter animation, not whether the
        // animation actually ran.
        return animated;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult requestCode: %s resultCode: %s data: %s", requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    protected BaseFragment dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Stops at the first listener that returns true, removing it when removeOnDoneSomething
        // says so; later listeners are not asked. A listener that throws is logged and the loop
        // moves on. Returns this fragment either way.
        for (int i = 0; i < activityResultListeners.size(); i++) {
            ActivityResultListener listener = activityResultListeners.get(i);
            try {
                if (listener.onActivityResult(requestCode, resultCode, data)) {
                    if (listener.removeOnDoneSomething()){
                        activityResultListeners.remove(i);
                    }
                    return BaseFragment.this;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return BaseFragment.this;
    }

    private List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    @Override
    public void registerActivityResultListener(ActivityResultListener activityResultListener) {
        // Duplicates are allowed; unregisterActivityResultListener removes every copy.
        activityResultListeners.add(activityResultListener);
    }

    @Override
    public void unregisterActivityResultListener(ActivityResultListener activityResultListener) {
        for (int i = 0; i < activityResultListeners.size(); i++) {
            // Matches by identity. The i-- keeps the index on the element that shifted into the
            // removed slot, so adjacent copies are all removed.
            if (activityResultListener == activityResultListeners.get(i)) {
                activityResultListeners.remove(i--);
            }
        }
    }


    @Override
    public void showLoading() {
        Log.d(TAG, "showLoading");
        // Built once and reused; later calls only show it again.
        if (null == loadingDialog) {
            loadingDialog = new ProgressDialog(context());
            loadingDialog.setTitle("Loading");
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            loadingDialog.setProgress(0);
            loadingDialog.setMax(100);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        Log.d(TAG, "hideLoading");
        if (loadingDialog != null) {
            try {
                // dismiss can throw IllegalArgumentException, for example when its window is no
                // longer attached; it is logged and ignored.
                loadingDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setLoadingProgress(int progress) {
        // Needs showLoading to have run first, since the dialog is created there.
        loadingDialog.setProgress(progress);
    }

    @Override
    public Context context() {
        // Returns the activity bound in onAttach, so it is null before then.
        return activity;
    }

    @Override
    public FragmentActivity activity() {
        return activity;
    }

    protected ServantManager servantManager;

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Registering an already registered subscriber throws EventBusException, which is
            // logged and ignored. The matching unregister is in onStop.
            EventBus.getDefault().register(this);
        }catch (EventBusException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Dismisses any loading dialog while the view is torn down.
        hideLoading();
        super.onDestroyView();
    }

    protected void digestUrl(String strUrl) {
        // These three helpers all use the URLNavigator instance obtained in onCreate.
        urlNavigator.digestOMIUrl(strUrl);
    }

    protected NavigationDirection getFirstDirection() {
        return urlNavigator.getFirstNavigationDirection();
    }

    protected NavigationDirection getNextDirection(PathSegment pathSegment)
            throws CannotFindThisPathSegmentException {
        return urlNavigator.getNextNavigationDirection(pathSegment);
    }

    @Override
    public void showErrorMsgDialog(String title, String msg,
                                   DialogButtonItem positiveButton, DialogButtonItem negativeButton) {
        // A null title becomes Error. The dialog is not cancelable, so when no positive button is
        // given, a localized ok button with an empty listener is added so the user can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context())
                .setTitle(title == null ? "Error" : title)
                .setMessage(msg)
                .setCancelable(false);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton.getContent(), positiveButton.generateOnClickListener());
        } else {
            builder.setPositiveButton(cache.getLang("ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton.getContent(), negativeButton.generateOnClickListener());
        }

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void showDialog(String title, String message, @Nullable DialogButtonItem positiveButtonItem, @Nullable DialogButtonItem negativeButtonItem) {
        // Every dialog goes through the error dialog builder, so a null title shows as Error here
        // too.
        showErrorMsgDialog(title, message, positiveButtonItem, negativeButtonItem);
    }

    @Override
    public Context getContext() {
        // Overrides the platform getContext to return the activity bound in onAttach.
        return activity;
    }


    /**
     * Makes dispatchBeingTop and dispatchUnderlying act only on changes of state.
     */
    private volatile boolean onTop = false;

    /**
     * Acts only on the change from not-top to top. A pulled answer goes through
     * dispatchFragmentResult once and is cleared before onBeingTop. Repeated calls while on top do
     * nothing.
     */
    final void dispatchBeingTop() {
        if (!onTop) {
            if (answerPullableSet) {
                dispatchFragmentResult(answerPullable.pull());
                answerPullable = null;
                answerPullableSet = false;
            }
            onBeingTop();
        }
        onTop = true;
    }

    final void dispatchUnderlying() {
        // onUnderlying fires only when the fragment was on top; repeated calls do nothing.
        if (onTop) {
            onUnderlying();
        }
        onTop = false;
    }

    @Override
    public void onBeingTop() {
    }

    @Override
    public void onUnderlying() {
    }

    @Override
    public boolean isOnTop() {
        return onTop;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void accept(Answerable answerable) {
        // Only one Answerable may be pending until onCreate delivers it.
        if (answerableSet) {
            throw new UnsupportedOperationException("Don't set Answerable twice");
        } else {
            answerableSet = true;
            storedAnswerable = answerable;
        }
    }

    @Override
    public void receive(AnswerPullable answerPullable) {
        // Only one AnswerPullable may wait; it is pulled and cleared on the next change to top,
        // after which another may be received.
        if (answerPullableSet) {
            throw new UnsupportedOperationException("You cannot set AnswerPullable twice");
        } else {
            answerPullableSet = true;
            this.answerPullable = answerPullable;
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
    }

    @Override
    public boolean onMessage(IBaseNotificationPayload iNotificationMessagePayload) {
        return true;
    }

    // Location Provider
    @Nullable
    @Override
    public Location getLastLocation() {
        // These location and M800 calls all forward to the host activity unchanged.
        return ((LocationProvider) activity).getLastLocation();
    }

    @Override
    public void requestLocationUpdate() {
        ((LocationProvider) activity).requestLocationUpdate();
    }

    @Override
    public void disableLocationUpdate() {
        ((LocationProvider) activity).disableLocationUpdate();
    }

    @Override
    public boolean isListeningLocationUpdate() {
        return ((LocationProvider) activity).isListeningLocationUpdate();
    }

    @Override
    public void afterM800Connect() {
        ((M800StatusProvider) activity).afterM800Connect();
    }

    @Override
    public void afterM800DisConnect() {
        ((M800StatusProvider) activity).afterM800DisConnect();
    }

    @Override
    public void afterM800SignUp() {
        ((M800StatusProvider) activity).afterM800SignUp();
    }

    @Override
    public void afterM800SignOut() {
        ((M800StatusProvider) activity).afterM800SignOut();
    }

    public void onActivityBecomeForeground() {

    }

    public void onActivityBecomeBackground() {

    }


    protected boolean isHiddenOnCreateView() {
        return hiddenOnCreateView;
    }


    public void setFragmentVisibilityOnCreateView(boolean visibility) {
        // Stores the inverse: passing false hides the root in onCreateView, and it has effect only
        // if called before the view is created.
        hiddenOnCreateView = !visibility;
    }

    protected void setRootVisibility(int visibility) {
        // Acts on the rootView field, so onCreateView must have run.
        rootView.setVisibility(visibility);
    }


    /* Permission Area */
    public final static int REQUEST_CODE_PERMISSION_REQUEST = 45;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The stored action runs only for REQUEST_CODE_PERMISSION_REQUEST; results for other codes
        // are ignored here.
        if (requestCode == REQUEST_CODE_PERMISSION_REQUEST) {
            if (permissionAction != null) {
                permissionAction.call(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Holds the action of the latest request; a new request replaces it, and running it does not
     * clear it.
     */
    private Action03<Integer, String[], int[]> permissionAction;

    /**
     * Asks the activity's permission handler whether all requests are granted, rather than
     * checking the given permissions. If not, it requests them, keeps the action for
     * onRequestPermissionsResult and returns true. Otherwise it calls the action at once with null
     * grant results and returns false.
     */
    public boolean checkAndRequestPermission(int requestCode, String[] permissions, @Nullable Action03<Integer, String[], int[]> action) {
        boolean request = false;
        if (!((PermissionHandlerHolder) activity)
                .getPermissionHandler().isAllRequestGranted()) {
            requestPermissions(permissions, requestCode);
            permissionAction = action;
            request = true;
        } else {
            if (action != null) action.call(requestCode, permissions, null);
        }
        return request;
    }

    protected boolean requestDefaultPermissions() {
        return requestStartupPermissions((Action03<Integer, String[], int[]>) null);
    }

    protected boolean requestStartupPermissions(@Nullable Action03<Integer, String[], int[]> action) {
        return checkAndRequestPermission(REQUEST_CODE_PERMISSION_REQUEST,
                TNGPermissionMgr.PERMISSION_NEEDED_ON_STARTUP, action);
    }

    /* Permission Area END*/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DumbEvent dumbEvent){
        // EventBus.register throws for a class with no @Subscribe method, so this logging handler
        // gives every subclass one and lets registration in onStart succeed.
        Log.d(TAG, "onEvent "+dumbEvent);
    }
}

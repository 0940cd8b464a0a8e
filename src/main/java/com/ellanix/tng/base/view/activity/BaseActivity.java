/*
 * Base class for the app's screens. onCreate sets the layout, attaches a state fragment, fetches
 * the cache, URL navigator and repository, and builds the navigator and presenter. It then derives
 * a NavigationSession from the intent's data URI or from a parcelled path segment. After resume,
 * the current and next navigation directions are each handled once per session, and an unhandled
 * next direction throws. Activity results fan out to a listener list, permission results go to the
 * one pending listener, EventBus registration follows start, resume and pause, and dialogs, logout
 * and analytics hits build on these.
 */
package com.ellanix.tng.base.view.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.model.ActivityResultListener;
import com.data.ellanix.tng.consumer.model.IntentWrapperImpl;
import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.data.ellanix.tng.consumer.source.TNGConsumerFactory;
import com.data.ellanix.tng.consumer.source.TNGSettingFactory;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandler;
import com.data.ellanix.tng.consumer.util.permission.PermissionHandlerHolder;
import com.data.ellanix.tng.consumer.util.permission.PermissionResultListener;
import com.data.ellanix.tng.consumer.util.permission.TNGPermissionMgr;
import com.domain.sinodynamic.tng.consumer.interactor.APISubscriber;
import com.domain.sinodynamic.tng.consumer.interfacee.BackPressHandler;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.interfacee.view.AndroidResultListener;
import com.domain.sinodynamic.tng.consumer.interfacee.view.AndroidResultListenerRegister;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellanix.tng.base.application.BaseApplication;
import com.ellanix.tng.base.customexception.CannotFindThisPathSegmentException;
import com.ellanix.tng.base.customexception.ViewNavigationNotHandledexception;
import com.ellanix.tng.base.events.DumbEvent;
import com.ellanix.tng.base.handler.PausableHandler;
import com.ellanix.tng.base.handler.StateFragment;
import com.ellanix.tng.base.m800.MessengerManager;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.navigation.BaseNavigator;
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
import com.ellanix.tng.base.presentation.presenter.activity.BaseActivityPresenter;
import com.ellanix.tng.base.subscriber.LogoutAPISubscriber;
import com.ellanix.tng.base.view.BaseActivityView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Subclasses must supply getLayoutResId and a navigator, either through createNavigator or by
 * overriding getNavigator.
 */
public abstract class BaseActivity<T extends ZygoteNavigator> extends AppCompatActivity implements PermissionHandlerHolder, BackPressHandler,
        AndroidResultListenerRegister, NavigatorResProvider, NextNavigationDirectionOwner,
		ErrorCodeView, BaseActivityView<T>
{
	private static final String TAG = "BaseActivity";
    /**
     * Assigned in onCreate; showErrorMsgDialog reads the default OK button label from it.
     */
    protected Cache cache;
    /**
     * Non-null only between showLoading and hideLoading.
     */
    private ProgressDialog loadingDialog;
    /**
     * Built in onCreate with an ErrorCodeHandler bound to this activity; both logout methods go
     * through it.
     */
    private BaseActivityPresenter<ErrorCodeHandler> presenter;

    /**
     * Set by createNavigator in onCreate. It must be non-null from then on, because onBackPressed,
     * initNavigationSession and PreZygoteActivity call it directly.
     */
    protected T navigator;
	protected URLNavigator                  urlNavigator;
	/**
	 * Assigned on every path through initNavigationSession; the navigation handlers and
	 * updateNavigationSession use it without a null check.
	 */
	protected NavigationSession             navigationSession;
	/**
	 * onRequestPermissionsResult accepts either code, but the handler below only ever requests
	 * with PERMISSION_REQUEST_CODE.
	 */
	private static final int PERMISSION_REQUEST_CODE = 5;
	private static final int PERMISSION_REQUEST_CODE_ALT = 6;
	/**
	 * Listener of the single pending permission request. A new request replaces it, and it is
	 * cleared after one delivery.
	 */
	private PermissionResultListener permissionResultListener;
	private TNGConsumerFactory.TNGConsumerMode    consumerMode = TNGConsumerFactory.TNGConsumerMode.NORMAL;
	/**
	 * Passed to BaseRepoFactory in onCreate to build repo.
	 */
	private BaseRepoFactory.AppRepoMode    repoMode = BaseRepoFactory.AppRepoMode.NORMAL;
	private TNGSettingFactory.TNGSettingMode    settingMode = TNGSettingFactory.TNGSettingMode.NORMAL;

	protected BaseRepo                      repo;
    /**
     * The Bundle given to onCreate; it is null on a fresh start.
     */
    protected Bundle                        savedState;
    /**
     * Scanned in registration order by dispatchActivityResult. The first listener that reports the
     * result handled ends the scan.
     */
    private List<ActivityResultListener>    activityResultListeners = new ArrayList<>();
    /**
     * Lets addStateFragment and getPausableHandler find the same StateFragment, including the one
     * the fragment manager restores after recreation.
     */
    private static final String STATE_FRAGMENT_TAG = "STATE_FRAGMENT";
    /**
     * Returned by getPermissionHandler. Each request stores its listener before calling
     * TNGPermissionMgr, so onRequestPermissionsResult can hand the outcome back to it.
     */
    private PermissionHandler permissionHandler = new PermissionHandler()
	{
		@Override
		public void requestAllPermission(PermissionResultListener permissionResultListener)
		{
			BaseActivity.this.permissionResultListener = permissionResultListener;
			TNGPermissionMgr.getMgr().requestAllPermissions(BaseActivity.this, PERMISSION_REQUEST_CODE);
		}

		@Override
		public void requestPermissions(String[] permissionsNeeded, PermissionResultListener permissionResultListener)
		{
            BaseActivity.this.permissionResultListener = permissionResultListener;
			TNGPermissionMgr.requestAllPermission(BaseActivity.this, PERMISSION_REQUEST_CODE, permissionsNeeded);
		}

		@Override
		public boolean isAllRequestGranted()
		{
			return TNGPermissionMgr.getMgr().isAllNeedPermissionGranted(BaseActivity.this);
		}
	};

	/**
	 * Order matters here. The navigator must exist before initNavigationSession calls
	 * setNavigatorSession on it, and savedState is stored first so that later hooks can read it.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		setContentView(getLayoutResId());
        addStateFragment();
		this.cache = HybridCache.getInstance();
		this.urlNavigator = URLNavigator.getInstance();
		this.repo = BaseRepoFactory.getFactory().generate(repoMode);
        navigator = createNavigator();
        presenter = new BaseActivityPresenter<ErrorCodeHandler>(this, new ErrorCodeHandler(this)) {
        };
        initNavigationSession();
    }

	/**
	 * Both handlers mark the session as tried, so a resume after the first one does nothing unless
	 * the session was rebuilt.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();

		if(!isNavigationSuppressed())
		{
			// The current direction is handled before the next one;
			// ViewNavigationNotHandledexception from handleNextNavigation propagates out of
			// onPostResume.
			handleCurrentNavigation();
			handleNextNavigation();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers the result to each listener in order and stops at the first that returns true; that
     * listener is removed if removeOnDoneSomething says so. A listener that throws is logged and
     * the scan continues. Example: A returns false and B returns true with removal, so B handles
     * the result and leaves the list while A stays. Returns this for chaining.
     */
    protected BaseActivity<T> dispatchActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (int i = 0; i < activityResultListeners.size(); ++ i)
		{
			ActivityResultListener listener = activityResultListeners.get(i);
			boolean handled = false;
			try
			{
				handled = listener.onActivityResult(requestCode, resultCode, data);
				if (handled)
				{
					if (listener.removeOnDoneSomething())
					{
						// Removing by index skips nothing here only because the loop breaks right
						// after.
						activityResultListeners.remove(i);
					}
					break;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return this;
	}

	/**
	 * Schedules the given activity to start about 300 ms from now on the elapsed-realtime clock,
	 * which does not wake the device, and then finishes this activity. Request code 1 with flags 0
	 * returns an existing matching PendingIntent if there is one.
	 */
	public void restartApp(Class activity)
	{
		AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getActivity(this, 1,
				new Intent(this, activity), 0);
		alm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 300L, pi);
		finish();
	}

	@Override
	public void registerActivityResultListener(ActivityResultListener activityResultListener)
	{
		// Duplicates are kept; the same listener added twice sits in the list twice.
		activityResultListeners.add(activityResultListener);
	}

	@Override
	public void unregisterActivityResultListener(ActivityResultListener activityResultListener)
	{
		// Matches by identity rather than equals, and removes every copy.
		for (int i = 0; i < activityResultListeners.size(); i++)
		{
			if (activityResultListener == activityResultListeners.get(i))
			{
				// The i-- makes the loop recheck the index that the next element shifted into, so
				// adjacent copies are all removed.
				activityResultListeners.remove(i--);
			}
		}
	}

	/**
	 * The navigator gets the first chance through the top fragment; the default back behaviour
	 * runs only when it returns false.
	 */
	@Override
	public void onBackPressed()
	{
		if (! navigator.callBackPressedInTopFragment())
		{
			super.onBackPressed();
		}
	}

	// Subclasses that give their navigator through getNavigator, or their OMI name through
	// getPageName, need not override these.
	protected T createNavigator() {
		// The base getNavigator returns the navigator field, which is still null at this point in
		// onCreate. Without an override of this method or of getNavigator, the navigator stays
		// null.
		return getNavigator();
	}
	protected String getOmiName() {
		return getPageName();
	}
	protected String getPageName() {
		// This empty default reaches NavigationSession.parse through getOmiName.
		return "";
	}
    /**
     * Inflated by onCreate before any other setup.
     */
    protected abstract int getLayoutResId();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Timber.d("onNewIntent");
		// Later getIntent calls see the new intent, but the navigation session is not rebuilt from
		// it, since initNavigationSession runs only in onCreate.
		setIntent(intent);
	}

	/**
	 * Returns null when the state fragment is absent, for example before onCreate has added it.
	 */
	@Override
	public PausableHandler getPausableHandler()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(STATE_FRAGMENT_TAG);
		return fragment != null ? ((StateFragment) fragment).getHandler() : null;
	}

	@Override
	public void registerAndroidResultListener(AndroidResultListener listener)
	{
		// The wrapper asks to be removed once it handles a result, so it serves at most one
		// handled result.
		registerActivityResultListener(new ActivityResultListener()
		{
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
			{
				return listener.onAndroidResult(requestCode, resultCode, new IntentWrapperImpl(intent));
			}

			@Override
			public boolean removeOnDoneSomething()
			{
				return true;
			}
		});
	}

	@Override
	public void unregisterAndroidResultListener(AndroidResultListener listener)
	{

	}

	/**
	 * Sends the token only when the messenger manager is initialised, connected and reports that
	 * an update is due; otherwise it does nothing.
	 */
	protected void updatePushTokenIfNeeded()
	{
		MessengerManager messengerManager = ServantManager.getManager().getServant(MsgServants.MESSENGER_MANAGER);

		if (messengerManager.hasInited() && messengerManager.hasConnected())
		{
			if(messengerManager.shouldUpdatePushToken())
			{
				messengerManager.updatePushToken();
			}
		}
	}

	/**
	 * The tag check keeps a single StateFragment after recreation, when the fragment manager has
	 * already restored one.
	 */
	protected void addStateFragment()
	{
		if (getSupportFragmentManager().findFragmentByTag(STATE_FRAGMENT_TAG) != null)
		{
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(new StateFragment(), STATE_FRAGMENT_TAG);
		// commitNow adds the fragment synchronously, so getPausableHandler can find it as soon as
		// onCreate continues.
		transaction.commitNow();
	}

	private final boolean isNavigationSuppressed()
	{
		// Because this returns false, onPostResume always runs both navigation handlers.
		return false;

	}

	/**
	 * Builds the session from one of two sources. A data URI is digested as an OMI URL, and the
	 * first direction's next stop becomes the received segment. Otherwise a PathSegment parcelled
	 * under BUNDLE_KEY_NAVIGATION_DIRECTION is looked up in the URL navigator, and the next stop
	 * of the direction found is used. When no direction is found, the session is parsed from null
	 * and the navigator's session is not set.
	 */
	@SuppressWarnings("ConstantConditions")
	protected void initNavigationSession()
	{
		PathSegment pathSegmentReceived;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
        Uri uri = intent.getData();

        if (uri != null)
        {
            urlNavigator.digestOMIUrl(uri.toString());
            // This relies on digestOMIUrl having produced a first direction.
            pathSegmentReceived = urlNavigator.getFirstNavigationDirection().getNextStop();
            navigationSession = NavigationSession.parse(pathSegmentReceived, getOmiName());
			navigator.setNavigatorSession(navigationSession);
			Timber.d("mNavigator: %s navigationSession: %s mNavigationSession: %s", navigator, navigator.getNavigationSession(), navigationSession);
			Timber.d("WOWO");
        } else
        {
			// A missing extras bundle and a missing key both give a null segment.
			pathSegmentReceived = bundle != null ? (PathSegment) bundle.getParcelable("BUNDLE_KEY_NAVIGATION_DIRECTION") : null;
			NavigationDirection nextStepNavigationDirection = null;

			try
			{
				nextStepNavigationDirection = urlNavigator.getNavigationDirection(pathSegmentReceived);
			} catch (CannotFindThisPathSegmentException e)
			{
				// An unknown segment is only logged; the direction stays null and the fallback
				// branch below runs.
				e.printStackTrace();
			}

			if (nextStepNavigationDirection != null)
			{
				navigationSession = NavigationSession.parse(nextStepNavigationDirection.getNextStop(), getOmiName());
				navigator.setNavigatorSession(navigationSession);
			}
			else
			{
				navigationSession = NavigationSession.parse((PathSegment)null, getOmiName());
			}
		}
	}

	protected PathSegment getNextStopPathSegment()
	{
		// Null when the session has no next direction.
		return  navigationSession.getNextNavigationDirection() != null ? navigationSession.getNextNavigationDirection().getNextStop() : null;
	}

	/**
	 * The tried flag is set before the check, so a throw is not retried on a later resume. Because
	 * the base check accepts only a null next direction, a screen that receives a next step must
	 * override isNextDirectionHandled or this throws.
	 */
	protected void handleNextNavigation()
	{
		if(! navigationSession.isTriedHandleNextNavigation())
		{
			navigationSession.setTriedHandleNextNavigation(true);
			NavigationDirection nextDirection = navigationSession.getNextNavigationDirection();

			if(!isNextDirectionHandled(nextDirection))
			{
				throw new ViewNavigationNotHandledexception();
			}
		}
	}

	protected boolean isNextDirectionHandled(@Nullable NavigationDirection nextDirection)
	{
		// True only when there is nothing further to navigate to; override it to accept directions
		// this screen acts on.
		return nextDirection == null;
	}

	/**
	 * Looks up the direction for the segment this screen received and passes it on once per
	 * session; an unknown segment is only logged.
	 */
	protected void handleCurrentNavigation()
	{
		if(! navigationSession.isTriedHandleCurrentNavigation())
		{
			navigationSession.setTriedHandleCurrentNavigation(true);

			try
			{
				NavigationDirection nextDirection = urlNavigator.getNavigationDirection(navigationSession.getPathSegmentReceived());
				handleCurrentNavigationDirection(nextDirection);
			} catch (CannotFindThisPathSegmentException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null direction means there is nothing to do and counts as handled. The base reports any
	 * non-null direction as unhandled, but first disposes the URL navigator when that direction is
	 * the last stop.
	 */
	protected boolean handleCurrentNavigationDirection(@Nullable NavigationDirection nextDirection)
	{
		boolean isHandled = false;

		if(nextDirection == null)
		{
			isHandled = true;
		}
		else
		{
			if(nextDirection.isLastStop())
			{
				urlNavigator.dispose();
			}
		}

		return isHandled;
	}

	/**
	 * EventBus.register throws EventBusException when this object is already registered; the
	 * exception is caught and logged so a repeated registration does not crash.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Timber.d("onStart");

		try
		{
			EventBus.getDefault().register(this);
		} catch (EventBusException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Re-registers after a pause that did not pass through onStop, because onStart does not run
	 * again in that case.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Timber.d("onPause");
		// Events posted while the activity is paused are not delivered here.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		Timber.d("onDestroy");
		super.onDestroy();
	}

    public void logout(APISubscriber apiSubscriber)
    {
        presenter.logout(apiSubscriber);
    }

    /**
     * The navigator is cast to BaseNavigator, so a navigator of any other type throws
     * ClassCastException.
     */
    public final void logoutUsingLogoutAPISubscriber()
    {
        presenter.logout(new LogoutAPISubscriber(this, (BaseNavigator) getNavigator()));
    }

	@Override
	public Context context()
	{
		return this;
	}

	@Override
	public FragmentActivity activity()
	{
		return this;
	}

	/**
	 * Dismisses any current dialog first, so at most one progress dialog exists. The new dialog is
	 * horizontal, ranges from 0 to 100 and is cancelable; a cancel does not clear loadingDialog.
	 */
	@Override
	public void showLoading()
	{
		Timber.d("showLoading");
		hideLoading();
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle("Loading");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setProgress(0);
		loadingDialog.setMax(100);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}

	/**
	 * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
	 * The exception is logged and the field is cleared anyway.
	 */
	@Override
	public void hideLoading()
	{
		Log.d(TAG, "hideLoading");

		if (loadingDialog != null)
		{
			try
			{
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			loadingDialog = null;
		}
	}

	@Override
	public void setLoadingProgress(int progress)
	{
		// Uses the 0 to 100 range set in showLoading, so 50 fills half the bar. Call this only
		// while a dialog is showing, since the field is null otherwise.
		loadingDialog.setProgress(progress);
	}

    /**
     * The third argument becomes the positive button and the fourth the negative one. A null title
     * shows "Error", a null positive item gives an OK button labelled from the cache's
     * system_message_ok entry, and a null negative item leaves no negative button. The dialog is
     * not cancelable, so pressing a button is the only way to close it.
     */
    @Override
    public void showErrorMsgDialog(String title, String msg, DialogButtonItem displayButton, DialogButtonItem hideButton)
    {
        Timber.d("showErrorMsgDialog title: %s message: %s positive: %s negative: %s", title, msg, displayButton, hideButton);
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this)
				.setTitle(title == null ? "Error" : title)
				.setMessage(msg)
				.setCancelable(false);

		if (displayButton != null)
		{
			errorDialog.setPositiveButton(displayButton.getContent(), displayButton.generateOnClickListener());
		}
		else
		{
			// The empty listener still closes the dialog, because AlertDialog dismisses itself on
			// a button click.
			errorDialog.setPositiveButton(cache.getLang("system_message_ok"),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
		}

		if (hideButton != null)
		{
			errorDialog.setNegativeButton(hideButton.getContent(), hideButton.generateOnClickListener());
		}

        errorDialog.create().show();
    }

	@Override
	public T getNavigator()
	{
		return navigator;
	}

    @Override
    public void showDialog(String title, String msg, DialogButtonItem positiveButton, DialogButtonItem negativeButton)
    {
        // The argument order carries over unchanged: positiveButton goes to the positive slot.
        showErrorMsgDialog(title, msg, positiveButton, negativeButton);
    }

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	public @Nullable
    NavigationDirection getNextNavigationDirection()
	{
		// Unlike the navigation handlers, this tolerates a session that has not been built yet.
		return navigationSession != null ? navigationSession.getNextNavigationDirection() : null;
	}

	@Override
	public void updateNavigationSession(PathSegment pathSegment, String omiName)
	{
		// Re-parses the existing session; a null segment or name is only logged and leaves the
		// session unchanged.
		if(pathSegment != null && omiName != null)
		{
			navigationSession.parsePathSegment(pathSegment, omiName);
		}
		else
		{
			Timber.d("updateNavigationSession receive null argument");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for codes 5 and 6 reach the stored listener.
		if(requestCode == PERMISSION_REQUEST_CODE || requestCode == PERMISSION_REQUEST_CODE_ALT)
		{
			if (permissionResultListener != null)
			{
				permissionResultListener.onRequestPermissionsResult(permissions, grantResults);
				// Cleared after one delivery, so a second result for the same request finds no
				// listener.
				permissionResultListener = null;
			}
		}

	}

	@Override
	public PermissionHandler getPermissionHandler()
	{
		return permissionHandler;
	}

	/**
	 * Receives DumbEvent on the main thread while registered and only logs it. It also gives this
	 * class a subscriber method, without which EventBus.register throws.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(DumbEvent dumbEvent)
	{
		Log.d(TAG, "onMessageEvent " + dumbEvent);
	}

    /**
     * Do not call this method directly unless you know what you are doing
     */
	@Override
	public void superOnBackPressed()
    {
		// Bypasses navigator.callBackPressedInTopFragment, which onBackPressed consults first.
		super.onBackPressed();
    }

    /**
     * Sends a screen view hit for the given screen name.
     * @param screenName
     */
    public void sendGA(String screenName)
    {
        // A name that TextUtils.isEmpty rejects sends nothing.
        if (TextUtils.isEmpty(screenName))
            return;

        // The cast requires the application to be a BaseApplication; a null tracker means no hit
        // is sent.
        Tracker t = ((BaseApplication) getApplication()).getDefaultTracker();
        if (t != null)
        {
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sends only when a tracker exists and both category and action are non-empty. Label and value
     * are set only when present. Example: ("nav", "tap", "", null) sends an event with just the
     * category and action.
     */
    public void sendGAEvent(String category, String action, String label, Long value)
    {
        Tracker t = ((BaseApplication) getApplication()).getDefaultTracker();
        if (t != null)
        {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

            if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(action))
            {
                builder.setCategory(category).setAction(action);
                if (!TextUtils.isEmpty(label))
                {
                    builder.setLabel(label);
                }

                if (value != null)
                {
                    builder.setValue(value);
                }

                t.send(builder.build());
            }
        }
    }
}

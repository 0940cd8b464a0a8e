/*
 * Carries out navigation on an activity's main fragment container. navigate passes a command batch
 * to the dispatcher, which calls back into the perform methods here. Those methods set up the
 * fragment (arguments and an optional answer bridge) at once, but queue every fragment transaction
 * as a runnable on the provider's PausableHandler. Pops also queue a check that finishes the
 * activity when the back stack gets too small. As the FragmentManager's back-stack listener, this
 * class tells each BaseFragment whether it is now top or underlying. Subclasses supply the
 * container id.
 */
package com.ellanix.tng.base.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.domain.sinodynamic.tng.consumer.function.Action01;
import com.ellanix.tng.base.navigation.omi.NavigationSession;
import com.ellanix.tng.base.util.FragmentUtils;
import com.ellanix.tng.base.view.bridge.AnswerableReceiver;
import com.ellanix.tng.base.view.bridge.RequestResultBridge;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.base.view.fragment.BaseFragmentLifecycleTrigger;

import java.util.List;

import timber.log.Timber;

public abstract class ZygoteNavigator<N extends ZygoteNavigator> implements FragmentManager.OnBackStackChangedListener {

  protected NavigatorResProvider resProvider;
  protected NavigationCommandDispatcher<N> dispatcher;

  /**
   * Links the dispatcher back to this navigator and registers as back-stack listener, so the
   * provider and its activity must be non-null here. The raw cast is needed because this is a
   * ZygoteNavigator, not necessarily an N.
   */
  public ZygoteNavigator(NavigatorResProvider provider, NavigationCommandDispatcher<N> dispatcher) {
    this.resProvider = provider;
    this.dispatcher = dispatcher;
    ((NavigationCommandDispatcher) this.dispatcher).setNavigator(this);
    provider.activity().getSupportFragmentManager().addOnBackStackChangedListener(this);
  }

  protected NavigationCommandDispatcher<N> getDispatcher() {
    return dispatcher;
  }

  /**
   * The dispatcher runs this before every control; it checks the provider, its activity and its
   * handler in that order, and throws naming the first one that is null.
   */
  protected void validateResProvider() throws IllegalStateException {
    if (resProvider == null) {
      throw new IllegalStateException("mNavigatorResProvider is null");
    } else {
      if (resProvider.activity() == null) {
        throw new IllegalStateException("mNavigatorResProvider.activity() cannot be null");
      }
      if (resProvider.getPausableHandler() == null) {
        throw new IllegalStateException("mNavigatorResProvider.getPausableHandler() cannot be null");
      }
    }
  }

  protected abstract int getMainContainerId();

  public ZygoteNavigator setNavigatorSession(NavigationSession session) {
    this.navigationSession = session;
    return this;
  }

  protected NavigationSession navigationSession;

  public NavigationSession getNavigationSession() {
    return navigationSession;
  }

  /**
   * Queued runnables look up the fragment manager through resProvider only when they run, so a
   * provider set here also serves transactions already queued.
   */
  public void setNavigationResProvider(NavigatorResProvider navigatorResProvider) {
    this.resProvider = navigatorResProvider;
  }

  /**
   * Changes and returns the same bundle. A null bundle gives null, and an existing direction entry
   * is only logged and kept. Otherwise the session's next path segment is stored, but only when a
   * session is set.
   */
  protected Bundle ensureNavigationDirection(Bundle bundle) {
    if (bundle == null) {
      return null;
    }
    Parcelable p = bundle.getParcelable("BUNDLE_KEY_NAVIGATION_DIRECTION");
    if (p != null) {
      Timber.d("Bundle's Navigation Direction: %s", p);
    } else {
      if (navigationSession != null) {
        bundle.putParcelable("BUNDLE_KEY_NAVIGATION_DIRECTION",
                navigationSession.getNextNavigationDirectionPathSegment());
      }
    }
    return bundle;
  }


  public static class IntentStuff {
    private Intent intent;
    /**
     * Starts as an empty bundle; the two-argument constructor keeps it when given null, while
     * setBundle can still set null.
     */
    private Bundle bundle = new Bundle();

    public IntentStuff(Intent intent) {
      this.intent = intent;
    }

    public IntentStuff(Intent intent, Bundle bundle) {
      this.intent = intent;
      if (bundle != null) {
        this.bundle = bundle;
      }
    }

    public Intent getIntent() {
      return intent;
    }

    public IntentStuff setIntent(Intent intent) {
      this.intent = intent;
      return this;
    }

    public Bundle getBundle() {
      return bundle;
    }

    public IntentStuff setBundle(Bundle bundle) {
      this.bundle = bundle;
      return this;
    }

    /**
     * Copies the bundle's entries into the intent's extras, skipping this when the bundle is null,
     * and returns the same intent.
     */
    public Intent combine() {
      if (bundle != null) {
        intent.putExtras(bundle);
      }
      return intent;
    }
  }

  /**
   * Because ensureNavigationDirection changes the bundle in place, the direction entry reaches the
   * intent when combine copies the bundle.
   */
  protected void launchActivity(Context context, IntentStuff intentStuff) {
    ensureNavigationDirection(intentStuff.getBundle());
    context.startActivity(intentStuff.combine());
  }

  /**
   * An empty main container gives null, and a fragment there that is not a BaseFragment causes a
   * ClassCastException.
   */
  public BaseFragment getTopBaseFragmentForMainFragmentContainer() {
    BaseFragment baseFragment = (BaseFragment)
            getFragmentManager().findFragmentById(getMainContainerId());
    return baseFragment;
  }

  /**
   * Queues the runnable on the pausable handler as the message object, with what set to 0. Every
   * fragment operation below is posted this way rather than run inside the calling method.
   */
  protected void postRunnable(Runnable runnable) {
    resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, runnable));
  }


  protected FragmentManager getFragmentManager() {
    return resProvider.activity().getSupportFragmentManager();
  }

  private final void replaceFragment(final Fragment fragment,
                                     final int containerId,
                                     final boolean withBackStack,
                                     final int transitionFlag,
                                     final int transitionFlagBack) {
    this.resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, new Runnable() {
      @Override
      public void run() {
        FragmentUtils.replaceFragment(resProvider.activity().getSupportFragmentManager(),
                fragment, containerId, withBackStack, transitionFlag, transitionFlagBack);
      }
    }));
  }

  protected final void addFragment(final Fragment fragment,
                                   final int containerId,
                                   final boolean withBackStack,
                                   final int transitionFlag,
                                   final int transitionFlagBack) {
    this.resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, new Runnable() {
      @Override
      public void run() {
        FragmentUtils.addFragment(resProvider.activity().getSupportFragmentManager(), fragment, containerId, withBackStack, transitionFlag, transitionFlagBack);
      }
    }));
  }

  /**
   * The optional callback receives the pop's boolean result inside the same queued runnable, so it
   * is called only after the pop call returns.
   */
  protected final void popInclusive(final String fragmentTag,
                                    final Action01<Boolean> action) {
    this.resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, new Runnable() {
      @Override
      public void run() {
        boolean result = FragmentUtils.popFragmentInclusiveImmediate(getFragmentManager(), fragmentTag);
        if (action != null) {
          action.call(result);
        }
      }
    }));
  }

  protected final void popExclusive(final String fragmentTag,
                                    final Action01<Boolean> action) {
    this.resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, new Runnable() {
      @Override
      public void run() {
        boolean result = FragmentUtils.popFragmentExclusiveImmediate(getFragmentManager(), fragmentTag);
        if (action != null) {
          action.call(result);
        }
      }
    }));
  }

  protected final void popTop(final Action01<Boolean> action) {
    resProvider.getPausableHandler().sendMessage(Message.obtain(null, 0, new Runnable() {
      @Override
      public void run() {
        boolean result = FragmentUtils.popTopImmediate(getFragmentManager());
        if (action != null) {
          action.call(result);
        }
      }
    }));
  }

  protected final void popAndAdd(final Fragment fragment,
                                 final int containerId,
                                 final boolean withBackStack,
                                 final int transitionFlag,
                                 final int transitionFlagBack) {
    postRunnable(new Runnable() {
      @Override
      public void run() {
        FragmentUtils.popAndAdd(getFragmentManager(), fragment, containerId, withBackStack, transitionFlag, transitionFlagBack);
      }
    });
  }

  /**
   * Passes the boolean from FragmentUtils.popAllStackExceptFirst to the optional callback within
   * the same runnable.
   */
  protected final void popAllExceptFirst(@Nullable final Action01<Boolean> action) {
    postRunnable(new Runnable() {
      @Override
      public void run() {
        boolean result = FragmentUtils.popAllStackExceptFirst(getFragmentManager());
        if (action != null) {
          action.call(result);
        }
      }
    });
  }

  /**
   * Does nothing unless the control asks for an answer. Otherwise it builds one
   * RequestResultBridge from the control's request, then gives that same bridge to the new
   * fragment through accept and to the receiver through receive, linking the two ends. A missing
   * receiver or request, or a fragment that is not a BaseFragment, throws IllegalArgumentException
   * before anything is queued.
   */
  protected void handleAnswerRequest(NavigationControl ctrl, Fragment fragment) {
    if (ctrl.isDoRequestForAnswer()) {
      Timber.d("control.isDoRequestForAnswer()");
      if (ctrl.getAnswerPullableReceiver() == null) {
        throw new IllegalArgumentException("Owner fragment cannot be null for Add fragment with Answer");
      }
      if (ctrl.getBridgeRequest() == null) {
        throw new IllegalArgumentException("Bridge Request cannot be null for Add fragment with Answer");
      }
      RequestResultBridge requestResultBridge = new RequestResultBridge();
      requestResultBridge.request(ctrl.getBridgeRequest());
      if (fragment instanceof BaseFragment == false) {
        throw new IllegalArgumentException("fragment is not instance of BaseFragment... WTF");
      }
      ((AnswerableReceiver) fragment).accept(requestResultBridge);
      if (ctrl.getAnswerPullableReceiver() == null) {
        throw new IllegalArgumentException("Owner fragment cannot be null for add fragment");
      }
      ctrl.getAnswerPullableReceiver().receive(requestResultBridge);
    }
  }

  /**
   * Arguments and the answer bridge are set on the fragment synchronously, before the add is
   * queued, so both are in place when the transaction runs.
   */
  protected void performAdd(NavigationControl control, Fragment fragment) {
    fragment.setArguments(control.getFragmentArgument());
    handleAnswerRequest(control, fragment);
    addFragment(fragment, getMainContainerId(),
            control.isWithBackStack(),
            control.getTransitionFlag(),
            control.getTransitionFlagBack());
  }

  /**
   * Same sequence as performAdd, but it queues a replace in the main container.
   */
  protected void performReplace(NavigationControl control, Fragment fragment) {
    fragment.setArguments(control.getFragmentArgument());
    handleAnswerRequest(control, fragment);
    replaceFragment(fragment, getMainContainerId(),
            control.isWithBackStack(),
            control.getTransitionFlag(),
            control.getTransitionFlagBack());
  }

  /**
   * Throws when arg1 is null. The kill check is queued after the pop with false, so the activity
   * is finished only when the check then reads a back stack count of zero.
   */
  protected void performPopInclusive(NavigationControl control, Action01<Boolean> action) {
    if (control.getArg1() == null) {
      throw new IllegalArgumentException("arg1 should not be null for Popback Stack Inclusive");
    }
    popInclusive(control.getArg1(), action);
    scheduleKillCheck(false);
  }

  protected void popInclusiveNoAction(NavigationControl control) {
    performPopInclusive(control, (Action01<Boolean>) null);
  }

  protected void performPopExclusive(NavigationControl control, Action01<Boolean> action) {
    if (control.getArg1() == null) {
      throw new IllegalArgumentException("arg1 should not be null for Popback Stack Inclusive");
    }
    popExclusive(control.getArg1(), action);
    scheduleKillCheck(false);
  }

  protected void popExclusiveNoAction(NavigationControl control) {
    performPopExclusive(control, (Action01<Boolean>) null);
  }

  /**
   * Here the kill check is queued before the pop, with true. It reads the count ahead of popping,
   * so with one entry left (1 <= 1) the activity is finished instead of the stack popping down to
   * zero. The control is never read, which lets performPopTopNoControl pass null.
   */
  protected void performPopTop(NavigationControl control, Action01<Boolean> action) {
    scheduleKillCheck(true);
    popTop(action);
  }

  protected void performPopTopNoControl(Action01<Boolean> action) {
    performPopTop(null, action);
  }

  /**
   * Prepares the fragment as performAdd does, then queues the combined pop and add; unlike the
   * single pops, it queues no kill check.
   */
  protected void performPopAndAdd(NavigationControl control, Fragment fragment) {
    fragment.setArguments(control.getFragmentArgument());
    handleAnswerRequest(control, fragment);
    popAndAdd(fragment, getMainContainerId(), control.isWithBackStack(),
            control.getTransitionFlag(), control.getTransitionFlagBack());
  }

  /**
   * Ignores both arguments and queues a clear of the whole back stack, with no callback or kill
   * check.
   */
  protected void performPopAll(NavigationControl control, Fragment fragment) {
    postRunnable(new Runnable() {
      @Override
      public void run() {
        FragmentUtils.popAllStack(getFragmentManager());
      }
    });
  }

  /**
   * The fragment is ignored; the control's actionAfterCommit receives the result.
   */
  protected void performToRoot(NavigationControl control, Fragment fragment) {
    popAllExceptFirst(control.getActionAfterCommit());
  }

  public void navigate(NavigationCommands navigationCommands) {
    dispatcher.dispatch(navigationCommands);
  }

  /**
   * Counts back-stack changes; it is private and only the listener below changes it.
   */
  private long backStackChangeCount = 0;

  @Override
  public final void onBackStackChanged() {
    backStackChangeCount++;
    BaseFragment topFragment = getTopBaseFragmentForMainFragmentContainer();
    List<Fragment> childs = getFragmentManager().getFragments();
    for (int i = 0; i < childs.size(); i++) {
      Fragment child = childs.get(i);
      if (child != null) {
        if (child instanceof BaseFragment) {
          if (topFragment != child) {
            BaseFragmentLifecycleTrigger.triggerIsUnderlying((BaseFragment) child);
          }
        }
      }
    }
    if (topFragment != null) {
      BaseFragmentLifecycleTrigger.triggerBeingTop(topFragment);
    }
  }

  private void scheduleKillCheck(final boolean beforeFragmentTransaction) {
    postRunnable(new Runnable() {
      @Override
      public void run() {
        handleKillActivity(beforeFragmentTransaction);
      }
    });
  }

  /**
   * Returns true only when the before-transaction path finishes the activity; the other path
   * finishes at zero entries but still returns false. For example, with 1 entry, true finishes and
   * false does not, and with 0 entries both finish.
   */
  private boolean handleKillActivity(boolean beforeFragmentTransaction) {
    int stackSize = getFragmentManager().getBackStackEntryCount();
    Timber.d("handleKillActivity: beforeFragmentTransaction: %s stack size: %s",
            beforeFragmentTransaction, stackSize);
    if (beforeFragmentTransaction) {
      if (stackSize <= 1) {
        resProvider.activity().finish();
        return true;
      }
    } else {
      if (stackSize == 0) {
        resProvider.activity().finish();
      }
    }
    return false;
  }

  /**
   * The kill check runs synchronously and its result is ignored, so the top fragment's
   * onBackPressed is called even after the activity is finished. The method returns that
   * fragment's answer, or false when the container is empty.
   */
  public final boolean callBackPressedInTopFragment() {
    Timber.d("callBackPressedInTopFragment1");
    // finishes the activity when at most one back stack entry is left
    handleKillActivity(true);
    Timber.d("callBackPressedInTopFragment2");
    BaseFragment baseFragment = getTopBaseFragmentForMainFragmentContainer();
    if (baseFragment != null) {
      return baseFragment.onBackPressed();
    }
    return false;
  }
}

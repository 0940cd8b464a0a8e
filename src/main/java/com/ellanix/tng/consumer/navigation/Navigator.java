/*
 * Routes navigation requests to screens. Most methods hand the given NavigationCommands a
 * ProviderSource factory through addFragmentToControlsInvolvingAddNavigation and pass whatever
 * that returns to the dispatcher inherited from ZygoteNavigator. The crop image screen is the
 * exception: it is started as an activity for result from the calling fragment. Each navigator is
 * built with its own new NavigationCommandDispatcher, and getInstance creates a new navigator on
 * every call instead of caching one, so callers that need shared state must keep the instance
 * themselves.
 */
package com.ellanix.tng.consumer.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ellanix.tng.base.navigation.BaseNavigator;
import com.ellanix.tng.base.navigation.ConciseNavigator;
import com.ellanix.tng.base.navigation.NavigationCommandDispatcher;
import com.ellanix.tng.base.navigation.NavigationCommands;
import com.ellanix.tng.base.navigation.NavigatorResProvider;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.navigation.omi.NavigationSession;
import com.ellanix.tng.base.navigation.provider.ProviderSource;
import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.view.modern.crop.image.CropImageActivity;
import com.ellanix.tng.consumer.view.modern.external.ExternalBrowserFragment;
import com.ellanix.tng.consumer.view.modern.external.InternalBrowserFragment;
import com.ellanix.tng.consumer.view.modern.rxchat.RxChatFragment;
import com.ellanix.tng.consumer.view.modern.scan.ScanThingsFragment;
import com.ellanix.tng.consumer.view.modern.versatile.VersatileFragment;

public class Navigator extends ZygoteNavigator<Navigator>
        implements BaseNavigator, ConciseNavigator {


    private Navigator(NavigatorResProvider resProvider) {
        // The dispatcher passed here is the one the route methods below dispatch through; it is
        // created fresh per navigator and not shared between instances.
        super(resProvider, new NavigationCommandDispatcher<>());
    }

    public static Navigator getInstance(NavigatorResProvider resProvider) {
        return new Navigator(resProvider);
    }


    @Override
    public void toJam(NavigationCommands navCmds) {

    }

    @Override
    public void toVersatile(NavigationCommands navigationCommands) {
        // The fragment is not built here: the anonymous ProviderSource builds a new
        // VersatileFragment each time demand is called, so the commands object decides when, and
        // how often, construction happens.
        dispatcher.dispatch(navigationCommands.addFragmentToControlsInvolvingAddNavigation(
                new ProviderSource<Fragment>() {
                    @Override
                    public Fragment demand() {
                        return new VersatileFragment();
                    }
                }
        ));
    }

    @Override
    public void toScanThingsFragment(NavigationCommands navigationCommands) {
        // Same lazy factory pattern, producing a ScanThingsFragment on demand.
        dispatcher.dispatch(navigationCommands.addFragmentToControlsInvolvingAddNavigation(
                new ProviderSource<Fragment>() {
                    @Override
                    public Fragment demand() {
                        return new ScanThingsFragment();
                    }
                }));
    }

    @Override
    public void toCropImageActivity(final BaseFragment currentFragment,
                                                   final int resultCode, final Bundle args) {
        // resProvider supplies the Activity used as the Intent context, and the args Bundle is
        // copied into the intent extras for CropImageActivity to read.
        Intent intent = new Intent(resProvider.activity(), CropImageActivity.class);
        intent.putExtras(args);
        // Starting from the fragment rather than the activity routes the result back to that
        // fragment's onActivityResult, and the value passed as resultCode is what it receives
        // there as the request code.
        currentFragment.startActivityForResult(intent, resultCode);
    }

    @Override
    public NavigationSession getNavigationSession() {
        // navigationSession is a field inherited from the superclass and is returned as it stands.
        return navigationSession;
    }


    @Override
    protected int getMainContainerId() {
        // Reports the activityContainer view as the main container id to the base navigator.
        return R.id.activityContainer;
    }

    @Override
    public void toRxChat(NavigationCommands navigationCommands) {
        // Same lazy factory pattern, producing an RxChatFragment on demand.
        dispatcher.dispatch(navigationCommands.addFragmentToControlsInvolvingAddNavigation(
                new ProviderSource<Fragment>() {
                    @Override
                    public Fragment demand() {
                        return new RxChatFragment();
                    }
                }));
    }

    @Override
    public void toExternalBrowser(final NavigationCommands navCmds) {
        // Same lazy factory pattern, producing an ExternalBrowserFragment on demand.
        dispatcher.dispatch(navCmds.addFragmentToControlsInvolvingAddNavigation(
                new ProviderSource<Fragment>() {
                    @Override
                    public Fragment demand() {
                        return new ExternalBrowserFragment();
                    }
                }));
    }

    @Override
    public void toInternalBrowser(NavigationCommands navCmds) {
        dispatcher.dispatch(navCmds.addFragmentToControlsInvolvingAddNavigation(
                new ProviderSource<Fragment>() {
                    @Override
                    public Fragment demand() {
                        return new InternalBrowserFragment();
                    }
                }));
    }

}

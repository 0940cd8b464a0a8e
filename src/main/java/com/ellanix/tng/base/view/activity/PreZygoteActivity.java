/*
 * Routes download-complete events to the web view fragment at the top of the main fragment
 * container. dispatchDownloadComplete casts that fragment to ZygoteBridgedWebViewFragment and, if
 * both the fragment and its presenter exist, passes the event to the presenter's
 * callDownloadComplete.
 */
package com.ellanix.tng.base.view.activity;

import com.ellanix.tng.base.events.DownloadComplete;
import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.presenter.fragment.ZygoteBridgedWebViewFragmentPresenter;
import com.ellanix.tng.base.view.FragmentEventDispatcher;
import com.ellanix.tng.base.view.fragment.ZygoteBridgedWebViewFragment;

import timber.log.Timber;

public abstract class PreZygoteActivity<T extends ZygoteNavigator> extends BaseActivity<T> implements FragmentEventDispatcher
{
	@Override
	public void dispatchDownloadComplete(DownloadComplete downloadComplete)
	{
		Timber.d("dispatchDownloadComplete downloadComplete: %s", downloadComplete);

		// Any exception is logged and the event is dropped, including the ClassCastException
		// thrown when the top fragment is of another type.
		try
		{
			ZygoteBridgedWebViewFragment webViewFragment = (ZygoteBridgedWebViewFragment) navigator.getTopBaseFragmentForMainFragmentContainer();

			if(webViewFragment != null)
			{
				ZygoteBridgedWebViewFragmentPresenter presenter = webViewFragment.getZygoteBridgedWebViewFragmentPresenter();

				if (presenter != null)
				{
					presenter.callDownloadComplete(downloadComplete);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

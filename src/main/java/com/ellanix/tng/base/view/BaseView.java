/*
 * Common view contract extended by the activity and fragment views: host access, a loading
 * indicator with numeric progress, and registration of activity-result listeners.
 */
package com.ellanix.tng.base.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.data.ellanix.tng.consumer.model.ActivityResultListener;

public interface BaseView
{
    public FragmentActivity activity();
    public Context context();
    void showLoading();
    void hideLoading();
    void setLoadingProgress(int progress);
	void	registerActivityResultListener(ActivityResultListener activityResultListener);

	void	unregisterActivityResultListener(ActivityResultListener activityResultListener);
}

/*
 * Fragment view contract typed by its navigator. Beside BaseView and answer pulling, it exposes
 * the fragment calls presenters need: added state, the child fragment manager, starting activities
 * for results, error dialogs and the stored Answerable.
 */
package com.ellanix.tng.base.view;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;
import com.ellanix.tng.base.view.bridge.AnswerPullableReceiver;
import com.ellanix.tng.base.view.bridge.Answerable;

public interface BaseFragmentView<N extends ZygoteNavigator> extends BaseView, AnswerPullableReceiver
{
	N getNavigator();
	boolean isAdded();
	FragmentManager getChildFragmentManager();
	void startActivityForResult(Intent intent, int requestCode);
    void showErrorMsgDialog(String message, String description, DialogButtonItem negativeButton, DialogButtonItem positiveButton);
    Answerable getStoredAnswerable();
}

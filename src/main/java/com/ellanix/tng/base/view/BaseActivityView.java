/*
 * Activity view contract: adds a typed navigator and a two-button error dialog to the general
 * BaseView operations.
 */
package com.ellanix.tng.base.view;

import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.DialogButtonItem;

public interface BaseActivityView<N extends ZygoteNavigator>  extends BaseView
{
	N getNavigator();
	void showErrorMsgDialog(String message, String description, DialogButtonItem negativeButton, DialogButtonItem positiveButton);
}

/*
 * Joins the error-code view role and the activity view contract under one navigator type.
 */
package com.ellanix.tng.base.view;

import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeView;

public interface BaseWithErrorHandleView<N extends ZygoteNavigator> extends ErrorCodeView, BaseActivityView<N>
{

}

/*
 * Abstract activity presenter over BaseActivityPresenter, typed by an ErrorCodeHandler; its only
 * member passes the view and the error-code handler to the base constructor unchanged.
 */
package com.ellanix.tng.consumer.zygote.presenter.activity;

import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.activity.BaseActivityPresenter;
import com.ellanix.tng.base.view.BaseActivityView;

public abstract class ZygoteActivityPresenter<T extends ErrorCodeHandler> extends BaseActivityPresenter<T> {

	public ZygoteActivityPresenter( BaseActivityView baseActivityView, T errorCodeHandler ) {
		super(baseActivityView, errorCodeHandler);
	}


}

/*
 * Abstract fragment presenter over BaseFragmentPresenter that changes one behaviour: after the
 * base class has handled an error-dialog button click, it logs the view tag and the error code.
 */
package com.ellanix.tng.consumer.zygote.presenter.fragment;

import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.companion.error.code.TNGErrorInfo;
import com.ellanix.tng.base.presentation.presenter.fragment.BaseFragmentPresenter;
import com.ellanix.tng.base.view.BaseFragmentView;

import timber.log.Timber;

public abstract class ZygoteFragmentPresenter<T extends ErrorCodeHandler, F extends BaseFragmentView> extends BaseFragmentPresenter<T, F> {
	public ZygoteFragmentPresenter(F baseFragmentView, T errorCodeHandler) {
		super(baseFragmentView, errorCodeHandler);
	}

	@Override
	public boolean onErrorDialogButtonClicked( String viewTag, TNGErrorInfo tngErrorInfo ) {
		super.onErrorDialogButtonClicked(viewTag, tngErrorInfo);
		// tngErrorInfo must not be null, because getErrorCode is called on it here.
		Timber.d("onErrorDialogButtonClicked viewTag: %s TNGErrorInfo error code: %s", viewTag, tngErrorInfo.getErrorCode());

		// The base result is discarded, so this method always reports false to its caller.
		return false;
	}

}

package com.ellanix.tng.consumer.zygote.presenter.fragment;

import com.ellanix.tng.base.view.fragment.BaseFragment;
import com.ellanix.tng.consumer.navigation.Navigator;

public abstract class ZygoteFragment extends BaseFragment<Navigator> {

	/**
	 * Fragments of this kind navigate with the Navigator from getNavigatorInstance. Override that method
	 * to supply a different one.
	 */
	@Override
	protected Navigator createNavigator() {
		return getNavigatorInstance();
	}

	protected Navigator getNavigatorInstance() {
		return Navigator.getInstance(navigatorResProvider);
	}

}

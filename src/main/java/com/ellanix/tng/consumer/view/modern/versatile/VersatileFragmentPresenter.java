/*
 * Presenter for VersatileFragment that keeps the base versatile presenter's behaviour and handlers
 * unchanged. Its constructor also obtains a normal-mode repository from BaseRepoFactory.
 */
package com.ellanix.tng.consumer.view.modern.versatile;

import com.data.ellanix.tng.consumer.source.BaseRepoFactory;
import com.domain.sinodynamic.tng.consumer.repository.BaseRepo;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;
import com.ellanix.tng.base.presentation.presenter.fragment.versatile.BaseVersatileFragmentPresenter;
import com.ellanix.tng.base.view.WVJBBrowserView;
import com.ellanix.tng.base.view.fragment.BaseWebViewFragment;

@SuppressWarnings("unchecked")
public class VersatileFragmentPresenter extends BaseVersatileFragmentPresenter {

    /**
     * Repository obtained in the constructor from the factory in NORMAL mode.
     */
    private BaseRepo repo;

    public VersatileFragmentPresenter(WVJBBrowserView webBrowserView, BaseWebViewFragment baseFragmentView, ErrorCodeHandler errorCodeHandler) {
        super(webBrowserView, baseFragmentView, errorCodeHandler);
        repo = BaseRepoFactory.getFactory().generate(BaseRepoFactory.AppRepoMode.NORMAL);
    }

    @Override
    public void registerAllHandler() {
        super.registerAllHandler();
    }
}

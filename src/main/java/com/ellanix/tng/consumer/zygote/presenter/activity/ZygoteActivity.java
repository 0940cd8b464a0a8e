/*
 * Abstract activity base that fixes PreZygoteActivity's navigator type to a ZygoteNavigator
 * subtype and adds no members.
 */
package com.ellanix.tng.consumer.zygote.presenter.activity;

import com.ellanix.tng.base.navigation.ZygoteNavigator;
import com.ellanix.tng.base.view.activity.PreZygoteActivity;

public abstract class ZygoteActivity<Z extends ZygoteNavigator> extends PreZygoteActivity<Z> {

}

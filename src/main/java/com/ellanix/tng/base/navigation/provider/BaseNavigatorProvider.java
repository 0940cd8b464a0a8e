/*
 * Process-wide holder of the source that builds navigators from a NavigatorResProvider; init must
 * run before generateNavigator, or the null source makes it throw a NullPointerException.
 */
package com.ellanix.tng.base.navigation.provider;

import com.ellanix.tng.base.navigation.BaseNavigator;
import com.ellanix.tng.base.navigation.NavigatorResProvider;
import com.ellanix.tng.base.navigation.ZygoteNavigator;

public class BaseNavigatorProvider<T extends ZygoteNavigator & BaseNavigator> {

    private static BaseNavigatorProvider instance;
   private ProviderWithArgSource<T, NavigatorResProvider> source;

    /**
     * Lazily created once under the class lock; G is unchecked, so every caller shares one
     * instance whatever type it asks for.
     */
    public static synchronized <G extends ZygoteNavigator & BaseNavigator> BaseNavigatorProvider<G> getProvider() {
        if (instance == null) {
            instance = new BaseNavigatorProvider<G>();
        }

        return instance;
    }

    private BaseNavigatorProvider() {

    }

    public void init(ProviderWithArgSource<T, NavigatorResProvider> source) {
        this.source = source;
    }

    public T generateNavigator(NavigatorResProvider navigatorResProvider) {
        return source.demand(navigatorResProvider);
    }

}

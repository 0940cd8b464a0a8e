/*
 * Factory that hands out one shared BaseSource, and generate ignores the mode, so NORMAL and MOCK
 * give the same object.
 */
package com.data.ellanix.tng.consumer.source;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;

public class BaseRepoFactory extends BaseFactory<BaseSource, BaseRepoFactory.AppRepoMode> {

    private BaseRepoFactory() {

    }

    public enum AppRepoMode {
        NORMAL,
        MOCK
    }

    private static BaseRepoFactory instance;

    public static BaseRepoFactory getFactory() {
        if (instance == null) {
            instance = new BaseRepoFactory();
        }
        return instance;

    }

    @Override
    public BaseSource generate(AppRepoMode mode) {
        return BaseSourceHolder.instance;
    }

    /**
     * The holder class is initialized on the first generate call, so the BaseSource is built then
     * and only once.
     */
    private static class BaseSourceHolder {
        private static final BaseSource instance = new BaseSource();

    }
}

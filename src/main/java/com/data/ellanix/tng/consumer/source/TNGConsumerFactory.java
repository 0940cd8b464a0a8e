package com.data.ellanix.tng.consumer.source;

import android.annotation.SuppressLint;
import android.content.Context;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;
import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;

public class TNGConsumerFactory extends BaseFactory<TNGConsumerRepo, TNGConsumerFactory.TNGConsumerMode> {
    public enum TNGConsumerMode {
        NORMAL, MOCK
    }

    private Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static Context sharedContext;

    private TNGConsumerFactory(Context context) {
        appContext = context.getApplicationContext();
    }

    private static TNGConsumerFactory instance;

    /**
     * Only the context passed on the first call builds the factory. sharedContext is then left
     * holding the application context, never the caller's (an activity may call this from its
     * constructor, before it has a base context).
     */
    public static TNGConsumerFactory getFactory(Context context) {
        sharedContext = context;
        TNGConsumerFactory factory = TNGConsumerFactoryHolder.instance;
        sharedContext = factory.appContext;
        return factory;
    }

    @Override
    public TNGConsumerSource generate(TNGConsumerMode mode) {
        if (mode.equals(TNGConsumerMode.NORMAL)) {
            // This runs before the holder is touched, so TNGConsumerSource is built from the
            // application context on the first NORMAL call.
            sharedContext = appContext;
            return TNGConsumerSourceHolder.instance;
        }
        // Any mode other than NORMAL throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Initialised when generate first reads the holder, capturing sharedContext at that moment.
     */
    private static class TNGConsumerSourceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final TNGConsumerSource instance = new TNGConsumerSource(sharedContext);
    }

    private static class TNGConsumerFactoryHolder {
        @SuppressLint("StaticFieldLeak")
        private static final TNGConsumerFactory instance = new TNGConsumerFactory(sharedContext);
    }

}

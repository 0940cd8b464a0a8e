/*
 * Process-wide holder for a Context and a main-thread Handler, created by the first call of the
 * two-argument getInstance; later calls with arguments return that first instance and ignore their
 * arguments. The no-argument getInstance throws NullPointerException until then, so its callers,
 * such as the path and version managers, must run after initialisation.
 */
package com.data.ellanix.tng.consumer.util;

import android.content.Context;
import android.os.Handler;

public class RefSingleton {

    Context context;
    Handler mainThreadHandler;

    private static RefSingleton instance;


    private RefSingleton(Context context, Handler mainThreadHandler) {
        this.context = context;
        this.mainThreadHandler = mainThreadHandler;
    }

    public static RefSingleton getInstance(Context context, Handler mainThreadHandler) {
        if (RefSingleton.instance == null) {
            RefSingleton.instance = new RefSingleton(context, mainThreadHandler);
        }
        return RefSingleton.instance;
    }

    public static RefSingleton getInstance() {
        if (RefSingleton.instance == null) {
            throw new NullPointerException();
        }
        return RefSingleton.instance;
    }

    public Context getContext() {
        return context;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }
}

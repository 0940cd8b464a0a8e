// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK is not served by any registry):
// a crash-reporting kit that Fabric.with starts. Only what TNGApplication calls.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    /** Called once by Fabric.with with the application context. */
    protected abstract void onStart(Context context);
}

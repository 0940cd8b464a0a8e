// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry): starts each given
// kit once; there is no Fabric backend here, so nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                singleton.kits.add(kit);
            }
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}

// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not served by any
// registry). There is no analytics server here: each hit, with the current screen name, is
// written to the log under the tag "GAv4".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i("GAv4", "tracker 0x" + Integer.toHexString(configResId) + " hit " + hit);
    }
}

// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not served by any
// registry). There is no analytics server here: each hit, with the current screen name, is kept
// in memory in the order sent (sentHits), where the start command shows it.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    /** The hits that every tracker has sent so far. */
    public static List<Map<String, String>> sentHits() {
        return new ArrayList<>(SENT);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.put("tracker", "0x" + Integer.toHexString(configResId));
        SENT.add(hit);
    }
}

/*
 * Reads call push notifications that arrive as Bundle extras. Helpers pull the call ID from "c",
 * the caller from "f", the type from "t" (falling back to "type") and the message. They also check
 * the sender marker and classify the type against a private enum, where each kind matches either a
 * short name or a long alias. The same enum builds package-prefixed broadcast actions for an
 * IntentFilter. Every helper that takes a Bundle returns null or false when it is null.
 */
package com.m800.msme.api;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import javax.annotation.Nullable;

public class M800CallNotification {

    /**
     * Each kind carries a short name and a long alias; both are accepted when matching an incoming
     * type string.
     */
    private static enum ElvavoPushNotificationType {
        IncomingCall("c.m.n.i.c", "com.elvavo.notification.incoming.call"),
        IncomingCallSocial("c.m.n.i.s.c", "com.elvavo.notification.incoming.social.call"),
        MissedCall("c.m.n.m.c", "com.elvavo.notification.missed.call"),
        MisssedCallSocial("c.m.n.m.s.c", "com.elvavo.notification.missed.social.call");

        private String name = null;
        private String alias = null;

        private ElvavoPushNotificationType(String name, String alias) {

            this.name = name;
            this.alias = alias;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public String getBroadCastAction(Context context) {
            // The app's package is prefixed: in package "com.example.app", alias
            // "com.elvavo.notification.incoming.call" becomes
            // "com.example.app.com.elvavo.notification.incoming.call". With a null context, the
            // bare alias is used.
            return (context != null) ? (context.getPackageName() + "." + alias) : alias;
        }

        /**
         * Either form matches, so "c.m.n.i.c" and "com.elvavo.notification.incoming.call" both
         * count as IncomingCall. The package-prefixed broadcast action string does not match, and
         * a null argument returns false.
         */
        public boolean equalsByName(String name) {
            return getName().equals(name) || getAlias().equals(name);
        }
    }

    /**
     * Only the incoming and missed call actions are registered; the social kinds never reach a
     * receiver using this filter.
     */
    public static IntentFilter getIntentFilterForM800CallNotifications(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));
        intentFilter.addAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(context));

        return intentFilter;
    }

    // In case that the intent contains enough information for the SDK to handle the processing.
    // you could check if this is for incoming call
    public static boolean isIncomingCallNotification(Bundle extras) {
        boolean ret = false;
        if (extras != null) {
            String type = getType(extras);
            // The null check is needed because getType returns null when neither "t" nor "type" is
            // present.
            if (type != null && ElvavoPushNotificationType.IncomingCall.equalsByName(type)) {
                ret = true;
            }
        }
        return ret;
    }

    // In case that the intent contains enough information for the SDK to handle the processing.
    // you could check if this is for missed call
    public static boolean isMissedCallNotification(Bundle extras) {
        boolean ret = false;
        if (extras != null) {
            String type = getType(extras);
            if (type != null && ElvavoPushNotificationType.MissedCall.equalsByName(type)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean isPushedByM800(Bundle extras) {
        if (extras == null) {
            return false;
        }
        // TextUtils.equals tolerates null, so a missing "sender" key simply yields false.
        return TextUtils.equals("M800PushService", extras.getString("sender"));
    }

    @Nullable
    public static String getCallID(Bundle extras) {
        return extras == null
                ? null
                : extras.getString("c");
    }

    @Nullable
    public static String getFrom(Bundle extras) {
        return extras == null
                ? null
                : extras.getString("f");
    }

    @Nullable
    public static String getType(Bundle extras) {
        if (extras == null) {
            return null;
        }

        String notificationType = extras.getString("t");

        // isEmpty treats both null and "" as missing. For example, t="" with type="c.m.n.m.c"
        // returns "c.m.n.m.c". The result may still be null or empty if "type" is also absent.
        if (TextUtils.isEmpty(notificationType)) {
            notificationType = extras.getString("type");
        }

        return notificationType;
    }

    @Nullable
    public static String getMessage(Bundle extras) {
        return extras == null ? null : extras.getString("message");
    }
}

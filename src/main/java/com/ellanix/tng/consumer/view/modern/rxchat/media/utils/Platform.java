package com.ellanix.tng.consumer.view.modern.rxchat.media.utils;

import android.os.Build;

public final class Platform {

    private Platform() {
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

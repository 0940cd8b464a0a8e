/*
 * Builds navigation extras by storing a PathSegment as a parcelable under
 * BUNDLE_KEY_NAVIGATION_DIRECTION. It reuses the given Bundle or creates one when that is null.
 */
package com.ellanix.tng.base.util;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ellanix.tng.base.navigation.omi.PathSegment;

public class BundleUtil {

    public static Bundle makeBundle(@Nullable Bundle extras, @Nullable PathSegment pathSegment) {
        if (extras == null) {
            extras = new Bundle();
        }

        // A null segment leaves the bundle unchanged.
        if (pathSegment != null) {
            extras.putParcelable("BUNDLE_KEY_NAVIGATION_DIRECTION", pathSegment);
        }
        return extras;
    }

    public static Bundle makeBundle(PathSegment pathSegment) {
        return makeBundle(new Bundle(), pathSegment);
    }
}

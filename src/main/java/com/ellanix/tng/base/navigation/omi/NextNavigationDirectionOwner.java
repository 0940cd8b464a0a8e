/*
 * Implemented by holders that expose their next direction, possibly null, and reparse their
 * session from a segment.
 */
package com.ellanix.tng.base.navigation.omi;

import android.support.annotation.Nullable;

public interface NextNavigationDirectionOwner {

    @Nullable
    NavigationDirection getNextNavigationDirection();

    void updateNavigationSession(PathSegment pathSegment, String compName);
}

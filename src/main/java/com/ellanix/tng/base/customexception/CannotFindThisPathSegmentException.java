/*
 * Checked app exception that carries the PathSegment that could not be found, so a handler can
 * read it back through getPathSegment; the one-argument form leaves the message unset.
 */
package com.ellanix.tng.base.customexception;

import com.ellanix.tng.base.navigation.omi.PathSegment;

public class CannotFindThisPathSegmentException extends BaseAppException {
    private PathSegment pathSegment;
    public CannotFindThisPathSegmentException(PathSegment pathSegment) {
        this.pathSegment = pathSegment;
    }

    public CannotFindThisPathSegmentException(String detailMessage, PathSegment pathSegment) {
        super(detailMessage);
        this.pathSegment = pathSegment;
    }

    public PathSegment getPathSegment() {
        return pathSegment;
    }
}

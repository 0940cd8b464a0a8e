/*
 * Works out, for one component, the next navigation step of the URI held by the shared
 * URLNavigator singleton, starting from a PathSegment passed in directly or carried in an Android
 * Bundle. Both parse factories create a session and pass the segment to parsePathSegment. That
 * method either asks the navigator for the step after the received segment or wraps the received
 * segment itself as a direction. The two tried-handle flags are only stored here and exposed
 * through chaining setters, for callers to mark which direction they have already handled.
 */
package com.ellanix.tng.base.navigation.omi;

import android.os.Bundle;

import com.ellanix.tng.base.customexception.CannotFindThisPathSegmentException;

import timber.log.Timber;

public class NavigationSession {
    /**
     * parseBundle reads the parcelable PathSegment under this key, so a sender must put it under
     * the same key.
     */
    public static final String BUNDLE_KEY_NAVIGATION_DIRECTION = "BUNDLE_KEY_NAVIGATION_DIRECTION";

    private URLNavigator navigator;

    private PathSegment pathSegmentReceived;//path segment received
    private NavigationDirection nextNavigationDirection;//next navigation direction

    //flags indicate if directions are handled,,avoid duplicate handling
    private boolean triedHandleCurrentNavigation;
    private boolean triedHandleNextNavigation;

    ////////////////////////////////////////////////////////////////////////////////
    /////////////////////// decode path segment received ///////////////////////////

    private NavigationSession(){
        // The navigator is a process-wide singleton, so every session sees the URI last digested
        // there; with no URI digested, each lookup yields a null direction.
        navigator= URLNavigator.getInstance();
    }

    public static NavigationSession parse(Bundle bundle, String compName) {
        NavigationSession navigationSession=new NavigationSession();
        navigationSession.parseBundle(bundle,compName);
        return navigationSession;
    }

    public static NavigationSession parse(PathSegment pathSegment,String compName){
        NavigationSession navigationSession=new NavigationSession();
        navigationSession.parsePathSegment(pathSegment, compName);
        return navigationSession;
    }

    private void parseBundle(Bundle bundle, String compName){
        // A null bundle, or one without the key, leaves both the received segment and the
        // direction null.
        if(bundle!=null)parsePathSegment((PathSegment) bundle.getParcelable(BUNDLE_KEY_NAVIGATION_DIRECTION), compName);
    }

    public void parsePathSegment(PathSegment segment, String compName){
        pathSegmentReceived = segment;
        Timber.d("retrieve Path segment: %s", pathSegmentReceived);
        // A null segment or null segment text skips all lookups, so nextNavigationDirection stays
        // null.
        if (pathSegmentReceived != null && pathSegmentReceived.getSegment() != null){
            // The match ignores case, so a received "Theme" matches component "theme" and the
            // session looks one stop further; for a segment meant for another component, the
            // received segment itself becomes the direction.
            if (pathSegmentReceived.getSegment().equalsIgnoreCase(compName)) {
                // The received segment ends the URI, so there is no further stop; an empty path
                // also counts as last here.
                if (navigator.isLastOne(pathSegmentReceived)){//if is last one in uri...
                    nextNavigationDirection =null;
                }else {
                    try {
                        nextNavigationDirection = navigator.getNextNavigationDirection(pathSegmentReceived);//get next navigation direction with navigator
                    } catch (CannotFindThisPathSegmentException e) {
                        // A segment not found in the digested URI is only printed, and the
                        // direction stays null.
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The navigator marks the direction as the last stop and attaches the query
                    // parameters only when this segment is the URI's final one.
                    nextNavigationDirection = navigator.getNavigationDirection(pathSegmentReceived);
                } catch (CannotFindThisPathSegmentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////// getter ///////////////////////////////////////////

    public PathSegment getPathSegmentReceived() {
        return pathSegmentReceived;
    }

    public NavigationDirection getNextNavigationDirection() {
        return nextNavigationDirection;
    }

    public PathSegment getNextNavigationDirectionPathSegment(){
       // Null-safe shortcut that returns null when there is no next direction.
       return nextNavigationDirection!=null?nextNavigationDirection.getNextStop():null;
    }

    public boolean isTriedHandleCurrentNavigation() {
        return triedHandleCurrentNavigation;
    }

    public NavigationSession setTriedHandleCurrentNavigation(boolean mTriedHandleCurrentNavigation) {
        this.triedHandleCurrentNavigation = mTriedHandleCurrentNavigation;
        return this;
    }

    public boolean isTriedHandleNextNavigation() {
        return triedHandleNextNavigation;
    }

    public NavigationSession setTriedHandleNextNavigation(boolean mTriedHandleNextNavigation) {
        this.triedHandleNextNavigation = mTriedHandleNextNavigation;
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// to string ///////////////////////////////////////////

    @Override
    public String toString() {
        return "NavigationSession{" +
                ", mPathSegmentReceived=" + pathSegmentReceived +
                ", mNextNavigationDirection=" + nextNavigationDirection +
                '}';
    }
}

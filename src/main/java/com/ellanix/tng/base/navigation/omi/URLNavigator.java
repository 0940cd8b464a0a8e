package com.ellanix.tng.base.navigation.omi;

import com.ellanix.tng.base.customexception.CannotFindThisPathSegmentException;

import java.util.HashMap;

/**
 * Process-wide singleton holding the one digested OMILink that every session reads from.
 */
public class URLNavigator {
    private static URLNavigator instance;
    private OMILink link;
    private HashMap<String, Class> keyClassMap;

    private URLNavigator() {

    }

    public static URLNavigator getInstance() {
        // The holder class builds the instance on the first call; class initialization makes this
        // thread-safe.
        return URLNavigatorHolder.instance;
    }

    public HashMap<String, Class> getKeyClassMap() {
        return keyClassMap;
    }

    public URLNavigator setKeyClassMap(HashMap<String, Class> mKeyClassMap) {
        this.keyClassMap = mKeyClassMap;
        return this;
    }

    /**
     * the url for parsing
     *
     * @param url string url
     * @return this navigator
     */
    public URLNavigator digestOMIUrl(String url) {
        // Replaces the previous link; segments from the old one no longer match, so next-direction
        // lookups throw.
        link = OMILink.parseLink(url);
        return this;
    }

    /**
     * @return the first Navigation Direction in the digested uri;
     */
    public NavigationDirection getFirstNavigationDirection() {
        if (link != null) {
            PathSegment firstSegment = link.getFirstPathSegment();
            // For an empty path the stop is null but lastStop is true; parameters are attached
            // when the stop is the last one.
            boolean isLast = link.isLast(firstSegment);
            return new NavigationDirection(firstSegment, null).setLastStop(isLast)
                    .setParameters(isLast ? link.getParametersMap() : null);
        }
        return null;
    }

    /**
     * @param currentSegment the segment currently reached
     * @return return the next direction in the digested OMI URL
     * @throws CannotFindThisPathSegmentException if currentSegment is not in the digested url
     */
    public NavigationDirection getNextNavigationDirection(PathSegment currentSegment) throws CannotFindThisPathSegmentException {
        if (link != null) {
            PathSegment nextStop = link.getNextPathSegment(currentSegment);
            // Null once past the final segment.
            return nextStop != null ? createDirection(nextStop) : null;
        }
        return null;
    }

    private NavigationDirection createDirection(final PathSegment pathSegment) {
        NavigationDirection direction = null;
        if (link != null) {
            boolean isLast = link.isLast(pathSegment);
            direction = new NavigationDirection(pathSegment)
                    .setLastStop(isLast)
                    .setParameters(isLast ? link.getParametersMap() : null);
        }
        return direction;
    }

    public boolean isLastOne(PathSegment pathSegment) {
        return link == null ? false : link.isLast(pathSegment);
    }

    /**
     * @param pathSegment the segment to direct to
     * @return NavigationDirection
     * @throws CannotFindThisPathSegmentException
     */
    public NavigationDirection getNavigationDirection(final PathSegment pathSegment) throws CannotFindThisPathSegmentException {
        // The segment is not looked up, so nothing is thrown; a segment from another link gets
        // lastStop false unless the path is empty.
        return createDirection(pathSegment);
    }

    public void dispose() {
        // Until digestOMIUrl runs again, direction queries return null and isLastOne returns
        // false.
        link = null;
    }

    private static class URLNavigatorHolder {
        private static final URLNavigator instance = new URLNavigator();
    }

}

package com.ellanix.tng.base.navigation.omi;

import android.net.Uri;

import com.ellanix.tng.base.customexception.CannotFindThisPathSegmentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Each path segment becomes its own PathSegment with a UUID, so repeated names such as a/b/a stay
 * distinct.
 */
public class OMILink {
    private String link;//raw uri link

    //List of URL segments of uri
    //such as:
    /**
     * theme/showALlTheme/purchase?id=3&mid=101
     * will be split to
     * theme
     * showALlTheme
     * purchase
     */
    private List<PathSegment> pathSegments;
    private Uri uri;

    private OMILink() {

    }

    private OMILink setLink(String link) {
        this.link = link;
        this.uri = Uri.parse(link);
        // setUri rebuilds the list with fresh UUIDs, so segments from an earlier parse never match
        // this one.
        setUri(uri);
        return this;
    }

    private OMILink setUri(Uri uri) {
        this.uri = uri;
        List<String> strPathSegments = uri.getPathSegments();//getPathSegments() returns List of segment of the uri..
        pathSegments = new ArrayList<>();
        for (String segment : strPathSegments) {
            pathSegments.add(new PathSegment(segment));//add segment to the list
        }
        return this;
    }

    /**
     * @return the first path segment, or null if the uri has no path segments
     */
    public PathSegment getFirstPathSegment() {
        return pathSegments.size() == 0 ? null : pathSegments.get(0);
    }

    /**
     * @param pathSegment which need referring to
     * @return the segment behind the given pathSegment
     * @throws CannotFindThisPathSegmentException Throw a Exception specially for this parsing method
     */
    public PathSegment getNextPathSegment(PathSegment pathSegment) throws CannotFindThisPathSegmentException {
        // Matching uses UUID and text, not the name alone; a segment built elsewhere with the same
        // text gives -1.
        int argumentIndex = indexOf(pathSegment);//referring to the given pathSegment
        if (argumentIndex == -1)
            throw new CannotFindThisPathSegmentException(pathSegment);

        Timber.d("argumentIndex: %s", argumentIndex);

        PathSegment pathSegmentBehindArgument;
        // The final segment yields null instead of throwing.
        if (argumentIndex + 1 < pathSegments.size())
            pathSegmentBehindArgument = pathSegments.get(argumentIndex + 1);
        else
            pathSegmentBehindArgument = null;

        return pathSegmentBehindArgument;
    }

    int indexOf(PathSegment pathSegment){
        for (int i = 0; i < pathSegments.size(); i++) {
            PathSegment pathSegmentTemp = pathSegments.get(i);
            if (pathSegmentTemp.equals(pathSegment))
                return i;
        }
        return -1;
    }

    public boolean isLast(PathSegment pathSegment) {
        // A null list gives false; an empty path gives true for any argument, including null.
        return pathSegments == null ? false : pathSegments.size() == 0 ? true : pathSegments.get(pathSegments.size() - 1).equals(pathSegment);
    }

    /**
     * Raw strings from the Uri, not the PathSegment objects, so they carry no UUID.
     */
    List<String> getPathSegments() {
        return uri.getPathSegments();
    }

    public String getQuery() {
        return uri.getQuery();
    }

    /**
     * Repeated keys keep every value in order: ?id=3&id=4 gives id -> [3, 4].
     */
    public HashMap<String, List<String>> getParametersMap() {
        HashMap<String, List<String>> map = new HashMap<>();
        Set<String> parameterNames = uri.getQueryParameterNames();
        for (String key : parameterNames) {
            List<String> values = uri.getQueryParameters(key);
            map.put(key, values);
        }
        return map;
    }

    public static OMILink parseUri(Uri uri) {
        OMILink omiUrl = new OMILink();
        omiUrl.setUri(uri);
        return omiUrl;
    }

    public static OMILink parseLink(String link) {
        OMILink omiUrl = new OMILink();
        omiUrl.setLink(link);
        return omiUrl;
    }
}

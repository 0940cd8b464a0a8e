package com.ellanix.tng.base.navigation.omi;

import java.util.List;
import java.util.Map;

/**
 * One hop through a digested uri: the segment to go to next, whether it is the final one, and any
 * query parameters for it.
 */
public class NavigationDirection {

    private PathSegment nextStop;//next stop
    private Map<String, List<String>> parameters;//parameters from this stop to next stop...
    private boolean lastStop;

    public NavigationDirection(PathSegment nextStop) {
        this(nextStop, null);
    }

    public NavigationDirection(PathSegment nextStop, Map<String, List<String>> parameters) {
        this.nextStop = nextStop;
        // lastStop stays false until setLastStop is called; parameters may be null.
        this.parameters = parameters;
    }

    /**
     * Package-private and chained, so only code in this package can attach parameters or mark the
     * last stop.
     */
    NavigationDirection setParameters(Map<String, List<String>> parameters) {
        this.parameters = parameters;
        return this;
    }

    NavigationDirection setLastStop(boolean lastStop) {
        this.lastStop = lastStop;
        return this;
    }

    /**
     * To Decide if the nextStop is the end of this uri
     *
     * @return true if this last stop is the last stop in Uri
     */
    public boolean isLastStop() {
        return lastStop;
    }

    ////////////////////////////////////////////////////////////////////////////////
    ///////////////////// getter ///////////////////////////////////////////////////

    public PathSegment getNextStop() {
        return nextStop;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //////////////////////// to string ////////////////////////////////////////////

    @Override
    public String toString() {
        return "NavigationDirection{" +
                "nextStop=" + nextStop +
                ", lastStop=" + lastStop +
                ", parameters=" + parameters +
                '}';
    }
}

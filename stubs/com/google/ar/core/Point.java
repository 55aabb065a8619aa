// Stand-in for ARCore's Point: a simulated device, see README. A tracked point of the floor's
// point cloud, whose surface normal (the floor's) is known.
package com.google.ar.core;

public class Point implements Trackable {
    public enum OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

    Point() {
    }

    /**
     * Fixed here; ARCore may also report INITIALIZED_TO_IDENTITY.
     */
    public OrientationMode getOrientationMode() {
        return OrientationMode.ESTIMATED_SURFACE_NORMAL;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }
}

// Stand-in for ARCore's HitResult: a simulated device, see README.
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final Pose pose;

    HitResult(Trackable trackable, Pose pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return pose;
    }

    /**
     * Fixed-pose anchor here; ARCore anchors can move as tracking refines.
     */
    public Anchor createAnchor() {
        return new Anchor(pose);
    }
}

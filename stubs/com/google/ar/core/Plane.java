// Stand-in for ARCore's Plane: a simulated device, see README. The only plane is the 4 m floor.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    static final float HALF_SIZE = 2f;

    Plane() {
    }

    public Type getType() {
        return Type.HORIZONTAL_UPWARD_FACING;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /** Centered at the world origin with the world's axes, so local and world x, z agree. */
    public Pose getCenterPose() {
        return new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});
    }

    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.tx()) <= HALF_SIZE && Math.abs(pose.tz()) <= HALF_SIZE;
    }

    /** The square's corners as x, z pairs, counter-clockwise seen from above. */
    public FloatBuffer getPolygon() {
        float s = HALF_SIZE;
        return Frame.buffer(new float[]{-s, s, s, s, s, -s, -s, -s});
    }
}

// Stand-in for ARCore's Camera: a simulated device, see README. Fixed 1 m above the floor,
// looking straight down, with screen-up along world -z.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
    static final float FOV_Y = 60f;
    static final Pose POSE = new Pose(new float[]{0, 1, 0},
            new float[]{-0.70710678f, 0, 0, 0.70710678f});

    private final float aspect;

    Camera(float aspect) {
        this.aspect = aspect;
    }

    /**
     * Always TRACKING here; ARCore's camera can also report PAUSED or STOPPED.
     */
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Pose getDisplayOrientedPose() {
        return POSE;
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, FOV_Y, aspect, near, far);
    }

    public void getViewMatrix(float[] dest, int offset) {
        float[] m = new float[16];
        POSE.toMatrix(m, 0);
        Matrix.invertM(dest, offset, m, 0);
    }
}

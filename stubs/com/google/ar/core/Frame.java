// Stand-in for ARCore's Frame: a simulated device, see README.
package com.google.ar.core;

import android.opengl.Matrix;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class Frame {
    private final int width, height;
    private final Plane floor; // null until the floor is found
    private final boolean geometryChanged;
    private final long timestamp;
    private final Camera camera;

    Frame(int width, int height, Plane floor, boolean geometryChanged, long timestamp) {
        this.width = width;
        this.height = height;
        this.floor = floor;
        this.geometryChanged = geometryChanged;
        this.timestamp = timestamp;
        camera = new Camera(height > 0 ? (float) width / height : 1f);
    }

    static FloatBuffer buffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).rewind();
        return b;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return geometryChanged;
    }

    /** The straight-down camera image fills the display as it is, so coordinates are copied. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        for (int i = 0; i < uvCoords.limit(); i++) outUvCoords.put(i, uvCoords.get(i));
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate();
    }

    /**
     * Nothing here counts unreleased clouds, whereas ARCore throws ResourceExhaustedException when
     * too many are held.
     */
    public PointCloud acquirePointCloud() {
        return new PointCloud(timestamp);
    }

    public List<HitResult> hitTest(MotionEvent event) {
        return hitTest(event.getX(), event.getY());
    }

    /** Casts the ray through pixel (x, y) onto the floor and the tracked points on it. */
    List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (floor == null || width <= 0 || height <= 0) return hits;
        float tan = (float) Math.tan(Math.toRadians(Camera.FOV_Y / 2));
        float[] dir = {(2 * x / width - 1) * tan * width / height,
                (1 - 2 * y / height) * tan, -1, 0};
        float[] m = new float[16];
        float[] d = new float[4];
        Camera.POSE.toMatrix(m, 0);
        Matrix.multiplyMV(d, 0, m, 0, dir, 0);
        if (d[1] >= 0) return hits;
        float t = -m[13] / d[1];
        Pose pose = new Pose(new float[]{m[12] + t * d[0], 0, m[14] + t * d[2]},
                new float[]{0, 0, 0, 1});
        // A tap within 1 cm of a tracked point hits that point first, then the floor.
        FloatBuffer cloud = acquirePointCloud().getPoints();
        for (int i = 0; i < cloud.limit(); i += 4) {
            if (Math.hypot(cloud.get(i) - pose.tx(), cloud.get(i + 2) - pose.tz()) < 0.01) {
                hits.add(new HitResult(new Point(), new Pose(new float[]{cloud.get(i),
                        cloud.get(i + 1), cloud.get(i + 2)}, new float[]{0, 0, 0, 1})));
            }
        }
        if (floor.isPoseInPolygon(pose)) hits.add(new HitResult(floor, pose));
        return hits;
    }
}

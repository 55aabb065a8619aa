// Stand-in for ARCore's PointCloud: a simulated device, see README. A fixed grid on the floor.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class PointCloud {
    private final long timestamp;

    PointCloud(long timestamp) {
        this.timestamp = timestamp;
    }

    /** x, y, z, confidence per point: 3 x 5 points 0.2 m apart around the view's center. */
    public FloatBuffer getPoints() {
        float[] p = new float[15 * 4];
        for (int i = 0; i < 15; i++) {
            p[i * 4] = (i % 3 - 1) * 0.2f;
            p[i * 4 + 2] = (i / 3 - 2) * 0.2f;
            p[i * 4 + 3] = 0.8f;
        }
        return Frame.buffer(p);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Does nothing here, whereas ARCore frees the cloud's resources.
     */
    public void release() {
    }
}

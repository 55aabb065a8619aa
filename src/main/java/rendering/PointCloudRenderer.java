/*
 * update copies ARCore's latest points, four floats each, into one GPU buffer, and skips the
 * upload when the cloud's timestamp hasn't changed. draw renders them as fixed-size points with
 * the line shader, which reads only xyz. Both must run on the GL thread after init.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.content.Context;

import com.google.ar.core.PointCloud;

import java.nio.FloatBuffer;

/** Draws ARCore's feature points as cyan dots. */
public class PointCloudRenderer {
    private static final int BYTES_PER_POINT = 4 * 4;
    private static final float POINT_SIZE = 5f;

    private final float[] mvpMatrix = new float[16];
    private int program;
    private int vbo;
    private int numPoints;
    private long lastTimestamp = -1;

    public void init(Context context) {
        int[] buffers = new int[1];
        glGenBuffers(1, buffers, 0);
        vbo = buffers[0];
        program = ShaderUtil.createProgram(
                LineRenderer.VERTEX_SHADER, LineRenderer.FRAGMENT_SHADER, "a_Position");
    }

    /** Copies the points into the buffer, unless this cloud was uploaded already. */
    public void update(PointCloud pointCloud) {
        if (pointCloud.getTimestamp() == lastTimestamp) return;
        lastTimestamp = pointCloud.getTimestamp();
        FloatBuffer points = pointCloud.getPoints();
        // Four floats per point; e.g. a limit of 40 floats means 10 points.
        numPoints = points == null ? 0 : points.limit() / 4;
        // An empty cloud leaves the buffer untouched; draw then skips because numPoints is 0.
        if (numPoints == 0) return;
        // Rewound so glBufferData copies from the first point.
        points.position(0);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // The buffer is reallocated on each upload at exactly the cloud's size, 16 bytes per
        // point.
        glBufferData(GL_ARRAY_BUFFER, numPoints * BYTES_PER_POINT, points, GL_DYNAMIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        if (numPoints == 0) return;
        ShaderUtil.mvp(mvpMatrix, projectionMatrix, viewMatrix, null);
        glUseProgram(program);
        glUniformMatrix4fv(
                glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, mvpMatrix, 0);
        glUniform4f(glGetUniformLocation(program, "u_Color"),
                31f / 255f, 188f / 255f, 210f / 255f, 1f);
        glUniform1f(glGetUniformLocation(program, "u_PointSize"), POINT_SIZE);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        // Four components with a 16-byte stride; the shader ignores the fourth.
        glVertexAttribPointer(0, 4, GL_FLOAT, false, BYTES_PER_POINT, 0);
        glEnableVertexAttribArray(0);
        glDrawArrays(GL_POINTS, 0, numPoints);
        glDisableVertexAttribArray(0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }
}

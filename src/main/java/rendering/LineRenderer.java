/*
 * Holds two endpoints and a colour set by setPoints and setColor. draw projects them with
 * projection × view only, since the points are already in world coordinates, and emits one
 * GL_LINES segment. The shader sources are package-visible so that PointCloudRenderer reuses them.
 * init must run on the GL thread before draw.
 */
package rendering;

import static android.opengl.GLES20.*;


import java.nio.FloatBuffer;

/** Draws one coloured line segment in world space. */
public class LineRenderer {
    // Also used for the point cloud, whose fourth component (confidence) is ignored.
    static final String VERTEX_SHADER = """
            uniform mat4 u_ModelViewProjection;
            uniform float u_PointSize;
            attribute vec4 a_Position;
            void main() {
                gl_Position = u_ModelViewProjection * vec4(a_Position.xyz, 1.0);
                gl_PointSize = u_PointSize;
            }
            """;
    static final String FRAGMENT_SHADER = """
            precision mediump float;
            uniform vec4 u_Color;
            void main() {
                gl_FragColor = u_Color;
            }
            """;
    private static final float LINE_WIDTH = 5f;

    /**
     * Six floats: x, y, z of the first endpoint, then of the second.
     */
    private final FloatBuffer vertices = ShaderUtil.floatBuffer(new float[6]);
    /**
     * Opaque white until setColor is called.
     */
    private final float[] color = {1f, 1f, 1f, 1f};
    private final float[] mvpMatrix = new float[16];
    private int program;

    public void init() {
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER, "a_Position");
    }

    public void setPoints(float x1, float y1, float z1, float x2, float y2, float z2) {
        // clear sets the position to 0, so the six puts overwrite the previous segment.
        vertices.clear();
        vertices.put(x1).put(y1).put(z1).put(x2).put(y2).put(z2);
    }

    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        ShaderUtil.mvp(mvpMatrix, projectionMatrix, viewMatrix, null);
        glUseProgram(program);
        glUniformMatrix4fv(
                glGetUniformLocation(program, "u_ModelViewProjection"), 1, false, mvpMatrix, 0);
        glUniform4fv(glGetUniformLocation(program, "u_Color"), 1, color, 0);
        // GL clamps this to the device's supported line-width range.
        glLineWidth(LINE_WIDTH);
        // Rewound because setPoints leaves the position after the sixth float.
        vertices.position(0);
        // Three components per vertex; the shader supplies w = 1.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, vertices);
        glEnableVertexAttribArray(0);
        glDrawArrays(GL_LINES, 0, 2);
        glDisableVertexAttribArray(0);
    }
}

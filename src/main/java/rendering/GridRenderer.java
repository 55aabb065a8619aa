/*
 * drawPlanes sets blend, texture and depth-write state once, then handles every tracked plane. It
 * turns the plane's boundary polygon into a triangle fan around the plane centre and draws it with
 * the plane's centre pose as the model matrix. The polygon is in the plane's local x/z, and the
 * view is the inverse of the camera pose. One vertex buffer is reused across planes and frames and
 * grows when a polygon doesn't fit. init must have run on the GL thread first.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.Matrix;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collection;

/** Draws each tracked plane's polygon covered with a repeating grid texture. */
public class GridRenderer {
    private static final String VERTEX_SHADER = """
            uniform mat4 u_ModelViewProjection;
            attribute vec2 a_Position; // x, z in the plane's local frame
            varying vec2 v_TexCoord;
            void main() {
                v_TexCoord = a_Position * 4.0; // one texture repeat per 25 cm
                gl_Position = u_ModelViewProjection * vec4(a_Position.x, 0.0, a_Position.y, 1.0);
            }
            """;
    private static final String FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_Texture;
            varying vec2 v_TexCoord;
            void main() {
                vec4 color = texture2D(u_Texture, v_TexCoord);
                gl_FragColor = vec4(color.rgb, color.a * 0.7);
            }
            """;

    private final float[] viewMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    /**
     * Room for 32 x/z pairs at first; replaced by a larger buffer when a polygon needs more.
     */
    private FloatBuffer vertices = ShaderUtil.floatBuffer(new float[64]);
    private int program;
    private int textureId;

    public void init(Context context, String textureAssetName) throws IOException {
        textureId = ShaderUtil.loadTexture(context, textureAssetName, GL_REPEAT);
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER, "a_Position");
    }

    public void drawPlanes(
            Collection<Plane> allPlanes, Pose cameraPose, float[] cameraPerspective) {
        cameraPose.toMatrix(modelMatrix, 0); // used as scratch until the first plane
        // The view matrix is the inverse of the camera's world pose.
        Matrix.invertM(viewMatrix, 0, modelMatrix, 0);

        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(glGetUniformLocation(program, "u_Texture"), 0);
        int mvpUniform = glGetUniformLocation(program, "u_ModelViewProjection");
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glDepthMask(false); // overlapping planes must not hide each other
        glEnableVertexAttribArray(0);

        for (Plane plane : allPlanes) {
            FloatBuffer polygon = plane.getPolygon();
            // Skips untracked planes and polygons under three points (6 floats), which cannot form
            // a triangle.
            if (plane.getTrackingState() != TrackingState.TRACKING
                    || polygon == null || polygon.limit() < 6) {
                continue;
            }
            int count = fillFan(polygon);
            plane.getCenterPose().toMatrix(modelMatrix, 0);
            // The polygon's local x/z become model-space x, 0, z in the shader, then pass through
            // the plane pose, view and projection.
            ShaderUtil.mvp(mvpMatrix, cameraPerspective, viewMatrix, modelMatrix);
            glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
            glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, vertices);
            glDrawArrays(GL_TRIANGLE_FAN, 0, count);
        }

        glDisableVertexAttribArray(0);
        glDepthMask(true);
        // State is left blend-off and depth-write-on even when every plane was skipped.
        glDisable(GL_BLEND);
    }

    /** Writes the centre, the polygon and its first point again; returns the vertex count. */
    private int fillFan(FloatBuffer polygon) {
        // Rounds the float count down to even, so a trailing single value is dropped; e.g. 9
        // becomes 8.
        int floats = polygon.limit() / 2 * 2;
        // Needs floats + 4: two for the centre (0,0) and two to repeat the first point, which
        // closes the fan.
        if (vertices.capacity() < floats + 4) {
            // Allocates twice the polygon plus 4, leaving headroom so slightly larger polygons
            // later don't reallocate.
            vertices = ShaderUtil.floatBuffer(new float[floats * 2 + 4]);
        }
        vertices.clear();
        // (0,0) is the plane centre in its local frame, the hub of the fan.
        vertices.put(0f).put(0f);
        for (int i = 0; i < floats; i++) {
            vertices.put(polygon.get(i));
        }
        vertices.put(polygon.get(0)).put(polygon.get(1)).flip();
        // Example: 4 points give 2 + 8 + 2 = 12 floats, so 6 vertices.
        return vertices.limit() / 2;
    }
}

/*
 * Places a bitmap label on a small quad between two world points. setTexture uploads the bitmap,
 * and updateModelMatrix builds a frame whose columns are the label's axes, scaled to its size,
 * from the segment, the plane type and the camera's view. The midpoint is lifted slightly along
 * the surface normal. draw renders the textured quad blended and without depth writes. init must
 * run on the GL thread before setTexture or draw.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.google.ar.core.Plane;

import java.nio.FloatBuffer;

/** Draws a measurement label bitmap on a small quad in world space. */
public class PlaneRenderer {
    private static final String VERTEX_SHADER = """
            uniform mat4 u_ModelViewProjection;
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                v_TexCoord = a_TexCoord;
                gl_Position = u_ModelViewProjection * a_Position;
            }
            """;
    private static final String FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_Texture;
            varying vec2 v_TexCoord;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
            """;

    // Unit quad in its x/y plane, facing +z, as a triangle strip; the bitmap's top row is v = 0.
    private static final float[] QUAD = {
            -0.5f, -0.5f, 0f, 0f, 1f,
            0.5f, -0.5f, 0f, 1f, 1f,
            -0.5f, 0.5f, 0f, 0f, 0f,
            0.5f, 0.5f, 0f, 1f, 0f,
    };
    private static final float WIDTH = 0.2f; // meters, matching the 128x32 label bitmap
    /**
     * With WIDTH this gives the 4:1 aspect of the label.
     */
    private static final float HEIGHT = 0.05f;
    private static final float OFFSET = 0.01f; // lift off the surface against z-fighting

    private final FloatBuffer quad = ShaderUtil.floatBuffer(QUAD);
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private int program;
    private int textureId;

    public PlaneRenderer() {
        Matrix.setIdentityM(modelMatrix, 0); // only the upper 3x4 part changes later
    }

    public void init() {
        textureId = ShaderUtil.createTexture(GL_TEXTURE_2D, GL_CLAMP_TO_EDGE);
        // Unbound right away; the texture stays empty until setTexture uploads a bitmap.
        glBindTexture(GL_TEXTURE_2D, 0);
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER,
                "a_Position", "a_TexCoord");
    }

    /** Uploads the label; the caller keeps ownership of the bitmap. */
    public void setTexture(Bitmap bitmap) {
        glBindTexture(GL_TEXTURE_2D, textureId);
        // Reallocates the texture at the bitmap's size and format on every call.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Centres the label between p1 and p2. On horizontal planes it lies on the surface with the
     * text along the segment, on vertical planes it stands upright facing the camera.
     */
    public void updateModelMatrix(
            float[] p1, float[] p2, Plane.Type planeType, float[] viewMatrix) {
        float[] x;
        float[] y;
        float[] z;
        if (planeType == Plane.Type.VERTICAL) {
            // The camera's backward axis is the third row of the view matrix; kept horizontal.
            z = normalize(new float[] {viewMatrix[2], 0f, viewMatrix[10]},
                    new float[] {0f, 0f, 1f});
            y = new float[] {0f, 1f, 0f};
            // x = y × z; with z = (0,0,1) this gives x = (1,0,0), a right-handed frame.
            x = cross(y, z);
        } else {
            // The normal points up for upward-facing planes and down for downward-facing ones.
            z = new float[] {0f, planeType == Plane.Type.HORIZONTAL_DOWNWARD_FACING ? -1f : 1f, 0f};
            // The segment direction is flattened to horizontal; +x is the fallback when the points
            // are equal or stacked vertically.
            x = normalize(new float[] {p2[0] - p1[0], 0f, p2[2] - p1[2]}, new float[] {1f, 0f, 0f});
            // Keep the text readable: it runs to the right as seen by the camera.
            if (viewMatrix[0] * x[0] + viewMatrix[4] * x[1] + viewMatrix[8] * x[2] < 0) {
                x[0] = -x[0];
                x[2] = -x[2];
            }
            // y = z × x keeps the frame right-handed; with z = (0,1,0) and x = (1,0,0), y =
            // (0,0,-1).
            y = cross(z, x);
        }
        // Columns 0–2 are the scaled axes and column 3 the translation; e.g. p1 = (0,0,0), p2 =
        // (1,0,0) on a floor puts the centre at (0.5, 0.01, 0).
        for (int i = 0; i < 3; i++) {
            modelMatrix[i] = x[i] * WIDTH;
            modelMatrix[4 + i] = y[i] * HEIGHT;
            modelMatrix[8 + i] = z[i];
            modelMatrix[12 + i] = (p1[i] + p2[i]) / 2f + z[i] * OFFSET;
        }
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix) {
        ShaderUtil.mvp(mvpMatrix, projectionMatrix, viewMatrix, modelMatrix);
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(glGetUniformLocation(program, "u_Texture"), 0);
        glUniformMatrix4fv(glGetUniformLocation(program, "u_ModelViewProjection"),
                1, false, mvpMatrix, 0);
        quad.position(0);
        // Stride is 20 bytes (5 floats); the buffer position chosen before each call selects the
        // position (float 0) or tex coord (float 3) start.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 5 * 4, quad);
        quad.position(3);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 5 * 4, quad);
        quad.position(0);
        glEnableVertexAttribArray(0);
        glEnableVertexAttribArray(1);

        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // Without depth writes, the label's transparent pixels don't hide what is drawn after it.
        glDepthMask(false);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDepthMask(true);
        glDisable(GL_BLEND);

        glDisableVertexAttribArray(0);
        glDisableVertexAttribArray(1);
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {
                a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Normalizes v in place, or returns fallback when v is (nearly) zero. */
    private static float[] normalize(float[] v, float[] fallback) {
        float length = Matrix.length(v[0], v[1], v[2]);
        // Example: (3,0,4) has length 5 and becomes (0.6,0,0.8).
        if (length < 1e-6f) return fallback;
        for (int i = 0; i < 3; i++) v[i] /= length;
        return v;
    }
}

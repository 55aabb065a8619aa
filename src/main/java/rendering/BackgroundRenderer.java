/*
 * init, run on the GL thread, creates the external texture that ARCore fills with camera frames,
 * and the program. draw then renders that texture each frame. The texture coordinates start as a
 * copy of the display UVs and are rewritten only when ARCore reports a display-geometry change, so
 * they carry over between frames. Depth test and depth writes are turned off for the draw and
 * switched back on afterwards.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLES11Ext;

import com.google.ar.core.Frame;

import java.nio.FloatBuffer;

/** Draws the camera image, an external OES texture filled by ARCore, as a full-screen quad. */
public class BackgroundRenderer {
    private static final String VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
            """;
    private static final String FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES u_Texture;
            varying vec2 v_TexCoord;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
            """;

    // Triangle strip in normalized device coordinates, and the matching display UVs
    // (origin at the top left of the screen).
    private static final float[] QUAD_COORDS = {-1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f};
    private static final float[] QUAD_UVS = {0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final FloatBuffer quadCoords = ShaderUtil.floatBuffer(QUAD_COORDS);
    private final FloatBuffer quadUvs = ShaderUtil.floatBuffer(QUAD_UVS);
    /**
     * Starts equal to the display UVs, so the texture maps one-to-one until the first geometry
     * change overwrites it.
     */
    private final FloatBuffer quadTexCoords = ShaderUtil.floatBuffer(QUAD_UVS);
    /**
     * -1 until init has run.
     */
    private int textureId = -1;
    private int program;

    public int getTextureId() {
        return textureId;
    }

    public void init(Context context) {
        textureId = ShaderUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_CLAMP_TO_EDGE);
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER,
                "a_Position", "a_TexCoord");
    }

    public void draw(Frame frame) {
        if (frame.hasDisplayGeometryChanged()) {
            // Map the screen corners to camera texture coordinates for the current rotation.
            quadUvs.position(0);
            // Both buffers are rewound because the transform works on their remaining elements.
            quadTexCoords.position(0);
            frame.transformDisplayUvCoords(quadUvs, quadTexCoords);
        }
        // Rewound because glVertexAttribPointer with a client buffer reads from its current
        // position.
        quadCoords.position(0);
        quadTexCoords.position(0);

        // The background is behind everything, so it neither tests nor writes depth.
        glDisable(GL_DEPTH_TEST);
        glDepthMask(false);
        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Points the sampler at unit 0, where the texture was just bound.
        glUniform1i(glGetUniformLocation(program, "u_Texture"), 0);
        // Locations 0 and 1 match the order a_Position, a_TexCoord given to createProgram.
        glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, quadCoords);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, quadTexCoords);
        glEnableVertexAttribArray(0);
        glEnableVertexAttribArray(1);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(0);
        glDisableVertexAttribArray(1);
        // Both are set back to enabled unconditionally, not to whatever they were before draw.
        glDepthMask(true);
        glEnable(GL_DEPTH_TEST);
    }
}

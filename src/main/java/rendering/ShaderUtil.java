/*
 * createProgram compiles both shaders, binds the listed attribute names to locations 0, 1, 2 and
 * so on in order, and links. This is why each renderer's attribute indices match its attribute
 * list. createTexture and loadTexture make textures with common parameters, floatBuffer makes the
 * direct buffers GL reads client-side, and mvp composes matrices as projection × view × model. All
 * GL calls need a current GL context on the calling thread.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL helpers of the renderers. Failures are only logged, never thrown, so a context
 * without a real GL driver (such as a unit test) keeps running.
 */
final class ShaderUtil {
    private static final String TAG = "ShaderUtil";

    /** Compiles and links a program; attribute i of the list gets location i. */
    static int createProgram(String vertexSource, String fragmentSource, String... attributes) {
        int vertexShader = compileShader(GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
        int program = glCreateProgram();
        glAttachShader(program, vertexShader);
        glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributes.length; i++) {
            // Must come before glLinkProgram, since bindings take effect only at link time.
            glBindAttribLocation(program, i, attributes[i]);
        }
        glLinkProgram(program);
        int[] status = new int[1];
        glGetProgramiv(program, GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Program link failed: " + glGetProgramInfoLog(program));
        }
        // The program keeps the shaders alive; deleting only flags them for release with it.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** Generates a texture, binds it to target and sets linear filtering and the wrap mode. */
    static int createTexture(int target, int wrapMode) {
        int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        // Left bound on return, so the caller can upload pixels without binding again.
        glBindTexture(target, textures[0]);
        glTexParameteri(target, GL_TEXTURE_WRAP_S, wrapMode);
        glTexParameteri(target, GL_TEXTURE_WRAP_T, wrapMode);
        // No mipmaps are generated, so a non-mipmap min filter is needed for the texture to be
        // complete.
        glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        return textures[0];
    }

    /** Decodes an image from the assets into a new 2D texture. */
    static int loadTexture(Context context, String assetName, int wrapMode) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getAssets().open(assetName)) {
            // decodeStream returns null for data it cannot decode, which becomes the IOException
            // below.
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode texture " + assetName);
        }
        int texture = createTexture(GL_TEXTURE_2D, wrapMode);
        // Uploads into the texture that createTexture left bound.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
        // The pixels now live in GL, so the bitmap's memory is released at once.
        bitmap.recycle();
        return texture;
    }

    /** A direct, native-ordered float buffer holding a copy of data. */
    static FloatBuffer floatBuffer(float[] data) {
        // Direct and in native byte order because GL reads the memory as it is; e.g. 8 floats take
        // 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position reset to 0 so the first GL read starts at element 0.
        buffer.put(data).position(0);
        return buffer;
    }

    /** Writes projection * view * model (model may be null for identity) into out. */
    static void mvp(float[] out, float[] projection, float[] view, float[] model) {
        if (model == null) {
            // Without a model, points are taken as already being in world space.
            Matrix.multiplyMM(out, 0, projection, 0, view, 0);
        } else {
            // A temporary array is needed because multiplyMM's result must not overlap its inputs.
            float[] modelView = new float[16];
            Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
            Matrix.multiplyMM(out, 0, projection, 0, modelView, 0);
        }
    }
}

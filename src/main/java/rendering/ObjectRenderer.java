/*
 * init loads an .obj asset and a texture and interleaves position, texture coordinate and normal
 * for each vertex into one static vertex buffer. It also builds a 16-bit index buffer and the
 * program. updateModelMatrix, setMaterialProperties and setBlendMode store state that later draws
 * use. draw multiplies the stored model by the caller's view and projection, turns the fixed light
 * direction into view space, and issues one indexed triangle draw. A draw before init has finished
 * does nothing.
 */
package rendering;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.Matrix;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** Draws a textured, lit .obj model from the assets. */
public class ObjectRenderer {
    /** Shadow blends by alpha and leaves the depth buffer untouched; null draws opaque. */
    public enum BlendMode { Shadow }

    private static final String VERTEX_SHADER = """
            uniform mat4 u_ModelView;
            uniform mat4 u_ModelViewProjection;
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            attribute vec3 a_Normal;
            varying vec3 v_ViewPosition;
            varying vec3 v_ViewNormal;
            varying vec2 v_TexCoord;
            void main() {
                v_ViewPosition = (u_ModelView * a_Position).xyz;
                v_ViewNormal = (u_ModelView * vec4(a_Normal, 0.0)).xyz;
                v_TexCoord = a_TexCoord;
                gl_Position = u_ModelViewProjection * a_Position;
            }
            """;
    private static final String FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D u_Texture;
            uniform vec4 u_Light; // view-space direction towards the light, intensity
            uniform vec4 u_Material; // ambient, diffuse, specular, specular power
            varying vec3 v_ViewPosition;
            varying vec3 v_ViewNormal;
            varying vec2 v_TexCoord;
            void main() {
                vec4 color = texture2D(u_Texture, v_TexCoord);
                vec3 normal = normalize(v_ViewNormal);
                vec3 reflected = reflect(-u_Light.xyz, normal);
                float diffuse = u_Material.y * max(dot(normal, u_Light.xyz), 0.0);
                float specular = u_Material.z
                        * pow(max(dot(reflected, normalize(-v_ViewPosition)), 0.0), u_Material.w);
                vec3 lit = color.rgb * (u_Material.x + diffuse) + vec3(specular);
                gl_FragColor = vec4(lit * u_Light.w, color.a);
            }
            """;

    // Unit world-space direction towards the light: from above, slightly to the side.
    private static final float[] LIGHT_DIRECTION = {0.267f, 0.926f, 0.267f, 0f};
    private static final int FLOATS_PER_VERTEX = 8; // position 3, tex coord 2, normal 3

    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] light = new float[4];
    /**
     * Ambient 0.3, diffuse 1, specular 1, specular power 6, in the order the shader reads
     * u_Material.
     */
    private final float[] material = {0.3f, 1f, 1f, 6f};
    /**
     * Null by default, so the model draws opaque until setBlendMode is called.
     */
    private BlendMode blendMode;
    /**
     * Set only at the end of init, so a failure while loading leaves draw a no-op.
     */
    private boolean initialized;
    private int program;
    private int textureId;
    private int vertexBufferId;
    private int indexBufferId;
    /**
     * Number of shorts in the index buffer, three per triangle.
     */
    private int indexCount;

    public ObjectRenderer() {
        // Identity, so the model sits at the world origin unscaled until updateModelMatrix is
        // called.
        Matrix.setIdentityM(modelMatrix, 0);
    }

    public void init(Context context, String objAssetName, String textureAssetName)
            throws IOException {
        textureId = ShaderUtil.loadTexture(context, textureAssetName, GL_CLAMP_TO_EDGE);
        Obj obj;
        try (InputStream in = context.getAssets().open(objAssetName)) {
            // convertToRenderable triangulates faces and gives each vertex one index shared by
            // position, tex coord and normal, which a single index buffer needs.
            obj = ObjUtils.convertToRenderable(ObjReader.read(in));
        }
        FloatBuffer vertices = ObjData.getVertices(obj);
        // Bitmaps are uploaded top row first, so the OBJ's bottom-up v is flipped.
        FloatBuffer texCoords = ObjData.getTexCoords(obj, 2, true);
        FloatBuffer normals = ObjData.getNormals(obj);
        // Indices become 16-bit, matching GL_UNSIGNED_SHORT in draw.
        ShortBuffer indices = ObjData.convertToShortBuffer(ObjData.getFaceVertexIndices(obj, 3));
        indexCount = indices.limit();

        // Interleave; a model without tex coords or normals gets zeros for them.
        int vertexCount = vertices.limit() / 3;
        // Per vertex: x y z, u v, nx ny nz, which is 8 floats or 32 bytes.
        float[] data = new float[vertexCount * FLOATS_PER_VERTEX];
        for (int i = 0; i < vertexCount * 3; i++) {
            // Example: i = 4 is vertex 1's y, stored at 1*8 + 1 = 9, and its normal's y goes to 9
            // + 5 = 14.
            data[i / 3 * FLOATS_PER_VERTEX + i % 3] = vertices.get(i);
            if (i < normals.limit()) data[i / 3 * FLOATS_PER_VERTEX + 5 + i % 3] = normals.get(i);
        }
        // Capped at two per vertex; e.g. i = 3 is vertex 1's v, written at 1*8 + 3 + 1 = 12.
        for (int i = 0; i < Math.min(texCoords.limit(), vertexCount * 2); i++) {
            data[i / 2 * FLOATS_PER_VERTEX + 3 + i % 2] = texCoords.get(i);
        }

        int[] buffers = new int[2];
        glGenBuffers(2, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];
        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
        // Byte size: 4 per float.
        glBufferData(GL_ARRAY_BUFFER, data.length * 4,
                ShaderUtil.floatBuffer(data), GL_STATIC_DRAW);
        // Unbound after the upload so that other renderers' client-side attribute pointers aren't
        // read as offsets into this buffer.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        // Rewound so glBufferData copies the indices from the first one.
        indices.position(0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        // Two bytes per short index.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, indices, GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER,
                "a_Position", "a_TexCoord", "a_Normal");
        initialized = true;
    }

    /**
     * Values go straight to the shader: colour = tex × (ambient + diffuse × max(N·L, 0)) +
     * specular × max(R·V, 0)^power, all times the light intensity. With the defaults, a surface
     * facing the light without highlight gets tex × 1.3 × intensity.
     */
    public void setMaterialProperties(
            float ambient, float diffuse, float specular, float specularPower) {
        material[0] = ambient;
        material[1] = diffuse;
        material[2] = specular;
        material[3] = specularPower;
    }

    /** Null draws the model opaque. */
    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    /** Uses modelMatrix scaled uniformly by scaleFactor. */
    public void updateModelMatrix(float[] modelMatrix, float scaleFactor) {
        // Copies the caller's matrix scaled into this renderer's own; e.g. 0.5 halves the first
        // three columns and keeps the translation.
        Matrix.scaleM(this.modelMatrix, 0, modelMatrix, 0, scaleFactor, scaleFactor, scaleFactor);
    }

    public void draw(float[] viewMatrix, float[] projectionMatrix, float lightIntensity) {
        if (!initialized) return;
        // modelView is kept on its own because the shader needs it alone for view-space position
        // and normal.
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
        // The view matrix is a rigid motion, so the direction stays unit length.
        Matrix.multiplyMV(light, 0, viewMatrix, 0, LIGHT_DIRECTION, 0);
        // LIGHT_DIRECTION has w = 0, so the view's translation is ignored; slot 3 is then reused
        // for the intensity.
        light[3] = lightIntensity;

        glUseProgram(program);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(glGetUniformLocation(program, "u_Texture"), 0);
        glUniformMatrix4fv(glGetUniformLocation(program, "u_ModelView"),
                1, false, modelViewMatrix, 0);
        glUniformMatrix4fv(glGetUniformLocation(program, "u_ModelViewProjection"),
                1, false, mvpMatrix, 0);
        glUniform4fv(glGetUniformLocation(program, "u_Light"), 1, light, 0);
        glUniform4fv(glGetUniformLocation(program, "u_Material"), 1, material, 0);

        // 32 bytes per vertex; byte offsets 0, 12 and 20 select position, tex coord and normal.
        int stride = FLOATS_PER_VERTEX * 4;
        glBindBuffer(GL_ARRAY_BUFFER, vertexBufferId);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, stride, 3 * 4);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 5 * 4);
        for (int i = 0; i < 3; i++) glEnableVertexAttribArray(i);
        // Only a set mode enables blending; depth writes stay on for any mode except Shadow.
        if (blendMode != null) {
            glEnable(GL_BLEND);
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
            glDepthMask(blendMode != BlendMode.Shadow);
        }

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
        // Offset 0 into the bound index buffer, drawing the whole model in one call.
        glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        for (int i = 0; i < 3; i++) glDisableVertexAttribArray(i);
        // Blending off and depth writes on are restored whichever mode was used.
        glDisable(GL_BLEND);
        glDepthMask(true);
    }
}

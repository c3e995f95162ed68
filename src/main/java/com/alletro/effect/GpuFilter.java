/*
 * Builds and runs one GLES 2.0 program that draws a four-vertex triangle strip. A fixed vertex
 * shader passes positions and texture coordinates through. The fragment shader is assembled from
 * getFragmentHeader, getMainStart, getMainBody and getMainEnd, which subclasses override. The
 * header's GetRGB hides the input format, so bodies always see an RGBA textureOrgColor.
 * setNextFilter fuses an optional next ImageFilter into the same shader, and must be called before
 * onInit compiles it; that filter then follows this one through init, reset, destroy, pending
 * tasks and texture-unit setup in draw.
 */
package com.alletro.effect;

import android.opengl.GLES20;

import com.alletro.gl.util.TextureLoader;

import java.nio.FloatBuffer;

public class GpuFilter extends GlFilterBase {

    private int yTextureHandle;
    private int uvTextureHandle;

    /**
     * Its body is fused into this shader by setNextFilter; this filter initializes, resets and
     * destroys it.
     */
    protected ImageFilter nextFilter;

    protected int positionHandle;
    protected int textureCoordHandle;
    /**
     * -1 means no program; onDestroy deletes only a real handle and then restores -1.
     */
    protected int program = -1;

    /**
     * Only written by setEnabled and read by isEnabled in this class.
     */
    private boolean enabled = false;

    // 4115: YUV input (y_texture + uv_texture), 8193: BGRA input, 8209: RGBA input
    protected int type;

    public GpuFilter(int type) {
        // The fragment source starts as the empty string; onInit or setNextFilter fills it.
        super("attribute vec4 position;" +
                "attribute vec4 inputTextureCoordinate;" +
                "varying vec2 textureCoordinate;" +
                "void main() {" +
                "    gl_Position = position;" +
                "    textureCoordinate = inputTextureCoordinate.xy;" +
                "}", "");
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void onDestroy() {
        if (-1 != program)
            GLES20.glDeleteProgram(program);
        program = -1;

        // Also destroys the chained filter, unless takeNextFilter removed it first.
        if (null != nextFilter) {
            nextFilter.destroy();
            nextFilter = null;
        }
    }

    @Override
    protected void onInit() {
        // Builds the default shader only while fragmentShader still holds the constructor's empty
        // string, so a fused shader from setNextFilter is compiled instead.
        if ("" == fragmentShader)
            fragmentShader = getFragmentHeader() + getMainStart() + getMainBody() + getMainEnd();
        program = TextureLoader.loadProgram(vertexShader, fragmentShader);
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");

        yTextureHandle = GLES20.glGetUniformLocation(program, "y_texture");
        // Only the YUV header declares uv_texture, so its location is looked up only for type
        // 4115.
        if (4115 == type)
            uvTextureHandle = GLES20.glGetUniformLocation(program, "uv_texture");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();

        if (null != nextFilter) {
            // Passes this program's handle to the chained filter through setTextureId, then
            // initializes it.
            nextFilter.setTextureId(getProgram());
            nextFilter.init();
        }
    }

    @Override
    public void onReset() {
        // Resets the chained filter before this one.
        if (nextFilter != null)
            nextFilter.onReset();

        super.onReset();
    }

    /**
     * Detaches the filter without destroying it; the caller owns the returned filter, and this
     * filter's onDestroy no longer reaches it.
     */
    public ImageFilter takeNextFilter() {
        ImageFilter filter = nextFilter;
        nextFilter = null;
        return filter;
    }

    public ImageFilter getNextFilter() {
        return nextFilter;
    }

    public String getFragmentHeader() {
        String header;
        if (8193 == type) {
            header = "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor).bgra;" +
                    "}";
        }
        else if (8209 == type) {
            header = "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor);" +
                    "}";
        }
        else {
            // Any type other than 8193 and 8209 samples two planes: y from red of y_texture, u
            // from alpha and v from red of uv_texture, each centred by subtracting 0.5. Example: y
            // 0.5 with both uv samples at 0.5 gives u = v = 0 and grey (0.5, 0.5, 0.5, 1.0). Alpha
            // is always 1.0.
            header = "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "uniform sampler2D uv_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "     float y = texture2D(y_texture, Coor).r;" +
                    "     float u = texture2D(uv_texture, Coor).a-0.5;" +
                    "     float v = texture2D(uv_texture, Coor).r-0.5;" +
                    "     float r=y+1.13983*v;" +
                    "     float g=y-0.39465*u-0.58060*v;" +
                    "     float b=y+2.03211*u;" +
                    "     return vec4(r, g, b, 1.0);" +
                    "}";
        }
        return header;
    }

    public boolean isBgra() {
        return 8193 == type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isYuv() {
        return 4115 == type;
    }

    public int getProgram() {
        return program;
    }


    public void setNextFilter(ImageFilter nextFilter) {
        // nextFilter must be non-null. Its uniform declarations go right after this header, and
        // its body goes right after this filter's body inside the same main().
        String newFragShader = getFragmentHeader() +
                nextFilter.getUniformDecl() +
                getMainStart() +
                getMainBody() +
                nextFilter.getMainBody() +
                getMainEnd();
        // Only the source changes here; it takes effect when onInit compiles the program, so this
        // call must come before init.
        fragmentShader = newFragShader;

        // 替换时释放以前的filter
        if (null != this.nextFilter &&
                nextFilter != this.nextFilter) {
            // Destroys a previous, different filter; passing the same instance again keeps it.
            this.nextFilter.destroy();
        }

        this.nextFilter = nextFilter;
    }

    public void draw(int[] textures,
                     FloatBuffer vertices,
                     FloatBuffer textureCoordinates,
                     boolean secondPass) {
        if (!initialized)
            return;

        // Pending tasks of both filters run while this program is current.
        GLES20.glUseProgram(program);
        runPendingTasks();
        if (null != nextFilter)
            nextFilter.runPendingTasks();

        // Rewinds each buffer because glVertexAttribPointer reads from its current position. Each
        // vertex has two floats, and the strip uses four vertices.
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);

        textureCoordinates.position(0);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);

        // Texture units are taken from 0 upward in order: YUV binds textures[0] and then
        // textures[1], and other types bind textures[2]. An entry of -1 is skipped and takes no
        // unit.
        int nextTextureIndex = 0;
        if (4115 == type) {
            if (textures[0] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GLES20.glUniform1i(yTextureHandle, nextTextureIndex);
                nextTextureIndex++;
            }

            if (textures[1] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
                GLES20.glUniform1i(uvTextureHandle, nextTextureIndex);
                nextTextureIndex++;
            }
        }
        else {
            if (textures[2] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
                GLES20.glUniform1i(yTextureHandle, nextTextureIndex);
                nextTextureIndex++;
            }
        }

        // Each filter's adjustTextureIndex gets the next free unit after the inputs, this filter's
        // first and then the chained one's.
        nextTextureIndex = adjustTextureIndex(secondPass, nextTextureIndex);
        if (null != nextFilter)
            nextTextureIndex = nextFilter.adjustTextureIndex(secondPass, nextTextureIndex);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);

        // Steps back to the last used unit, calls the adjust methods in reverse order of setup,
        // then unbinds the inputs. Example: YUV with both planes and adjust calls that leave the
        // index unchanged: 2 becomes 1, unit 1 (uv) is unbound, then unit 0 (y).
        nextTextureIndex--;
        if (null != nextFilter)
            nextTextureIndex = nextFilter.adjustTexture(nextTextureIndex);
        nextTextureIndex = adjustTexture(nextTextureIndex);
        if (4115 == type) {
            if (textures[1] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                nextTextureIndex--;
            }
            if (textures[0] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
        else {
            if (textures[2] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nextTextureIndex);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }

        GLES20.glUseProgram(0);
    }

    /**
     * Does nothing without a chained filter; otherwise hands it the flip flag and size.
     */
    public void forwardParams(boolean flipped, int width, int height) {
        ImageFilter next;
        if (null != (next = nextFilter))
            next.setTextureState(flipped, width, height);
    }

    // main body
    public String getMainStart() {
        // Every body reads the input pixel as textureOrgColor, already converted to RGBA by
        // GetRGB.
        return "void main() {" +
                "vec4 textureOrgColor = GetRGB(textureCoordinate);";
    }

    public String getMainEnd() {
        return "}";
    }

    /**
     * The default body copies the input pixel unchanged.
     */
    public String getMainBody() {
        return "gl_FragColor = textureOrgColor;";
    }
}

/*
 * Draws a camera preview texture onto a quad with an OpenGL ES 2.0 program whose fragment shader
 * is built from overridable string parts: a global part that defines GetRGB for the colour format,
 * a part that samples the preview colour, a main part that writes gl_FragColor, and a closing
 * brace. Subclasses replace the main or global part to build effects. An optional
 * DecorateEffectFilter splices its own global and main parts into the same shader and shares the
 * program. In draw, preview textures take the lowest texture units, then the subclass and decorate
 * effect take the next units through onDrawArraysPre, and onDrawArraysPost gives them back in
 * reverse order.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * Opengl Es 2.0 filter base class
 * <p>
 * In fact, this is a quasi NO-op. It just draw the preview RGB texture to screen
 */
public class PreviewOnlyFilter extends GLFilterBase {
    /**
     * Positions are 2D, so each vertex takes two floats from the position buffer.
     */
    protected static final int COORDS_PER_VERTEX = 2;
    protected int mGLAttribPosition;
    protected int mGLAttribTextureCoordinate;
    /**
     * -1 means that no program exists; onDestroy deletes a program only when this differs from -1.
     */
    protected int mGLProgId = -1;
    /**
     * This filter owns the effect. It is destroyed when a different effect replaces it or when
     * this filter is destroyed, unless Detach hands it out first.
     */
    protected DecorateEffectFilter mDecorateEffect;

    private int mGLUniformTextureY;
    private int mGLUniformTextureUV;

    private static final String NO_FILTER_VERTEX_SHADER =
            "attribute vec4 position;"
                    + "attribute vec4 inputTextureCoordinate;"
                    + "varying vec2 textureCoordinate;"
                    + "void main() {"
                    + "    gl_Position = position;"
                    + "    textureCoordinate = inputTextureCoordinate.xy;"
                    + "}";

    /**
     * Only stored and reported here; nothing in this class reads it.
     */
    private boolean mIsDirty = false;
    protected int mColorFormat;

    public boolean IsDirty() {
        return mIsDirty;
    }

    public void SetDirty(boolean bDirty) {
        mIsDirty = bDirty;
    }

    public PreviewOnlyFilter(int nColorFormat) {
        super(NO_FILTER_VERTEX_SHADER, "");
        mColorFormat = nColorFormat;
    }

    public PreviewOnlyFilter(String vertexShaderCode, String fragmentShaderCode, int nColorFormat) {
        super(vertexShaderCode, fragmentShaderCode);
        mColorFormat = nColorFormat;
    }

    public PreviewOnlyFilter(String fragmentShaderCode, int nColorFormat) {
        this(NO_FILTER_VERTEX_SHADER, fragmentShaderCode, nColorFormat);
    }

    /**
     * Decorate effect such as sticker and watermark
     * <p>
     * This method should be called before create opengl program
     */
    public void SetDecorateEffect(DecorateEffectFilter pDecorateEffect) {
        // The decorate effect's global declarations follow this filter's, so they come after
        // GetRGB and textureCoordinate. Its main part runs after this filter's main part, inside
        // the same main function, so it sees the colour already written.
        mFragmentShader = GetFragmentGlobalPart() +
                pDecorateEffect.GetFragmentGlobalPart() +
                GetFragmentColorPart() +
                GetFragmentMainPart() +
                pDecorateEffect.GetFragmentMainPart() +
                GetFragmentEndPart();
        // Replacing the effect with a different object destroys the old one; setting the same
        // object again keeps it alive.
        if (null != mDecorateEffect && pDecorateEffect != mDecorateEffect) {
            mDecorateEffect.destroy();
        }
        mDecorateEffect = pDecorateEffect;
    }

    public DecorateEffectFilter GetDecorateEffect() {
        return mDecorateEffect;
    }

    /**
     * Returns the effect and clears the field without destroying it, so the caller now owns it and
     * onDestroy no longer touches it.
     */
    public DecorateEffectFilter Detach() {
        DecorateEffectFilter ret;
        ret = mDecorateEffect;
        mDecorateEffect = null;
        return ret;
    }

    /**
     * Exposed to subclass so that continuous filter can be built this way
     */
    public String GetFragmentGlobalPart() {
        // Each branch defines GetRGB so later parts sample a colour the same way whatever the
        // input: 8209 reads y_texture as it is, 8193 swaps red and blue with .bgra, and any other
        // value converts a Y plane and a UV plane to RGB.
        if (8209 == mColorFormat) {
            return "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor);" +
                    "}";
        } else if (8193 == mColorFormat) {
            return "precision mediump float;" +
                    "varying highp vec2 textureCoordinate;" +
                    "uniform sampler2D y_texture;" +
                    "vec4 GetRGB(vec2 Coor){" +
                    "\treturn texture2D(y_texture, Coor).bgra;" +
                    "}";
        } else {
            // U is read from the alpha channel and V from the red channel of uv_texture, and both
            // are centred by subtracting 0.5; the result is opaque. Example: y 0.5, u 0, v 0.1
            // gives r 0.614, g about 0.442, b 0.5.
            return "precision mediump float;" +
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
    }

    /**
     * Opens main and leaves textureOrgColor in scope for every main part that follows.
     */
    public String GetFragmentColorPart() {
        return "void main() {" +
                "vec4 textureOrgColor = GetRGB(textureCoordinate);";
    }

    public String GetFragmentMainPart() {
        return "gl_FragColor = textureOrgColor;";
    }

    public String GetFragmentEndPart() {
        return "}";
    }

    @Override
    protected void onInit() {
        if ("" == mFragmentShader) {
            mFragmentShader = GetFragmentGlobalPart() +
                    GetFragmentColorPart() +
                    GetFragmentMainPart() +
                    GetFragmentEndPart();
        }
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        // The attribute and uniform names must match those in the shaders, or these lookups return
        // -1.
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");

        /**
         * Y texture ID
         * 'y_texture' should equal to sampler name in Fragment Shader
         */
        mGLUniformTextureY = GLES20.glGetUniformLocation(mGLProgId, "y_texture");

        if (4115 == mColorFormat) {
            // The UV sampler location is fetched only for format 4115, the only format for which
            // draw binds two preview textures.
            mGLUniformTextureUV = GLES20.glGetUniformLocation(mGLProgId, "uv_texture");
        }
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // The decorate effect works on this filter's program rather than on its own, so it
        // receives the program id before its init runs.
        if (null != mDecorateEffect) {
            mDecorateEffect.SetProgID(getProgram());
            mDecorateEffect.init();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the program only if one was created, then resets the id so that a second destroy
        // makes no GL call.
        if (-1 != mGLProgId) {
            GLES20.glDeleteProgram(mGLProgId);
        }
        mGLProgId = -1;

        if (null != mDecorateEffect) {
            mDecorateEffect.destroy();
            mDecorateEffect = null;
        }
    }

    @Override
    public void releaseNonUIRelativeRC() {
        // The decorate effect's resources are released before this filter's own.
        if (null != mDecorateEffect) {
            mDecorateEffect.releaseNonUIRelativeRC();
        }
        super.releaseNonUIRelativeRC();
    }

    @Override
    public void draw(int[] nPreviewTextureId,
                     FloatBuffer GLPrviewCubeBuffer, FloatBuffer GLPreviewTextureCordsBuffer,
                     boolean b2ndPass) {
        // Drawing before initialization would use an unset program and unset locations, so the
        // frame is skipped.
        if (!mIsInitialized) {
            return;
        }

        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run after the program is bound, so any uniform they set goes to this
        // program.
        runPendingOnDrawTasks();
        if (null != mDecorateEffect) {
            mDecorateEffect.runPendingOnDrawTasks();
        }

        // Set Vertex
        GLPrviewCubeBuffer.position(0);
        // Both buffers are rewound to 0 first because GL reads vertex data from the buffer's
        // current position.
        GLES20.glVertexAttribPointer(mGLAttribPosition, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false, 0, GLPrviewCubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);

        // Set texture coordinates
        GLPreviewTextureCordsBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, GLPreviewTextureCordsBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        // Provide active texture units to the fragment shaders
        // Note: texture unit index n is GL_TEXTURE0 + n
        int nTextureIndexAvailable = 0;
        // nTextureIndexAvailable holds the next free texture unit. For format 4115, slot 0 of the
        // id array holds the Y texture and slot 1 the UV texture; other formats use slot 2. An id
        // of -1 is skipped and takes no unit.
        if (4115 == mColorFormat) {
            /**
             * Y and UV planes in separate textures
             */
            if (-1 != nPreviewTextureId[0]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nPreviewTextureId[0]);
                GLES20.glUniform1i(mGLUniformTextureY, nTextureIndexAvailable);
                nTextureIndexAvailable++;
            }

            if (-1 != nPreviewTextureId[1]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nPreviewTextureId[1]);
                GLES20.glUniform1i(mGLUniformTextureUV, nTextureIndexAvailable);
                nTextureIndexAvailable++;
            }
        } else {
            /**
             * Y: RGBA
             */
            if (-1 != nPreviewTextureId[2]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nPreviewTextureId[2]);
                GLES20.glUniform1i(mGLUniformTextureY, nTextureIndexAvailable);
                nTextureIndexAvailable++;
            }
        }

        // Let subclasses and the decorate effect bind their own textures
        nTextureIndexAvailable = onDrawArraysPre(b2ndPass, nTextureIndexAvailable);
        // Example: YUV input with both ids valid leaves the counter at 2; a TwoTextureFilter
        // subclass binds its image to unit 2 and returns 3, and a decorate effect would then start
        // from 3.
        if (null != mDecorateEffect) {
            nTextureIndexAvailable = mDecorateEffect.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);
        }

        // The quad is drawn as a four-vertex triangle strip, so both buffers must hold at least
        // four vertex entries.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

        // DE-ACTIVE TEXTURES
        nTextureIndexAvailable--;
        // After the decrement the counter names the highest unit in use. Unbinding goes from the
        // top down: decorate effect, then subclass, then preview textures, each step lowering the
        // counter by one. In the example above it goes 2, then 1 after the subclass, then UV on 1
        // and Y on 0.
        if (null != mDecorateEffect) {
            nTextureIndexAvailable = mDecorateEffect.onDrawArraysPost(nTextureIndexAvailable);
        }
        nTextureIndexAvailable = onDrawArraysPost(nTextureIndexAvailable);

        if (4115 == mColorFormat) {
            if (-1 != nPreviewTextureId[1]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                nTextureIndexAvailable--;
            }

            if (-1 != nPreviewTextureId[0]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                nTextureIndexAvailable--;
            }
        } else {
            if (-1 != nPreviewTextureId[2]) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                nTextureIndexAvailable--;
            }
        }
        // Leaves no program bound, so later GL work does not draw with this one.
        GLES20.glUseProgram(0);
    }

    public void onOutputSizeChanged(final int width, final int height) {
    }

    public void SetProgID(int nGLProgId) {
        // Overwrites the id that draw uses and that onDestroy deletes.
        mGLProgId = nGLProgId;
    }

    @Override
    public int getProgram() {
        return mGLProgId;
    }

    @Override
    public void adjustImageScaling(boolean bFlipHorizontal, int nWidth, int nHeight) {
        // Only the decorate effect reacts to scaling; this filter's own quad is left unchanged.
        if (null != mDecorateEffect) {
            mDecorateEffect.adjustImageScaling(bFlipHorizontal, nWidth, nHeight);
        }
    }

    public boolean IsBGR() {
        return (8193 == mColorFormat);
    }

    public boolean IsYUV() {
        return (4115 == mColorFormat);
    }
}

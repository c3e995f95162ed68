/*
 * Base for decorating filters whose fragment shader is built as text from three pieces: global
 * declarations, the start of main that copies the u_texture sample into gl_FragColor, and a
 * closing brace. Subclasses override the first two to add uniforms and extra steps. The GL program
 * id is set from outside, and draw, onInit and onDestroy do nothing at this level.
 */
package com.alletro.render.openglfilters;

import java.nio.FloatBuffer;

public class DecorateEffectFilter extends GLFilterBase {
    protected   boolean mFlipHorizontal = false;
    protected   boolean mReleaseUIRelativeRCOnly = false;
    protected int mGLProgId = -1;
    protected int mWidth = 640;
    protected int mHeight = 480;

    public DecorateEffectFilter() {
        super("", "");
    }

    protected  void onInit() {;}
    protected  void onDestroy() {;}

    public  void setReleaseUIRelativeRCOnly(boolean  bReleaseUIRelativeRCOnly) {
        mReleaseUIRelativeRCOnly = bReleaseUIRelativeRCOnly;
    }

    public String GetFragmentGlobalPart() {
        return "" +
                "varying highp vec2 textureCoordinate;" +
                "uniform sampler2D u_texture;";
    }

    /**
     * Leaves main open so that later text can still change gl_FragColor.
     */
    public String GetFragmentMainPart() {
        return "" +
                "void main() { " +
                "    gl_FragColor = texture2D(u_texture, textureCoordinate);";
    }

    public String GetFragmentEndPart() {
        return "}";
    }

    public  void draw(
            final int[] nPreviewTextureId,
            final FloatBuffer GLPrviewCubeBuffer,
            final FloatBuffer GLPreviewTextureCordsBuffer,
            boolean b2ndPass) {;}

    public void SetProgID(final int nGLProgId) {
        mGLProgId = nGLProgId;
    }

    public void adjustImageScaling(boolean  bFlipHorizontal, int nWidth, int nHeight) {
        mFlipHorizontal = bFlipHorizontal;
        mWidth = nWidth;
        mHeight = nHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }

    public void setFlipHorizontal(boolean  bFlipHorizontal) {
        mFlipHorizontal = bFlipHorizontal;
    }

    public boolean isFlipHorizontal() {
        return  mFlipHorizontal;
    }
}

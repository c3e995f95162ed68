/*
 * Overlays up to four small icon images on a frame inside a fragment shader, using a mask texture
 * to pick which icons may cover each pixel and a lookup texture to give each icon's position, size
 * and opacity. The Java side supplies shader text in pieces: a declarations part, and a body part
 * that starts from an existing gl_FragColor. It also holds one complete standalone shader string,
 * while the GL program id comes in through the constructor. Alongside the shader text the class
 * keeps resize state: adjustImageScaling records the width ratio between successive sizes, and
 * beforeDestroy flags shutdown and waits briefly for mThread, while onInit clears that flag.
 */
package com.alletro.render.openglfilters;

public class AnimationFilter extends DecorateEffectFilter {

    /**
     * Complete standalone shader doing the same overlay as ANIM_FRAGMENT_SHADER below, but
     * declaring textureCoordinate and u_texture itself and starting from the u_texture sample. In
     * each branch a pixel inside the icon's square, edges included, maps to icon coordinates (p -
     * corner) / size in 0..1. The icon colour is then mixed in with weight icon alpha times the
     * table's blue value, and the frame's own alpha is kept. A mask channel of 0 means no icon, so
     * row 0 of the table is never read.
     */
    private static final String NEW_EFFECT_FILTER_FRAGMENT_SHADER = "" +
            "precision mediump float;" +
            "varying highp vec2 textureCoordinate;" +

            "uniform sampler2D u_texture;" +
            "uniform sampler2D inputImageTextureIcon;" +
            "uniform sampler2D inputTextureMask;" +
            "uniform sampler2D inputTextureAnims;" +
            "uniform lowp float sizeTotalAnim;" +
            "uniform lowp float ImageWidth;" +
            "uniform lowp float ImageHeight;" +

            "void main() {" +
            "    vec4 orgColor = texture2D(u_texture, textureCoordinate);"+

            "    lowp vec4 rectIcon1;" +
            "    highp vec2 pos;" +
            "    vec2 inPont;" +
            "    inPont.x = textureCoordinate.x * ImageWidth/255.0;" +
            "    inPont.y = textureCoordinate.y * ImageHeight/255.0;" +

            "    vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);"+
            "    if (MaskColor.r !=0.0){"+
            "        pos.x = 0.25;"+
            "        pos.y = (MaskColor.r*255.0+0.5)/sizeTotalAnim;"+

            "        highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "        rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "        rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "        pos.x = 0.75;" +
            "        highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "        float size = size_alpha.r*256.0+size_alpha.g;"+
            "        float alpha = size_alpha.b;"+

            "        rectIcon1.z = rectIcon1.x+size;"+
            "        rectIcon1.w = rectIcon1.y+size;"+

            "        if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "            pos.x = (inPont.x-rectIcon1.x)/size;"+
            "            pos.y = (inPont.y-rectIcon1.y)/size;"+

            "            lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "            orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "        }"+
            "    }"+

            "    if (MaskColor.g !=0.0){"+
            "        pos.x = 0.25;"+
            "        pos.y = (MaskColor.g*255.0+0.5)/sizeTotalAnim;"+

            "        highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "        rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "        rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "        pos.x = 0.75;" +
            "        highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "        float size = size_alpha.r*256.0+size_alpha.g;"+
            "        float alpha = size_alpha.b;"+

            "        rectIcon1.z = rectIcon1.x+size;"+
            "        rectIcon1.w = rectIcon1.y+size;"+

            "        if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "            pos.x = (inPont.x-rectIcon1.x)/size;"+
            "            pos.y = (inPont.y-rectIcon1.y)/size;"+

            "            lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "            orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "        }"+
            "    }"+

            "    if (MaskColor.b !=0.0){"+
            "        pos.x = 0.25;"+
            "        pos.y = (MaskColor.b*255.0+0.5)/sizeTotalAnim;"+

            "        highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "        rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "        rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "        pos.x = 0.75;" +
            "        highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "        float size = size_alpha.r*256.0+size_alpha.g;"+
            "        float alpha = size_alpha.b;"+

            "        rectIcon1.z = rectIcon1.x+size;"+
            "        rectIcon1.w = rectIcon1.y+size;"+

            "        if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "            pos.x = (inPont.x-rectIcon1.x)/size;"+
            "            pos.y = (inPont.y-rectIcon1.y)/size;"+

            "            lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "            orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "        }"+
            "    }"+

            "    if (MaskColor.a !=0.0){"+
            "        pos.x = 0.25;"+
            "        pos.y = (MaskColor.a*255.0+0.5)/sizeTotalAnim;"+

            "        highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "        rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "        rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "        pos.x = 0.75;" +
            "        highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "        float size = size_alpha.r*256.0+size_alpha.g;"+
            "        float alpha = size_alpha.b;"+

            "        rectIcon1.z = rectIcon1.x+size;"+
            "        rectIcon1.w = rectIcon1.y+size;"+

            "        if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "            pos.x = (inPont.x-rectIcon1.x)/size;"+
            "            pos.y = (inPont.y-rectIcon1.y)/size;"+

            "            lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "            orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "        }"+
            "    }"+

            "    gl_FragColor = orgColor;"+
            "}";

    /**
     * Declares neither textureCoordinate nor u_texture, which the body reads, so the assembled
     * shader must get those from elsewhere, for example the declarations in DecorateEffectFilter's
     * global part.
     */
    public final String GLOBAL_FRAGMENT_SHADER = "" +
            "uniform sampler2D inputImageTextureIcon;" +
            "uniform sampler2D inputTextureMask;" +
            "uniform sampler2D inputTextureAnims;" +
            "uniform highp float sizeTotalAnim;" +
            "uniform highp float ImageWidth;" +
            "uniform highp float ImageHeight;";

    /**
     * For each nonzero mask channel, in the order r, g, b, a, the byte value v picks row (v + 0.5)
     * / sizeTotalAnim of inputTextureAnims. The texel at x 0.25 gives the icon's top-left corner
     * as byte pairs (hi*256 + lo) / 255, and the one at x 0.75 gives the side length the same way
     * and the opacity in blue. Pixel coordinates are also divided by 255, so both sides compare in
     * pixels: an icon at x=300 stores bytes 1 and 44, giving 300/255, and texture x 0.5 of a
     * 640-wide image gives 320/255. Later channels paint over earlier ones.
     */
    public final String ANIM_FRAGMENT_SHADER = "" +
            "vec4 orgColor = gl_FragColor;"+

            "highp vec4 rectIcon1;" +
            "highp vec2 pos;" +
            "vec2 inPont;" +
            "inPont.x = textureCoordinate.x * ImageWidth/255.0;" +
            "inPont.y = textureCoordinate.y * ImageHeight/255.0;" +

            "vec4 MaskColor = texture2D(inputTextureMask, textureCoordinate);"+
            "if (MaskColor.r !=0.0){"+
            "    pos.x = 0.25;"+
            "    pos.y = (MaskColor.r*255.0+0.5)/sizeTotalAnim;"+

            "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "    rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "    rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "    pos.x = 0.75;" +
            "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "    float size = size_alpha.r*256.0+size_alpha.g;"+
            "    float alpha = size_alpha.b;"+

            "    rectIcon1.z = rectIcon1.x+size;"+
            "    rectIcon1.w = rectIcon1.y+size;"+

            "    if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "        pos.x = (inPont.x-rectIcon1.x)/size;"+
            "        pos.y = (inPont.y-rectIcon1.y)/size;"+

            "        lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "        orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "    }"+
            "}"+

            "if (MaskColor.g !=0.0){"+
            "    pos.x = 0.25;"+
            "    pos.y = (MaskColor.g*255.0+0.5)/sizeTotalAnim;"+

            "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "    rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "    rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "    pos.x = 0.75;" +
            "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "    float size = size_alpha.r*256.0+size_alpha.g;"+
            "    float alpha = size_alpha.b;"+

            "    rectIcon1.z = rectIcon1.x+size;"+
            "    rectIcon1.w = rectIcon1.y+size;"+

            "    if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "        pos.x = (inPont.x-rectIcon1.x)/size;"+
            "        pos.y = (inPont.y-rectIcon1.y)/size;"+

            "        lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "        orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "    }"+
            "}"+

            "if (MaskColor.b !=0.0){"+
            "    pos.x = 0.25;"+
            "    pos.y = (MaskColor.b*255.0+0.5)/sizeTotalAnim;"+

            "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "    rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "    rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "    pos.x = 0.75;" +
            "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "    float size = size_alpha.r*256.0+size_alpha.g;"+
            "    float alpha = size_alpha.b;"+

            "    rectIcon1.z = rectIcon1.x+size;"+
            "    rectIcon1.w = rectIcon1.y+size;"+

            "    if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "        pos.x = (inPont.x-rectIcon1.x)/size;"+
            "        pos.y = (inPont.y-rectIcon1.y)/size;"+

            "        lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "        orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "    }"+
            "}"+

            "if (MaskColor.a !=0.0){"+
            "    pos.x = 0.25;"+
            "    pos.y = (MaskColor.a*255.0+0.5)/sizeTotalAnim;"+

            "    highp vec4 rectLT = texture2D(inputTextureAnims, pos);"+
            "    rectIcon1.x = (rectLT.r*256.0+rectLT.g);"+
            "    rectIcon1.y = (rectLT.b*256.0+rectLT.a);"+

            "    pos.x = 0.75;" +
            "    highp vec4 size_alpha = texture2D(inputTextureAnims, pos);"+
            "    float size = size_alpha.r*256.0+size_alpha.g;"+
            "    float alpha = size_alpha.b;"+

            "    rectIcon1.z = rectIcon1.x+size;"+
            "    rectIcon1.w = rectIcon1.y+size;"+

            "    if ( (inPont.x >= rectIcon1.x && inPont.x <= rectIcon1.z) && (inPont.y >= rectIcon1.y && inPont.y <= rectIcon1.w) ){"+
            "        pos.x = (inPont.x-rectIcon1.x)/size;"+
            "        pos.y = (inPont.y-rectIcon1.y)/size;"+

            "        lowp vec4 newColor1 = texture2D(inputImageTextureIcon, pos);"+
            "        orgColor.rgb = mix(orgColor.rgb, newColor1.rgb, newColor1.a * alpha);"+

            "    }"+
            "}"+

            "gl_FragColor = orgColor;";


    /**
     * beforeDestroy waits up to one second for this thread and then drops the reference even if
     * the thread is still running.
     */
    protected Thread mThread;

    /**
     * Raised by beforeDestroy before it joins mThread, and lowered again by onInit.
     */
    protected boolean mOnDestroy = false;
    /**
     * Both this flag and mScaleRatio are set only by adjustImageScaling, and only when a nonzero
     * previous size changes.
     */
    protected boolean mSizeChanged;
    protected float mScaleRatio;
    /**
     * Only written through SetForSnapshotOnly.
     */
    protected boolean mForSnapshot = false;

    /**
     * Stores a program id made elsewhere; the superclass constructor passes empty shader sources
     * to GLFilterBase.
     */
    public AnimationFilter(final int nGLProgId) {
        SetProgID(nGLProgId);
    }

    @Override
    public String GetFragmentGlobalPart() {
        return GLOBAL_FRAGMENT_SHADER;
    }

    /**
     * Returns only the body: it neither opens nor closes main, and the inherited
     * GetFragmentEndPart supplies the closing brace.
     */
    @Override
    public String GetFragmentMainPart() {
        return ANIM_FRAGMENT_SHADER;
    }

    @Override
    protected void onInit() {
        // The parent onInit runs only when mVertexShader is not the empty literal; mOnDestroy is
        // cleared either way, undoing an earlier beforeDestroy.
        if (""  != mVertexShader) {
            super.onInit();
        }
        mOnDestroy = false;
    }

    public void SetForSnapshotOnly(boolean  bForSnapshot) {
        mForSnapshot = bForSnapshot;
    }

    /**
     * The flag is raised before the join. If the wait is interrupted, the stack trace is printed
     * and mThread keeps its reference.
     */
    protected  void beforeDestroy() {
        mOnDestroy = true;
        try {
            if (mThread != null) {
                mThread.join(1 * 1000);
            }
            mThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
   }

    /**
     * Gives an integer in [min, max) when max > min because the product is truncated; for example,
     * rnd(2, 5) with a draw of 0.99 gives (int)2.97 + 2 = 4, and rnd(n, n) returns n.
     */
    protected int rnd (int min, int max) {
        float fRandNum = (float) (Math.random());
        return (int) ((max - min) * fRandNum) + min;
    }

    /**
     * Scales one uniform draw into [min, max).
     */
    protected float rndf (float min, float max) {
        float fRandNum = (float) (Math.random());
        return  fRandNum *(max - min) + min;
    }

    private void prepareAnim() {

    }

    /**
     * Unlike the base version, this ignores size changes while mReleaseUIRelativeRCOnly is set,
     * though the flip flag is still stored. A change from a nonzero size records the width ratio
     * only, so going from 640x480 to 320x240 sets mScaleRatio to 0.5 and raises mSizeChanged.
     * Because mWidth starts at 640, even the first call computes a ratio against 640x480 unless
     * the size was zeroed first.
     */
    @Override
    public void adjustImageScaling(boolean  bFlipHorizontal, int nWidth, int nHeight) {
        mFlipHorizontal = bFlipHorizontal;
        if (!mReleaseUIRelativeRCOnly && ((mWidth != nWidth) || (mHeight != nHeight))) {
            if (mWidth != 0 && mHeight != 0) {
                mScaleRatio = (nWidth + 0.0f)/mWidth;
                mSizeChanged = true;
            }
            mWidth = nWidth;
            mHeight = nHeight;
        }
    }

 }

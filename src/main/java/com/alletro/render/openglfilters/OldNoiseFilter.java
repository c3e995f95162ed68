/*
 * Softens the image with a small separable blur drawn in two passes. draw sets the shader's step
 * size and direction for each pass: the first pass uses the width and runs horizontally, the
 * second uses the height and runs vertically. setWidthHeight must be called with nonzero sizes
 * before drawing, because the shader divides 1.0 by the size it receives and both sizes start at
 * 0.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class OldNoiseFilter extends PreviewOnlyFilter
{
    /**
     * With blurSize 2 there is one neighbour per side, so each pass averages three samples: the
     * pixel itself and the texels one step before and after it. A step is 1/textureWH, for example
     * 1/720 on a 720-wide frame. The result is written with red and blue exchanged (avgValue.bgr),
     * and alpha is set to 1.
     */
    private static final String GLOBAL_FRAGMENT_SHADER =
        "uniform float textureWH;"
        + "uniform int horizontalPass;"
        + "const int blurSize = 2;";

    // separable blur: horizontal on the first pass, vertical on the second
    private static final String OLDNOISE =
        "    int numBlurPixelsPerSide = blurSize/2;"
        + "    vec2 blurMultiplyVec = 0< horizontalPass ? vec2(1.0, 0.0) : vec2(0.0, 1.0);"
        + "    vec4 avgValue = textureOrgColor;"
        + "    float coefficientSum = 1.0;"
        + "    float fOffset = 1.0/textureWH;"
        + "    vec2 neighborPixelOffset;"
        + "    for(int i=1; i <= numBlurPixelsPerSide; ++i){"
        + "        neighborPixelOffset = float(i)*fOffset*blurMultiplyVec;"
        + "        avgValue += GetRGB(textureCoordinate.st-neighborPixelOffset)+GetRGB(textureCoordinate.st+neighborPixelOffset);"
        + "        coefficientSum += 2.0;"
        + "    }"
        + "    gl_FragColor.rgb = avgValue.bgr/coefficientSum;"
        + "    gl_FragColor.a = 1.0;";

    public OldNoiseFilter(int fillMode)
    {
        super(fillMode);
    }

    private int mGLUniformTexWH;
    private int mGLUniformHorPass;
    private int mWidth = 0;
    private int mHeight = 0;

    @Override
    public String GetFragmentGlobalPart()
    {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentMainPart()
    {
        return OLDNOISE;
    }

    @Override
    protected void onInitialized()
    {
        mGLUniformTexWH = GLES20.glGetUniformLocation(getProgram(),"textureWH");
        mGLUniformHorPass = GLES20.glGetUniformLocation(getProgram(),"horizontalPass");
        super.onInitialized();
    }

    @Override
    public void draw(int[] nPreviewTextureId, FloatBuffer GLPrviewCubeBuffer, FloatBuffer GLPreviewTextureCordsBuffer, boolean b2ndPass)
    {
        if (mIsInitialized)
        {
            // horizontalPass is 1 on the first pass and 0 on the second, so the step direction
            // follows the size that is passed.
            if (!b2ndPass)
            {
                setFloat(mGLUniformTexWH, mWidth);
                setInteger(mGLUniformHorPass, 1);
            }
            else
            {
                setFloat(mGLUniformTexWH, mHeight);
                setInteger(mGLUniformHorPass, 0);
            }

            super.draw(nPreviewTextureId, GLPrviewCubeBuffer, GLPreviewTextureCordsBuffer, b2ndPass);
        }
    }

    @Override
    public boolean Is2Pass()
    {
        return true;
    }

    public void setWidthHeight(int nWidth, int nHeight)
    {
        mWidth = nWidth;
        mHeight = nHeight;
    }

    /**
     * True only for effect ID 101.
     */
    public static boolean  IsThisEffect(int nEffectID)
    {
        if (101 == nEffectID)
            return true;
        return false;
    }
}

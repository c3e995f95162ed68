/*
 * Applies a retro look: its shader main part reshapes each channel with sine curves, multiplies
 * the result by a second image texture loaded from a bitmap, then turns it gray and adds a fixed
 * colour tint. The bitmap is fetched in the constructor and fetched again on the next draw after
 * adjustImageScaling(), and TwoTextureFilter does the upload.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import com.evrilia.EffectHelper;

/**
 * Retro look filter, blending the preview with a second image texture
 */
public class RetroFilter extends TwoTextureFilter {
    /**
     * Replaces the default main part, so it starts from textureOrgColor. The max also forces alpha
     * to at least 1.0, and only the rgb of gl_FragColor is written. The tint adds the chroma of
     * the constant pixel to the luma of the blended colour.
     */
    private static final String NEW_EFFECT_FILTER_FRAGMENT_SHADER =
            "" +
                    "    vec4 base = textureOrgColor;" +

                    // adjust the min exposure
                    "    base = max(base, vec4(vec3(0.1178), 1.0));" +

                    // three-curve refine
                    "    base.r = 2.871 * sin(3.2028 * base.r - 0.5637) + 1.96 * sin(3.79 * base.r + 2.281);" +
                    "    base.g = 0.886 * sin(1.689 * base.g + 0.0066);" +
                    "    base.b = 0.816 * sin(1.712 * base.b - 0.0325) + 0.099 * sin(6.3036 * base.b - 0.00237);" +

                    // mix
                    "    vec4 blend = texture2D(inputImageTexture2, textureCoordinate);" +
                    "    vec4 result = base * blend;" +

                    // vintage add
                    "    vec4 pixel = vec4(.361, .2, .09, 1.0);" +
                    "    float gray = dot(result.rgb, vec3(0.299, 0.587, 0.114));" +
                    "    float cb = dot(pixel.rgb, vec3(-0.149, -0.29, 0.44));" +
                    "    float cr = dot(pixel.rgb, vec3(0.44, -0.369, -0.07));" +

                    "    float addB = 516.0 * cb / 255.0;" +
                    "    float addG = -(208.0 * cr + 100.0 * cb)/ 255.0;" +
                    "    float addR = 408.0 * cr / 255.0;" +

                    "    gl_FragColor.rgb = vec3(gray + addR, gray + addG, gray + addB);";

    // handle scaling operation
    private boolean m_bIsScaleChanged = false;

    public RetroFilter(int nColorFormat) {
        super(nColorFormat);
        if (null != mBitmap) {
            mBitmap.recycle();
        }
        mBitmap = EffectHelper.getMergeImageBitmap_real(2198);
    }

    @Override
    public String GetFragmentMainPart() {
        return NEW_EFFECT_FILTER_FRAGMENT_SHADER;
    }

    /**
     * Only records the change; the bitmap and texture work is done in onDrawArraysPre during the
     * next draw.
     */
    public void adjustImageScaling() {
        m_bIsScaleChanged = true;
    }

    @Override
    public int onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable) {
        if (true == m_bIsScaleChanged) {
            m_bIsScaleChanged = false;
            // This runs before the base class binds the texture for this draw. The new bitmap is
            // uploaded only when m_bEffectChanged is set.
            if (-1 != filterSourceTexture2) {
                // The old texture is deleted and the id reset to -1, so a deleted texture is never
                // bound.
                GLES20.glDeleteTextures(1, new int[]{filterSourceTexture2}, 0);
                filterSourceTexture2 = -1;
            }
            if (null != mBitmap) {
                mBitmap.recycle();
            }
            // Setting m_bEffectChanged makes the base class upload this new bitmap in the same
            // draw.
            mBitmap = EffectHelper.getMergeImageBitmap_real(2198);
            m_bEffectChanged = true;
        }
        return super.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);
    }
}

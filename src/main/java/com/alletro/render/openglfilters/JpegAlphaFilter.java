/*
 * Overlays a decrypted effect image on the frame. setJpegByEffectID decodes an asset into a bitmap
 * and raises change flags. The next onDrawArraysPre turns that bitmap into a GL texture, binds it
 * to the next free texture unit, and the shader blends it over the colour already in gl_FragColor.
 * onDrawArraysPost unbinds that unit again. The bitmap, the texture id and both flags are shared
 * by the setter, the draw hooks and the release methods, and the flags are cleared at the end of
 * every pre-draw, so a new image reaches the GPU on the first draw after it is set.
 */
package com.alletro.render.openglfilters;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;
import app.effect.CryptoUtils;
import com.evrilia.EffectItem;
import com.evrilia.EffectSpecialHelper;
import com.utils.BitmapHelper;

import java.io.IOException;

import milero.activity.WSApplication;

public class JpegAlphaFilter extends DecorateEffectFilter
{
    private int mGLUniformTextureJpgIcon;
    private int mGLUniformMirror;
    /**
     * GL texture name of the overlay, or -1 when none exists; each delete resets it to -1 so the
     * next upload does not reuse a deleted name.
     */
    private int mGLTextureIcon = -1;
    /**
     * Set when a newly decoded bitmap has a different pixel count than the one it replaces; forces
     * the old texture to be deleted before the upload.
     */
    private boolean m_bJpegSizeChange = false;
    /**
     * Set whenever the bitmap must be uploaded again: after a new image is set, or after onDestroy
     * deleted the texture but kept the bitmap.
     */
    private boolean m_bEffectChanged = false;
    private Bitmap mBitmap = null;

    private static final String GLOBAL_FRAGMENT_SHADER =
        "uniform sampler2D inputJpgTexture;"
        + "uniform int bMirror;";

    /**
     * The output x is always 1-y; the output y is 1-x when bMirror is 0 and x otherwise. Texels
     * whose three channels are all below 0.01 leave the frame untouched. Other texels are divided
     * by their channel average, which brings that average to 1, and then mixed in with weight
     * average*0.6. For example, a grey 0.5 texel becomes (1,1,1) at weight 0.3, giving 0.7*frame +
     * 0.3*white. Alpha is forced to 1.
     */
    private static final String NEW_EFFECT_FILTER_FRAGMENT_SHADER =
        "     lowp vec4 OrgColor = gl_FragColor;"
        + "     lowp vec4 newJpgColor;"
        + "     if (0 == bMirror){"
        + "         newJpgColor = texture2D(inputJpgTexture, vec2(1.0-textureCoordinate.y, 1.0-textureCoordinate.x));}"
        + "     else{"
        + "         newJpgColor = texture2D(inputJpgTexture, vec2(1.0-textureCoordinate.y, textureCoordinate.x));}"
        + "     if (newJpgColor.r<0.01&&newJpgColor.g<0.01&&newJpgColor.b<0.01){"
        + "         gl_FragColor.rgb = OrgColor.rgb;"
        + "     }"
        + "     else if (newJpgColor.r<0.1&&newJpgColor.g<0.1&&newJpgColor.b<0.1){"
        + "         float alpha = (newJpgColor.r+newJpgColor.g+newJpgColor.b)/(3.0);"
        + "         lowp vec3 newJpgColor2 = vec3(newJpgColor.r/alpha, newJpgColor.g/alpha, newJpgColor.b/alpha);"
        + "         gl_FragColor.rgb = mix(OrgColor.rgb, newJpgColor2, alpha*0.6);"
        + "     }"
        + "     else{"
        + "         float alpha = (newJpgColor.r+newJpgColor.g+newJpgColor.b)/(3.0);"
        + "         lowp vec3 newJpgColor2 = vec3(newJpgColor.r/alpha, newJpgColor.g/alpha, newJpgColor.b/alpha);"
        + "         gl_FragColor.rgb = mix(OrgColor.rgb, newJpgColor2, alpha*0.6);"
        + "     }"
        + "     gl_FragColor.a = 1.0;";


    @Override
    public String GetFragmentGlobalPart()
    {
        return GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentMainPart()
    {
        return NEW_EFFECT_FILTER_FRAGMENT_SHADER;
    }

    @Override
    protected void onInit()
    {
        mGLUniformTextureJpgIcon = GLES20.glGetUniformLocation(getProgram(),"inputJpgTexture");
        mGLUniformMirror = GLES20.glGetUniformLocation(getProgram(),"bMirror");
    }

    @Override
    protected void onDestroy()
    {
        if (-1 != mGLTextureIcon)
        {
            GLES20.glDeleteTextures(1, new int[] { mGLTextureIcon }, 0);
            mGLTextureIcon = -1;
        }

        // Keeping the bitmap when only UI-related resources go lets the flag below re-upload it on
        // the next draw, because the texture was just deleted.
        if (!mReleaseUIRelativeRCOnly)
        {
            releaseNonUIRelativeRC();
        }
        else
        {
            m_bEffectChanged = true;
        }
    }

    @Override
    public void releaseNonUIRelativeRC()
    {
        if (!mReleaseUIRelativeRCOnly)
        {
            if (mBitmap != null)
            {
                mBitmap.recycle();
                mBitmap = null;
            }

            super.releaseNonUIRelativeRC();
        }
    }

    @Override
    public int  onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable)
    {
        // The base class claims its texture units first; the overlay takes the first index it
        // hands back.
        int nTextureIndexUsed = super.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);
        // bMirror selects how the effect texture is sampled, depending on the horizontal flip
        if (mFlipHorizontal)
            GLES20.glUniform1i(mGLUniformMirror, 0);
        else
            GLES20.glUniform1i(mGLUniformMirror, 1);

        // Deleting here means loadTexture below is passed -1 instead of the old id, so the new
        // bitmap is not loaded into the old texture name.
        if (m_bJpegSizeChange && -1 != mGLTextureIcon)
        {
            GLES20.glDeleteTextures(1, new int[]{mGLTextureIcon}, 0);
            mGLTextureIcon = -1;
        }

        // Uploads only when a change was flagged and the bitmap is still alive; otherwise the
        // existing texture, if any, is bound unchanged.
        if (m_bEffectChanged && mBitmap != null && !mBitmap.isRecycled())
            mGLTextureIcon = OpenGlUtils.loadTexture(mBitmap, mGLTextureIcon, false);

        if (-1 != mGLTextureIcon)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureIcon);
            GLES20.glUniform1i(mGLUniformTextureJpgIcon, nTextureIndexUsed);
            ++nTextureIndexUsed;
        }

        // Clearing both flags on every frame means each change causes at most one delete and one
        // upload.
        m_bJpegSizeChange = false;
        m_bEffectChanged = false;

        return nTextureIndexUsed;
    }

    @Override
    public int  onDrawArraysPost(int nTextureIndexUsed)
    {
        // Unbinds the unit at the given index and passes the count minus one on, leaving the base
        // class to undo its own bindings.
        if (-1 != mGLTextureIcon)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            --nTextureIndexUsed;
        }

        return super.onDrawArraysPost(nTextureIndexUsed);
    }

    public void setJpegByEffectID(boolean bFlipHorizontal, int nDecorateId)
    {
        try
        {
            // The flip and the change flag are set before decoding, so they stay set even if
            // reading or decoding throws.
            mFlipHorizontal = bFlipHorizontal;
            m_bEffectChanged = true;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            AssetManager am = WSApplication.getInstance().getAssets();

            EffectItem effectItem = EffectSpecialHelper.getDecorateItem(nDecorateId);

            // decode
            byte[] password = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder key

            // use assets
            byte[] arr = CryptoUtils.decryptStream(password, am.open(effectItem.lookup_filename));


            Bitmap newBmp = BitmapHelper.decodeByteArray(arr, opts);
            if (mBitmap != null)
            {
                // Sizes are compared by pixel count only. Replacing 512x512 with 256x1024 leaves
                // the flag clear, because both hold 262144 pixels.
                if ((newBmp.getWidth()*newBmp.getHeight()) != (mBitmap.getWidth()*mBitmap.getHeight()))
                    this.m_bJpegSizeChange = true;
                // The previous bitmap is recycled before the field is replaced, so no other code
                // may keep using it once a new image is set.
                mBitmap.recycle();
            }
            mBitmap = newBmp;
        }
        catch (IOException e)
        {
            e.printStackTrace( );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

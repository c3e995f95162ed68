/*
 * Recolours each pixel through a 512x512 lookup image made of an 8x8 grid of tiles, one tile per
 * quantised blue level. setLookupTableByEffectID decrypts the table image into the bitmap
 * inherited from TwoTextureFilter and flags it as changed. draw deletes the inherited second
 * texture when the table's pixel count changed, then lets the base class render with the table
 * bound as inputImageTexture2. The requested effect ID is remembered so the same table is not
 * decoded twice, and onDestroy clears it.
 */
package com.alletro.render.openglfilters;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import app.effect.CryptoUtils;
import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.utils.BitmapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import milero.activity.WSApplication;

/**
 * Color lookup filter using a 512*512 table of 8*8 blue slices.
 */
public class LookupTableFilter extends TwoTextureFilter
{
    /**
     * ID of the table last requested, or -1 for none; a call with this same ID is ignored.
     */
    private int mEffectID = -1;
    private boolean m_bLookuptableSizeChange = false;

    public LookupTableFilter(int fillMode)
    {
        super(fillMode);
    }

    private static final String GLOBAL_FRAGMENT_SHADER =
        "uniform sampler2D inputImageTexture2;";

    /**
     * Blue scaled to 0..63 picks two neighbouring tiles, one from the floor and one from the
     * ceiling, and fract(blue) blends them. Red and green address a texel inside the tile, inset
     * by half a texel of a 512-wide image. For blue 0.5, the value 31.5 selects tile 31 (column 7,
     * row 3) and tile 32 (column 0, row 4), mixed 50/50. Red 0 in tile 31 gives x = 0.875 +
     * 0.5/512. Output alpha is 1.
     */
    private static final String NEW_EFFECT_FILTER_FRAGMENT_SHADER =
        "     vec4 textureColor = clamp(textureOrgColor, vec4(0.0), vec4(1.0));"
        + "     mediump float blueColor = textureColor.b * 63.0;"
        + "     mediump vec2 quad1;"
        + "     quad1.y = floor(floor(blueColor) / 8.0);"
        + "     quad1.x = floor(blueColor) - (quad1.y * 8.0);"
        + "     mediump vec2 quad2;"
        + "     quad2.y = floor(ceil(blueColor) / 8.0);"
        + "     quad2.x = ceil(blueColor) - (quad2.y * 8.0);"
        + "     quad1 = clamp(quad1, vec2(0.0), vec2(7.0));"
        + "     quad2 = clamp(quad2, vec2(0.0), vec2(7.0));"
        + "     highp vec2 texPos1;"
        + "     texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);"
        + "     texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);"
        + "     highp vec2 texPos2;"
        + "     texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);"
        + "     texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);"
        + "     lowp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);"
        + "     lowp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);"
        + "     lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));"
        + "     gl_FragColor = vec4(newColor.rgb, 1.0);";

    @Override
    public String GetFragmentGlobalPart()
    {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentMainPart()
    {
        return NEW_EFFECT_FILTER_FRAGMENT_SHADER;
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        if (-1 != mEffectID)
            setLookupTableByEffectID(mEffectID);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Forgetting the ID lets a later call with the same ID pass the check in
        // setLookupTableByEffectID and decode again.
        mEffectID = -1;
    }

    @Override
    public void draw(int[] nPreviewTextureId, FloatBuffer GLPrviewCubeBuffer, FloatBuffer GLPreviewTextureCordsBuffer, boolean Pass2nd)
    {
        if (mIsInitialized)
        {
            setIntensity(1.0f);
            // drop the old table texture so it is recreated with the new size
            if (m_bLookuptableSizeChange && -1 != filterSourceTexture2)
            {
                GLES20.glDeleteTextures(1, new int[] { filterSourceTexture2 }, 0);
                filterSourceTexture2 = -1;
            }

            super.draw(nPreviewTextureId, GLPrviewCubeBuffer, GLPreviewTextureCordsBuffer, Pass2nd);
            // Cleared after the base draw so the delete above happens once per new table.
            m_bLookuptableSizeChange = false;
        }
    }

    public void setIntensity(final float newIntensity)
    {

    }

    //支持外部文件与内部Assets两种模式
    public void setLookupTableByEffectID(int nEffectID)
    {
        // Loads only for a new ID and only while no live bitmap is held; a bitmap that has not
        // been recycled blocks any new table.
        if (mEffectID != nEffectID && (mBitmap == null || mBitmap.isRecycled() == true))
        {
            try
            {
                m_bEffectChanged = true;
                // The ID is stored before decoding, so if reading or decoding throws, a repeat
                // call with the same ID does nothing until onDestroy resets it.
                mEffectID = nEffectID;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                EffectItem effectItem = EffectHelper.findItemById(nEffectID);

                byte[] arr = null;

                // decode
                byte[] password = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // placeholder key
                // IDs above 4296 are read from the file path in lookup_filename; all others are
                // read from the app's assets under that name.
                if (nEffectID > 4296)
                {
                    InputStream inputStream = new FileInputStream(new File(effectItem.lookup_filename));
                    arr = CryptoUtils.decryptStream(password, inputStream);
                }
                else
                {
                    // use assets
                    AssetManager am = WSApplication.getInstance().getAssets();
                    arr = CryptoUtils.decryptStream(password, am.open(effectItem.lookup_filename));
                }

                Bitmap newBmp = BitmapHelper.decodeByteArray(arr, opts);
                if (mBitmap != null)
                {
                    // As with the overlay filter, only a change in width*height sets the size
                    // flag; the same pixel count in a different shape does not.
                    if ((newBmp.getWidth()*newBmp.getHeight()) != (mBitmap.getWidth()*mBitmap.getHeight()))
                        this.m_bLookuptableSizeChange = true;
                    mBitmap.recycle();
                }
                mBitmap = newBmp;
            }
            catch (IOException e)
            {
                e.printStackTrace( );
            }
            catch (Exception e)
            {
                e.printStackTrace( );
            }
        }
    }
}

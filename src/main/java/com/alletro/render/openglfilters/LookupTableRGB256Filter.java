/*
 * Applies per-channel tone curves through a one-row RGBA texture. A subclass fills the red, green
 * and blue int arrays in setArrays. AssignRGBTable, called from onInit, packs them once into a
 * byte buffer and drops the arrays. onDrawArraysPre uploads that buffer as a texture the first
 * time it is needed and binds it, and the shader replaces each channel with the matching channel
 * of the texel at x = that channel's value. onDestroy deletes the texture and releases the buffer,
 * so a later onInit rebuilds it from setArrays.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Description:   OpenGL 256 Linear Mapping Lookup Filter
 */
public class LookupTableRGB256Filter extends PreviewOnlyFilter
{
    private int mGLUniformLookupTable = -1;
    /**
     * -1 until the table is uploaded, and again after onDestroy.
     */
    private int mGLTextureLookupTable = -1;
    /**
     * Packed RGBA table, four bytes per entry; null until built and after release.
     */
    protected ByteBuffer m_bufRGBTable = null;
    protected int m_nLookupTableWidth = 0;
    protected int m_nLookupTableHeight = 0;

    protected static final String GLOBAL_FRAGMENT_SHADER =
        "uniform sampler2D u_textureColorLookupTable;";

    /**
     * Each channel is looked up separately at y = 1.0 in the single-row table. For example, a red
     * of 0.25 samples x = 0.25 and keeps only that texel's red. Alpha passes through from the
     * source, so the table's alpha bytes are never read.
     */
    protected static final String RGB256_FRAGMENT_SHADER =
        "    vec4 tempColor = textureOrgColor;"
        + "    vec2 texPos;"
        + "    texPos.r = tempColor.b;"
        + "    texPos.g = 1.0;"
        + "    vec4 ColorFound = texture2D(u_textureColorLookupTable, texPos);"
        + "    gl_FragColor.b = ColorFound.b;"
        + "    texPos.r = tempColor.g;"
        + "    ColorFound = texture2D(u_textureColorLookupTable, texPos);"
        + "    gl_FragColor.g = ColorFound.g;"
        + "    texPos.r = tempColor.r;"
        + "    ColorFound = texture2D(u_textureColorLookupTable, texPos);"
        + "    gl_FragColor.r = ColorFound.r;"
        + "    gl_FragColor.a = tempColor.a;";

    @Override
    public String GetFragmentMainPart()
    {
        return RGB256_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentGlobalPart()
    {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    protected int[] mArrayRed = null;
    protected int[] mArrayGreen = null;
    protected int[] mArrayBlue = null;

    public LookupTableRGB256Filter(int fillMode)
    {
        super(fillMode);
    }

    @Override
    protected void onInit()
    {
        AssignRGBTable();
        super.onInit();
    }

    @Override
    protected void onInitialized()
    {
        super.onInitialized();
        mGLUniformLookupTable = GLES20.glGetUniformLocation(getProgram(),"u_textureColorLookupTable");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (-1 != mGLTextureLookupTable)
        {
            GLES20.glDeleteTextures(1, new int[] { mGLTextureLookupTable }, 0);
            mGLTextureLookupTable = -1;
        }

        releaseNonUIRelativeRC();
    }

    @Override
    public void releaseNonUIRelativeRC()
    {
        // The three arrays are set and cleared together, so testing red alone covers all three.
        if (mArrayRed != null)
        {
            mArrayRed = null;
            mArrayGreen = null;
            mArrayBlue = null;
        }

        if (m_bufRGBTable != null)
        {
            ((Buffer) m_bufRGBTable).clear();
            m_bufRGBTable = null;
        }

        super.releaseNonUIRelativeRC();
    }

    protected void setArrays()
    {
        //if you wanna implement this effect, you need to override this func!
    }

    @Override
    public boolean Is2Pass()
    {
        return true;
    }

    @Override
    public int  onDrawArraysPre(boolean Pass2nd, int nTextureIndexAvailable)
    {
        int nTextureIndexUsed = super.onDrawArraysPre(Pass2nd, nTextureIndexAvailable);

        // Uploaded lazily on the first draw and reused afterwards.
        if (-1 == mGLTextureLookupTable)
            mGLTextureLookupTable = OpenGlUtils.loadTexture(m_bufRGBTable, m_nLookupTableWidth, m_nLookupTableHeight, mGLTextureLookupTable, false);

        if (-1 != mGLTextureLookupTable)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureLookupTable);
            GLES20.glUniform1i(mGLUniformLookupTable, nTextureIndexUsed);
        }

        // Reports one unit more than the base class returned, even when no table texture was
        // bound.
        return nTextureIndexUsed + 1;
    }

    @Override
    public int  onDrawArraysPost(int nTextureIndexUsed)
    {
        if (-1 != mGLTextureLookupTable)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            --nTextureIndexUsed;
        }

        return super.onDrawArraysPost(nTextureIndexUsed);
    }

    /**
     * The empty body keeps output size changes from reaching the base class; the table does not
     * depend on frame size.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height)
    {


    }

    // Build the RGBA lookup table data from the channel arrays
    protected void AssignRGBTable()
    {
        // setArrays must leave green and blue at least as long as red, because red's length sets
        // the table width.
        setArrays();

        if (mArrayRed != null)
        {
            m_nLookupTableWidth = mArrayRed.length;
            m_nLookupTableHeight = 1;

            if (m_bufRGBTable == null)
            {
                // Built only while no buffer exists, so later calls ignore new arrays. Entry i
                // fills bytes 4i to 4i+3; entry 2, for example, fills bytes 8 to 11. The cast to
                // byte keeps the low 8 bits, so 255 is stored as 0xFF.
                m_bufRGBTable = ByteBuffer.allocate(m_nLookupTableWidth * 4);
                byte[] tableColorLookup = m_bufRGBTable.array();
                int nDestIndex = 0;
                for (int nTableIndex = 0, num = m_nLookupTableWidth; nTableIndex < num; ++nTableIndex)
                {
                    nDestIndex = nTableIndex<<2;
                    tableColorLookup[nDestIndex] = (byte)mArrayRed[nTableIndex];
                    tableColorLookup[nDestIndex+1] = (byte)mArrayGreen[nTableIndex];
                    tableColorLookup[nDestIndex+2] = (byte)mArrayBlue[nTableIndex];
                    tableColorLookup[nDestIndex+3] = 0;
                }

                // After packing, the buffer is the only copy of the curves.
                if (mArrayRed != null)
                {
                    mArrayRed = null;
                    mArrayGreen = null;
                    mArrayBlue = null;
                }
            }
        }
    }
}

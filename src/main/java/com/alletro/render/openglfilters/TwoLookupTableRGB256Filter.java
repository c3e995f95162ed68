/*
 * Extends the RGB lookup table filter with a second table. Subclasses fill three per-channel
 * arrays in setArray2s, AssignRGBTable packs them into a one-row RGBA byte buffer, and the first
 * draw uploads that buffer as a texture bound to u_textureColorLookupTable2. The sampler
 * declaration is appended to the inherited global shader part. Texture units are taken after the
 * parent's in onDrawArraysPre and given back before the parent's in onDrawArraysPost.
 */
package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;

import java.nio.ByteBuffer;

/**
 * Lookup table filter with a second RGB lookup table texture
 */
public class TwoLookupTableRGB256Filter extends LookupTableRGB256Filter {
    protected static final String GLOBAL_FRAGMENT_SHADER = "" +
            "uniform sampler2D u_textureColorLookupTable2;";

    /**
     * Uniform location of the second table sampler, fetched in onInitialized once the program
     * exists.
     */
    public int mGLUniformLookupTable2;

    protected int[] mArrayRed2 = null;
    protected int[] mArrayGreen2 = null;
    protected int[] mArrayBlue2 = null;

    /**
     * -1 means not uploaded yet; onDrawArraysPre uploads lazily and onDestroy deletes the texture.
     */
    public int mGLTextureLookupTable2 = -1;
    protected ByteBuffer m_bufRGBTable2 = null;
    protected int m_nLookupTableWidth2 = 0;
    protected int m_nLookupTableHeight2 = 0;

    public TwoLookupTableRGB256Filter(int nColorFormat) {
        super(nColorFormat);
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        mGLUniformLookupTable2 = GLES20.glGetUniformLocation(getProgram(), "u_textureColorLookupTable2");
    }

    @Override
    public String GetFragmentGlobalPart() {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    protected void onDestroy() {
        // The texture is deleted before the arrays and buffer are dropped and the parent is torn
        // down.
        if (-1 != mGLTextureLookupTable2) {
            GLES20.glDeleteTextures(1, new int[]{mGLTextureLookupTable2}, 0);
            mGLTextureLookupTable2 = -1;
        }

        releaseNonUIRelativeRC();
        super.onDestroy();
    }

    @Override
    public void releaseNonUIRelativeRC() {
        if (null != mArrayRed2) {
            mArrayRed2 = null;
            mArrayGreen2 = null;
            mArrayBlue2 = null;
        }
        if (null != m_bufRGBTable2) {
            m_bufRGBTable2.clear();
            m_bufRGBTable2 = null;
        }
        super.releaseNonUIRelativeRC();
    }

    @Override
    public int onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable) {
        int ret;
        // The parent binds its units first, so ret is the next free unit for the second table.
        ret = super.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);

        // The upload happens once, from m_bufRGBTable2, using the width and height set by
        // AssignRGBTable.
        if (-1 == mGLTextureLookupTable2) {
            mGLTextureLookupTable2 = OpenGlUtils.loadTexture(m_bufRGBTable2,
                    m_nLookupTableWidth2, m_nLookupTableHeight2,
                    mGLTextureLookupTable2, false);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + ret);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGLTextureLookupTable2);
        GLES20.glUniform1i(mGLUniformLookupTable2, ret);
        ret++;

        return ret;
    }

    @Override
    public int onDrawArraysPost(int nTextureIndexUsed) {
        // Runs before the parent's post step because this table holds the highest unit; it unbinds
        // that unit and passes the next lower one on.
        if (-1 != mGLTextureLookupTable2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexUsed);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            nTextureIndexUsed--;
        }

        return super.onDrawArraysPost(nTextureIndexUsed);
    }

    /**
     * Hook for subclasses; if it leaves mArrayRed2 null, no second table buffer is built.
     */
    protected void setArray2s() {

    }

    @Override
    protected void AssignRGBTable() {
        int index;

        // Subclasses fill the second table arrays
        setArray2s();

        super.AssignRGBTable();

        if (null != mArrayRed2) {
            // Table width equals the red array length, and green and blue are read at the same
            // indices, so they must be at least as long. Example: 256 entries give a 256×1 texture
            // and a 1024-byte buffer.
            m_nLookupTableWidth2 = mArrayRed2.length;
            m_nLookupTableHeight2 = 1;
            // The buffer is built only once; later calls keep the existing buffer even if new
            // arrays were set.
            if (null == m_bufRGBTable2) {
                m_bufRGBTable2 = ByteBuffer.allocate(m_nLookupTableWidth2 * 4);
                byte[] tableColorLookup = m_bufRGBTable2.array();
                int nTableIndex;
                for (index = 0; index < m_nLookupTableWidth2; ++index) {
                    // RGBA in array
                    nTableIndex = index * 4;
                    // The cast keeps the low 8 bits, so 255 is stored as byte -1, which GL reads
                    // as unsigned 255; alpha is always 0.
                    tableColorLookup[nTableIndex] = (byte) mArrayRed2[index];
                    tableColorLookup[nTableIndex + 1] = (byte) mArrayGreen2[index];
                    tableColorLookup[nTableIndex + 2] = (byte) mArrayBlue2[index];
                    tableColorLookup[nTableIndex + 3] = 0;
                }
            }

            // The arrays are dropped once packed, so only the buffer feeds the upload.
            if (null != mArrayRed2) {
                mArrayRed2 = null;
                mArrayGreen2 = null;
                mArrayBlue2 = null;
            }
        }
    }
}

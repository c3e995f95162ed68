/*
 * Applies a vintage look on the GPU: each color channel passes through its own tone curve from the
 * inherited lookup table, and the result is multiplied by a second "merge" image sampled on
 * texture unit 4. The fragment shader is built from the base class's global part plus a sampler
 * declaration, followed by this class's own main body. The merge bitmap comes from EffectHelper.
 * It is uploaded lazily on the last pass in onDrawArraysPre and rebuilt after adjustImageScaling
 * raises a flag. setRotation supplies the merge image's texture coordinates, and the constructor
 * calls it so the buffer exists before any draw.
 */
package com.alletro.render.openglfilters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;
import com.alletro.render.openglutils.TextureRotationUtil;
import com.evrilia.EffectHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VinTageFilter extends LookupTableRGB256Filter {

    /**
     * Source bitmap for the merge texture. It is recycled and replaced on a scale change and
     * nulled by releaseNonUIRelativeRC, after which the next last-pass draw loads it again.
     */
    protected Bitmap mBitmap = null;
    /**
     * Set by adjustImageScaling and cleared by the next onDrawArraysPre, so the reload runs once,
     * during drawing.
     */
    private boolean m_bIsScaleChanged = false;

    /**
     * Appended after the superclass's global declarations, so the sampler is declared before the
     * main body uses it.
     */
    private static final String GLOBAL_FRAGMENT_SHADER =
            "uniform sampler2D u_mergeImgTex;";
    /**
     * Each channel is looked up at x = its own original value, y = 1.0, and takes the same channel
     * from the table. Every read uses a channel that has not yet been overwritten, so the order
     * blue, green, red does not mix values. The curved color is then multiplied by the merge
     * image, and alpha is restored from the input.
     */
    public static final String RGB256_FRAGMENT_SHADER =
            "    vec4 base = textureOrgColor;" +
                    "    vec2 texPos;" +
                    "    texPos.r = base.b;" +
                    "    texPos.g = 1.0;" +
                    "    vec4 ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    base.b = ColorFound.b;" +
                    "    texPos.r = base.g;" +
                    "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    base.g = ColorFound.g;" +
                    "    texPos.r = base.r;" +
                    "    ColorFound = texture2D(u_textureColorLookupTable, texPos);" +
                    "    base.r = ColorFound.r;" +
                    "    vec4 blend = texture2D(u_mergeImgTex, v_texCoordMerge);" +
                    "    gl_FragColor = base * blend;" +
                    "    gl_FragColor.a = base.a;";

    /**
     * Location of the merge image's coordinate attribute, filled in onInitialized.
     */
    public int filterSecondTextureCoordinateAttribute;
    public int filterInputTextureUniform2;
    /**
     * GL texture name of the uploaded merge image; -1 means none is loaded, and the draw path
     * checks for it before uploading.
     */
    public int filterSourceTexture2 = -1;

    /**
     * Native-order direct buffer of 8 floats, replaced by every setRotation call and rewound
     * before each draw.
     */
    private ByteBuffer mTexture2CoordinatesBuffer;

    public VinTageFilter(int nColorFormatArg) {
        super(nColorFormatArg);
        // Builds the coordinate buffer now, because onDrawArraysPre calls position(0) on it
        // without a null check.
        setRotation(0, false, false);

        if (null != mBitmap) {
            mBitmap.recycle();
        }
        // The bitmap is fetched up front, but it reaches the GPU only on a last pass in
        // onDrawArraysPre.
        mBitmap = EffectHelper.getMergeImageBitmap_real(2197);
    }

    @Override
    public String GetFragmentGlobalPart() {
        return super.GetFragmentGlobalPart() + GLOBAL_FRAGMENT_SHADER;
    }

    @Override
    public String GetFragmentMainPart() {
        // Replaces the superclass's main body rather than appending to it, so this string alone
        // writes gl_FragColor.
        return RGB256_FRAGMENT_SHADER;
    }

    /**
     * Red curve indexed by input level: levels 0 to 9 map to 0, and the upper levels saturate at
     * 255.
     */
    private static final int[] g_TuneMap_VintageRed = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 3, 7, 11, 16, 24, 27, 37, 39, 42,
            45, 47, 49, 55, 56, 58, 60, 63, 66, 68,
            70, 73, 75, 77, 79, 80, 81, 85, 86, 88,
            90, 92, 94, 95, 98, 99, 100, 102, 103, 104,
            107, 110, 111, 113, 114, 115, 117, 118, 119, 121,
            122, 124, 125, 127, 129, 130, 131, 132, 133, 135,
            136, 137, 139, 141, 142, 143, 144, 145, 147, 148,
            148, 150, 151, 153, 155, 155, 157, 158, 160, 161,
            162, 163, 164, 165, 167, 169, 169, 171, 171, 173,
            174, 175, 176, 177, 178, 179, 180, 181, 183, 183,
            185, 185, 186, 188, 189, 190, 192, 193, 194, 194,
            195, 194, 196, 197, 198, 199, 198, 200, 202, 202,
            202, 204, 205, 206, 207, 208, 208, 209, 210, 211,
            212, 213, 214, 214, 215, 217, 217, 217, 218, 218,
            219, 221, 221, 223, 224, 224, 225, 225, 226, 227,
            227, 228, 229, 229, 231, 232, 232, 234, 234, 236,
            236, 235, 237, 237, 238, 239, 239, 241, 242, 243,
            244, 244, 245, 245, 246, 247, 248, 249, 250, 250,
            251, 251, 252, 253, 254, 254, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 255,
            255, 255, 255, 255, 255, 255
    };

    private static final int[] g_TuneMap_VintageGreen = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 2, 2, 4, 6, 8, 13, 20, 20,
            24, 29, 32, 33, 37, 40, 42, 43, 48, 49,
            51, 53, 54, 55, 58, 59, 60, 65, 66, 66,
            69, 70, 72, 73, 75, 75, 76, 80, 80, 80,
            84, 85, 86, 87, 88, 88, 91, 94, 94, 96,
            98, 98, 99, 100, 102, 103, 104, 106, 105, 108,
            108, 110, 112, 112, 113, 114, 115, 116, 118, 118,
            119, 120, 122, 123, 124, 125, 126, 127, 129, 130,
            130, 132, 133, 134, 136, 136, 136, 139, 139, 141,
            142, 143, 143, 145, 146, 145, 146, 147, 148, 149,
            151, 152, 152, 155, 155, 156, 157, 157, 157, 158,
            160, 160, 162, 163, 163, 165, 165, 166, 167, 168,
            168, 169, 170, 173, 172, 174, 174, 175, 176, 177,
            177, 177, 179, 180, 181, 182, 182, 183, 185, 185,
            186, 187, 186, 187, 189, 190, 191, 191, 192, 194,
            193, 194, 195, 195, 196, 197, 197, 200, 199, 201,
            201, 202, 203, 203, 204, 205, 205, 206, 208, 209,
            209, 210, 211, 211, 212, 213, 213, 214, 215, 216,
            218, 218, 217, 218, 220, 220, 220, 221, 221, 221,
            221, 221, 222, 222, 222, 222, 222, 222, 222, 222,
            224, 224, 224, 223, 223, 223, 225, 225, 225, 225,
            225, 225, 225, 225, 225, 225, 226, 226, 226, 226,
            226, 227, 227, 227, 227, 227, 227, 227, 227, 227,
            227, 227, 227, 227, 227, 227, 227, 227, 227, 227,
            227, 227, 227, 227, 227, 227
    };

    private static final int[] g_TuneMap_VintageBlue = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 4, 6, 14, 18, 23, 25, 32, 34, 37,
            38, 39, 41, 45, 46, 47, 50, 52, 55, 56,
            57, 58, 60, 62, 64, 65, 66, 69, 70, 71,
            72, 73, 76, 77, 79, 80, 81, 82, 83, 84,
            87, 88, 89, 90, 91, 92, 93, 94, 95, 98,
            99, 100, 100, 102, 104, 105, 105, 106, 106, 109,
            110, 111, 112, 113, 114, 114, 116, 116, 118, 119,
            119, 120, 121, 123, 124, 124, 126, 127, 128, 129,
            129, 131, 132, 132, 134, 135, 135, 137, 137, 139,
            140, 140, 140, 142, 143, 144, 144, 145, 146, 146,
            148, 149, 150, 151, 152, 152, 154, 154, 154, 154,
            155, 154, 154, 154, 154, 155, 154, 155, 156, 155,
            155, 156, 156, 157, 157, 158, 157, 157, 158, 158,
            158, 158, 159, 159, 159, 160, 159, 159, 160, 159,
            159, 160, 159, 160, 161, 160, 161, 161, 161, 162,
            161, 161, 162, 162, 162, 162, 162, 164, 163, 164,
            164, 163, 164, 164, 164, 163, 163, 164, 165, 165,
            165, 165, 165, 165, 166, 166, 166, 166, 167, 167,
            167, 167, 167, 167, 168, 168, 168, 171, 171, 171,
            171, 173, 177, 178, 178, 178, 178, 180, 182, 182,
            185, 185, 185, 185, 186, 186, 190, 190, 190, 190,
            190, 192, 192, 194, 194, 194, 196, 196, 196, 198,
            198, 200, 200, 200, 201, 201, 201, 201, 201, 201,
            201, 201, 201, 201, 201, 201, 201, 201, 201, 201,
            201, 201, 201, 201, 201, 201
    };

    @Override
    protected void setArrays() {
        // The three curves go into the inherited arrays, one table per channel.
        mArrayRed = g_TuneMap_VintageRed;
        mArrayGreen = g_TuneMap_VintageGreen;
        mArrayBlue = g_TuneMap_VintageBlue;
    }

    @Override
    protected void onInitialized() {

        // Both names must match the shader text; if either is missing, GL returns -1 and the later
        // calls that use it do nothing useful.
        filterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "u_mergeImgTex");
        GLES20.glEnableVertexAttribArray(filterSecondTextureCoordinateAttribute);
    }

    @Override
    protected void onDestroy() {
        // Deletes the merge texture and resets the name to -1 before the bitmap and the superclass
        // resources are released.
        if (-1 != filterSourceTexture2) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture2
            }, 0);
            filterSourceTexture2 = -1;
        }

        releaseNonUIRelativeRC();

        super.onDestroy();
    }

    @Override
    public void releaseNonUIRelativeRC() {

        // Recycles the bitmap, then nulls the field so a later draw loads a fresh one instead of
        // using a recycled bitmap.
        if (null != mBitmap) {
            mBitmap.recycle();
        }
        mBitmap = null;

        super.releaseNonUIRelativeRC();
    }

    /**
     * Only raises a flag; the bitmap and texture are rebuilt on the next onDrawArraysPre.
     */
    public void adjustImageScaling() {
        m_bIsScaleChanged = true;
    }

    @Override
    public int onDrawArraysPre(boolean bIsLastPass, int nInCount) {
        // Returns the superclass's count plus one for the merge texture bound here. For example,
        // if the superclass reports 2, this method returns 3.
        int nInEnhaCount = super.onDrawArraysPre(bIsLastPass, nInCount);

        // Reload the merge image after a scale change
        if (true == m_bIsScaleChanged) {
            // The flag is cleared first. The old texture is deleted and the bitmap is reloaded,
            // but the new upload waits for the last-pass check below.
            m_bIsScaleChanged = false;

            if (-1 != filterSourceTexture2) {
                GLES20.glDeleteTextures(1, new int[]{
                        filterSourceTexture2
                }, 0);
                filterSourceTexture2 = -1;
            }

            if (null != mBitmap) {
                mBitmap.recycle();
            }
            mBitmap = EffectHelper.getMergeImageBitmap_real(2197);
        }
        // Uploads only on the last pass and only when no texture exists, so a texture deleted
        // after a scale change is rebuilt here.
        if (bIsLastPass && -1 == filterSourceTexture2) {
            if (null == mBitmap) {
                mBitmap = EffectHelper.getMergeImageBitmap_real(2197);
            }
            // Passes -1 as the existing name, so loadTexture must create a new texture, whose name
            // is stored.
            filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, filterSourceTexture2, false);
        }

        GLES20.glEnableVertexAttribArray(filterSecondTextureCoordinateAttribute);

        // Bind the merge image to texture unit 4
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);

        GLES20.glUniform1i(filterInputTextureUniform2, 4);
        // glVertexAttribPointer reads from the buffer's current position, so it is reset to the
        // first coordinate.
        mTexture2CoordinatesBuffer.position(0);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(filterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);

        return (nInEnhaCount + 1);
    }

    public void setRotation(final int rotation,
                            final boolean flipHorizontal, final boolean flipVertical) {
        // The 32-byte buffer holds 8 floats, which is two coordinates for each of four vertices.
        // The array must fit, or put throws BufferOverflowException; native byte order is what GL
        // expects. The ByteBuffer itself is stored, and its position stays 0.
        float[] rotatedTex = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 8);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(rotatedTex);
        buffer.flip();
        mTexture2CoordinatesBuffer = bb;
    }
}

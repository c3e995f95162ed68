/*
 * Turns three per-channel tables supplied by a subclass into a one-row RGBA texture and remaps
 * each colour channel of the frame through it in the fragment shader. onInit builds the byte table
 * before GpuFilter's own init, and onInitialized then looks up the sampler uniform in the linked
 * program. The texture itself is uploaded lazily on the first draw in adjustTextureIndex.
 * adjustTexture unbinds that unit again, onDestroy deletes the texture, and onReset drops the
 * tables so the next init asks loadLutData for them again.
 */
package com.alletro.effect;

import android.opengl.GLES20;

import com.alletro.gl.util.TextureLoader;

import java.nio.ByteBuffer;

/**
 * A per-channel colour lookup: a subclass fills lutRed, lutGreen and lutBlue in loadLutData, the
 * table becomes a width x 1 RGBA texture, and the shader looks each channel up in it.
 */
public class ColorTableFilter extends GpuFilter {
    public int lutLocation;
    /**
     * Stays -1 until the table is uploaded on the first draw; it is set back to -1 when deleted,
     * so a later draw can upload again.
     */
    public int lutTextureId = -1;
    protected int[] lutRed;
    protected int[] lutGreen;
    protected int[] lutBlue;
    protected ByteBuffer lutBuffer;
    protected int lutTableWidth;

    public ColorTableFilter(int type) {
        super(type);
    }

    protected void loadLutData() {
    }

    protected void buildLutBuffer() {
        loadLutData();
        // Nothing is built when the subclass supplied no tables, and an existing buffer is kept,
        // so a second init does not rebuild it.
        if (lutRed == null || lutBuffer != null) {
            return;
        }
        lutTableWidth = lutRed.length;
        lutBuffer = ByteBuffer.allocate(lutTableWidth * 4);
        byte[] table = lutBuffer.array();
        // Each int is cut to its low byte, so 200 is stored as -56 and read by GL as unsigned 200;
        // the fourth byte of each texel stays 0.
        for (int i = 0; i < lutTableWidth; i++) {
            table[i * 4] = (byte) lutRed[i];
            table[i * 4 + 1] = (byte) lutGreen[i];
            table[i * 4 + 2] = (byte) lutBlue[i];
        }
        lutRed = lutGreen = lutBlue = null;
    }

    @Override
    protected void onInit() {
        buildLutBuffer();
        super.onInit();
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        lutLocation = GLES20.glGetUniformLocation(getProgram(), "u_textureColorLookupTable");
    }

    @Override
    public String getFragmentHeader() {
        return super.getFragmentHeader() + "uniform sampler2D u_textureColorLookupTable;";
    }

    @Override
    public String getMainBody() {
        return "vec4 tempColor = textureOrgColor;"
                + "gl_FragColor.r = texture2D(u_textureColorLookupTable, vec2(tempColor.r, 1.0)).r;"
                + "gl_FragColor.g = texture2D(u_textureColorLookupTable, vec2(tempColor.g, 1.0)).g;"
                + "gl_FragColor.b = texture2D(u_textureColorLookupTable, vec2(tempColor.b, 1.0)).b;"
                + "gl_FragColor.a = tempColor.a;";
    }

    @Override
    public int adjustTextureIndex(boolean secondPass, int textureIndex) {
        textureIndex = super.adjustTextureIndex(secondPass, textureIndex);
        if (-1 == lutTextureId && lutBuffer != null) {
            lutTextureId = TextureLoader.uploadBuffer(lutBuffer, lutTableWidth, 1, lutTextureId, false);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId);
        GLES20.glUniform1i(lutLocation, textureIndex++);
        return textureIndex;
    }

    @Override
    public int adjustTexture(int index) {
        if (-1 != lutTextureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            index--;
        }
        return super.adjustTexture(index);
    }

    @Override
    protected void onDestroy() {
        if (-1 != lutTextureId) {
            GLES20.glDeleteTextures(1, new int[]{lutTextureId}, 0);
            lutTextureId = -1;
        }
        super.onDestroy();
    }

    @Override
    public void onReset() {
        lutRed = lutGreen = lutBlue = null;
        lutBuffer = null;
        super.onReset();
    }
}

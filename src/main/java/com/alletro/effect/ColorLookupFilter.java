/*
 * Extends the color-table filter with a second lookup table, packed into a one-row RGBA texture
 * that the fragment shader samples as u_textureColorLookupTable2. buildLutBuffer packs the three
 * channel arrays into that buffer. adjustTextureIndex uploads the buffer once and binds it on the
 * next free texture unit, and adjustTexture unbinds it again. onReset drops the arrays and buffer,
 * and onDestroy deletes the GL texture.
 */
package com.alletro.effect;

import android.opengl.GLES20;

import com.alletro.gl.util.TextureLoader;

import java.nio.ByteBuffer;

public class ColorLookupFilter extends ColorTableFilter {
	
    public int lutLocation2;
    
    protected int[]      lutRed2   = null;
    protected int[]      lutGreen2 = null;
    protected int[]      lutBlue2  = null;
    public int  lutTextureId2 = -1;
    
    protected ByteBuffer lutBuffer2  = null;
    
    protected int lutWidth = 0, lutHeight = 0;
	
	public ColorLookupFilter(int type) {
		super(type);
	}
	
	protected void loadLutData2() {
		throw new NullPointerException();
	}
	
	@Override
	protected void buildLutBuffer() {
		
		// The second table's channel arrays are expected to be filled here, before packing. If
		// lutRed2 is still null afterwards, no second buffer is made.
		loadLutData2();
		
		super.buildLutBuffer();
		
		if (lutRed2 == null) {
			return;
		}
		
		lutWidth = lutRed2.length;
		lutHeight = 1;
		
		// Entry i fills bytes 4i to 4i+3 with R, G, B and a zero alpha, and the cast keeps the low
		// eight bits. A 256-entry table gives 1024 bytes and a 256x1 texture. The buffer is built
		// only once until onReset nulls it.
		if (lutBuffer2 == null) {
			lutBuffer2  = ByteBuffer.allocate(lutWidth * 4);
			byte[] lut_buffer_array = lutBuffer2.array();
			
			for (int i = 0; i < lutWidth; i++) {
				lut_buffer_array[i * 4 + 0] = (byte) lutRed2[i];
				lut_buffer_array[i * 4 + 1] = (byte) lutGreen2[i];
				lut_buffer_array[i * 4 + 2] = (byte) lutBlue2[i];
				lut_buffer_array[i * 4 + 3] = (byte) 0;
			}
		}
		
		if (lutRed2 != null) {
			lutRed2 = null;
			lutGreen2 = null;
			lutBlue2 = null;
		}
	}
	
	@Override
	public int adjustTextureIndex(boolean secondPass, int textureIndex) {
		
		textureIndex = super.adjustTextureIndex(secondPass, textureIndex);
		
		// The upload happens on first use. While the id is set, a rebuilt buffer is not sent
		// again; only onDestroy resets the id to -1.
		if (-1 == lutTextureId2) {
			lutTextureId2 = TextureLoader.uploadBuffer(lutBuffer2, lutWidth, lutHeight, lutTextureId2, false);
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTextureId2);
		
		GLES20.glUniform1i(lutLocation2, textureIndex++);
		
		return textureIndex;
	}
	
	@Override
	protected void onDestroy() {
		
		if (-1 != lutTextureId2) {
			final int[] textureArray = new int[] { lutTextureId2 };
			GLES20.glDeleteTextures(1, textureArray, 0);
			lutTextureId2 = -1;
		}

		onReset();
		
		super.onDestroy();
	}
	
	@Override
	protected void onInitialized() {
		super.onInitialized();
		lutLocation2 = GLES20.glGetUniformLocation(getProgram(), "u_textureColorLookupTable2");
	}
	
	@Override
	public void onReset() {
		
		if (lutRed2 != null) {
			lutRed2 = null;
			lutGreen2 = null;
			lutBlue2 = null;
		}
		if (lutBuffer2 != null) {
			lutBuffer2.clear();
			lutBuffer2 = null;
		}
		
		super.onReset();
	}
	
	@Override
	public int adjustTexture(int index) {
		
		if (-1 != lutTextureId2) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			index--;
		}
		
		return super.adjustTexture(index);
	}
	
	@Override
	public String getFragmentHeader() {
		return super.getFragmentHeader() + "uniform sampler2D u_textureColorLookupTable2;";
	}
	
}

/*
 * Blends a second image from a bitmap into the filter. The bitmap is uploaded to a GL texture when
 * marked dirty, bound as inputImageTexture2 on the given texture unit during drawing, and unbound
 * afterwards. onReset recycles the bitmap and onDestroy deletes the texture.
 */
package com.alletro.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.gl.util.TextureLoader;

public class OverlayFilter extends GpuFilter {

	public int  overlayLocation;
	public int  overlayTextureId = -1;
	protected Bitmap overlayBitmap = null;
	protected boolean overlayDirty = false;
	
	public OverlayFilter(int type) {
		super(type);
	}
	
	@Override
	public int adjustTextureIndex(boolean secondPass, int textureIndex) {
		super.adjustTextureIndex(secondPass, textureIndex);

		// The upload happens only when the dirty flag is set and the bitmap is still usable. The
		// flag is cleared either way, so a recycled bitmap is not tried again.
		if (overlayDirty && overlayBitmap != null && !overlayBitmap.isRecycled()) {
			overlayTextureId = TextureLoader.uploadBitmap(overlayBitmap, overlayTextureId, false);
		}
		
		overlayDirty = false;
		
		if (-1 != overlayTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureIndex);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId);
			
			GLES20.glUniform1i(overlayLocation, textureIndex++);
		}
		
		return textureIndex;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (-1 != overlayTextureId) {
			final int[] textureArray = new int[] { overlayTextureId };
			GLES20.glDeleteTextures(1, textureArray, 0);
			overlayTextureId = -1;
		}

		onReset();
	}
	
	@Override
	protected void onInit() {
		super.onInit();
		
		overlayLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
	}

	@Override
	public void onReset() {

		// The bitmap is recycled here, so whoever supplied it must not draw it again after a
		// reset.
		if (overlayBitmap != null)
			overlayBitmap.recycle();
		overlayBitmap = null;

		super.onReset();
	}
	
	@Override
	public int adjustTexture(int index) {
		if (-1 != overlayTextureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			index--;
		}
		
		super.adjustTexture(index);
		
		return index;
	}
	
	@Override
	public boolean usesOwnDraw() {
		return true;
	}
}

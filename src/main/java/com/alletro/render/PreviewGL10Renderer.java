/*
 * Implements every renderer hook as a no-op. The GL callbacks draw nothing, the frame and effect
 * setters discard their arguments, and getEffectColor leaves the array unchanged.
 * getCurrentEffectEngine returns null, so callers must handle a missing engine.
 */
package com.alletro.render;

import com.rensabex.EffectEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewGL10Renderer extends PreviewRenderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	@Override
	public EffectEngine getCurrentEffectEngine() {
		return null;
	}

	@Override
	public void setPreviewData(byte[] data, int width, int height, int orientation) {
	}

	@Override
	public void setPreviewEffect(int effect) {
	}

	@Override
	public void setEffectPercent(int percent) {
	}

	@Override
	public void setEffectPosition(float x, float y) {
	}

	@Override
	public void setEffectColor(int[] rgb) {
	}

	@Override
	public void getEffectColor(int[] rgb) {
	}

}

/*
 * Adds a second sampler, inputImageTexture2, to the preview shader, fed from a bitmap that
 * subclasses place in mBitmap. The bitmap is uploaded during draw when m_bEffectChanged is set and
 * bound to the next free texture unit after the parent's. onDrawArraysPost unbinds it before the
 * parent's units. Destroying the filter deletes the texture and recycles the bitmap.
 */
package com.alletro.render.openglfilters;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alletro.render.openglutils.OpenGlUtils;

/**
 * Filter that binds a second texture (inputImageTexture2) loaded from a bitmap
 */
public class TwoTextureFilter extends PreviewOnlyFilter {
    public int filterInputTextureUniform2;
    /**
     * -1 until the first upload; only an id other than -1 is bound, unbound or deleted.
     */
    public int filterSourceTexture2 = -1;
    protected Bitmap mBitmap = null;
    /**
     * Subclasses set this to request an upload on the next draw; onDrawArraysPre clears it
     * whatever the outcome.
     */
    protected boolean m_bEffectChanged = false;

    public TwoTextureFilter(int nColorFormat) {
        super(nColorFormat);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Looked up after super.onInit has created the program, because the location depends on
        // it.
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (-1 != filterSourceTexture2) {
            GLES20.glDeleteTextures(1, new int[]{filterSourceTexture2}, 0);
            filterSourceTexture2 = -1;
        }

        releaseNonUIRelativeRC();
    }

    @Override
    public void releaseNonUIRelativeRC() {
        if (null != mBitmap) {
            // Recycling frees the bitmap's pixels; the field is then nulled so later checks see no
            // bitmap.
            mBitmap.recycle();
        }
        mBitmap = null;
        super.releaseNonUIRelativeRC();
    }

    @Override
    public int onDrawArraysPre(boolean b2ndPass, int nTextureIndexAvailable) {
        int ret;
        // The parent's units are bound first, so ret is the next free unit for the second image.
        ret = super.onDrawArraysPre(b2ndPass, nTextureIndexAvailable);

        // A null or recycled bitmap skips the upload, but the flag is still cleared, so a later
        // upload needs the flag set again.
        if (m_bEffectChanged &&
                null != mBitmap && !mBitmap.isRecycled()) {
            filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, filterSourceTexture2, false);
        }
        m_bEffectChanged = false;

        // Provide active texture units to the fragment shaders
        if (-1 != filterSourceTexture2) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + ret);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
            GLES20.glUniform1i(filterInputTextureUniform2, ret);
            ret++;
        }

        return ret;
    }

    @Override
    public int onDrawArraysPost(int nTextureIndexAvailable) {
        // DE-ACTIVE TEXTURES
        if (-1 != filterSourceTexture2) {
            // The second image holds the highest unit this class uses, so it is unbound first, and
            // the lower index goes to the parent.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + nTextureIndexAvailable);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            nTextureIndexAvailable--;
        }

        return super.onDrawArraysPost(nTextureIndexAvailable);
    }

    @Override
    public boolean Is2Pass() {
        return true;
    }
}

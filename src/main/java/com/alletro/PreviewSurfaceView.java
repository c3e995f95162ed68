/*
 * Wraps a GLSurfaceView around a FrameRenderer. The constructor picks the GL ES client version and
 * setRenderer fixes the surface setup. Every other method forwards to the renderer and does
 * nothing until setRenderer has stored it. Rendering happens on demand, so each pushFrame uploads
 * bytes and asks for one redraw.
 */
package com.alletro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.alletro.gl.FrameRenderer;
import com.alletro.gl.support.GlesSupportChecker;

import java.security.InvalidParameterException;

public class PreviewSurfaceView extends GLSurfaceView {
    private int eglVersion;
    public FrameRenderer renderer;

    public PreviewSurfaceView(Context context) {
        super(context);
        chooseEglVersion(context);
    }

    /**
     * Support for GLES 3 or GLES 2 leads to client version 2; only a device with neither gets
     * version 1. This must run before setRenderer, as GLSurfaceView requires.
     */
    private void chooseEglVersion(Context context) {
        if (GlesSupportChecker.supportsGles3(context)) {
            eglVersion = 2;
        } else if (GlesSupportChecker.supportsGles2(context)) {
            eglVersion = 2;
        } else {
            eglVersion = 1;
        }
        setEGLContextClientVersion(eglVersion);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chooseEglVersion(context);
    }

    public void pushFrame(byte[] data, int width, int height, int format) {
        if (renderer != null) {
            renderer.uploadBytes(data, width, height, format);
            requestRender();
        }
    }

    /**
     * Unlike pushFrame, these setters request no render themselves, so a change appears with the
     * next render request, such as the next pushFrame.
     */
    public void setOffset(float x, float y) {
        if (renderer != null) {
            renderer.setPointValue(x, y);
        }
    }

    public void setEffectColor(int[] color) {
        if (renderer != null) {
            renderer.setRectValue(color);
        }
    }

    public void getEffectColor(int[] color) {
        if (renderer != null) {
            renderer.getParamArray(color);
        }
    }

    public void setEffectPercent(int percent) {
        if (renderer != null) {
            renderer.setModeValue(percent);
        }
    }

    public void setPreviewEffect(int mode) {
        if (renderer != null) {
            renderer.bindTexture(mode);
        }
    }

    public void setPreviewFlip(int flip) {
        if (renderer != null) {
            renderer.setFlipMode(flip);
        }
    }

    public void setPreviewMapping(int mapping) {
        if (renderer != null) {
            renderer.setZoom(mapping);
        }
    }

    public void setPreviewRotate(int rotation) {
        if (renderer != null) {
            renderer.setMode(rotation);
        }
    }

    @Override
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // Any other renderer type is rejected. The config chooser (8-bit RGBA, 16-bit depth, no
        // stencil) must be set before super.setRenderer. The field is assigned last, so the
        // forwarding methods stay inert until setup is complete.
        if (!(renderer instanceof FrameRenderer)) {
            throw new InvalidParameterException("Only support OpenGLRenderer");
        }
        getHolder().setFormat(1);
        super.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        super.setRenderer(renderer);
        // A first frame is requested right away.
        super.setRenderMode(RENDERMODE_WHEN_DIRTY);
        super.requestRender();
        this.renderer = (FrameRenderer) renderer;
    }
}

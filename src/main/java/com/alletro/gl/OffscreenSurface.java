/*
 * Sets up an EGL display, an RGBA8888 GLES 2 config, a context and a pbuffer of the given size in
 * the constructor, then drives a GLSurfaceView.Renderer by hand. setRenderer calls its created and
 * changed callbacks once, and drawFrame calls onDrawFrame, each after making the context current
 * on the calling thread. When the display cannot be initialized or no config matches, the
 * constructor returns early with no surface; makeCurrent then does nothing and release skips the
 * EGL teardown.
 */
package com.alletro.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * A pbuffer surface of a fixed size with its own GLES 2 context, for drawing a frame off screen:
 * the renderer is set up for the size and drawFrame draws one frame into it on the calling thread,
 * where the pixels can then be read back.
 */
public class OffscreenSurface {
    private final int width;
    private final int height;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private GLSurfaceView.Renderer renderer;

    public OffscreenSurface(int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            Log.w("OffscreenSurface", "no EGL display");
            return;
        }
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is asked for and used.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        // The context shares nothing with other contexts.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        makeCurrent();
        // Both callbacks get null for the GL10 and config arguments, so the renderer must not use
        // them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    private void makeCurrent() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
    }

    /**
     * No buffer swap follows: the pixels stay in the pbuffer for reading back.
     */
    public void drawFrame() {
        if (renderer != null) {
            makeCurrent();
            renderer.onDrawFrame(null);
        }
    }

    public void release() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            // The context is unbound from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        surface = EGL14.EGL_NO_SURFACE;
        renderer = null;
    }
}

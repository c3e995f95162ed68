package com.alletro.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Asks EGL how large an offscreen (pbuffer) surface this device can make, so a preview size the
 * GL renderer cannot hold is skipped. Not valid when the device has no EGL display.
 */
public class PixelBuffer {
    private EGLDisplay display;
    private int maxWidth;
    private int maxHeight;
    private boolean valid;

    public PixelBuffer() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return;
        }
        int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        int[] value = new int[1];
        EGL14.eglGetConfigAttrib(display, configs[0], EGL14.EGL_MAX_PBUFFER_WIDTH, value, 0);
        maxWidth = value[0];
        EGL14.eglGetConfigAttrib(display, configs[0], EGL14.EGL_MAX_PBUFFER_HEIGHT, value, 0);
        maxHeight = value[0];
        valid = maxWidth > 0 && maxHeight > 0;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isSupportWidthAndHeight(int width, int height) {
        return width <= maxWidth && height <= maxHeight;
    }

    public void destroy() {
        if (display != null && valid) {
            EGL14.eglTerminate(display);
        }
        valid = false;
    }
}

/*
 * Wraps a native collage canvas. createEngine allocates a canvas of a fixed size and keeps its
 * handle. clearRegion, drawColor and drawBitmap paint into that canvas, saveFile writes it out,
 * and releaseEngine frees it. Each drawing call turns its Rect arguments into four-int arrays,
 * which cover the whole canvas or bitmap when a Rect is null. Every call returns -1 while no
 * canvas exists.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.util.ApplicationUtils;

public final class CollageEngine {

    private int handle;
    private int width;
    private int height;

    static {
        ApplicationUtils.loadStdCpp();
        ApplicationUtils.loadJniGraphics();
        // If a native library fails to load, the error is caught here so class initialization
        // still completes.
        try {
            loadNativeLibraries();
        } catch (UnsatisfiedLinkError e) {

        }
    }
    private static void loadNativeLibraries() {
        System.loadLibrary("JpegEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("PngEngine");
        System.loadLibrary("CollageEngine" + ApplicationUtils.getNeonSuffix());
    }

    /**
     * Any earlier canvas is freed first, so repeated calls never hold two handles. The stored size
     * is what a null destination rect expands to.
     */
    public boolean createEngine(int width, int height) {
        releaseEngine();
        handle = nativeCreate(width, height);
        this.width = width;
        this.height = height;
        return (handle != 0);

    }

    public void releaseEngine() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
    }

    /**
     * Packs the rect as left, top, right, bottom. A null rect means the full width-by-height area,
     * so null on an 800x600 canvas gives {0, 0, 800, 600}.
     */
    private static int[] rectToArray(Rect r, int width, int height) {
        int[] p = new int[4];
        if (r != null) {
            p[0] = r.left;
            p[1] = r.top;
            p[2] = r.right;
            p[3] = r.bottom;
        } else {
            p[0] = 0;
            p[1] = 0;
            p[2] = width;
            p[3] = height;
        }
        return p;
    }

    public int clearRegion(Rect r, int color) {
        if (handle != 0) {
            int[] p = rectToArray(r, width, height);
            return nativeClear(handle, p, color);
        }
        return -1;
    }

    public int drawColor(int color, Rect dst) {
        if (handle != 0) {
            int[] p = rectToArray(dst, width, height);
            return nativeDrawColor(handle, color, p);
        }
        return -1;
    }

    public int drawBitmap(Bitmap bitmap, Rect src, Rect dst, int compress) {
        // A null or recycled bitmap returns -2 before the handle check, so callers can tell it
        // apart from the -1 no-canvas result.
        if (bitmap == null || bitmap.isRecycled())
            return -2;
        if (handle != 0) {
            // Alpha is 0 for bitmaps that carry alpha and 255 for opaque ones. It travels in the
            // second slot of compressinfo, after the caller's compress value.
            int alpha = bitmap.hasAlpha() ? 0 : 255;
            int[] s = rectToArray(src, bitmap.getWidth(), bitmap.getHeight());
            int[] d = rectToArray(dst, width, height);
            int[] compressinfo = { compress, alpha, 0, 0, 0 };
            return nativeDrawBitmap(handle, bitmap, s, d, compressinfo);
        }
        return -1;
    }

    /**
     * Writes the canvas with a fixed quality of 90.
     */
    public int saveFile(String filepath) {
        if (handle != 0)
            return nativeSaveFile(handle, filepath, 90);
        return -1;
    }

    private final static native int nativeCreate(int width, int height);
    private final static native int nativeRelease(int handle);
    private final static native int nativeClear(int handle, int[] rect,
            int color);
    private final static native int nativeDrawColor(int handle, int color,
            int[] dst);
    private final static native int nativeDrawBitmap(int handle, Bitmap bmp,
            int[] src, int[] dst, int[] compress);
    private final static native int nativeSaveFile(int handle, String picName,
            int quality);

}

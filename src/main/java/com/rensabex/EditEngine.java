/*
 * Drives a native edit engine that holds one image plus an optional native effect instance, each
 * tracked by an int handle. The image handle is created lazily by getOrCreateHandle or setText,
 * and nearly every public method forwards to a native call only when that handle is non-zero. When
 * it is zero, most return -1 or false. Effects are applied in two stages: ensureEffect picks or
 * replaces the effect instance, then doEffect runs the native effect, a GPU render, or both. The
 * GPU render reads the native image as a texture, draws it offscreen and copies the pixels back
 * into the native buffer. releaseAll frees both handles.
 */
package com.rensabex;

import android.graphics.Bitmap;

import app.util.ApplicationUtils;

import com.alletro.effect.AnimatedStickerFilter;
import com.alletro.effect.ColorEffectFilter;
import com.alletro.effect.GpuFilter;
import com.alletro.effect.ImageFilter;
import com.alletro.effect.LutOverlayFilter;
import com.alletro.gl.CameraRenderer;
import com.alletro.gl.OffscreenSurface;
import com.alletro.gl.effect.EffectIdFilter;
import com.alletro.gl.effect.PresetEffectFilter;
import com.alletro.gl.effect.ProgramEffectFilter;
import app.effect.FrameBuffer;
import app.effect.EffectManager;

public class EditEngine {

    /**
     * Native image handle; 0 means no engine, which every wrapper checks before calling native
     * code.
     */
    protected int handle;
    /**
     * Handle from EffectEngine.nativeCreate for the effect named by effectId; both are reset to 0
     * together.
     */
    private int effectHandle;
    private int effectId;
    /**
     * Cached raw pixels for the current effect, loaded at most once per effect id; ensureEffect
     * drops it when the id changes.
     */
    private FrameBuffer effectData;

    /**
     * Set by setText; a non-null value is one of the conditions doEffect needs before it loads
     * effect pixels.
     */
    private String text;
    private int textPosition;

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

    /**
     * Creates the native engine on first use and returns the same handle afterwards; returns 0 if
     * creation fails.
     */
    public int getOrCreateHandle() {
        if (handle == 0)
            handle = nativeCreate();
        return handle;
    }

    /**
     * Frees the image engine and then the effect instance, so one call leaves both handles at 0.
     */
    public void releaseAll() {
        if (handle != 0) {
            nativeRelease(handle);
            handle = 0;
        }
        releaseEffect();
    }

    public static final native int nativeGetType(String picPath);
    public int rotate(int angle) {
        if (handle != 0)
            return nativeRotate(handle, angle);
        return -1;
    }

    public int flip(int direction) {
        if (handle != 0)
            return nativeFlip(handle, direction);
        return -1;
    }

    public int crop(int x, int y, int w, int h) {
        if (handle != 0)
            return nativeCrop(handle, x, y, w, h);
        return -1;

    }

    /**
     * A different id releases the old effect instance and its cached pixels before a new one is
     * created. If the id is unchanged but no instance exists, for example after a failed create,
     * creation is tried again. Calling with the current id and a live handle just returns that
     * handle.
     */
    public int ensureEffect(int effect) {
        if (effectId != effect) {
            if (effectHandle != 0) {
                EffectEngine.nativeRelease(effectHandle);
                effectHandle = 0;
                effectId = 0;
            }
            effectData = null;
        }

        if (effectHandle == 0) {
            effectHandle = (int) EffectEngine.nativeCreate(effect);
            effectId = effect;
        }

        return effectHandle;
    }

    /**
     * Resets effectId as well as the handle, so the next ensureEffect call always creates a new
     * instance.
     */
    public void releaseEffect() {
        if (effectHandle != 0) {
            EffectEngine.nativeRelease(effectHandle);
            effectHandle = 0;
            effectId = 0;
        }
    }

    /**
     * Builds a GPU filter for the current effect and chains the caller's filter after it. The
     * image is drawn once into an offscreen surface of width by height, and the pixels are copied
     * back into the native buffer.
     */
    private void renderEffect(int texname, int width, int height, ImageFilter param) {
        GpuFilter f = null;
        int format = nativeGetColorFormat(handle);

        // Effects that need the Java path get the first specialised filter whose
        // usesExtraFunctions accepts the id, checked in this order. Ids that none accept fall back
        // to a LutOverlayFilter set to the id. Other effects use a plain GpuFilter, so only the
        // caller's filter changes the pixels on this pass.
        if (EffectEngine.needsJavaPath(effectId)) {
            if (ColorEffectFilter.usesExtraFunctions(effectId))
                f = new ColorEffectFilter(format, effectId);
            else if (EffectIdFilter.usesExtraFunctions(effectId))
                f = new EffectIdFilter(effectId, format);
            else if (PresetEffectFilter.usesExtraFunctions(effectId))
                f = new PresetEffectFilter(format);
            else if (ProgramEffectFilter.usesExtraFunctions(effectId))
                f = new ProgramEffectFilter(format);
            else {
                f = new LutOverlayFilter(format);
                ((LutOverlayFilter) f).setEffectType(effectId);
            }
        } else
            f = new GpuFilter(format);
        CameraRenderer c = new CameraRenderer(f);

        // Starts unflipped; when a caller filter is given, its isFlipped value replaces the first
        // flag below.
        c.setRotation(0, false, false);
        c.setMode(1);
        OffscreenSurface canvas = new OffscreenSurface(width, height);

        if (param != null) {
            param.prepare();

            // Animated stickers are switched to offscreen mode only for this single draw and
            // switched back after the pixels are read.
            if (param instanceof AnimatedStickerFilter)
                ((AnimatedStickerFilter) param).setOffscreenMode(true);

            f.setNextFilter(param);

            c.setRotation(0, param.isFlipped(), false);
        }

        // The order matters: the renderer is attached, the native image is uploaded as a texture,
        // one frame is drawn, and only then is the result copied into the native buffer.
        canvas.setRenderer(c);
        c.loadEditTexture(handle, width, height);
        canvas.drawFrame();
        nativeSavePixelsToImageBuf(handle);

        if (param != null && param instanceof AnimatedStickerFilter)
            ((AnimatedStickerFilter) param).setOffscreenMode(false);

        // Tears down the renderer and the surface created above, so each call builds its GL
        // objects afresh.
        c.destroy();
        canvas.release();
        c.release();
    }

    /**
     * Runs the native effect when the effect is not on the Java path and both handles exist. Then
     * runs the GPU pass when the effect needs the Java path or a caller filter is given. With no
     * filter and a native effect, only the native step runs. Always returns 0.
     */
    public int doEffect(int texname, int width, int height, ImageFilter param) {
        if (!EffectEngine.needsJavaPath(effectId) && handle != 0 && effectHandle != 0) {
            // For ids above 2048, pixel data is loaded once and cached in effectData, but only
            // after setText has set text. Otherwise the native effect is called with a null array
            // and zero sizes.
            if (effectId > 2048 && effectData == null && text != null) {
                effectData = EffectManager.loadRawPixels(effectId);
            }
            if (effectData != null) {
                nativeDoEffect(handle, effectHandle, effectData.data, effectData.width, effectData.height,
                        effectData.stride);
            } else
                nativeDoEffect(handle, effectHandle, null, 0, 0, 0);
        }

        if (EffectEngine.needsJavaPath(effectId) || param != null) {
            renderEffect(texname, width, height, param);
        }
        return 0;
    }

    /**
     * Creates the engine if needed, clears it and hands it the source, which is also remembered
     * for doEffect.
     */
    public void setText(String src, int mode) {
        if (handle == 0)
            handle = nativeCreate();
        nativeClear(handle);
        nativeSetS(handle, src, mode);

        text = src;
        textPosition = mode;
    }
    
    /**
     * True only when a handle exists and the native save returns 0; any other native result gives
     * false.
     */
    public boolean saveImage(String file) {
        return (handle != 0 && nativeSaveS(handle, file) == 0);
    }

    public boolean saveImageWithQuality(String file, int quality) {
        return (handle != 0 && nativeQSaveS(handle, file, quality) == 0);
    }

    public boolean drawTimeStamp(int[] pixels, int w, int h) {
        return (handle != 0 && nativeDrawTS(handle, pixels, w, h) == 0);
    }

    public boolean drawWaterMark(int[] pixels, int w, int h, int m) {
        return (handle != 0 && nativeDrawWM(handle, pixels, w, h, m) == 0);
    }

    /**
     * Does nothing without a handle, since there is no result to report.
     */
    public void setCollageFiles(int count, int startPos, int rowColNo, int outRight, String path) {
        if (handle != 0)
            nativeSetCollageFiles(handle, count, startPos, rowColNo, outRight, path);
    }

    public int collageFileOfIndex(int hinc, int vinc) {
        if (handle != 0)
            return nativeCollageFileofIndex(handle, hinc, vinc);
        return -1;
    }

    public int collageFileOfCircle(int vinc, int hinc) {
        if (handle != 0)
            return nativeCollageFileofCircle(handle, vinc, hinc);
        return -1;
    }

    public int cropResize(int left, int right, int top, int bottom, int lastWidth, int lastHeight, int angle,
            int lastColCount) {
        if (handle != 0)
            return nativeCropResize(handle, left, right, top, bottom, lastWidth, lastHeight, angle, lastColCount);
        return -1;
    }

    public int setSpaceWidth(int width) {
        if (handle != 0)
            return nativeSetSpaceWidth(handle, width);
        return -1;
    }

    public int setSpaceRGB(int r, int g, int b) {
        if (handle != 0)
            return nativeSetSpaceRGB(handle, r, g, b);
        return -1;
    }

    /**
     * collageArt1 through collageArt14 each forward the index to their own native entry point and
     * return -1 without a handle.
     */
    public int collageArt1(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt1(handle, index);
        return -1;
    }

    public int collageArt2(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt2(handle, index);
        return -1;
    }

    public int collageArt3(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt3(handle, index);
        return -1;
    }

    public int collageArt4(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt4(handle, index);
        return -1;
    }

    public int collageArt5(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt5(handle, index);
        return -1;
    }

    public int collageArt6(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt6(handle, index);
        return -1;
    }

    public int collageArt7(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt7(handle, index);
        return -1;
    }

    public int collageArt8(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt8(handle, index);
        return -1;
    }

    public int collageArt9(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt9(handle, index);
        return -1;
    }

    public int collageArt10(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt10(handle, index);
        return -1;
    }

    public int collageArt11(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt11(handle, index);
        return -1;
    }

    public int collageArt12(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt12(handle, index);
        return -1;
    }

    /**
     * Forwards index, xy and watercolor unchanged to the native point query for the art12 layout.
     */
    public int getArt12Point(int index, int xy, int watercolor) {
        if (handle != 0)
            return nativeGetArt12Point(handle, index, xy, watercolor);
        return -1;
    }

    public int cropFourEdges(int width, int height, int lastTop, int lastRight, int lastBottom, int lastLeft,
            int leftDrop, int topDrop) {
        if (handle != 0)
            return nativeCropFourEdges(handle, width, height, lastTop, lastRight, lastBottom, lastLeft, leftDrop,
                    topDrop);
        return -1;
    }

    public int collageArt13(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt13(handle, index);
        return -1;
    }

    public int getArt13Point(int index, int xy) {
        if (handle != 0)
            return nativeGetArt13Point(handle, index, xy);
        return -1;
    }

    public int collageArt14(int index) {
        if (handle != 0)
            return nativeCollageFileofIndexArt14(handle, index);
        return -1;
    }

    public int setScaleValue(int value) {
        if (handle != 0)
            return nativeSetScaleValue(handle, value);
        return -1;
    }

    /**
     * Returns 0 rather than -1 when there is no handle or the bitmap is null or recycled, so
     * callers cannot tell a skipped call from a native result of 0.
     */
    public int setBackgroundBitmap(Bitmap bitmap) {
        if (handle != 0 && bitmap != null && !bitmap.isRecycled())
            return nativeSetBackGroundBitmap(handle, bitmap);
        return 0;
    }

    public boolean saveLargeImage(String file) {
        return (handle != 0 && nativeSaveLargeImageFile(handle, file) == 0);
    }

    /**
     * Loaded in this order, with the edit engine library last. Three of the names get the suffix
     * from ApplicationUtils.getNeonSuffix.
     */
    private static void loadNativeLibraries() {
        System.loadLibrary("EffectEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("JpegEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("PngEngine");
        System.loadLibrary("BmpEngine");
        System.loadLibrary("EditEngine" + ApplicationUtils.getNeonSuffix());
    }
    
    
    public static final native int nativeLoadTexture(int width, int height, int textype, int texname);

    protected final static native void nativeSetCollageFiles(int engineHandle, int nCount, int startpos, int nRowcolNo,
            int outright, String szPath);

    protected final static native int nativeCrop(int engineHandle, int x, int y, int w, int h);

    protected final static native int nativeFlip(int engineHandle, int dir);

    protected final static native int nativeRotate(int engineHandle, int angle);

    protected final static native int nativeCollageFileofIndex(int engineHandle, int hinc, int vinc);

    protected final static native int nativeCollageFileofCircle(int engineHandle, int vinc, int hinc);

    protected final static native int nativeClear(int engineHandle);

    protected final static native int nativeSetScaleValue(int engineHandle, int nvalue);

    protected final static native int nativeCollageFileofIndexArt1(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt2(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt3(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt4(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt5(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt6(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt7(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt8(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt9(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt10(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt11(int engineHandle, int index);

    protected final static native int nativeCollageFileofIndexArt12(int engineHandle, int index);

    protected final static native int nativeGetArt12Point(int engineHandle, int index, int xy, int watercolor);

    protected final static native int nativeCollageFileofIndexArt13(int engineHandle, int index);

    protected final static native int nativeGetArt13Point(int engineHandle, int index, int xy);

    protected final static native int nativeCollageFileofIndexArt14(int engineHandle, int index);

    protected final static native int nativeSetBackGroundBitmap(int engineHandle, Bitmap BackGroundBitmap);

    protected final static native int nativeGetColorFormat(int engineHandle);

    protected final static native int nativeCreate();

    protected final static native int nativeSetSpaceRGB(int engineHandle, int R, int G, int B);

    protected final static native int nativeSetSpaceWidth(int engineHandle, int width);

    protected final static native int nativeRelease(int engineHandle);

    protected final static native int nativeSavePixelsToImageBuf(int engineHandle);

    protected final static native int nativeSetS(int engineHandle, String src, int mode);

    protected final static native int nativeSaveS(int engineHandle, String dst);

    protected final static native int nativeQSaveS(int engineHandle, String dst, int quality);

    protected final static native int nativeDrawTS(int engineHandle, int[] pixels, int width, int height);

    protected final static native int nativeDrawWM(int engineHandle, int[] pixels, int width, int height, int xy);

    protected final static native int nativeCropResize(int engineHandle, int left, int right, int top, int bottom,
            int lastwidth, int lastheight, int angle, int lastcolcount);

    protected final static native int nativeCropFourEdges(int engineHandle, int width, int height, int lasttop, int lastright,
            int lastbottom, int lastleft, int leftdrop, int topdrop);

    /**
     * The byte array and the three ints are filled from effectData in doEffect, as pixel data,
     * width, height and stride, or null and zeros when there is no data.
     */
    protected final static native int nativeDoEffect(int engineHandle, int effectHandle, byte[] param1, int param2, int param3,
            int param4);

    protected final static native int nativeSaveLargeImageFile(int engineHandle, String szSavePath);
}

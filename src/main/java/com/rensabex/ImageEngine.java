/*
 * Processes a single image through a native engine identified by an int handle. One of the create
 * methods sets up the engine, and the set methods queue flip, rotation, effect, timestamp and
 * watermark settings. processAndSave then applies them in a fixed order and writes the file.
 * Effects that need the Java path, or any caller-supplied filter, are rendered on the GPU into an
 * offscreen surface, and the pixels are copied back into the native buffer. saveBufToFile runs the
 * same native steps without any effect stage. Every native call is guarded by a non-zero handle,
 * apart from savePixelsToImageBuf.
 */
package com.rensabex;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.camera.Size;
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
import app.effect.EffectManager;

import java.nio.ByteBuffer;

public class ImageEngine {

    private int handle;

    /**
     * Crop region set by createForOpenGL; savePixelsToImageBuf reads it to pick which pixels to
     * copy.
     */
    public Rect cropRect = new Rect(0, 0, 0, 0);
    
    static {
        ApplicationUtils.loadStdCpp();
        // If a native library fails to load, the error is caught here so class initialization
        // still completes.
        try {
            loadNativeLibraries();
        } catch (UnsatisfiedLinkError e) {

        }
    }
    
    private final static native int nativeCreateWithSrcImage(byte[] img, int fmt, int width, int height);
    private final static native int nativeCreateWithSrcFile(String file);
    private final static native int nativeCreateForOpenGL(int width, int height);
    private final static native int nativeRelease(int engineHandle);
    private final static native int nativeGetColorFormat(int engineHandle);
    private final static native int nativeGetCurrentEffectID(int engineHandle);
    private final static native Size nativeGetSrcImageSize(int engineHandle);
    
    private final static native int nativeHasSrcImage(int engineHandle);
    private final static native int nativeSet(int engineHandle, int what, int[] buffer);

    public final static native int nativeSavePixelsToImageBuf(int engineHandle,
                                                                   int left, int top, int right, int bottom);

    private final static native int nativeDoFilp(int engineHandle);
    private final static native int nativeDoRotate(int engineHandle);
    private final static native int nativeDoEffect(int engineHandle, boolean effectOn, byte[] param1, int param2, int param3, int param4);
    private final static native int nativeDoTimeStamp(int engineHandle);
    private final static native int nativeDoWaterMark(int engineHandle);

    private final static native int nativeSaveBufToFile(int engineHandle, String targetFile);

    private final static native int nativeSetEffect(int engineHandle, int effect);
    private final static native int nativeSetTStamp(int engineHandle, int[] pixels, int square, int sidelength);
    private final static native int nativeSetWaterMark(int engineHandle, int[] pixels, int square, int sidelength, int mark);
    
    public final static native int nativeLoadTexture(int width, int height, int textype, int texname);

    private static void loadNativeLibraries() {
        System.loadLibrary("CSConvEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("EffectEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("FlipEngine");
        System.loadLibrary("RotateEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("JpegEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("ImageEngine" + ApplicationUtils.getNeonSuffix());
    }

    /**
     * Clears the field before the native call, so later calls already see no engine. Returns 0
     * when nothing was held.
     */
    public int release() {
        if (handle != 0) {
            int h = handle;
            handle = 0;
            return nativeRelease(h);
        }
        return 0;
    }

    /**
     * setParam2, setParam1 and setParam16 wrap one int in an array and pass it with their own
     * selector (2, 1 or 16). Each returns -1 without a handle.
     */
    public int setParam2(int type) {
        if (handle != 0) {
            int[] data = { type };
            return nativeSet(handle, 2, data);
        }
        return -1;
    }

    public int setParam1(int flip) {
        if (handle != 0) {
            int[] data = { flip };
            return nativeSet(handle, 1, data);
        }
        return -1;
    }

    public int setParam16(int rotate) {
        if (handle != 0) {
            int[] data = { rotate };
            return nativeSet(handle, 16, data);
        }
        return -1;
    }

    private int getColorFormat() {
        if (handle != 0) {
            return nativeGetColorFormat(handle);
        }
        return -1;
    }

    /**
     * Unlike the setParam methods, this returns 0 when there is no handle, as do setTimeStamp,
     * setWaterMark and hasSrcImage.
     */
    public int setEffect(int effect) {
        if (handle != 0) {
            return nativeSetEffect(handle, effect);
        }
        return 0;
    }

    public int setTimeStamp(int[] pixels, int w, int h) {
        if (handle != 0) {
            return nativeSetTStamp(handle, pixels, w, h);
        }
        return 0;
    }

    public int setWaterMark(int[] pixels, int w, int h, int m) {
        if (handle != 0) {
            return nativeSetWaterMark(handle, pixels, w, h, m);
        }
        return 0;
    }

    public int hasSrcImage() {
        if (handle != 0) {
            return nativeHasSrcImage(handle);
        }
        return 0;
    }


    /**
     * Only the first successful call creates an engine. Later calls return the existing handle and
     * ignore their arguments, so call release first to load a new image.
     */
    public int createWithSrcImage(byte[] img, int fmt, int width, int height) {
        if (handle == 0) {
            handle = nativeCreateWithSrcImage(img, fmt, width, height);
        }
        return handle;
    }

    /**
     * The crop rect is updated on every call, even when an engine already exists. For example,
     * left 10, top 20, width 100 and height 50 store (10, 20, 110, 70).
     */
    public int createForOpenGL(int left, int top, int width, int height) {
        cropRect.left = left;
        cropRect.top = top;
        cropRect.right = left + width;
        cropRect.bottom = top + height;
        
        if (handle == 0) {
            handle = nativeCreateForOpenGL(width, height);
        }
        return handle;
    }
    
    public int createWithSrcFile(String srcFile) {
        if (handle == 0) {
            handle = nativeCreateWithSrcFile(srcFile);
        }
        return handle;
    }

    /**
     * Passes the crop origin followed by its width and height. With the rect (10, 20, 110, 70)
     * that is 10, 20, 100, 50.
     */
    public int savePixelsToImageBuf() {
        return nativeSavePixelsToImageBuf(handle, cropRect.left, cropRect.top, cropRect.right - cropRect.left, cropRect.bottom - cropRect.top);
    }
    
    public int saveImage(String file) {
        return saveBufToFile(file);
    }

    private void renderEffect(int effectId, int width, int height, ImageFilter param) {
        GpuFilter f = null;
        int format = getColorFormat();

        // Filters are chosen as in the edit engine: the first specialised filter that accepts the
        // id wins, a LutOverlayFilter is the fallback, and effects not on the Java path get a
        // plain GpuFilter.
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
        } 
        else
            f = new GpuFilter(format);
        CameraRenderer c = new CameraRenderer(f);

        c.setRotation(0, false, false);
        c.setMode(1);
        OffscreenSurface canvas = new OffscreenSurface(width, height);

        if (param != null) {
            param.prepare();

            if (param instanceof AnimatedStickerFilter)
                ((AnimatedStickerFilter) param).setOffscreenMode(true);

            f.setNextFilter(param);

            c.setRotation(0, param.isFlipped(), false);
        }

        canvas.setRenderer(c);
        // Uploads the native image as a texture, draws once and copies the full width-by-height
        // frame back into the native buffer.
        c.loadImageTexture(handle, width, height);
        canvas.drawFrame();
        nativeSavePixelsToImageBuf(handle, 0, 0, width, height);

        if (param != null && param instanceof AnimatedStickerFilter)
            ((AnimatedStickerFilter) param).setOffscreenMode(false);

        c.destroy();
        canvas.release();
        c.release();
    }
    
    /**
     * Applies the queued settings and saves. Returns 0 whether or not an engine exists.
     */
    public int processAndSave(String file, ImageFilter param) {
        if (handle != 0) {
            // The effect id and the source size come from the native engine, so the queued effect
            // decides which path runs.
            int effectId = nativeGetCurrentEffectID(handle);
            Size size = nativeGetSrcImageSize(handle);
            int width = size.width;
            int height = size.height;
            
            boolean shouldUseOpenGL = EffectEngine.needsJavaPath(effectId);
            
            // With a param, no native flip runs. Mirroring then comes from param.isFlipped() in
            // renderEffect.
            if (param == null) {
                nativeDoFilp(handle);
            }
            
            // On the native path, the effect's bitmap is loaded and passed as bytes with its size,
            // or null and zeros when no bitmap is available.
            if (!shouldUseOpenGL) {
                Bitmap b = EffectManager.loadBitmap(effectId);
                ByteBuffer bb = b != null ? EffectManager.toByteBuffer(b) : null;
                if (bb != null)
                    nativeDoEffect(handle, shouldUseOpenGL, bb.array(), b.getWidth(),
                            b.getHeight(), 8193);
                else
                    nativeDoEffect(handle, shouldUseOpenGL, null, 0, 0, 0);
            }

            // Rendering uses the size read before rotation; rotation, timestamp and watermark are
            // applied to the rendered result afterwards.
            if (shouldUseOpenGL || param != null) {
                renderEffect(effectId, width, height, param);
            }
            
            nativeDoRotate(handle);
            nativeDoTimeStamp(handle);
            nativeDoWaterMark(handle);
            nativeSaveBufToFile(handle, file);
        }
        
        return 0; 
    }
    
    /**
     * Runs flip, rotate, timestamp and watermark in that order and writes the file, with no effect
     * stage. Returns 0 even without an engine.
     */
    public int saveBufToFile(String file) {
        if (handle != 0) {
            nativeDoFilp(handle);
            nativeDoRotate(handle);
            nativeDoTimeStamp(handle);
            nativeDoWaterMark(handle);
            nativeSaveBufToFile(handle, file);
        }
        
        return 0;
    }

}

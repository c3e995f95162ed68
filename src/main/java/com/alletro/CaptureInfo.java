/*
 * Holds one capture's settings and file paths, and turns its source image into an output JPEG
 * through a single ImageEngine. A capture gets its source from JPEG bytes (loadFromBytes), a raw
 * camera frame (processRawFrame), an existing file (processFile) or a GL-sized render
 * (processSized). processImage then optionally crops to a square and feeds rotation, quality 95,
 * the stamp overlay, the watermark and the effect parameters to the engine, writing the result to
 * tempPath. saveToAlbum then registers tempPath with the media store, the filter database and the
 * thumbnails, and may keep a rotated copy of the original. The public fields are read by
 * processImage, so they must be set before it runs.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import camera.device.DeviceHelper;
import app.core.WatermarkSaver;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.Thumbnail;

import com.alletro.effect.ImageFilter;
import com.camera.ImageFormat;
import com.database.FilterDbManager;
import com.database.MediaStoreUtils;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.rensabex.ImageEngine;

import milero.activity.ActivityHelper;
import milero.activity.autoreview.WatermarkAdapter;

import java.io.File;

public class CaptureInfo {

    /**
     * One engine per capture; each processing method creates a source in it and releases it before
     * returning, so the methods reuse it one after another.
     */
    private final ImageEngine imageEngine;
    public String note = "";
    private String albumName;
    private ImageFilter callback;
    /**
     * Four values read as a rectangle for effect types 75 and 63; when null, the focus point is
     * used instead.
     */
    public int[] points;
    /**
     * NaN means the scale parameter is not sent to the effect.
     */
    public float intensity;
    public int level;
    public float saturation;
    public float warmth;
    public float focusX;
    public float focusY;
    public int effectType;
    /**
     * Output of processing; saveToAlbum returns false and latches saved when this is null or the
     * file does not exist.
     */
    private String tempPath;
    private String filePath;
    public int height;
    public int width;
    /**
     * Passed to the engine's setParam1; reset to 0 after processSized, processRawFrame and an
     * engine pass in processFile, and packed into the upper bits of the database info value.
     */
    public int mode;
    /**
     * When true, processImage returns true right after cropping, without running the engine or
     * setting tempPath.
     */
    public boolean processed;
    public int rotationDegrees;
    /**
     * 90 or 270 swaps width and height in processImage and processSized; also stored in the low
     * bits of the database info value.
     */
    public int rotation;
    public boolean applyOverlay;
    /**
     * finish waits only while this is false; processSized polls until it is true.
     */
    public boolean ready = true;
    public boolean mirrored = false;
    private boolean active;
    /**
     * Latch: once set, later saveToAlbum calls return it without repeating any work.
     */
    private boolean saved;
    /**
     * When true, saveToAlbum skips the copy step and deletes the original at filePath instead.
     */
    public boolean copyDone;

    protected CaptureInfo() {
        Logger.debug("ImageItem", "create ImageItem");
        imageEngine = new ImageEngine();
        // The original's path is chosen before any data exists; loadFromBytes writes the JPEG
        // here.
        filePath = MediaStorage.buildMediaName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
        active = true;
    }

    public static CaptureInfo create() {
        return new CaptureInfo();
    }


    public void setCallback(ImageFilter imageFilter) {
        callback = imageFilter;
    }

    public void setTempPath(String filePath) {
        tempPath = filePath;
    }

    public ImageFilter getCallback() {
        return callback;
    }

    public String getTempPath() {
        return tempPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Uses the active flag as the copy flag, so active captures keep a rotated copy of the
     * original.
     */
    public boolean save() {
        return saveToAlbum(active);
    }

    /**
     * Returns false without touching the engine while width or height is 0, i.e. before
     * loadFromBytes or processFile has set them.
     */
    protected boolean processImage() {
        boolean rs = false;
        if (width != 0 && height != 0) {
            // Cropping runs first so width and height already describe the square before the
            // rotation swap and the font size use them.
            cropToSquare(filePath);
            if (processed)
                return true;
            try {
                // Example: a 4000x3000 source at rotation 90 becomes width 3000, height 4000,
                // matching the rotated output.
                if (rotation == 90 || rotation == 270) {
                    int temp = width;
                    width = height;
                    height = temp;
                }
                imageEngine.createWithSrcFile(filePath);
                // Effect type 0x16 is the one case that does not receive mode.
                if (effectType != 0x16)
                    imageEngine.setParam1(mode);
                imageEngine.setParam16(rotation);
                imageEngine.setParam2(95);
                // Example: 3000 and 4000 average to 3500, times 0.25 is 875, times 0.618 is
                // 540.75, truncated to 540; a 400x300 image gives 54 and is raised to the minimum
                // of 80.
                int fontSize = (int) (((((width) + (height)) / 2) * 0.25) * 0.618);
                if (fontSize < 80) {
                    fontSize = 80;
                }
                boolean mark = PrefsUtil.getBoolean("water_mark", false);
                final int pos = PrefsUtil.getInt("water_mark_location_position", 0);
                if (applyOverlay) {
                    Bitmap strBmap;
                    // The watermark is merged into the stamp only when it is enabled, the location
                    // position is 0 and a watermark position is set.
                    if (mark && pos == 0 && PrefsUtil.getInt("water_mark_position", 0) != 0) {
                        Bitmap wBmp = loadWatermarkBitmap(width, height);
                        strBmap = WatermarkSaver.createStamp(fontSize, wBmp);
                        if (wBmp != null) {
                            wBmp.recycle();
                        }
                        // the watermark is already part of the overlay
                        mark = false;
                    } else {
                        strBmap = WatermarkSaver.createStamp(fontSize, null);
                    }
                    int strWidth = strBmap.getWidth();
                    int strHeight = strBmap.getHeight();
                    // The stamp's ARGB pixels are copied row by row with a stride equal to its
                    // width, since the engine takes a flat array plus dimensions.
                    int[] intArray = new int[strWidth * strHeight];
                    strBmap.getPixels(intArray, 0, strWidth, 0, 0, strWidth, strHeight);
                    imageEngine.setTimeStamp(intArray, strWidth, strHeight);
                    strBmap.recycle();

                }
                // A separate watermark is drawn only when a position is set and mark was not
                // cleared by the overlay branch above.
                if (PrefsUtil.getInt("water_mark_position", 0) != 0) {
                    if (mark) {
                        applyWatermark(pos, width, height);
                    }
                }

                // setEffect returns a handle that the EffectEngine setters below use to address
                // this effect.
                final long effect = imageEngine.setEffect(effectType);
                // Effect 1041 takes the focus point, saturation, level and warmth, with the floats
                // truncated to int.
                if (effectType == 1041) {
                    int x = (int) focusX;
                    int y = (int) focusY;
                    int s = (int) saturation;
                    int w = (int) warmth;
                    int l = level;
                    float i = intensity;
                    EffectEngine.setPairParam(effect, x, y);
                    EffectEngine.setParam512(effect, s);
                    EffectEngine.setParam2048(effect, l);
                    EffectEngine.setAuxParam(effect, w);
                    if (!Float.isNaN(i)) {
                        EffectEngine.setScaleParam(effect, i);
                    }
                } else if (effectType == 75 || effectType == 63) {
                    if (points != null) {
                        EffectEngine.setRectParam(effect, points[0], points[1], points[2], points[3]);
                    } else {
                        EffectEngine.setPointParam(effect, focusX, focusY);
                    }
                }
                // A fresh path is created on every call, so an earlier output path is replaced.
                tempPath = MediaStorage.createPhotoPath(MediaStorage.jpgType);
                // The engine runs only when it reports a loaded source (1); a processAndSave
                // return of 0 is success.
                if (1 == imageEngine.hasSrcImage()) {
                    if (0 == imageEngine.processAndSave(tempPath, callback)) {
                        rs = true;
                    }
                }
                // imageEngine.release() is reached on success, on Exception and on Error alike.
                imageEngine.release();
            } catch (Exception e) {
                e.printStackTrace();
                imageEngine.release();
            } catch (Error e) {
                e.printStackTrace();
                imageEngine.release();
            }
        }
        return rs;
    }

    /**
     * Only with capture_mode 0 and scale "1:1" is the file changed; otherwise it returns true. The
     * longer side is cropped around the centre and the file is overwritten at quality 100.
     * Example: 3000 wide by 4000 high gives top 500 and bottom 3500, a 3000x3000 square.
     */
    private boolean cropToSquare(String path) {
        if (PrefsUtil.getInt("capture_mode", 0) == 0
                && "1:1".equals(PrefsUtil.getString("effect_scale_size", "4:3"))) {
            Rect cropRect = new Rect();
            BitmapHelper.ImageSize size = BitmapHelper.getImageSize(path);
            if (size == null) {
                return false;
            }
            int rEffectHeight = size.height;
            int rEffectWidth = size.width;
            if (rEffectHeight > rEffectWidth) {
                cropRect.left = 0;
                cropRect.top = (rEffectHeight - rEffectWidth) / 2;
                cropRect.right = rEffectWidth;
                cropRect.bottom = rEffectHeight - ((rEffectHeight - rEffectWidth) / 2);
            } else {
                cropRect.left = (rEffectWidth - rEffectHeight) / 2;
                cropRect.top = 0;
                cropRect.right = rEffectWidth - ((rEffectWidth - rEffectHeight) / 2);
                cropRect.bottom = rEffectHeight;
            }
            EditEngine editEngine;
            editEngine = new EditEngine();
            editEngine.getOrCreateHandle();
            editEngine.setText(path, 1);
            editEngine.crop(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
            boolean result = editEngine.saveImageWithQuality(path, 100);
            editEngine.releaseAll();
            // width and height change only when the cropped file was written.
            if (result) {
                width = cropRect.width();
                height = cropRect.height();
            }
            return result;
        }
        return true;
    }

    /**
     * The bytes are written to filePath only when their header yields a size; width and height
     * come from the encoded image, unrotated.
     */
    protected boolean loadFromBytes(Context context, byte[] bytes, boolean mirrored) {
        this.mirrored = mirrored;
        BitmapHelper.ImageSize size = BitmapHelper.getImageSize(bytes);
        if (size != null) {
            FileUtils.writeBytes(bytes, filePath);
            width = size.width;
            height = size.height;
            return true;
        }
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void release() {
        FileUtils.deleteDirectory(filePath);
        FileUtils.deleteDirectory(tempPath);
    }

    /**
     * This blocks the caller in 50 ms steps, with no timeout, until imageEngine.hasSrcImage() returns 1.
     */
    public void finish() {
        if (!ready) {
            while (1 != imageEngine.hasSrcImage()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Once the source exists, the engine's pixels are copied to its buffer and ready is
            // set, which ends the wait in processSized.
            imageEngine.savePixelsToImageBuf();
            ready = true;
        }
    }

    /**
     * A thumbnail render goes to a new name in the original directory (tempPath); otherwise to a
     * new photo path that replaces filePath.
     */
    protected boolean processSized(int presentWidth, int presentHeight, int resultWidth, int resultHeight, boolean forThumb) {
        imageEngine.createForOpenGL(presentWidth, presentHeight, resultWidth, resultHeight);
        width = resultWidth;
        height = resultHeight;
        if (rotation == 90 || rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        imageEngine.setParam2(95);
        if (forThumb) {
            tempPath = MediaStorage.buildMediaName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
        } else {
            filePath = MediaStorage.createPhotoPath(MediaStorage.jpgType);
        }
        imageEngine.setEffect(0);
        try {
            // Polls in 50 ms steps until finish sets ready, so the engine's pixels are buffered
            // before saving.
            while (!ready) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int result = forThumb ? imageEngine.saveImage(tempPath) : imageEngine.saveImage(filePath);
        imageEngine.release();
        mode = 0;
        return result == 0;
    }

    /**
     * Only the six listed YUV formats are accepted; any other returns false without touching the
     * engine.
     */
    protected boolean processRawFrame(byte[] data, int format, int width, int height, boolean useTempPath, boolean mirrored) {
        boolean rs = false;
        if (format == ImageFormat.NV21 || format == ImageFormat.NV12 || format == ImageFormat.YV12
                || format == ImageFormat.I420 || format == ImageFormat.IMC2 || format == ImageFormat.IMC4) {
            format = toEngineFormat(format);
            imageEngine.createWithSrcImage(data, format, width, height);
            imageEngine.setParam1(mode);
            this.width = width;
            this.height = height;

            // The swap is unconditional, because the frame is always rotated by 90 or 270 below.
            int temp = this.width;
            this.width = this.height;
            this.height = temp;

            // This local shadows the rotation field, which stays unchanged and is what saveToAlbum
            // stores.
            int rotation = 90;
            int deviceId = DeviceHelper.deviceId;
            // Only for these two device ids, and only for mirrored frames, does the rotation
            // become 270.
            if (deviceId == 218103809 || deviceId == 218103811) {
                if (mirrored) {
                    rotation = 270;
                }
            }
            imageEngine.setParam16(rotation);
            imageEngine.setParam2(95);

            if (useTempPath) {
                tempPath = MediaStorage.buildMediaName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
            } else {
                tempPath = MediaStorage.createPhotoPath(MediaStorage.jpgType);
            }
            imageEngine.setEffect(effectType);
            if (1 == imageEngine.hasSrcImage()) {
                if (0 == imageEngine.processAndSave(tempPath, callback)) {
                    rs = true;
                }
            }
            imageEngine.release();
            mode = 0;
        }
        return rs;
    }

    /**
     * A nonzero mode re-encodes the source into filePath through the engine; mode 0 renames the
     * source to filePath and leaves the result false.
     */
    protected boolean processFile(String sourcePath) {
        boolean rs = false;
        active = true;
        if (mode != 0) {
            imageEngine.createWithSrcFile(sourcePath);
            imageEngine.setParam1(mode);
            if (0 == imageEngine.processAndSave(filePath, null)) {
                rs = true;
            }
            imageEngine.release();
            mode = 0;
        } else {
            FileUtils.renameFile(sourcePath, filePath);
        }
        // Size is read back from filePath in both branches.
        BitmapHelper.ImageSize size = BitmapHelper.getImageSize(filePath);
        if (size != null) {
            width = size.width;
            height = size.height;
        }
        return rs;
    }

    /**
     * When the resource fails to decode, no watermark is sent to the engine.
     */
    private void applyWatermark(int pos, float width, float height) {
        Bitmap wBmp = loadWatermarkBitmap(width, height);
        if (wBmp != null) {
            int wWidth = wBmp.getWidth();
            int wHeight = wBmp.getHeight();
            int wIntArray[] = new int[wWidth * wHeight];
            wBmp.getPixels(wIntArray, 0, wWidth, 0, 0, wWidth, wHeight);
            imageEngine.setWaterMark(wIntArray, wWidth, wHeight, pos);
            wBmp.recycle();
        }
    }

    /**
     * Scales uniformly so the watermark's width is a quarter of the shorter side. Example: for
     * 3000x4000, fs is 750, and a 300-pixel-wide resource gets ratio 2.5, becoming 750 wide.
     */
    private Bitmap loadWatermarkBitmap(float width, float height) {
        Bitmap wBmp;
        wBmp = BitmapFactory.decodeResource(ActivityHelper.getTopActivity().getResources(), WatermarkAdapter.getSelectedRes());
        if (wBmp != null) {
            int wWidth = wBmp.getWidth();
            int wHeight = wBmp.getHeight();
            Matrix matrix = new Matrix();
            float fs = width > height ? (float) height * .25f : (float) width * .25f;
            float ratio = fs / wWidth;
            matrix.postScale(ratio, ratio);
            Bitmap bmpCop = Bitmap.createBitmap(wBmp, 0, 0, wWidth, wHeight, matrix, true);
            wBmp.recycle();
            wBmp = bmpCop;
        }
        return wBmp;
    }

    public boolean saveToAlbum(boolean copy) {
        if (saved)
            return saved;
        if (tempPath == null) {
            saved = true;
            return false;
        }
        File src = new File(tempPath);
        if (!src.exists()) {
            saved = true;
            return false;
        }
        // Copy branch: the original is renamed into the original directory under a name derived
        // from tempPath, flipped if mirrored, rotated and saved, and filePath then points to the
        // copy.
        if (copy && !copyDone) {
            String copyPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), tempPath);
            FileUtils.renameFile(filePath, copyPath);
            if (copy) {
                EditEngine editor = new EditEngine();
                editor.getOrCreateHandle();
                editor.setText(copyPath, 1);
                if (mirrored) {
                    editor.flip(1);
                }
                int rotation = 90;
                int deviceId = DeviceHelper.deviceId;
                if (deviceId == 218103809 || deviceId == 218103811) {
                    if (mirrored) {
                        rotation = 270;
                    }
                }
                editor.rotate(rotation);
                editor.saveImage(copyPath);
                editor.releaseAll();
            }
            filePath = copyPath;
        } else {
            FileUtils.deleteDirectory(filePath);
        }
        MediaStoreUtils.scanMediaFile(ApplicationUtils.getAppContext(), filePath);
        // The database date is the output file's modification time.
        long date = src.lastModified();
        int idx = tempPath.lastIndexOf(File.separator);
        String displayName = tempPath.substring(idx + 1);
        // Example: mode 2 and rotation 90 give (2 << 16) | 90 = 131162.
        int info = (mode << 16) | rotation;
        // saved takes the database result; the thumbnail and media refresh below run whatever it
        // is.
        saved = FilterDbManager.getInstance().addItem(tempPath, displayName, date, albumName, info, null);
        Thumbnail.makeThumbnail(tempPath);
        MediaStoreUtils.refreshImageEntry(ApplicationUtils.getAppContext(), tempPath);
        // The capture count is stored only after a successful database insert.
        if (saved) {
            MediaStorage.saveCaptureNumber();
        }
        return saved;
    }

    // Maps a camera frame format to the engine's format code; 0 when unsupported.
    protected static int toEngineFormat(int format) {
        if (format == ImageFormat.RGB_565)
            return 8195;
        if (format == ImageFormat.ARGB)
            return 8193;
        if (format == ImageFormat.NV21)
            return 4115;
        if (format == ImageFormat.NV12)
            return 4114;
        if (format == ImageFormat.JPEG)
            return 61441;
        if (format == ImageFormat.YV12)
            return 4097;
        if (format == ImageFormat.I420)
            return 4098;
        if (format == ImageFormat.IMC2)
            return 4099;
        return 0;
    }
}

/*
 * Stitches camera frames into a panorama through a native engine. init creates the engine for a
 * frame size, format, type and path. preProcessFrame is fed frames one at a time and counts the
 * accepted ones. wholeProcess runs the final stitch only after at least one frame was accepted.
 * release2 frees the engine and resets the count.
 */
package com.rensabex;

import app.util.ApplicationUtils;
import com.common.PanoramaSupport;

public class PanoramaEngine {

    private int handle = 0;
    private int frameCount = 0;

    static {
        ApplicationUtils.loadStdCpp();
        try {
            loadNativeLibraries();
            // PanoramaSupport.refresh runs after the libraries load, and also from
            // loadNativeLibraries on ABIs other than armeabi-v7a-neon.
            PanoramaSupport.refresh();
        } catch (UnsatisfiedLinkError e) {

        }
    }

    private static void loadNativeLibraries() {
        System.loadLibrary("EffectEngine" + ApplicationUtils.getNeonSuffix());
        System.loadLibrary("FlipEngine");
        System.loadLibrary("JpegEngine" + ApplicationUtils.getNeonSuffix());
        String cpuName = CpuInfo.getAbiName();
        // The panorama library itself is loaded only when the ABI name is exactly
        // armeabi-v7a-neon; other ABIs load only the three shared libraries.
        if (cpuName.equals("armeabi-v7a-neon")) {
            System.loadLibrary("PanoramaEngine" + ApplicationUtils.getNeonSuffix());
        } else {
            PanoramaSupport.refresh();
        }
    }

    private final static native int create(int width, int height, int format, int type, String filepath);

    private final static native int release(int handle);

    private final static native int preProcessB(int handle, byte[] data);

    private final static native int wholeProcessS(int handle, String path, int param);

    private static final native int setFlip(int handle, int flip);

    private static final native int getDirection(int handle);

    private static final native int setSkipFrame(int handle, int skipframes);

    /**
     * Frees any earlier engine and resets the frame count first. Returns -1 if creation failed and
     * 0 otherwise.
     */
    public int init(int width, int height, int format, int type, String filepath) {
        release2();
        frameCount = 0;
        handle = create(width, height, format, type, filepath);
        return (handle == 0 ? -1 : 0);
    }

    public void release2() {
        frameCount = 0;
        if (handle != 0) {
            release(handle);
            handle = 0;
        }
    }

    public void applyFlip(int mode) {
        if (handle != 0)
            setFlip(handle, mode);
    }

    /**
     * Returns the running count of accepted frames, so three accepted frames return 1, 2 and 3.
     * Returns -1 when the engine signals stop and 0 for other results or when there is no engine.
     */
    public int preProcessFrame(byte[] data) {
        if (handle != 0) {
            int result = preProcessB(handle, data);
            // 4097: frame accepted, 4098: stop processing
            if (result == 4097) {
                return ++frameCount;
            } else if (result == 4098) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Without an engine or with no accepted frames, returns 4098, the same value the engine uses
     * to stop processing.
     */
    public int wholeProcess(String path, int flip) {
        if (handle != 0 && frameCount > 0)
            return wholeProcessS(handle, path, flip);
        else
            return 4098;
    }

    public int currentDirection() {
        if (handle != 0)
            return getDirection(handle);
        else
            return 0;
    }

    public int skipFrames(int num) {
        if (handle != 0)
            return setSkipFrame(handle, num);
        else
            return -1;
    }

}

/*
 * Holds one session's video settings with no setters, so values are fixed at construction; the
 * orientation hint is the rotation in degrees.
 */
package com.cydalin.recorder;

public class VideoEncoderConfig {

    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mFrameRate;
    private int mDegress;
    
    /**
     * Frame rate is the fourth argument and rotation degrees the fifth.
     */
    public VideoEncoderConfig(int width,int height, int bitrate, int frameRate, int degrees) {
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mDegress = degrees;
        mFrameRate = frameRate;
    }
    public int getWidth() {
        return mWidth;
    }
    
    public int getHeight() {
        return mHeight;
    }
    
    public int getBitrate() {
        return mBitrate;
    }
    
    public int getOrientationHint() {
        return mDegress;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}

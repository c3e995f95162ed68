package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Base of the muxers: counts the tracks the encoders add and finish, so a subclass starts once
 * every expected track is added and stops when every track has sent its end of stream. Sample
 * times handed on are kept rising. Once released, the muxer tells the event handler (message 1)
 * that the file is written.
 */
public abstract class Muxer {
    protected final String mOutputPath;
    protected SessionConfig mConfig;
    protected int mExpectedNumTracks = 2;
    protected int mNumTracks;
    protected int mNumTracksFinished;
    protected long mLastPts;
    private Handler mEventHandler;
    private boolean mReleased;

    public Muxer(String outputPath) {
        mOutputPath = outputPath;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void setEventHandler(Handler handler) {
        mEventHandler = handler;
    }

    public void setConfig(SessionConfig config) {
        mConfig = config;
    }

    public int addTrack(MediaFormat format) {
        mNumTracks++;
        return mNumTracks - 1;
    }

    protected boolean allTracksAdded() {
        return mNumTracks == mExpectedNumTracks;
    }

    protected boolean allTracksFinished() {
        return mNumTracksFinished >= mExpectedNumTracks;
    }

    public abstract boolean isStarted();

    public abstract void setOrientationHint(int degrees);

    /** Counts a track as finished when the sample carries the end of stream. */
    public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData,
                                MediaCodec.BufferInfo info) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mNumTracksFinished++;
        }
    }

    /** The software encoders' form: eof marks the track's last sample. */
    public void writeSampleData2(int trackIndex, ByteBuffer encodedData, boolean eof, int offset, int size,
                                 long presentationTimeUs, int flags, int arrivalTimeUs) {
        if (eof) {
            mNumTracksFinished++;
        }
    }

    public void onEncoderReleased(int trackIndex) {
    }

    /** A time never below the previous one, so the container accepts the packets in order. */
    protected long getSafePts(long pts) {
        if (pts < mLastPts) {
            pts = mLastPts;
        }
        mLastPts = pts;
        return pts;
    }

    public void release() {
        if (!mReleased) {
            mReleased = true;
            if (mEventHandler != null) {
                mEventHandler.sendEmptyMessage(1);
            }
        }
    }
}

package com.cydalin.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.utils.SharedPrefsUtil;

import java.nio.ByteBuffer;

/**
 * The H.264 video encoder. It uses a hardware codec when one takes YUV 420 semi-planar or planar
 * input; otherwise it is a software encoder that hands the raw frames to the muxer.
 */
public class VideoEncoderCore extends EncoderWrapper {
    private static final String MIME_TYPE = "video/avc";
    private final int colorFormat;

    public VideoEncoderCore(int width, int height, int bitRate, int frameRate, Muxer muxer) throws Exception {
        mimeType = MIME_TYPE;
        this.muxer = muxer;
        bufferInfo = new MediaCodec.BufferInfo();
        trackIndex = -1;
        colorFormat = findColorFormat();
        if (colorFormat != 0) {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        }
    }

    public static boolean isRecognizedFormat(int format) {
        return format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /** Probes the device's encoder once and keeps its input format as "color_format" (0: none). */
    public static void saveColorFormat() {
        SharedPrefsUtil.saveInt("color_format", findColorFormat());
    }

    public static void saveColorFormatToSharedPrefs() {
        saveColorFormat();
    }

    public static boolean hasValidColorFormat() {
        return findColorFormat() != 0;
    }

    /** The first recognized input format of an H.264 encoder on the device, or 0. */
    private static int findColorFormat() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (isRecognizedFormat(format)) {
                            return format;
                        }
                    }
                }
            }
        }
        return 0;
    }

    public boolean IsSoftwareEncoder() {
        return codec == null;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public MediaCodec getMediaCodec() {
        return codec;
    }

    public void addTrack() {
        addTrackToMuxer();
    }

    /** Hands one raw frame of size bytes to the muxer; eos marks the last one. */
    public void drainSoftwareEncoder(ByteBuffer frame, boolean eos, int size, int flags, long ptsUs,
                                     int width, int height) {
        writeSoftwareSample(frame, eos, 0, size, ptsUs, flags, 0);
    }
}

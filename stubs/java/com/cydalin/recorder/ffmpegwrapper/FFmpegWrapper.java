package com.cydalin.recorder.ffmpegwrapper;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the FFmpeg muxing library the recorder calls (its native part is not available).
 * It writes the packets it is given, in order, to the output file: a header line with the
 * options, then for each packet its stream, time, flags and size before the bytes.
 */
public class FFmpegWrapper {

    public static class AVOptions {
        public String outputFormatName;
        public String outputPath;
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFrameRate;
        public int videoOrientation;
        public int audioBitrate;
        public int audioSampleRate;
        public int numAudioChannels;
    }

    private DataOutputStream out;

    public void prepareAVFormatContext(AVOptions options) {
        try {
            out = new DataOutputStream(new FileOutputStream(options.outputPath));
            out.writeBytes(options.outputFormatName + " " + options.videoWidth + "x" + options.videoHeight + "@"
                    + options.videoFrameRate + " rot " + options.videoOrientation + " audio " + options.audioSampleRate
                    + "x" + options.numAudioChannels + "\n");
        } catch (IOException e) {
            out = null;
        }
    }

    public void writeAVPacketFromEncodedData(ByteBuffer data, int isVideo, int offset, int size, int flags, long pts) {
        write(isVideo, data, offset, size, flags, pts);
    }

    public void writeAVPacketFromNonEncodedData(ByteBuffer data, int offset, int size, long pts, int flags, int arrivalTimeUs) {
        write(1, data, offset, size, flags, pts);
    }

    private synchronized void write(int stream, ByteBuffer data, int offset, int size, int flags, long pts) {
        if (out == null || size <= 0) {
            return;
        }
        try {
            byte[] bytes = new byte[size];
            ByteBuffer view = data.duplicate();
            view.limit(offset + size).position(offset);
            view.get(bytes);
            out.writeInt(stream);
            out.writeLong(pts);
            out.writeInt(flags);
            out.writeInt(size);
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            // A packet that cannot be written is dropped, as a muxer drops a late one.
        }
    }

    public synchronized void finalizeAVFormatContext() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }
}

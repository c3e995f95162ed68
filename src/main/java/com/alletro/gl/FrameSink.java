package com.alletro.gl;

import com.alletro.render.PreviewDataBuffer;

import java.nio.ByteBuffer;

/**
 * The camera renderer's name for a PreviewDataBuffer: camera frames are uploaded into a fixed
 * number of buffers, taken one at a time by the renderer and handed back after use.
 */
public class FrameSink extends PreviewDataBuffer {

    public static class Frame {
        public final ByteBuffer buffer;
        public final int width;
        public final int height;
        public final int format;
        final PreviewData data;

        Frame(PreviewData data) {
            this.data = data;
            buffer = data.mData;
            width = data.mWidth;
            height = data.mHeight;
            format = data.mFormat;
        }
    }

    public FrameSink(int capacity) {
        super(capacity);
    }

    public void uploadBytes(byte[] data, int width, int height, int format) {
        appendPreviewData(data, width, height, format);
    }

    public Frame acquireFrame() {
        PreviewData data = consumePreviewData();
        return data != null ? new Frame(data) : null;
    }

    public void releaseFrame(Frame frame) {
        if (frame != null) {
            finishConsumePreviewData(frame.data);
        }
    }

    public void clear() {
        consumeAllPreviewData();
    }
}

/*
 * Reads the recorded file's header and packets in setDataSource, keeping the size, rotation,
 * latest video time and first full-size frame, and answers metadata and bitmaps from them. When
 * parsing fails or finds no full-size frame, frame stays null, and extractMetadata and
 * getFrameAtTime fall back to Robolectric's retriever.
 */
package stubs.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stand-in for the device's media retriever, for the videos the app records: it reads the file
 * the muxer stand-in (FFmpegWrapper) writes, a header line "mp4 WxH@fps rot R ..." and then
 * packets (stream, time, flags, size, bytes; stream 1 is video, I420 frames), and answers the
 * video's size, rotation and duration and its first frame as a bitmap. Other sources are left to
 * Robolectric's retriever. Registered in src/test/resources/robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class VideoFileShadow extends ShadowMediaMetadataRetriever {
    private int width;
    private int height;
    private int rotation;
    private long durationUs;
    private byte[] frame;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            StringBuilder header = new StringBuilder();
            for (int c; (c = in.read()) != '\n' && c >= 0; ) header.append((char) c);
            String[] words = header.toString().split(" ");
            if (words.length < 4 || !words[1].contains("x") || !words[1].contains("@")) return;
            width = Integer.parseInt(words[1].substring(0, words[1].indexOf('x')));
            height = Integer.parseInt(words[1].substring(words[1].indexOf('x') + 1, words[1].indexOf('@')));
            rotation = Integer.parseInt(words[3]);
            while (true) {
                int stream = in.readInt();
                long pts = in.readLong();
                in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                if (stream == 1) {
                    durationUs = Math.max(durationUs, pts);
                    if (frame == null && bytes.length >= width * height * 3 / 2) frame = bytes;
                }
            }
        } catch (EOFException end) {
            // the last packet has been read
        } catch (IOException | RuntimeException e) {
            frame = null;
        }
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        if (frame == null) return super.extractMetadata(key);
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return String.valueOf(width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return String.valueOf(height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return String.valueOf(rotation);
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(durationUs / 1000);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return "yes";
            default: return super.extractMetadata(key);
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        // Always null, even for a file with embedded artwork, which Android's retriever would
        // return.
        return null;
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // timeUs and option are ignored, so each call gives the first frame, whereas Android's
        // retriever seeks to a frame near timeUs.
        return frame == null ? super.getFrameAtTime(timeUs, option, params) : firstFrame(width, height);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        return frame == null ? null : Bitmap.createScaledBitmap(firstFrame(width, height), dstWidth, dstHeight, true);
    }

    /** The first video frame, I420 to ARGB, turned by the recorded rotation as a device does. */
    private Bitmap firstFrame(int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = (frame[y * w + x] & 0xff) - 16;
                int u = (frame[w * h + (y / 2) * (w / 2) + x / 2] & 0xff) - 128;
                int v = (frame[w * h * 5 / 4 + (y / 2) * (w / 2) + x / 2] & 0xff) - 128;
                int r = clamp((298 * luma + 409 * v + 128) >> 8);
                int g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * luma + 516 * u + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        if (rotation == 0) return bitmap;
        Matrix turn = new Matrix();
        turn.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, turn, true);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}

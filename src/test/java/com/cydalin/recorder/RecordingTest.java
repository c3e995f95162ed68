/*
 * Records a short clip end to end. Frames are uploaded into a FrameSink and drawn by a
 * CameraRenderer whose listener feeds the RecordingWatcher. After release, one more frame ends the
 * stream, and the test checks that the file grew past 640*480 bytes. The renderer gets its sink
 * and surface before the recorder is built around it.
 */
package com.cydalin.recorder;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.util.PrefsUtil;

import com.alletro.gl.CameraRenderer;
import com.alletro.gl.FrameSink;
import com.utils.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** Draws one camera frame through the renderer, whose listener hands it to the recorder. */
    private static void drawFrame(CameraRenderer renderer, FrameSink sink) {
        // An NV21 buffer for 640 by 480: a full-size Y plane plus quarter-size U and V planes,
        // 640*480*3/2 = 460800 bytes, all zero.
        sink.uploadBytes(new byte[640 * 480 * 3 / 2], 640, 480, 4115);
        renderer.onDrawFrame(null);
    }

    @Test
    public void aRecordingWritesTheClipFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        SharedPrefsUtil.CreateShareprefsUtilSington(app);
        File clip = new File(app.getCacheDir(), "clip.mp4");

        CameraRenderer renderer = new CameraRenderer();
        FrameSink sink = new FrameSink(2);
        renderer.setFrameSink(sink);
        renderer.onSurfaceCreated(null, null);
        // A portrait surface, 480 wide and 640 high.
        renderer.onSurfaceChanged(null, 480, 640);

        StorageWatcher recorder = new RecordingWatcher(RecordPresets.forQuality(clip.getPath(), 90, 4), renderer);
        recorder.prepare();
        recorder.start();
        assertTrue(recorder.isRecording());
        drawFrame(renderer, sink);
        drawFrame(renderer, sink);
        recorder.release();
        // The frame after the stop carries the end of the video stream.
        drawFrame(renderer, sink);
        // Waits half a second before reading the file size, leaving time for writing that goes on
        // after these calls return.
        Thread.sleep(500);

        // More than 640*480 = 307200 bytes.
        assertTrue(clip.length() > 640 * 480);
    }
}

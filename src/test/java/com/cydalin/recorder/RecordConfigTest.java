/*
 * Checks how a recording is configured. One test covers the preset frame size for each quality
 * level. The other two cover which muxer the session builder picks from the colour format stored
 * in preferences under color_format: FFmpegMuxer when it is 0, AndroidMuxer after
 * VideoEncoderCore.saveColorFormat has probed a registered AVC encoder. setUp creates the
 * preferences singleton the tests rely on and a cache path for the clip.
 */
package com.cydalin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.utils.SharedPrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordConfigTest {
    private String path;

    @Before
    public void setUp() throws Exception {
        SharedPrefsUtil.CreateShareprefsUtilSington(RuntimeEnvironment.getApplication());
        path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
    }

    @Test
    public void presetsPickTheSizeOfEachQuality() {
        VideoEncoderConfig video = RecordPresets.forQuality(path, 90, 4).getVideoConfig();
        // Quality 4 gives 640 by 480, and the orientation passed in (90) is kept as the hint.
        assertEquals(640, video.getWidth());
        assertEquals(480, video.getHeight());
        assertEquals(90, video.getOrientationHint());
        // Quality 6 gives a 1920-wide frame; quality 7 has no preset and returns null.
        assertEquals(1920, RecordPresets.forQuality(path, 0, 6).getVideoConfig().getWidth());
        assertEquals(1440, RecordPresets.createRecord1440x1080(path, 0).getVideoConfig().getWidth());
        assertNull(RecordPresets.forQuality(path, 0, 7));
    }

    @Test
    public void withoutAUsableEncoderFormatTheSoftwareMuxerRecords() {
        // With 0 stored, the builder picks the software muxer.
        SharedPrefsUtil.saveInt("color_format", 0);
        assertTrue(new SessionConfig.Builder(path).build().getMuxer() instanceof FFmpegMuxer);
    }

    @Test
    public void aProbedEncoderFormatRecordsThroughTheAndroidMuxer() {
        int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        // Registers a fake AVC encoder offering only the semi-planar YUV format, so the probe has
        // exactly one format to find and store.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true).setColorFormats(new int[]{semiPlanar}).build())
                .build());
        VideoEncoderCore.saveColorFormat();
        assertEquals(semiPlanar, SharedPrefsUtil.getInt("color_format", 0));
        assertTrue(new SessionConfig.Builder(path).build().getMuxer() instanceof AndroidMuxer);
    }
}

package com.rensabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectPhotoTest {

    /** A 64x48 camera frame (NV21): grey on the left half, white on the right. */
    private static byte[] frame() {
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++)
                nv21[y * 64 + x] = (byte) (x < 32 ? 128 : 255);
        for (int i = 64 * 48; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        return nv21;
    }

    private static Bitmap save(int effect) {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + effect + ".jpg");
        ImageEngine engine = new ImageEngine();
        engine.createWithSrcImage(frame(), 4115, 64, 48);
        engine.setParam16(90);
        engine.setEffect(effect);
        engine.processAndSave(photo.getPath(), null);
        engine.release();
        return BitmapFactory.decodeFile(photo.getPath());
    }

    @Test
    public void aPhotoTakenWithAnEffectIsSavedThroughTheEffectPath() {
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        // Whitening is drawn by a GL filter, effect 5 by the native engine; both end in a turned JPEG.
        for (int effect : new int[]{70, 5}) {
            Bitmap saved = save(effect);
            assertNotNull(saved);
            assertEquals(48, saved.getWidth());
            assertEquals(64, saved.getHeight());
            // Turned a quarter clockwise, the frame's white right half becomes the bottom.
            assertEquals(255, saved.getPixel(24, 60) & 0xff, 8);
        }
    }
}

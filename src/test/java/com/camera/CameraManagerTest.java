/*
 * Checks the camera wrapper under Robolectric. The first test opens the back camera, picks its
 * smallest picture size, and takes a shot whose JPEG bytes reach the picture listener along with
 * the manager that took it. The second test checks that picture sizes are sorted by descending
 * width and that release clears both the manager's and Camera's device. tearDown releases after
 * every test so the next one opens the camera anew.
 */
package com.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.camera.params.CameraSettings;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    @After
    public void tearDown() {
        CameraManager.release();
    }

    @Test
    public void shotReachesPictureListenerAsJpegOfChosenSize() throws Exception {
        final CameraManager manager = CameraManager.openBackCamera();
        assertNotNull(manager);
        CameraSettings settings = manager.getSettings();
        ArrayList<Size> sizes = settings.getPictureSizes();
        // Sizes come largest first, as the second test checks, so the last entry is the smallest.
        Size smallest = sizes.get(sizes.size() - 1);
        settings.setPictureSize(smallest.width, smallest.height);
        assertEquals(smallest, settings.getPictureSize());

        final AtomicReference<byte[]> jpeg = new AtomicReference<byte[]>();
        final AtomicReference<CameraManager> from = new AtomicReference<CameraManager>();
        manager.takePicture(null, null, new CameraManager.PictureListener() {
            @Override
            public void onPictureTaken(byte[] data, CameraManager c) {
                jpeg.set(data);
                from.set(c);
            }
        });
        // Runs queued main-thread tasks so the listener has been called before the checks read
        // what it stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(manager, from.get());
        byte[] data = jpeg.get();
        // A JPEG stream starts with the bytes FF D8; masking with 0xff turns the signed bytes into
        // 0 to 255 before comparing.
        assertTrue((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
    }

    @Test
    public void picturesSortLargestFirstAndReleaseFreesTheDevice() throws Exception {
        CameraManager manager = CameraManager.openBackCamera();
        ArrayList<Size> sizes = manager.getSettings().getPictureSizes();
        // Widths may stay equal but must never rise from one entry to the next.
        for (int i = 1; i < sizes.size(); i++)
            assertTrue(sizes.get(i - 1).width >= sizes.get(i).width);
        assertNotNull(CameraManager.getCamera());
        CameraManager.release();
        assertNull(CameraManager.getCamera());
        assertNull(Camera.getCamera());
    }
}

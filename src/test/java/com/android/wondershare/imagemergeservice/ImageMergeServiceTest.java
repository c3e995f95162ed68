/*
 * Starts ImageMergeService by binding with an intent that carries a merge style and photo paths,
 * then waits for the broadcast that reports the result. The tests check that a one_two merge of
 * two 40 by 60 photos is 40 by 120, and that one_one keeps a single red photo. A two_two merge of
 * four 1500 by 2000 photos is 3000 by 4000, and binding returns before its broadcast. A path with
 * no file yields an empty result path.
 */
package com.android.wondershare.imagemergeservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMergeServiceTest {

    /**
     * Writes a solid 40 by 60 PNG into the app's cache directory and returns its path.
     */
    private String png(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    @Test
    public void mergeRequestStacksPhotosAndBroadcastsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Style one_two with two paths: red first, blue second.
        Intent request = new Intent(app, ImageMergeService.class)
                .putExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, FinalValueUtils.MergeStyle.one_two)
                .putExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET,
                        new String[] { png("a.png", Color.RED), png("b.png", Color.BLUE) });
        // Only onBind is called; the merge starts from the intent given there.
        Robolectric.buildService(ImageMergeService.class, request).create().get().onBind(request);

        // No broadcast has been sent yet in this test, so it waits for the first one.
        Intent done = awaitResult(0);
        assertEquals(FinalValueUtils.BC_IMAGE_MERGER_COMPLETE, done.getAction());
        Bitmap merged = BitmapFactory.decodeFile(done.getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals(40, merged.getWidth());
        // Two 40 by 60 photos one above the other: the width stays 40 and the height is 60 + 60 =
        // 120.
        assertEquals(120, merged.getHeight());
    }

    /** The merge runs off the main thread: wait for its broadcast after the first {@code before}. */
    private Intent awaitResult(int before) throws InterruptedException {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Polls the live broadcast list every 10 ms for up to 30 seconds, until it holds more than
        // the given count.
        for (long end = System.currentTimeMillis() + 30000; sent.size() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The newest broadcast is taken as the result, even if the wait timed out.
        return sent.get(sent.size() - 1);
    }

    private Intent merge(int style, String... paths) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent(app, ImageMergeService.class)
                .putExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, style)
                .putExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET, paths);
        // Counting first lets one test run several merges: in the last test, the second merge
        // waits for the list to grow past 1.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(ImageMergeService.class, request).create().get().onBind(request);
        return awaitResult(before);
    }

    @Test
    public void singlePhotoStyleSavesThePhoto() throws Exception {
        Intent done = merge(FinalValueUtils.MergeStyle.one_one, png("a.png", Color.RED));
        Bitmap merged = BitmapFactory.decodeFile(done.getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals(255, Color.red(merged.getPixel(20, 30)), 2); // red, give or take the JPEG
    }

    @Test
    public void bindingWithLargePhotosReturnsBeforeTheMergeIsDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] paths = new String[4];
        // A single 1500 by 2000 green photo, written four times as JPEG, so that the merge takes
        // time.
        Bitmap photo = Bitmap.createBitmap(1500, 2000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        for (int i = 0; i < paths.length; i++) {
            File f = new File(app.getCacheDir(), "big" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths[i] = f.getPath();
        }
        Intent request = new Intent(app, ImageMergeService.class)
                .putExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, FinalValueUtils.MergeStyle.two_two)
                .putExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET, paths);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) { // a merge on another thread can't broadcast till this is left, one on this thread can
            Robolectric.buildService(ImageMergeService.class, request).create().get().onBind(request);
            assertEquals(0, sent.size()); // the caller's thread is free at once
        }

        Bitmap merged = BitmapFactory.decodeFile(awaitResult(0).getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals(3000, merged.getWidth());
        // Two by two photos of 1500 by 2000 give 2 × 1500 = 3000 wide and 2 × 2000 = 4000 high.
        assertEquals(4000, merged.getHeight());
    }

    @Test
    public void missingPhotoBroadcastsAnEmptyResult() throws Exception {
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath();
        // A path with no file gives an empty result path, whether it is first or second, yet a
        // broadcast is still sent.
        assertEquals("", merge(FinalValueUtils.MergeStyle.one_two, missing, png("b.png", Color.BLUE))
                .getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals("", merge(FinalValueUtils.MergeStyle.one_two, png("a.png", Color.RED), missing)
                .getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
    }
}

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
        Intent request = new Intent(app, ImageMergeService.class)
                .putExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, FinalValueUtils.MergeStyle.one_two)
                .putExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET,
                        new String[] { png("a.png", Color.RED), png("b.png", Color.BLUE) });
        Robolectric.buildService(ImageMergeService.class, request).create().get().onBind(request);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(FinalValueUtils.BC_IMAGE_MERGER_COMPLETE, done.getAction());
        Bitmap merged = BitmapFactory.decodeFile(done.getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals(40, merged.getWidth());
        assertEquals(120, merged.getHeight());
    }

    private Intent merge(int style, String... paths) {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = new Intent(app, ImageMergeService.class)
                .putExtra(FinalValueUtils.IMAGE_MERGER_STYLE_KEY, style)
                .putExtra(FinalValueUtils.IMAGE_MERGER_PATH_SET, paths);
        Robolectric.buildService(ImageMergeService.class, request).create().get().onBind(request);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void singlePhotoStyleSavesThePhoto() throws Exception {
        Intent done = merge(FinalValueUtils.MergeStyle.one_one, png("a.png", Color.RED));
        Bitmap merged = BitmapFactory.decodeFile(done.getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals(255, Color.red(merged.getPixel(20, 30)), 2); // red, give or take the JPEG
    }

    @Test
    public void missingPhotoBroadcastsAnEmptyResult() throws Exception {
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath();
        assertEquals("", merge(FinalValueUtils.MergeStyle.one_two, missing, png("b.png", Color.BLUE))
                .getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
        assertEquals("", merge(FinalValueUtils.MergeStyle.one_two, png("a.png", Color.RED), missing)
                .getStringExtra(FinalValueUtils.IMAGE_MERGER_DESPATH));
    }
}

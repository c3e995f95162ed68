package app.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bitmaps a screen hands out so they can all be recycled at once.
 */
public class BitmapPool {

    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public synchronized void add(Bitmap bitmap) {
        if (bitmap != null) {
            bitmaps.add(bitmap);
        }
    }

    public synchronized void release() {
        for (Bitmap bitmap : bitmaps) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }
}

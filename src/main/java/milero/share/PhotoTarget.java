/*
 * Pairs a file path with a weakly held image view and the bitmap decoded for it. Constructing one
 * stamps the path on the view's imageloader_tag, which the loader later compares to detect a view
 * reused for another photo.
 */
package milero.share;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import milero.R;

public class PhotoTarget {
    private String path;
    private final WeakReference<ImageView> imageViewRef;
    private Bitmap bitmap;

    public PhotoTarget(ImageView iv, String path) {
        imageViewRef = new WeakReference<ImageView>(iv);
        this.path = path;
        bindTag();
    }

    private void bindTag() {
        imageViewRef.get().setTag(R.id.imageloader_tag, path);
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ImageView getImageView() {
        return imageViewRef.get();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

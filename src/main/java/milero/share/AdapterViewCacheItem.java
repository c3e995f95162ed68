/*
 * Holds one thumbnail request for an adapter row: the source path, a weak reference to the target
 * ImageView, and the bitmap once decoded. The constructor tags the view with the source path under
 * TAG_KEY, so the view must be non-null when the item is created.
 */
package milero.share;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import milero.activity.R;

public class AdapterViewCacheItem {
	private String mSourcePath;
	private String mThumbnailPath;
	private final WeakReference<ImageView> mThumbnailIV;
	public static final int TAG_KEY = R.id.abc;
	private Bitmap mThumbnail;

	public AdapterViewCacheItem(ImageView thumbnailIV, String sourcePath) {
		mThumbnailIV = new WeakReference<ImageView>(thumbnailIV);
		mSourcePath = sourcePath;
		init();
	}

	private void init() {
		mThumbnailIV.get().setTag(TAG_KEY, mSourcePath);
	}

	public String getSourcePath() {
		return mSourcePath;
	}

	public ImageView getThumbnailImageView() {
		return mThumbnailIV.get();
	}

	public void setThumbnailPath(String path) {
		mThumbnailPath = path;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public Bitmap getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(Bitmap bmp) {
		mThumbnail = bmp;
	}
}

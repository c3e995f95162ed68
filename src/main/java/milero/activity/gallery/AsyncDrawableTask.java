/*
 * Loads thumbnails into ImageViews in the background and keeps them in one shared memory cache.
 * loadBitmap shows a cached bitmap at once; otherwise it installs an AsyncDrawable placeholder
 * that weakly references a new BitmapWorkerTask and starts that task. The worker decodes a
 * thumbnail sized to the view and caches it, then sets it only if the view's current drawable
 * still links to that same task. cancelPotentialWork uses the same link to stop a stale task when
 * a view is reused for another path.
 */
package milero.activity.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import androidx.collection.LruCache;
import android.widget.ImageView;

import com.utils.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public final class AsyncDrawableTask {

    private static LruCache<String, Bitmap> mBitmapCache;

    /**
     * Created lazily on the first call and shared by every caller afterwards. Example: a memory
     * class of 64 MB gives 1024*1024*64/8 = 8388608 bytes, about 8 MB.
     */
    public static LruCache<String, Bitmap> getBitmapCache(Context context) {
        if (mBitmapCache == null) {
            final int memClass = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE))
                    .getMemoryClass();

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = 1024 * 1024 * memClass / 8;

            mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entries are weighed in bytes, so the limit above counts bytes rather than
                    // items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        return mBitmapCache;
    }

    public static boolean loadBitmap(Context context, String path, ImageView imageView,
            int defaultResId, int errorId) {
        boolean retCode = false;
        if (path != null) {
            LruCache<String, Bitmap> cache = getBitmapCache(context);
            // The path alone is the cache key, so views of different sizes showing the same file
            // share whichever decode was cached first.
            final Bitmap bm = cache.get(path);
            if (bm != null) {
                imageView.setImageBitmap(bm);
                retCode = true;
            } else {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                // The default resource is decoded again on every cache miss to serve as the
                // placeholder.
                final AsyncDrawable drawable = new AsyncDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(), defaultResId),
                        task);
                imageView.setImageDrawable(drawable);
                try {
                    // execute throws IllegalStateException for a task already run and
                    // RejectedExecutionException when the executor refuses it; in both cases the
                    // placeholder stays and false is returned.
                    task.execute(path);
                    retCode = true;
                } catch (IllegalStateException e) {
                    // do nothing
                } catch (RejectedExecutionException e) {
                    // do nothing
                }
            }
        } else {
            // A null path shows the error image, and false is returned.
            imageView.setImageResource(errorId);
        }

        return retCode;
    }

    public static boolean cancelPotentialWork(String path, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // Compares references, not contents, so an equal path held in another String object
            // counts as different and cancels the task. data is set only once doInBackground
            // starts, so a task not yet running has null data and is cancelled too.
            if (bitmapData != path) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
                return true;
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView
        return true;
    }

    static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Set on the worker thread when decoding begins and read by cancelPotentialWork.
         */
        String data;

        /**
         * Held weakly so a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            Bitmap bm = null;
            if (mImageViewReference != null) {
                final ImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    bm = BitmapHelper.decodeThumb(data, imageView.getMeasuredWidth(),
                            imageView.getMeasuredHeight());
                }

                if (bm != null) {
                    // Uses the static cache directly; loadBitmap has already created it through
                    // getBitmapCache before starting any task.
                    mBitmapCache.put(params[0], bm);
                }
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (isCancelled() || mImageViewReference == null || (result == null)) {
                return;
            }

            final ImageView imageView = mImageViewReference.get();
            // The view may have been given another path since; only the task its drawable still
            // links to may set the image, so a late result cannot overwrite a newer one.
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly, so get may return null once nothing else holds the task.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns null for a null view and for any drawable that is not a loadBitmap placeholder.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

}

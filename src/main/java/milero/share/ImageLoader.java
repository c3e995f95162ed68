/*
 * Loads square thumbnails for image views off the UI thread and keeps them in a cache keyed by
 * file path. load uses a cached bitmap at once when it has one; otherwise it queues a LoadTask on
 * a single-worker executor. The worker decodes a 120x120 center crop, applies the EXIF rotation,
 * stores the result, and deliver posts a ShowBitmapTask through the supplied Handler. Each view
 * carries its current path as the imageloader_tag, and the worker and deliver both compare that
 * tag with the request's path, so a view rebound to another photo is left alone. stopLoading drops
 * queued work; release recycles the cached bitmaps and nulls the shared state.
 */
package milero.share;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import app.exif.ExifHelper;
import app.util.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import milero.R;

public class ImageLoader {
    /**
     * Values pair the decoded bitmap with the view it was requested for. The worker writes here
     * inside the loader's monitor, the same lock release takes before it empties and nulls the
     * map.
     */
    private ConcurrentHashMap<String, PhotoTarget> cache = new ConcurrentHashMap<String, PhotoTarget>();
    private ThreadPoolExecutor executor;
    /**
     * Cleared by stopLoading and release and set again by each load miss. The worker checks it
     * before decoding, so a task dequeued after a stop does no work.
     */
    private AtomicBoolean running;
    private Handler handler;
    private LinkedBlockingQueue<Runnable> queue;

    public ImageLoader(Handler handler) {
        this.handler = handler;
        queue = new LinkedBlockingQueue<Runnable>();
        // With core size 0 and an unbounded queue, the executor still starts one thread when none
        // is running. That thread runs queued tasks one at a time, in order, and exits after 30
        // idle seconds.
        executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, queue);
        running = new AtomicBoolean(true);
    }
    /**
     * Acts only while the view is alive and still tagged with this path. A bitmap recycled in the
     * meantime is not shown: its entry is dropped and a fresh load is queued.
     */
    private void deliver(PhotoTarget photo) {
        Bitmap bitmap = photo.getBitmap();
        ImageView target = photo.getImageView();
        if (target == null) return;
        String path = photo.getPath();
        Object tag = target.getTag(R.id.imageloader_tag);
        if (tag == null) return;

        String tagPath = tag.toString();
        if (tagPath.equals(path)) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // The view is updated on the handler's thread rather than on the worker that calls
                // deliver.
                handler.post(new ShowBitmapTask(target, bitmap));
            } else {
                cache.remove(path);
                load(new PhotoTarget(target, path));
            }
        }
    }

    /**
     * A decode that is already running still finishes. Only tasks still waiting in the queue are
     * discarded.
     */
    public void stopLoading() {
        running.set(false);
        queue.clear();
    }

    /**
     * Returns null both for unknown paths and for recycled bitmaps, so callers can treat null as
     * "decode it yourself".
     */
    public Bitmap getCachedBitmap(String path) {
        PhotoTarget photo = cache.get(path);
        if (photo != null) {
            Bitmap bitmap = photo.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) return bitmap;
        }
        return null;
    }

    /**
     * Runs on the worker thread. The stop flag and the view tag are checked before the costly
     * decode, so stale requests are skipped cheaply.
     */
    private void loadIfNeeded(PhotoTarget photo) {
        if (photo == null) return;
        if (!running.get()) return;
        ImageView target = photo.getImageView();
        if (target == null) return;
        Object tag = target.getTag(R.id.imageloader_tag);
        if (tag == null) return;
        String path = tag.toString();
        // Skip if the view has since been rebound to another photo.
        if (!path.equals(photo.getPath())) return;

        if (photo != null) {
            ConcurrentHashMap<String, PhotoTarget> current = cache;
            if (current == null) return;
            if (!current.contains(photo.getPath())) {
                // The decode size is fixed at 120x120 whatever size the target view is.
                Bitmap photoBitmap = BitmapHelper.decodeCenterCrop(photo.getPath(), 120, 120, Bitmap.Config.ARGB_8888);
                if (photoBitmap != null) {
                    Bitmap bitmap = BitmapHelper.applyExifOrientation(photoBitmap, ExifHelper.getOrientation(photo.getPath()));
                    // When rotation returns a new bitmap, the unrotated one is recycled. When it
                    // returns null or the same object, the original is kept.
                    if (bitmap != null && bitmap != photoBitmap) {
                        photo.setBitmap(bitmap);
                        photoBitmap.recycle();
                    } else photo.setBitmap(photoBitmap);
                    // Locks the same monitor as release, so the cache cannot be nulled between the
                    // check and the put.
                    synchronized (this) {
                        if (cache == null) return;
                        cache.put(photo.getPath(), photo);
                        deliver(photo);
                    }
                }
            } else synchronized (this) {
                if (cache != null) deliver(photo);
            }
        }
    }

    /**
     * A cache hit sets the image directly on the caller's thread. A miss sets running back to
     * true, so a load after stopLoading still gets decoded.
     */
    public void load(PhotoTarget target) {
        Bitmap bitmap = getCachedBitmap(target.getPath());
        if (bitmap == null || bitmap.isRecycled()) {
            running.set(true);
            execute(new LoadTask(target, this));
        } else {
            ImageView iv = target.getImageView();
            if (iv != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    public void execute(Runnable task) {
        synchronized (executor) {
            if (executor != null) executor.execute(task);
        }
    }

    /**
     * shutdownNow interrupts the worker and returns the tasks it drops. Bitmaps are recycled here,
     * so views still showing them must not be drawn afterwards.
     */
    public synchronized void release() {
        running.set(false);
        if (executor != null) executor.shutdownNow();
        if (queue != null) queue.clear();
        if (cache != null) {
            // ConcurrentHashMap's key iterator tolerates removal during the loop.
            for (String path : cache.keySet()) {
                PhotoTarget photo = cache.remove(path);
                if (photo != null) {
                    Bitmap bitmap = photo.getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                }
            }
        }
        cache = null;
        executor = null;
        handler = null;
        queue = null;
    }

    /**
     * Weak references keep a pending post from holding the view or the bitmap alive. A recycled
     * bitmap is skipped.
     */
    private static class ShowBitmapTask implements Runnable {
        WeakReference<ImageView> viewRef;
        WeakReference<Bitmap> bitmapRef;
        public ShowBitmapTask(ImageView view, Bitmap bitmap) {
            viewRef = new WeakReference<ImageView>(view);
            bitmapRef = new WeakReference<Bitmap>(bitmap);
        }
        @Override
        public void run() {
            ImageView v = viewRef.get();
            Bitmap b = bitmapRef.get();
            if (v != null && b != null && !b.isRecycled()) {
                v.setImageBitmap(b);
            }
        }
    }

    /**
     * Holds the loader weakly, so a queued task does not keep a discarded loader alive. The photo
     * is dropped after one run.
     */
    private static class LoadTask implements Runnable {
        PhotoTarget photo;
        WeakReference<ImageLoader> loaderRef;

        LoadTask(PhotoTarget photo, ImageLoader loader) {
            this.photo = photo;
            loaderRef = new WeakReference<ImageLoader>(loader);
        }

        @Override
        public void run() {
            // Sets the pool thread's priority to the default before decoding.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            ImageLoader loader = loaderRef.get();
            if (loader != null) loader.loadIfNeeded(photo);
            photo = null;
        }
    }
}

/*
 * Loads thumbnails for adapter views on one background worker and caches them in a map keyed by
 * source path. addTaskIfNeeded either sets a cached bitmap straight onto the view or queues a
 * ThumbTask. That task calls doTumbTask, which decodes a 120x120 crop, applies the EXIF
 * orientation, stores the item and hands it to fillImageView. fillImageView posts the bitmap to
 * the UI handler only while the view's TAG_KEY tag still equals the path. mShouldContinue is
 * shared by these threads: stopAll and destroy clear it so pending work returns early, and
 * addTaskIfNeeded sets it again.
 */
package milero.share;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.torvavio.ExifHelper;
import com.utils.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import milero.activity.R;

public class AdapterViewThumbnailCache {
	/**
	 * Maps a source path to the item holding its bitmap; destroy sets it to null, and the
	 * worker-side methods check for that.
	 */
	private ConcurrentHashMap<String, AdapterViewCacheItem> mCache = new ConcurrentHashMap<String, AdapterViewCacheItem>();
	private AtomicBoolean mShouldContinue;
	private Handler mUiHandler;
	private LinkedBlockingQueue<Runnable> mTaskQueue;
	private ThreadPoolExecutor mThreadPool;

	public AdapterViewThumbnailCache(Handler uiHandler) {
		mUiHandler = uiHandler;
		mTaskQueue = new LinkedBlockingQueue<Runnable>();
		// Core size 0, maximum 1 and an unbounded queue mean tasks run one at a time in submission
		// order on at most one thread, which exits after 30 idle seconds.
		mThreadPool = new ThreadPoolExecutor(0, 1, 30l, TimeUnit.SECONDS,
				mTaskQueue);
		mShouldContinue = new AtomicBoolean(true);
	}

	/**
	 * Returns null both when the path is not cached and when its bitmap was recycled, so callers
	 * treat both as a miss.
	 */
	public Bitmap getThumbnail(String sourcePath) {
		AdapterViewCacheItem item = mCache.get(sourcePath);
		if (item != null) {
			Bitmap thumb = item.getThumbnail();
			if (thumb != null && !thumb.isRecycled()) {
				return thumb;
			}
		}
		return null;
	}

	/*
	 * 该item的缩略图不存在则添加生成缩略图的任务
	 */
	public void addTaskIfNeeded(AdapterViewCacheItem item) {
		Bitmap bmp = getThumbnail(item.getSourcePath());
		
		if (bmp == null || bmp.isRecycled()) {
			// Re-enables processing after stopAll, so a request made after a stop is not dropped
			// by doTumbTask's early return.
			mShouldContinue.set(true);
			ThumbTask task = new ThumbTask(item, this);
			this.executeRunnable(task);
		} else {
			// 缓存存在直接填充UI
			ImageView iv = item.getThumbnailImageView();
			if (iv != null) {
				iv.setImageBitmap(bmp);
			}
		}
	}

	private static class ThumbTask implements Runnable {
		AdapterViewCacheItem item;
		/**
		 * Held weakly so a queued task does not keep the cache alive; if the cache has been
		 * collected, the task does nothing.
		 */
		WeakReference<AdapterViewThumbnailCache> cacheWeakReference;

		ThumbTask(AdapterViewCacheItem item, AdapterViewThumbnailCache cache) {
			this.item = item;
			cacheWeakReference = new WeakReference<AdapterViewThumbnailCache>(
					cache);
		}

		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			AdapterViewThumbnailCache cache = cacheWeakReference.get();
			if (cache != null) {
				cache.doTumbTask(item);
			}
			item = null;
		}
	}

	private void fillImageView(final AdapterViewCacheItem item) {
		Bitmap bmp = item.getThumbnail();
		ImageView iv = item.getThumbnailImageView();
		// Read once: destroy() may null these fields while this runs on the pool thread.
		Handler uiHandler = mUiHandler;
		ConcurrentHashMap<String, AdapterViewCacheItem> cache = mCache;
		// After destroy these are null, and the method returns without posting or queuing again.
		if (uiHandler == null || cache == null) {
			return;
		}

		if (iv != null) {
			String path = item.getSourcePath();
			Object tag = iv.getTag(AdapterViewCacheItem.TAG_KEY);
			// The view is now bound to another path, as when a list row is reused, so this bitmap
			// no longer belongs on it.
			if (tag == null || !tag.toString().equals(path)) {
				return;
			}

			if (bmp != null && !bmp.isRecycled()) {
				uiHandler.post(new UIRunnable(iv, bmp));
			} else {
				// 移除内存中的位图，并尝试再次生成缩略图
				cache.remove(path);
				if (mShouldContinue.get() && mCache != null) {
					addTaskIfNeeded(new AdapterViewCacheItem(iv, path));
				}
			}
		}
	}

	/**
	 * 安全的填充UI线程
	 */
	private static class UIRunnable implements Runnable {
		/**
		 * Both are weak so a posted runnable does not pin the view or bitmap; if either is gone,
		 * or the bitmap is recycled by run time, nothing is set.
		 */
		WeakReference<ImageView> ivWeakRef;
		WeakReference<Bitmap> bmpWeakRef;

		public UIRunnable(ImageView iv, Bitmap bitmap) {
			ivWeakRef = new WeakReference<ImageView>(iv);
			bmpWeakRef = new WeakReference<Bitmap>(bitmap);
		}

		@Override
		public void run() {
			ImageView iv = ivWeakRef.get();
			Bitmap bmp = bmpWeakRef.get();
			if (iv != null && bmp != null && !bmp.isRecycled()) {
				iv.setImageBitmap(bmp);
			}
		}
	}

	public void executeRunnable(Runnable runnable) {
		synchronized (mThreadPool) {
			if (mThreadPool != null)
				mThreadPool.execute(runnable);
		}
	}

	/**
	 * 通知当前正在执行的线程停止工作，并清空等待队列
	 */
	public void stopAll() {
		// A running task sees the cleared flag in doTumbTask's first check; queued tasks are
		// discarded, but the pool stays usable.
		mShouldContinue.set(false);
		mTaskQueue.clear();

	}

	/**
	 * 释放所有内存对象
	 */
	public void destroy() {
		mShouldContinue.set(false);

		if (mThreadPool != null) {
			// After shutdownNow interrupts the worker, every cached bitmap is recycled below, so
			// bitmaps obtained earlier from getThumbnail must not be drawn after this.
			mThreadPool.shutdownNow();
		}

		if (mTaskQueue != null) {
			mTaskQueue.clear();
		}

		if (mCache != null) {
			Set<String> keys = mCache.keySet();
			for (String key : keys) {
				AdapterViewCacheItem item = mCache.remove(key);
				if (item != null) {
					Bitmap bmp = item.getThumbnail();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
					}
				}
			}
		}

		mCache = null;
		mThreadPool = null;
		mUiHandler = null;
		mTaskQueue = null;
	}

	private void doTumbTask(AdapterViewCacheItem item) {
		// Read once into a local because destroy can null the field from another thread.
		ConcurrentHashMap<String, AdapterViewCacheItem> cache = mCache;
		if (item == null || cache == null || !mShouldContinue.get()) {
			return;
		}

		ImageView iv = item.getThumbnailImageView();

		if (iv == null)
			return;

		Object tag = iv.getTag(AdapterViewCacheItem.TAG_KEY);

		// Same tag check as fillImageView: decoding is skipped when the view has already moved to
		// another path.
		if (tag == null || !tag.toString().equals(item.getSourcePath()))
			return;

		// 再次检查
		if (item != null && !cache.contains(item.getSourcePath())) {
			// May take a long time to execute
			Bitmap srcBitmap = BitmapHelper.getFitCropBitmap(
					item.getSourcePath(), 120, 120, Bitmap.Config.ARGB_8888);
			if (srcBitmap != null) {
				Bitmap bitmap = BitmapHelper.doOrientation(srcBitmap,
						ExifHelper.getOrientation(item.getSourcePath()));

				// doOrientation may return the source itself or null, and in both cases the source
				// is kept. Otherwise the rotated copy is kept and the source is recycled to free
				// its memory.
				if (bitmap == null || bitmap == srcBitmap) {
					item.setThumbnail(srcBitmap);
				} else {
					item.setThumbnail(bitmap);
					srcBitmap.recycle();
				}
				cache.put(item.getSourcePath(), item);
				fillImageView(item);
			}
		} else {
			fillImageView(item);
		}
	}
}

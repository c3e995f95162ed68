/*
 * Keeps cropped gallery thumbnails keyed by source path and fills them on a background worker.
 * addTask queues a ThumbTask for any path not yet cached. The task reads the stored thumbnail or
 * builds one from the source file, then crops it to the default size. It records the result in
 * BitmapCache and in the soft-reference map, then asks the UI handler for a delayed
 * WHAT_REFRESH_LIST. stopAll and pause drop queued work, and pause also recycles cached bitmaps.
 * destroy additionally shuts the pool down and nulls the handler and caches, which running tasks
 * check before publishing.
 */
package milero.activity.gallery;

import android.graphics.Bitmap;
import android.os.Handler;

import com.tools.BitmapCache;
import com.utils.BitmapHelper;
import com.utils.ThumbnailManager;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import milero.activity.GalleryGridActivity;

public class GalleryThumbnailCache {
	private ThreadPoolExecutor threadPool;
	private AtomicBoolean threadRun;
	private LinkedBlockingQueue<Runnable> taskQueue;
	/**
	 * Values for a task's mode: true builds the thumbnail from the source image only, false tries
	 * the stored thumbnail first and falls back to the source.
	 */
	public static final boolean LOADMODE_ONLY_FROM_SOURE = true;
	public static final boolean LOADMODE_FROM_CACHE_AND_SOURE = false;

	/**
	 * Refresh delays in milliseconds sent with WHAT_REFRESH_LIST: the short one for thumbnails
	 * read from store, the long one for newly built ones.
	 */
	private static final int REFRESH_DELAYTIME_FROM_CACHE = 10;

	private static final int REFRESH_DELAYTIME_FROM_SOURCE = 100;

	/**
	 * Keyed by source path; soft references let the collector reclaim bitmaps under memory
	 * pressure, and BitmapCache receives each bitmap as well.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> cache;
	private AtomicLong uiRefreshTimeSpace;

	// 任务的加载模式与此值不同时，使用较长的刷新延时
	private boolean defaultLoadMode;

	private Handler uiHandler;

	private BitmapCache bitmapCache;

	private GalleryThumbnailCache(Handler handler) {
		cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		uiHandler = handler;
		taskQueue = new LinkedBlockingQueue<Runnable>();
		// Core size 0, max 1 and an unbounded queue mean tasks run one at a time in submission
		// order, and the idle worker ends after 30 seconds.
		threadPool = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, taskQueue);
		threadRun = new AtomicBoolean(true);

		uiRefreshTimeSpace = new AtomicLong();
		defaultLoadMode = LOADMODE_FROM_CACHE_AND_SOURE;
		bitmapCache = new BitmapCache();

	}

	public static GalleryThumbnailCache createInstance(Handler handler) {
		return new GalleryThumbnailCache(handler);
	}

	public void setDefaultLoadMode(boolean defaultLoadMode) {
		this.defaultLoadMode = defaultLoadMode;
	}

	/**
	 * Returns the bitmap only while it is still reachable and not recycled; otherwise the stale
	 * entry is removed so a later addTask queues a new load, and null means not cached.
	 */
	public Bitmap getThumbnail(String srcFilePath) {
		SoftReference<Bitmap> bmpRef = cache.get(srcFilePath);
		if (bmpRef != null) {
			Bitmap bitmap = bmpRef.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			} else {
				cache.remove(srcFilePath);
				return null;
			}
		}
		return null;
	}

	/**
	 * Re-enables running after stopAll; a path queued twice before its first load finishes gets
	 * two tasks, and the second exits in run once the first has cached it.
	 */
	public void addTask(String fileName, boolean mode) {
		threadRun.set(true);
		if (!containsKey(fileName)) {
			ThumbTask task = new ThumbTask(fileName, mode);
			executeRunnable(task);
		}
	}

	public void executeRunnable(Runnable runnable) {
		synchronized (threadPool) {
			if (threadPool != null)
				threadPool.execute(runnable);
		}
	}

	/**
	 * Queued tasks are discarded, and a task the worker already took exits at the start of run; a
	 * load already past that check still completes.
	 */
	public void stopAll() {
		threadRun.set(false);
		taskQueue.clear();
	}

	/**
	 * Unlike destroy, keeps the pool and handler so tasks can be added again; every cached bitmap
	 * is recycled, so views still showing them need new ones.
	 */
	public void pause() {
		if (taskQueue != null)
			taskQueue.clear();

		if (bitmapCache != null) {
			bitmapCache.clear();
		}

		if (cache != null) {
			for (SoftReference<Bitmap> bmpRef : cache.values()) {
				if (bmpRef != null) {
					BitmapHelper.recycle(bmpRef.get());
				}
			}
			cache.clear();
		}
	}

	/**
	 * After this, running tasks see null in the fields they copy and return without publishing
	 * their bitmap.
	 */
	public void destroy() {
		if (threadPool != null)
			threadPool.shutdownNow();

		if (taskQueue != null)
			taskQueue.clear();

		if (bitmapCache != null) {
			bitmapCache.clear();
		}

		if (cache != null) {
			for (SoftReference<Bitmap> bmpRef : cache.values()) {
				if (bmpRef != null) {
					BitmapHelper.recycle(bmpRef.get());
				}
			}
			cache.clear();
		}

		threadPool = null;
		uiHandler = null;
		taskQueue = null;

		bitmapCache = null;
	}

	private boolean containsKey(String srcFilePath) {
		return getThumbnail(srcFilePath) != null;
	}

	private class ThumbTask extends Thread {
		/** 源图路径 */
		String path;
		/** 是否只是从源图创建缩略图，不读取与缓存的缩略图 */
		boolean loadMode;
		/** 任务是否仍有效 */
		boolean enable;

		ThumbTask(String srcFilePath, boolean mode) {
			path = srcFilePath;
			loadMode = mode;
			enable = true;
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			// Checked when the worker picks the task up, not when it was queued.
			if (!threadRun.get()) {
				enable = false;
				return;
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			if (enable) {
				if (path == null || containsKey(path)) {
					enable = false;
				}

				if (enable) {
					Bitmap newBitmap = null;
					// Example: a cache-and-source task uses 10 ms if a stored thumbnail was found
					// and 100 ms if one had to be built; a source-only task uses 100 ms only when
					// the default mode is cache-and-source.
					long delayMillis = REFRESH_DELAYTIME_FROM_CACHE;
					if (loadMode == LOADMODE_FROM_CACHE_AND_SOURE) {
						newBitmap = getBitmapFromCache();
						if (newBitmap == null) {
							newBitmap = getBitmapFromSrcFile(true);
							if (newBitmap != null) {
								delayMillis = REFRESH_DELAYTIME_FROM_SOURCE;// 新生成的缩略图，延时时间长一点
							}
						}
					} else {
						newBitmap = getBitmapFromSrcFile(false);
						if (defaultLoadMode != loadMode) {
							delayMillis = REFRESH_DELAYTIME_FROM_SOURCE;// 新生成的缩略图，延时时间长一点
						}
					}

					// Copies taken once so a concurrent destroy cannot null them between the check
					// and the use.
					Handler tmpHandler = uiHandler;
					ConcurrentHashMap<String, SoftReference<Bitmap>> tmpCache = cache;
					BitmapCache tmpBitmapCache = bitmapCache;

					if (tmpBitmapCache == null || tmpHandler == null || tmpCache == null)
						return;

					if (newBitmap != null) {
						// application the delaytime
						long lastDelayTime = uiRefreshTimeSpace.get();
						if (lastDelayTime != delayMillis) {
							uiRefreshTimeSpace.set(delayMillis);
						}

						// Only one refresh message is pending at a time, so many thumbnails
						// finished within the delay cause a single list refresh.
						tmpBitmapCache.add(newBitmap);
						tmpCache.put(path, new SoftReference<Bitmap>(newBitmap));

						// 通知界面刷新列表
						if (!tmpHandler.hasMessages(GalleryGridActivity.WHAT_REFRESH_LIST)) {
							tmpHandler.sendEmptyMessageDelayed(GalleryGridActivity.WHAT_REFRESH_LIST, delayMillis);
						}

					}
					enable = false;
				}
			}
		}

		/**
		 * With isSaveThumbnail the full thumbnail is stored through ThumbnailManager before
		 * cropping, so a later cache-and-source load can find it.
		 */
		private Bitmap getBitmapFromSrcFile(boolean isSaveThumbnail) {
			Bitmap thumbnailBmp = ThumbnailManager.createThumbnailBitmap(path);
			if (isSaveThumbnail) {
				ThumbnailManager.saveOrUpdateThumbnail(thumbnailBmp, path);
			}
			return getGalleryThumbnail(thumbnailBmp);
		}

		private Bitmap getBitmapFromCache() {
			return getGalleryThumbnail(ThumbnailManager.getThumbnailBitmap(path, false));
		}

		/**
		 * Recycles the input when resizeCrop returned a different bitmap, leaving the caller one
		 * bitmap to own; null in gives null out.
		 */
		private Bitmap getGalleryThumbnail(Bitmap thumbnailBmp) {
			Bitmap resultBmp;
			if (thumbnailBmp == null) {
				resultBmp = null;
			} else {
				resultBmp = BitmapHelper.resizeCrop(thumbnailBmp, ThumbnailManager.THUMBNAIL_DEFALUT_WIDTH,
						ThumbnailManager.THUMBNAIL_DEFALUT_HEIGHT);
				if (resultBmp != thumbnailBmp) {
					BitmapHelper.recycle(thumbnailBmp);
				}
			}
			return resultBmp;
		}

	}
}

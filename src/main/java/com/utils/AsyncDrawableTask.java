/*
 * Loads images from the app's assets into ImageViews off the main thread, with a shared in-memory
 * LRU cache of bitmaps. loadBitmap shows a cached bitmap at once; otherwise it puts a
 * default-image AsyncDrawable on the view, ties a new BitmapWorkerTask to that drawable and starts
 * the task. The drawable links the view to its task, and the task holds the view only weakly. This
 * link lets getBitmapWorkerTask find the work bound to a view, lets cancelPotentialWork cancel
 * outdated work, and lets onPostExecute check that the view still wants this result.
 */
package com.utils;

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

import java.io.IOException;
import java.lang.ref.WeakReference;

import milero.activity.WSApplication;

public final class AsyncDrawableTask {
	/**
	 * Created lazily by getBitmapCache and shared by all callers.
	 */
	private static LruCache<String, Bitmap> mBitmapCache;
	
	public static LruCache<String, Bitmap> getBitmapCache(){
		if (mBitmapCache == null) {
			// The memory class is the per-app heap limit in megabytes. For example, 64 gives
			// 1024*1024*64/8 = 8,388,608 bytes of cache.
			final int memClass = ((ActivityManager) WSApplication.getAppContext().getSystemService(
				        Context.ACTIVITY_SERVICE)).getMemoryClass();
			   // Use 1/8th of the available memory for this memory cache.
			   final int cacheSize = 1024 * 1024 * memClass / 8;
			   mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
				   @Override
				   protected int sizeOf(String key, Bitmap bitmap) {
					   // Sizes are counted in bytes, matching the byte budget passed to the
					   // constructor.
					   return bitmap.getRowBytes() * bitmap.getHeight();
				   }
			   };
		}
		
		return mBitmapCache;
	}
	/**
	 * 从assets异步加载图片到ImageView
	 * @param assetFileName 从assets中加载的文件名 
	 * @param imageView ImageView控件对象
	 * @param idDefaultBitmap 默认Bitmap
	 */
	public static void loadBitmap(String assetFileName, ImageView imageView,int idDefaultBitmap) {
		Context context = WSApplication.getAppContext();
		// A false result means a task for this same file is already bound to the view, so nothing
		// is restarted.
		if(cancelPotentialWork(assetFileName, imageView) == true)
		{
			if(assetFileName != null)
			{
				LruCache<String,Bitmap> bitMapCache = AsyncDrawableTask.getBitmapCache();
				Bitmap bm = bitMapCache.get(assetFileName);
				if(bm != null)
				{
					imageView.setImageBitmap(bm);
				}
				else
				{
					BitmapWorkerTask task = new BitmapWorkerTask(imageView);
				    // The default image is decoded synchronously here and shown until the task
				    // finishes.
				    AsyncDrawable drawable = new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), idDefaultBitmap), task);
				    imageView.setImageDrawable(drawable);
				    // The drawable is set before execute, so the new task is already bound to the
				    // view when its result arrives.
				    task.execute(assetFileName);
				}
			}
			else
			{
				imageView.setImageResource(idDefaultBitmap);
			}
		    
		}
	}
	
	public static boolean cancelPotentialWork(String assetFileName, ImageView imageView) {
	    BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        // data is assigned only in doInBackground, so a task that has not started yet has null
	        // here and is cancelled.
	        final String bitmapData = bitmapWorkerTask.data;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData != assetFileName) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
	
	static class AsyncDrawable extends BitmapDrawable {
	    /**
	     * Weak, so a finished or cancelled task can be collected while its default image is still
	     * shown.
	     */
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
	
	/**
	 * Returns the task tied to the view's current drawable. It returns null when the view is null,
	 * when the view shows an ordinary drawable, or when the task was already collected.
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
	
	static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	    private final WeakReference<ImageView> mImageViewReference;
	    String data;

	    public BitmapWorkerTask(ImageView imageView) {
	        // Use a WeakReference to ensure the ImageView can be garbage collected
	        mImageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    // Decode image in background.
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	// Recorded here so that cancelPotentialWork can compare it with a new request.
	    	data = params[0];
	        Bitmap bitmap = null;
	        try {
	        	// Opens the asset and hands the stream to BitmapHelper with 120 and 120. An
	        	// IOException leaves the result null, and onPostExecute then sets nothing.
	        	bitmap = BitmapHelper.getRoundedCornerBitmap(WSApplication.getAppContext().getAssets().open(data),120, 120);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return bitmap;
	    }

	    // Once complete, see if ImageView is still around and set bitmap.
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (mImageViewReference != null && bitmap != null) {
	            final ImageView imageView = mImageViewReference.get();
	            BitmapWorkerTask bitmapWorkerTask =
	                    AsyncDrawableTask.getBitmapWorkerTask(imageView);
	            // Only the task still bound to the view may set the bitmap, so a view reused for
	            // another file does not show this stale result.
	            if (this == bitmapWorkerTask && imageView != null) {
	            	imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
	
	
}

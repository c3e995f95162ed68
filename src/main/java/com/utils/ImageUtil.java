/*
 * Loads bitmaps for ImageView widgets from local image or video files and from URLs, and keeps
 * them in a path-keyed map of weak references so repeat requests can skip decoding. Each entry
 * point first checks that map and uses a live, unrecycled bitmap at once. Otherwise it starts
 * background work: a pooled Task for the callback version of setSdCardImg, and an AsyncTask for
 * setImg and for the default-bitmap setSdCardImg. That work decodes the bitmap and stores it back
 * in the map. recycleCacheImage recycles the cached bitmaps, and the static helpers fetch URL
 * bytes into memory or onto disk.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wshz.share.utils.CommonUtil;

public class ImageUtil {
    private static final String TAG = "ImageUtil";
    /**
     * Synchronized because Task threads write it while the UI thread reads it. Weak references let
     * a bitmap be collected once nothing else holds it, so a present key can still yield null.
     */
    public Map<String, WeakReference<Bitmap>> advImageCacheMap = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
    private static ImageUtil downloadHepler;
    public static final int KImageMaxPixels = 1024 * 1024;
    public static final int MaxMakePixels = 1024 * 1024;
    private static final int KFitCrop = 0;
    private static final int KFitIn = 1;
    private static final int KFitOut = 2;

    /**
     * Lazily creates one shared instance. The cache belongs to the instance, so callers share
     * cached bitmaps only by going through this accessor.
     */
    public static ImageUtil getSington() {
        if (downloadHepler == null)
            downloadHepler = new ImageUtil();
        return downloadHepler;
    }

    
    /**
     * Results reach imageCallback through the handler, even on a cache hit, so the callback runs
     * after this method returns, on the calling thread's looper. width is passed as both the width
     * and the height bound of the decoded thumbnail.
     */
    public void setSdCardImg(Context context, final String path,final ImageView imageView, Bitmap bp,int width, final ImageCallback imageCallback) {
    	
    	// A Handler built without a Looper argument binds to the current thread's Looper, so this
    	// method must be called from a thread that has one, typically the main thread.
    	final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                imageCallback.imageLoaded((Bitmap) msg.obj, imageView, path);
            }
        };

        // A key mapped to a null reference ends the call with no load and no callback. A cleared
        // or recycled bitmap falls through to a fresh load.
        if (advImageCacheMap != null && advImageCacheMap.containsKey(path)) {
            WeakReference<Bitmap> softReference = advImageCacheMap.get(path);
            if (softReference == null) {
                return;
            }
            Bitmap temp = softReference.get();
            if (temp != null && !temp.isRecycled()) {
                Message message = handler.obtainMessage(0, temp);
                handler.sendMessage(message);
                return;
            }
        }
        // bp stays on screen as a placeholder until the callback delivers the decoded bitmap.
        if (path != null && imageView != null) {
            imageView.setImageBitmap(bp);
        }
        Task task = new Task(path,width,handler);
		ThreadPool.getInstance().addTask(task);
    }
    
    
    public class Task implements Runnable {
	    private String path;
	    private int width;
	    private Handler handler;
	    
	    public Task(String path,int width,Handler handler) {
	        this.path = path;
	        this.width = width;
	        this.handler = handler;
	    }
	    /**
	     * Exceptions during decoding are printed and leave bm null. A null result is still posted,
	     * so imageCallback must accept a null bitmap.
	     */
	    public void run() {
	    	Bitmap bm = null;
	    	try {
	            if (path != null) {
	                // The suffix is whatever follows the last dot: "clip.mp4" gives "mp4" and a
	                // video thumbnail. A path with no dot gives lastIndexOf -1 + 1 = 0, so the
	                // suffix is the whole path and it is decoded as an image.
	                int idex = path.lastIndexOf(".") + 1;
	                String pathSuffix = path.substring(idex);
	                if (pathSuffix.equals("mp4") || pathSuffix.equals("3gp")) {
	                    bm = MediaFile.getVideoThumbnail(path, 0, 0, Thumbnails.MICRO_KIND, true);
	                } else {
	                    bm = BitmapHelper.decodeThumb(path, width, width);
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Only successful decodes are cached, so a failed path is tried again on the next
	        // request.
	        if (bm != null) {
	            advImageCacheMap.put(path, new WeakReference<Bitmap>(bm));
	        }
	        if (handler != null) {
	            Message message = handler.obtainMessage(0, bm);
	            handler.sendMessage(message);
	        } else {
	            Log.i(TAG, "ImageUtil,task handler==null");
	        }
	    }
	}
    
    /**
     * Shuts down the pool on which the callback version of setSdCardImg queues its Task objects.
     */
    public void destroyThreadPool(){
    	ThreadPool.getInstance().destroy();
    }
    
    
    /**
     * A live cached bitmap is set synchronously. Otherwise path is treated as a URL and downloaded
     * by BitmapWorkerTask, with nothing new shown meanwhile.
     */
    public void setImg(Context context, String path, ImageView imageview) {
        if (advImageCacheMap.containsKey(path)) {
            if (advImageCacheMap.get(path).get() != null && !advImageCacheMap.get(path).get().isRecycled()) {
                WeakReference<Bitmap> softReference = advImageCacheMap.get(path);
                Bitmap temp = softReference.get();
                imageview.setImageBitmap(temp);
                return;
            }

        }
        new BitmapWorkerTask(imageview).execute(new String[] {path});
    }
    
    /**
     * Invoked on the Handler's thread with the bitmap, the view and the path given to
     * setSdCardImg. The bitmap is null when decoding failed.
     */
    public interface ImageCallback {
        public void imageLoaded(Bitmap bitmap, ImageView imageView, String path);
    }
    
    /**
     * defBitmap is shown while loading, and errBitmap when path is null. A live cached bitmap then
     * replaces it at once; otherwise BitmapWorkerSdCardTask decodes a thumbnail sized to the
     * view's measured width and height.
     */
    public void setSdCardImg(Context context, String path,ImageView imageView, Bitmap defBitmap, Bitmap errBitmap, Handler handle) {
        if (path != null && imageView != null) {
            imageView.setImageBitmap(defBitmap);
        } else {
            imageView.setImageBitmap(errBitmap);
        }
        if (advImageCacheMap.containsKey(path)) {
            
            if (advImageCacheMap.get(path).get() != null && !advImageCacheMap.get(path).get().isRecycled()) {
                WeakReference<Bitmap> softReference = advImageCacheMap.get(path);
                Bitmap temp = softReference.get();
                imageView.setImageBitmap(temp);
                return;
            }
        } 
        new BitmapWorkerSdCardTask(imageView,handle).execute(new String[] {path});
    }
    
    private class BitmapWorkerTask extends
            AsyncTask<String, Integer, Bitmap> {
        private String path = null;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Runs off the UI thread. It downloads the whole body with getImage and decodes it at full
         * size with default options. A null path, a network error or an empty body yields null.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            byte[] data = null;
			try {
				if (path != null)
					data = getImage(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bitmap tempBitmap = null;
			if (data != null && data.length != 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				tempBitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length, opts);
			}
            return tempBitmap;
        }

        /**
         * Runs on the UI thread. The bitmap is set and cached only when the view is still
         * reachable, so a result whose view was collected is discarded and not cached.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Once complete, see if ImageView is still around and set bitmap.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    advImageCacheMap.put(path, new WeakReference<Bitmap>(bitmap));
                }
            }
        }
    }
    
    private class BitmapWorkerSdCardTask extends AsyncTask<String, Integer, Bitmap> {
        private String path = null;
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Handler> handlerReference;

        public BitmapWorkerSdCardTask(ImageView imageView,Handler handler) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            handlerReference = new WeakReference<Handler>(handler);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            path = params[0];
            Bitmap bm = null;
            // The view is read here to take its measured size. Measurement happens during layout,
            // so before layout both values are zero.
            final ImageView imageView = imageViewReference.get();
            if (path != null && imageView != null) {
                bm = BitmapHelper.decodeThumb(path, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Once complete, see if ImageView is still around and set bitmap.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final Handler handler = handlerReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    advImageCacheMap.put(path, new WeakReference<Bitmap>(bitmap));
                }
            }
        }
    }

    /**
     * Recycles every live cached bitmap but keeps the entries. Because lookups check isRecycled,
     * those paths are reloaded on the next request. Any view still showing one of these bitmaps
     * must be given a new one before it draws again.
     */
    public void recycleCacheImage() {
        int mapsize = advImageCacheMap.size();
        Iterator<Map.Entry<String, WeakReference<Bitmap>>> entries = advImageCacheMap.entrySet().iterator();
        for (int i = 0; i < mapsize; i++) {
            Map.Entry<String, WeakReference<Bitmap>> entry = entries.next();
            @SuppressWarnings("unused")
            String key = entry.getKey();  
            WeakReference<Bitmap> value = entry.getValue();
            if (value != null && value.get() != null && !value.get().isRecycled()) {
                value.get().recycle();
            }
        }
        // Requests a collection so the memory of the recycled bitmaps can be reclaimed sooner.
        System.gc();
    }

    /**
     * get Image from Url address
     */
    public static byte[] getImage(String path) throws Exception {
        // Any failure propagates as an exception to the caller. The connect timeout is 20 × 1000 =
        // 20,000 ms, no read timeout is set, and the whole body is buffered in memory through 6 KB
        // (6,144-byte) reads.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(20 * 1000);
        InputStream inStream = conn.getInputStream();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[6 * 1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Names the file by the MD5 of the URL plus ".jpg" in the thumbnail directory. An existing
     * file is reused without downloading. Returns "" on a malformed URL or an I/O error; a failed
     * copy also deletes the partial file.
     */
    public static String storeImageFileFromUrl(String iconUrl) {
        String str = "";
        try {
            StringBuffer sb = new StringBuffer(MediaFile.getThumbnailPath());
            sb.append(CommonUtil.getMd5(iconUrl)).append(".jpg");
            File file = new File(sb.toString());
            if (!file.exists()) {
                URL url = new URL(iconUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int count = -1;
                    InputStream is = conn.getInputStream();
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    return str;
                }  finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
            // Reached both after a completed download and when the file already existed, so both
            // cases return the full file path.
            str = sb.toString();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return str;
    }
}

package milero.mall.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import milero.R;

/**
 * Fills ImageViews from the memory cache, then the disk cache, then the network on a pool of five
 * threads, and applies results on the UI thread.
 */
public class ImageLoader {
    // URL most recently requested for each ImageView
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());
    // Download thread pool
    ExecutorService executor;
    // Disk cache
    public FileCache fileCache;
    // When set, loaded images are not applied to their views
    private boolean displayPaused = false;
    // Shown while an image is loading or when loading failed
    private Bitmap placeholder = null;
    // In-memory bitmap cache
    public MemoryCache memoryCache = new MemoryCache();
    // When set, the disk cache is not read and reused views are still updated
    private boolean diskCacheBypassed = false;

    public ImageLoader(Context context, String cacheDir) {

        fileCache = new FileCache(context, cacheDir);
        executor = Executors.newFixedThreadPool(5);
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inSampleSize = 1;
        // RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
        bfo.inPreferredConfig = Bitmap.Config.RGB_565;
        placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.main_pic_placeholder, bfo);
    }

    // Shows the cached bitmap, or the placeholder while the image is loaded in the background
    public void displayImage(String url, ImageView imageView) {
        if (url == null || url.equals("")) {
            imageView.setImageBitmap(null);
            return;
        }
        // The flag is shared, so resetting it also affects tasks already queued.
        diskCacheBypassed = false;
        // Recorded before loading so running tasks can tell when this view has been given another
        // URL.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // While paused, neither the cached bitmap nor the placeholder is set, and the view
            // keeps its previous content.
            if (!displayPaused)
                imageView.setImageBitmap(bitmap);
        }
        else {
            submitLoad(url, imageView);
            if (!displayPaused)
                imageView.setImageBitmap(placeholder);
        }
    }

    private void submitLoad(String url, ImageView imageView) {
        ImageTask task = new ImageTask(url, imageView);
        executor.submit(new BitmapLoader(task));
    }

    public void clearMemory() {
        memoryCache.clear();
    }

    // Reads the bitmap from the disk cache, or downloads it into the disk cache
    public Bitmap loadBitmap(String url) {
        // The same path serves both the cache read and the download target.
        File f = fileCache.fileFor(url);

        if (!diskCacheBypassed) {
            Bitmap b = decodeSampledFile(f);
            if (b != null) {
                return b;
            }
        }

        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // The body is written to disk before decoding, so the next call finds it in the disk
            // cache. This decode is sampled in the same way as a disk cache read.
            OutputStream os = new FileOutputStream(f);
            IoUtils.copyStream(is, os);
            os.close();

            return decodeSampledFile(f);
        }
        catch (Exception er) {
            er.printStackTrace();
            f.delete();
            // A null result is stored in the memory cache, and get reports it as a miss, so the
            // next display retries.
            return null;
        }
    }

    // Decodes the file with an inSampleSize that keeps both sides near 1080 pixels
    private Bitmap decodeSampledFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            final int MAX_SIZE = 1080;
            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Example: a 4000x3000 image gives log(1080/4000)/log(0.5) ≈ 1.89, rounded to 2, so
            // scale 4 and 1000x750. Rounding can leave a side above 1080: 3000 px gives scale 2
            // and 1500 px.
            if (o.outHeight > MAX_SIZE || o.outWidth > MAX_SIZE) {
                scale = (int) Math
                        .pow(
                                2,
                                (int) Math.round(Math.log(MAX_SIZE
                                        / (double) Math.max(o.outHeight,
                                                o.outWidth))
                                        / Math.log(0.5)));
            }
            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return b;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // True when the task's view has since been assigned another URL
    boolean isViewReused(ImageTask imageToDisplay) {
        // A missing entry also counts as reused.
        String tag = imageViews.get(imageToDisplay.view);
        if (tag == null || !tag.equals(imageToDisplay.url))
            return true;
        return false;
    }

    // 图片下载任务
    private class ImageTask {
        public String url; // 图片地址
        public ImageView view; // 图片所在的ImageView

        public ImageTask(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }

    // 下载线程
    class BitmapLoader implements Runnable {
        ImageTask task;

        // Constructor
        BitmapLoader(ImageTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            // 如果图片所在的控件的地址被重新指定了，则不加载了
            if (isViewReused(task) && !diskCacheBypassed)
                return;

            Bitmap bmp = null;
            // Only URLs starting with "http" are fetched. Others give a null bitmap and the
            // placeholder.
            if (task.url.startsWith("http")) {
                bmp = loadBitmap(task.url);
                // Stored even if the view was reused, so the next request for this URL hits
                // memory.
                memoryCache.put(task.url, bmp);
            }

            // 如果图片所在的控件的地址被重新指定了，则不加载了
            if (isViewReused(task) && !diskCacheBypassed)
                return;

            // 否则更新图片
            BitmapDisplayer bd = new BitmapDisplayer(bmp, task);
            // 主线程更新UI
            Activity a = (Activity) task.view.getContext();
            // ImageView changes must run on the UI thread.
            a.runOnUiThread(bd);
        }
    }

    // 更新图片的线程，在下载线程之后执行
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageTask task;

        // Constructor
        public BitmapDisplayer(Bitmap bmp, ImageTask task) {
            bitmap = bmp;
            this.task = task;
        }

        @Override
        public void run() {
            // 如果图片所在的控件的地址被重新指定了，则不加载了
            if (isViewReused(task) && !diskCacheBypassed)
                return;

            if (bitmap != null) {
                if (!displayPaused)
                    task.view.setImageBitmap(bitmap);
            }
            else {
                if (!displayPaused)
                    task.view.setImageBitmap(placeholder);
            }
        }
    }

    // Stops applying loaded images to their views, as when the app exits
    public void stop() {
        displayPaused = true;
    }

    public boolean clearAll() {
        clearMemory();
        return fileCache.clear();
    }

}

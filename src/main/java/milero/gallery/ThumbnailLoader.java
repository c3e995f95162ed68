/*
 * Decodes full-size gallery bitmaps on a background thread. loadThumbnail posts a request to a
 * Handler on the caller's looper after a delay; the handler moves it into a blocking queue, run()
 * takes it, decodes with ImageFragment.decodeBitmap and posts the result back to that looper,
 * where it reaches the fragment only if it still exists. Targets are held weakly so pending work
 * does not keep a destroyed fragment alive.
 */
package milero.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThumbnailLoader extends Thread {
    private BlockingQueue<LoadRequest> requestQueue;
    private AtomicBoolean quitFlag;
    private Handler handler;

    ThumbnailLoader(Looper looper) {
        requestQueue = new LinkedBlockingQueue<LoadRequest>();
        quitFlag = new AtomicBoolean();
        handler = new RequestHandler(looper, requestQueue);
    }

    void loadThumbnail(String filePath, ImageFragment fragment, long delay,
    boolean clear) {
        // clear drops both queued requests and delayed messages, so only this request stays
        // pending; a decode already running still finishes.
        if (clear) {
            requestQueue.clear();
            handler.removeMessages(0);
        }
        Message m = handler.obtainMessage(0,
                new LoadRequest(filePath, new WeakReference<ImageFragment>(fragment)));
        handler.sendMessageDelayed(m, delay);
    }

    void quit() {
        quitFlag.set(true);
        // A request with a null path wakes a blocked take(); run() skips it and then sees the quit
        // flag.
        requestQueue.offer(new LoadRequest(null, null));
    }

    @Override
    public void run() {
        // Lowers the thread's priority so decoding competes less with the UI.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (!quitFlag.get()) {
            LoadRequest r = null;
            try {
                r = requestQueue.take();
            } catch (InterruptedException e) {
                // After an interrupt r stays null, and the loop checks the quit flag again.
                e.printStackTrace();
            }
            if ((r != null) && (r.path != null)) {
                Bitmap b = ImageFragment.decodeBitmap(r.path);
                if (b != null) {
                    // release() may clear the handler from another thread
                    Handler h = handler;
                    if (h != null) {
                        h.post(new BitmapDelivery(r, b));
                    }
                }
            }
        }
    }

    void release() {
        quit();
        // The worker reads this field once per result and posts nothing when it reads null.
        handler = null;
    }

    private class BitmapDelivery implements Runnable {
        private LoadRequest request;
        private Bitmap bitmap;

        BitmapDelivery(LoadRequest r, Bitmap b) {
            this.request = r;
            this.bitmap = b;
        }

        @Override
        public void run() {
            ImageFragment fragment;
            if (request.target == null) {
                fragment = null;
            } else {
                fragment = request.target.get();
            }
            // Skips results for fragments already collected or bitmaps already recycled.
            if ((fragment != null) && (bitmap != null) && !bitmap.isRecycled()) {
                fragment.showBitmap(bitmap);
            }
        }
    }

    private class LoadRequest {
        private String path;
        private WeakReference<ImageFragment> target;

        private LoadRequest(String p, WeakReference<ImageFragment> r) {
            this.path = p;
            this.target = r;
        }
    }

    private class RequestHandler extends Handler {
        private WeakReference<BlockingQueue<LoadRequest>> requestQueue;

        public RequestHandler(Looper l, BlockingQueue<LoadRequest> q) {
            super(l);
            this.requestQueue = new WeakReference<BlockingQueue<LoadRequest>>(q);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadRequest r = (LoadRequest) msg.obj;
            BlockingQueue<LoadRequest> q = requestQueue.get();
            if ((r != null) || (q != null)) {
                q.offer(r);
            }
        }
    }
}

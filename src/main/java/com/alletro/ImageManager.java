/*
 * Runs CaptureInfo processing on a background worker and routes each result back through a
 * Handler. enqueue adds to the worker's queue, and run takes items oldest first and calls
 * processImage. It then posts a message with what 1 and arg1 1 or 0. handleMessage passes it to
 * notifyResult, which calls the listener. With no listener, successes are saved and failures
 * released. startWorker must precede enqueue, or items are dropped. Static helpers write GPS EXIF
 * and delete an image along with its copy, database row, media entry and thumbnail.
 */
package com.alletro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.exif.ExifHelper;
import app.handler.ActivityHandler;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.Thumbnail;

import com.database.FilterDbManager;
import com.database.MediaStoreUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageManager implements Handler.Callback {

    private static ImageManager instance;

    private final Handler handler;
    private ImageWorker worker;
    /**
     * Held weakly so the manager does not keep the listener alive; once it is collected, the
     * save-or-release default applies.
     */
    private WeakReference<ResultListener> listener;

    private ImageManager() {
        handler = new ActivityHandler(this);
    }

    public static ImageManager getInstance() {
        if (instance == null)
            instance = new ImageManager();
        return instance;
    }

    public void stop() {
        stopWorker();
    }

    /**
     * Creates the worker only if none exists; each call starts a thread running it.
     */
    public void startWorker() {
        if (worker == null) {
            worker = new ImageWorker(handler);
        }
        new Thread(worker).start();
    }

    /**
     * Requests a graceful stop, so the worker drains its queue before exiting; clearing the
     * reference makes enqueue a no-op until the next startWorker.
     */
    public void stopWorker() {
        if (worker != null) {
            worker.stop(false);
        }
        worker = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what == 1 is acted on, but every message is reported as handled.
        if (msg.what == 1) {
            notifyResult((CaptureInfo) msg.obj, msg.arg1);
        }
        return true;
    }

    public void setListener(ResultListener listener) {
        this.listener = new WeakReference<ResultListener>(listener);
    }

    private void notifyResult(CaptureInfo item, int result) {
        ResultListener listener = this.listener != null ? this.listener.get() : null;
        if (listener != null) {
            listener.onResult(item, result);
        } else {
            if (result == 1) {
                item.save();
            } else {
                item.release();
            }
        }
    }

    public void enqueue(CaptureInfo item) {
        if (worker != null) {
            worker.add(item);
        }
    }


    public static void setLocation(String filePath, int type, double latitude, double longitude) {
        // The type argument is replaced by the type derived from the path; only jpg and jpeg files
        // are written.
        type = MediaStorage.getFileType(filePath);
        if (type == MediaStorage.jpgType || type == MediaStorage.jpegType) {
            ExifHelper exif = ExifHelper.create(filePath);
            if (exif != null) {
                // A latitude of Double.MAX_VALUE means no location, so nothing is written.
                if (latitude != Double.MAX_VALUE) {
                    Logger.info("ImageManager", "longitude===>" + latitude);
                    Logger.info("ImageManager", "latitude===>" + longitude);
                    exif.setGpsLocation(latitude, longitude);
                    exif.writeBasicInfo();
                }
            }
        }
    }

    // Callers hand the coordinates as longitude, latitude.
    public static void addExif(String filePath, int type, double longitude, double latitude) {
        setLocation(filePath, type, latitude, longitude);
    }

    public static void deleteImage(Context context, String path, boolean deleteOriginal) {
        FileUtils.deleteDirectory(path);
        MediaStoreUtils.deleteFromMediaStore(context, path);
        if (deleteOriginal) {
            String copyPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), path);
            FileUtils.deleteDirectory(copyPath);
            MediaStoreUtils.deleteFromMediaStore(context, copyPath);
        }
        FilterDbManager.getInstance().removeItem(path, true);
        Thumbnail.deleteThumbnail(path);
    }

    public interface ResultListener {
        public boolean onResult(CaptureInfo item, int result);
    }

    private final class ImageWorker implements Runnable {

        /**
         * Guarded by the worker's own monitor, shared with add and stop.
         */
        private final List<CaptureInfo> queue = new ArrayList<CaptureInfo>();
        private final Handler handler;
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);

        protected ImageWorker(Handler handler) {
            this.handler = handler;
        }

        protected void add(CaptureInfo item) {
            synchronized (this) {
                queue.add(item);
                notify();
            }
        }

        @Override
        public void run() {
            // The loop ends after an immediate stop, or once the queue is empty after a graceful
            // stop request.
            while (running.get()) {
                CaptureInfo item = null;
                synchronized (this) {
                    if (!queue.isEmpty()) {
                        item = queue.remove(0);
                    } else {
                        if (stopRequested.get()) {
                            running.set(false);
                        } else {
                            try {
                                // Waits with no timeout; add and stop both call notify to wake it.
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Processing happens outside the lock so add is not blocked during a long
                // processImage.
                if (item != null) {
                    boolean result = item.processImage();
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.obj = item;
                        msg.what = 1;
                        msg.arg1 = result ? 1 : 0;
                        handler.sendMessage(msg);
                    } else {
                        if(result) {
                            item.save();
                        } else {
                            item.release();
                        }
                    }
                }

                // Pauses 100 ms after every pass, including the one right after waking.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * true ends the loop after the current item and leaves the queue unprocessed; false lets
         * run drain the queue first.
         */
        protected void stop(boolean immediate) {
            synchronized (this) {
                if (immediate) {
                    running.set(false);
                } else {
                    stopRequested.set(true);
                }
                notify();
            }
        }
    }
}

/*
 * Applies a queue of image edits to one picture on a background worker, then saves or deletes the
 * result and reports back on the main thread. Callers put Command values and EffectItem copies
 * into one blocking queue. The worker takes them in order: it resets the native edit engine on
 * INIT, applies rotate, flip or effect items, and on SAVE draws an optional timestamp and
 * watermark before writing the file. Results travel as Handler messages that a main-looper handler
 * forwards to the listener. An AtomicBoolean marks the engine busy, and mHasSaved blocks repeat
 * saves until another effect is applied.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.alletro.ImageItem;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;
import com.tools.TimeStamp;
import com.utils.BitmapHelper;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * 自动回播效果
 *
 */

public class AutoReviewManager {
    protected static final String TAG = "AutoReviewManager";
    /**
     * Commands share one queue with EffectItem objects, and the worker tells them apart with
     * instanceof; any other object, including null, ends its loop.
     */
    private enum Command {
        SAVE, DELETE, FINISH, INIT
    }

    /**
     * Message codes for the main-thread handler; save and delete results ride in arg1.
     */
    private static final int WHAT_DELETE_RESULT = 0x0;
    private static final int WHAT_SAVE_RESULT = 0x1;
    private static final int WHAT_SAVE_STATR = 0x2;
    private Handler mSaveHandler;
    private EfftctThread mEffectThread;
    private AutoReviewListener mAutoReviewListener;

    /**
     * Set when a save begins and cleared by each applied effect or failed save, so saveFile and
     * saveFile(ImageItem) ignore repeat requests until the image changes.
     */
    private boolean mHasSaved = false;
    /**
     * Holds both Command values and EffectItem copies; clearing it before INIT, DELETE or FINISH
     * drops pending work so the new command is handled next.
     */
    private BlockingQueue<Object> mEffectQueue = new LinkedBlockingQueue<Object>();
    private ImageItem mImageItem;
    private Context mContext;
    /**
     * Busy flag for the edit engine: each engine step sets it, and a step that finds it set is
     * skipped rather than waited for, except in release_engine, which polls until it clears.
     */
    private AtomicBoolean mEngineLock = new AtomicBoolean(false);
    private boolean mIsBlurMode = false;
    /**
     * Scale value passed to the engine for blur-mode saves; a value under 100, or a non-square
     * image, selects the large-image save path.
     */
    private int mScaleSize = 50;
    private Bitmap mBlurBmp = null;

    public void setIsBlurMode(boolean isBlurMode) {
        mIsBlurMode = isBlurMode;
    }

    public void setScaleSize(int scaleSize) {
        mScaleSize = scaleSize;
    }

    /**
     * Keeps its own mutable ARGB_8888 copy, so the caller may recycle its bitmap; a null or
     * recycled argument leaves any earlier copy in place.
     */
    public void setBlurBmp(Bitmap blurBmp) {
        if (null != blurBmp && !blurBmp.isRecycled()) {
            mBlurBmp = blurBmp.copy(Bitmap.Config.ARGB_8888,true);
        }
    }

    /**
     * The worker starts here, so it is already blocked on the queue when the first initEffect
     * arrives; the image size is read from path at construction.
     */
    public AutoReviewManager(Context context, String path) {
        mContext = context;
        initHandler();
        startThread(path);
    }

    private void initHandler() {
        // Bound to the main looper so listener callbacks run on the UI thread even though the
        // worker sends the messages; with no listener set, messages are dropped.
        mSaveHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mAutoReviewListener == null) {
                    return;
                }
                switch (msg.what) {
                    case WHAT_DELETE_RESULT:
                        mAutoReviewListener.deleteAction(msg.arg1);
                        break;
                    case WHAT_SAVE_RESULT:
                        mAutoReviewListener.saveAction(msg.arg1);
                        break;
                    // Save-start carries no argument; it falls into the empty default case.
                    case WHAT_SAVE_STATR:
                        mAutoReviewListener.saveStart();
                    default:
                        break;
                }
            }
        };
    }

    public void setOnListener(AutoReviewListener autoReviewListener) {
        mAutoReviewListener = autoReviewListener;
    }

    /**
     * Clears queued work and enqueues FINISH so the worker releases the engine and exits; join
     * waits at most one second, then the fields are nulled either way.
     */
    public void release() {
        mEffectQueue.clear();
        mEffectQueue.offer(Command.FINISH);
        try {
            mEffectThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mAutoReviewListener = null;
        mSaveHandler = null;
        mContext = null;
        mImageItem = null;
        mEffectThread = null;
    }

    /**
     * Posts the save-start callback at once, then queues SAVE; the actual write happens later on
     * the worker, and nothing is queued while mHasSaved is true.
     */
    public void saveFile(ImageItem imageItem) {
        if (!mHasSaved) {
            mSaveHandler.sendEmptyMessage(WHAT_SAVE_STATR);
            mImageItem = imageItem;
            mEffectQueue.offer(Command.SAVE);
        }
    }

    /**
     * Clears the queue first, so pending effects or a pending save are discarded before the delete
     * runs.
     */
    public void deleteImage(ImageItem imageItem) {
        mImageItem = imageItem;
        mEffectQueue.clear();
        mEffectQueue.offer(Command.DELETE);
    }

    /**
     * Queues INIT to reload the current path, then the flip (skipped when the item has a decorate
     * filter or effect value 22), the effect, then rotation; e.g. initEffect(90, 1, item) with no
     * filter queues INIT, FLIP 1, item, ROTATE 90.
     */
    public void initEffect(int degree,int flip, EffectItem effectItem) {
        mEffectQueue.clear();
        mEffectQueue.offer(Command.INIT);
        EffectItem rotate_item = new EffectItem(EffectItem.EFFECT_TYPE_ROTATE, degree);

        if(null==effectItem.mDecorateEffectFilter&&effectItem.effectValue!=22) {
            EffectItem flip_item = new EffectItem(EffectItem.EFFECT_TYPE_FLIP, flip);
            setEffect(new WeakReference<EffectItem>(flip_item));
        }
        setEffect(new WeakReference<EffectItem>(effectItem));
        setEffect(new WeakReference<EffectItem>(rotate_item));
    }

    /**
     * Same queue sequence as the other overload, but first points the worker at a new path, which
     * also re-reads the image size; does nothing while the worker reference is null, as after
     * release.
     */
    public void initEffect(String path, int flip, int degree, EffectItem effectItem){
        if(mEffectThread!=null){
            mEffectThread.setPath(path);
            mEffectQueue.clear();
            mEffectQueue.offer(Command.INIT);
            EffectItem rotate_item = new EffectItem(EffectItem.EFFECT_TYPE_ROTATE, degree);
            if(null==effectItem.mDecorateEffectFilter&&effectItem.effectValue!=22) {
                EffectItem flip_item = new EffectItem(EffectItem.EFFECT_TYPE_FLIP, flip);
                setEffect(new WeakReference<EffectItem>(flip_item));
            }

            setEffect(new WeakReference<EffectItem>(effectItem));
            setEffect(new WeakReference<EffectItem>(rotate_item));
        }

    }

    /**
     * Queues a copy, so later changes to the caller's item fields do not reach the worker, though
     * the copy shares the arrays and filter; a cleared reference queues nothing.
     */
    public void setEffect(WeakReference<EffectItem> effectItem) {
        if (effectItem.get() != null) {
            mEffectQueue.offer(new EffectItem(effectItem.get()));
        }
    }

    private void startThread(String path) {
        mEffectThread = new EfftctThread(path);
        mEffectThread.start();
    }

    /**
     * Sole consumer of mEffectQueue, so every engine call is made on this thread in queue order.
     */
    private class EfftctThread extends Thread {

        private EditEngine editEngine;
        private String path;
        private AtomicBoolean threadRunning;
        /**
         * Current output size: swapped on 90 or 270 degree rotations and reloaded on setPath; it
         * stays zero if the size could not be read, which skips rendering and fails saves.
         */
        private int imagewidth;
        private int imageheight;

        EfftctThread(String path) {
            this.path = path;
            threadRunning = new AtomicBoolean(true);

            BitmapHelper.Size s = BitmapHelper.getImageSize(path);
            if(null!=s){
                imagewidth = s.width;
                imageheight = s.height;
            }
        }

        public void setPath(String path){
            this.path = path;
            BitmapHelper.Size s = BitmapHelper.getImageSize(path);
            if(null!=s){
                imagewidth = s.width;
                imageheight = s.height;
            }
        }

        @Override
        public void run() {
            while (threadRunning.get()) {
                Object item = null;
                try {
                    // take blocks until work arrives; if interrupted, item stays null and the
                    // final else ends the loop.
                    item = mEffectQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if ((item instanceof EffectItem)) {
                    EffectItem itemEff = (EffectItem) item;
                    doEffect(itemEff);
                } else if (item instanceof Command) {
                    switch ((Command) item) {
                        case SAVE:
                            saveFile();
                            break;
                        case DELETE:
                            delFile();
                            break;
                        case INIT:
                            // skipped while the engine is in use
                            if (!mEngineLock.get()) {
                                mEngineLock.set(true);
                                // The engine is created on the first INIT and reused; releaseAll
                                // drops earlier edits before setText loads path, and setPath
                                // re-reads the size so rotations start from the file's real
                                // dimensions.
                                if (editEngine == null) {
                                    editEngine = new EditEngine();
                                    editEngine.getOrCreateHandle();
                                }
                                if (editEngine != null) {
                                    editEngine.releaseAll();
                                    editEngine.setText(path, 0);
                                    setPath(path);
                                }
                                mEngineLock.set(false);
                            }

                            break;
                        case FINISH:
                            release_engine();
                            // Ends the loop after this item; the teardown below nulls the shared
                            // queue and lock, so the manager is not reused after FINISH.
                            threadRunning.set(false);
                            break;
                        default:
                            break;
                    }

                } else {
                    break;
                }

            }
            threadRunning = null;
            mEffectQueue.clear();
            mEffectQueue = null;
            mEngineLock = null;
        }

        /**
         * Applies one queued item; if the engine is busy the item is dropped, not requeued. Any
         * applied item clears mHasSaved so the next SAVE writes the edited image.
         */
        private void doEffect(EffectItem effectItem) {
            if (!mEngineLock.get()) {
                mEngineLock.set(true);
                mHasSaved = false;
                // call effect engine;
                if(effectItem.effectType==EffectItem.EFFECT_TYPE_ROTATE){
                    editEngine.rotate(effectItem.effectValue);
                    // Quarter turns swap the stored size to match the rotated image; e.g.
                    // 4000x3000 rotated 90 becomes 3000x4000, which later sets the timestamp and
                    // watermark scale.
                    if(effectItem.effectValue==90||effectItem.effectValue==270){
                        int tmp = imagewidth;
                        imagewidth = imageheight;
                        imageheight = tmp;
                    }
                }else if(effectItem.effectType==EffectItem.EFFECT_TYPE_FLIP){
                    editEngine.flip(effectItem.effectValue);
                }else{
                    // Any item that is neither rotate nor flip selects an engine effect by value,
                    // gets optional parameters, is rendered, and is released before the next item.
                    int effect_engine = editEngine.ensureEffect(effectItem.effectValue);
                    if(effectItem.effectValue == 1041){
                        // For effect value 1041, tsParams is read as center x, center y, radius,
                        // rotation, type; any other length leaves the engine's own parameters.
                        if(effectItem.tsParams!=null&&effectItem.tsParams.length==5) {
                            int cx = effectItem.tsParams[0];
                            int cy = effectItem.tsParams[1];
                            int radius = effectItem.tsParams[2];
                            int rotate = effectItem.tsParams[3];
                            int circle = effectItem.tsParams[4];
                            EffectEngine.setPairParam(effect_engine, cx, cy);
                            EffectEngine.setParam512(effect_engine, radius);
                            EffectEngine.setParam2048(effect_engine, circle);
                            EffectEngine.setAuxParam(effect_engine, rotate);
                        }

                    }
                    if(effectItem.effectValue==75
                            ||effectItem.effectValue==63){
                        // Values 75 and 63 need both a two-element colorPosition and a
                        // four-element colorParams in b, g, r, id order; otherwise no color
                        // parameter is set.
                        if(effectItem.colorPosition!=null&&effectItem.colorPosition.length==2
                                &&effectItem.colorParams!=null&&effectItem.colorParams.length==4) {
                            if(effectItem.colorParams!=null) {
                                int b = effectItem.colorParams[0];
                                int g = effectItem.colorParams[1];
                                int r = effectItem.colorParams[2];
                                int id = effectItem.colorParams[3];
                                EffectEngine.setRectParam(effect_engine, b, g, r, id);
                            }else {
                                float fx = (float) effectItem.colorPosition[0];
                                float fy = (float) effectItem.colorPosition[1];
                                EffectEngine.setPointParam(effect_engine, fx, fy);
                            }
                        }
                    }
                    // Rendering is skipped when the size is unknown, but the effect is still
                    // released below.
                    if (imagewidth != 0 && imageheight != 0) {
                        editEngine.doEffect(90, imagewidth, imageheight, effectItem.mDecorateEffectFilter);
                    }
                    editEngine.releaseEffect();

                }
                mEngineLock.set(false);

            }
        }

        /**
         * Runs on the worker for each SAVE. With no known size it reports failure at once;
         * otherwise it marks the save, draws the optional timestamp and watermark, writes the
         * file, and on success stores the new path on the item and in path for the next INIT. A
         * repeat request while mHasSaved is true reports the initial fail result.
         */
        private void saveFile() {
            if (mImageItem != null) {
                if (mSaveHandler == null) {
                    return;
                }
                int result = AutoReviewListener.ACTION_RESULT_FAIL;
                if (!mHasSaved) {
                    if(imagewidth==0||imageheight==0){
                        Message message = mSaveHandler.obtainMessage(WHAT_SAVE_RESULT, result, 0);
                        mSaveHandler.sendMessage(message);
                        return;
                    }
                    mHasSaved = true;
                    // Timestamp width is a fraction of the mean side: for 4000x3000, 7000/2 =
                    // 3500, times 0.25*0.618 gives 540; small images are raised to 80.
                    int ts_width = (imagewidth + imageheight) / 2 ;
                    ts_width = (int) (ts_width * 0.25* 0.618);
                    if(ts_width < 80) ts_width = 80;

                    // With position 0 the watermark is composed into the timestamp bitmap; any
                    // other position draws the timestamp alone and the watermark separately at
                    // that position.
                    int waterMarkPosition = SharedPrefsUtil.getInt("water_mark_location_position", 0);
                    if(mImageItem.ts_enable){
                        if(waterMarkPosition == 0) {
                            Bitmap waterBitmap = null;
                            if(SharedPrefsUtil.getBoolean("water_mark",false) &&
                                    SharedPrefsUtil.getInt("water_mark_position",0) != 0) {
                                waterBitmap = createWaterMark(imagewidth, imageheight);
                            }
                            Bitmap bitmap = TimeStamp.create(ts_width, waterBitmap);
                            int bitmap_w = bitmap.getWidth();
                            int bitmap_h = bitmap.getHeight();
                            // The engine takes raw ARGB pixels row by row, so the bitmap is copied
                            // into an int array of width*height before drawing.
                            int pixels[] = new int[bitmap_w * bitmap_h];
                            bitmap.getPixels(pixels, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
                            if (!mEngineLock.get()) {
                                mEngineLock.set(true);
                                editEngine.drawTimeStamp(pixels, bitmap_w, bitmap_h);
                                mEngineLock.set(false);
                            }
                            // Recycled whether or not the busy flag let the draw happen.
                            bitmap.recycle();
                            if(waterBitmap != null){
                                waterBitmap.recycle();
                            }
                        }else{
                            Bitmap bitmap = TimeStamp.create(ts_width, null);
                            int bitmap_w = bitmap.getWidth();
                            int bitmap_h = bitmap.getHeight();
                            int pixels[] = new int[bitmap_w * bitmap_h];
                            bitmap.getPixels(pixels, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
                            if (!mEngineLock.get()) {
                                mEngineLock.set(true);
                                editEngine.drawTimeStamp(pixels, bitmap_w, bitmap_h);
                                mEngineLock.set(false);
                            }
                            bitmap.recycle();

                            setWaterMark(waterMarkPosition, imagewidth, imageheight);
                        }
                    }else{
                        setWaterMark(waterMarkPosition, imagewidth, imageheight);
                    }

                    String img_path;
                    // The first save generates a new JPG name; later saves overwrite the item's
                    // last output path.
                    if (mImageItem.getImg_last() == null) {
                        img_path = MediaFile.getImageName(MediaFile.KImageFormatJPG);
                    } else {
                        img_path = mImageItem.getImg_last();
                    }

                    if (!mEngineLock.get()) {
                        mEngineLock.set(true);
                        // Blur mode uses the large-image save whenever the scale is below 100 or
                        // the image is not square; the background bitmap is handed over once and
                        // recycled, so a later save has none unless setBlurBmp is called again.
                        if (mIsBlurMode && (mScaleSize < 100 || (imagewidth != imageheight))) {
                            editEngine.setScaleValue(mScaleSize);
                            if (null != mBlurBmp) {
                                editEngine.setBackgroundBitmap(mBlurBmp);
                                BitmapHelper.recycle(mBlurBmp);
                                mBlurBmp = null;
                            }
                            if (editEngine.saveLargeImage(img_path)) {
                                result = AutoReviewListener.ACTION_RESULT_SUCCESS;
                            }
                        } else {
                            if (editEngine.saveImageWithQuality(img_path, 95)) {
                                result = AutoReviewListener.ACTION_RESULT_SUCCESS;
                            }
                        }
                        mEngineLock.set(false);
                    }

                    // On success the item records and saves the path, and path is moved to the
                    // saved file; on failure mHasSaved is cleared so a retry is possible.
                    if (result == AutoReviewListener.ACTION_RESULT_SUCCESS) {
                        if (mImageItem == null) {
                            if (mSaveHandler != null) {
                                Message message = mSaveHandler.obtainMessage(WHAT_SAVE_RESULT, 1, 0);
                                mSaveHandler.sendMessage(message);
                            }
                            return;
                        }
                        mImageItem.setImg_last(img_path);
                        mImageItem.saveContent();
                        if (mImageItem == null) {
                            return;
                        }
                        path = mImageItem.getImg_last();
                    } else {
                        mHasSaved = false;
                    }
                }

                if (mSaveHandler != null) {
                    Message message = mSaveHandler.obtainMessage(WHAT_SAVE_RESULT, result, 0);
                    mSaveHandler.sendMessage(message);
                }
            }
        }

        /**
         * Draws the scaled watermark only when both preferences enable it; nothing is drawn if
         * decoding fails or the engine is busy.
         */
        private void setWaterMark(int waterMarkPosition,float img_width,float img_height){
            if(SharedPrefsUtil.getInt("water_mark_position",0) != 0 &&
                    SharedPrefsUtil.getBoolean("water_mark",false)) {
                Bitmap bitmap = createWaterMark(img_width, img_height);
                if(bitmap != null){
                    int bitmap_w = bitmap.getWidth();
                    int bitmap_h = bitmap.getHeight();
                    int pixels[] = new int[bitmap_w * bitmap_h];
                    bitmap.getPixels(pixels, 0, bitmap_w, 0, 0, bitmap_w, bitmap_h);
                    if (!mEngineLock.get()) {
                        mEngineLock.set(true);
                        editEngine.drawWaterMark(pixels, bitmap_w, bitmap_h, waterMarkPosition);
                        mEngineLock.set(false);
                    }
                    bitmap.recycle();
                }
            }
        }

        /**
         * Scales the selected watermark so its width is a quarter of the shorter image side; e.g.
         * a 400-pixel mark on 4000x3000 gets 0.25*3000/400 = 1.875. The scale is floored at 0.01,
         * the source is recycled, and null is returned if decoding fails or its size is not
         * positive.
         */
        private Bitmap createWaterMark(float img_width, float img_height){
            Bitmap waterMark = BitmapFactory.decodeResource(mContext.getResources(), WatermarkAdapter.getSelectedRes());
            Bitmap bitmap = null;
            if(waterMark != null){
                int width = waterMark.getWidth();
                int height = waterMark.getHeight();
                if(width > 0 && height > 0) {
                    Matrix matrix = new Matrix();
                    float scale = 1.0f;
                    if(img_width > img_height) {
                        scale = 0.25f * img_height / (float) width;
                    }else{
                        scale = 0.25f * img_width / (float) width;
                    }
                    if(scale < 0.01f) scale = 0.01f;
                    matrix.postScale(scale,scale);

                    bitmap = Bitmap.createBitmap(waterMark,0,0,width,height,matrix,true);
                    waterMark.recycle();
                }
            }
            return bitmap;
        }

        /**
         * Reports success after deleteContent in every case, since result is set true
         * unconditionally; clearing mImageItem makes a repeat DELETE do nothing.
         */
        private void delFile() {
            if (mImageItem != null) {
                boolean result = false;
                mImageItem.deleteContent();
                result = true;

                if (mSaveHandler != null) {
                    mSaveHandler.sendMessage(mSaveHandler.obtainMessage(WHAT_DELETE_RESULT, result ? AutoReviewListener.ACTION_RESULT_SUCCESS : AutoReviewListener.ACTION_RESULT_FAIL, 0));
                }
                mImageItem = null;
            }
        }

        /**
         * Polls the busy flag every 100 ms instead of skipping, then releases the current effect
         * and all engine state and drops the engine; an interrupt ends the wait without releasing.
         */
        private void release_engine() {
            try {
                while (mEngineLock.get()) {
                    Thread.sleep(100);
                }
                mEngineLock.set(true);
                if (editEngine != null) {
                    editEngine.releaseEffect();
                    editEngine.releaseAll();
                    editEngine = null;
                }
                mEngineLock.set(false);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Result codes arrive in arg1 of saveAction and deleteAction; saveStart is posted before the
     * save is queued.
     */
    public interface AutoReviewListener {
        int ACTION_RESULT_SUCCESS = 0x0;
        int ACTION_RESULT_FAIL = 0x1;

        void saveAction(int result);

        void deleteAction(int result);

        void saveStart();
    }
}

/*
 * Builds one collage or split-frame JPG from several images on a background thread, using a
 * native-style EditEngine, and reports the output path to a listener. Callers first set options
 * through the setters. They then call setCollageFiles, which copies each source to an index-named
 * file beside it, and finally one of the three start methods. Each start method reads the size of
 * a chosen copy and derives a canvas size from the grid counts, the rotation and preferences. It
 * places every copy into its cell, releases the engine, notifies the listener and deletes the
 * copies. The copies list is shared state that each successful start clears, so setCollageFiles
 * must run again before every save.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.alletro.ImageItem;
import com.rensabex.EditEngine;
import com.tools.TimeStamp;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import milero.activity.ActivityHelp;
import milero.activity.autoreview.WatermarkAdapter;

// 采用EditEngine模式
public class MultiGridSaveFile {

    private Context mContext = null;
    /**
     * Temporary JPG name under the original-image directory, generated anew by each start method;
     * it is both the engine's output file and the path handed to the listener.
     */
    private String mDstPath; // 保存后的最后路径
    // mask文件的顺序要与 mImageItemList 对应
    private List<String> mCollageFiles; // 原图转拼布图的文件名称

    /**
     * Per-image settings, read only by startSaveFragment1 when it applies effects itself; entry i
     * describes copy i, so the list must be at least as long as mCollageFiles.
     */
    private List<ImageItem> mImageItemList;
    private boolean mHasWaterMark = false; // 是否需要水印
    private boolean mHasTimeStamp = false; // 是否需要时间戳

    private OnEditEngineSaveListener mListener;
    /**
     * Rotation in degrees; 90 or 270 makes the start methods swap width and height before sizing
     * the canvas, and startSaveCollage also passes it to rotate for every copy.
     */
    public int mSaveAngle;
    public int mSaveFlip;
    /**
     * When false, startSaveFragment1 cuts each copy into its strip itself before compositing; when
     * true the copies are placed as they are.
     */
    public boolean mFragmentGLCroped = false;
    /**
     * Grid columns and rows; cell i sits at column i % mXCount and row i / mXCount, so mXCount
     * must be nonzero whenever a grid path runs, and mYCount of 0 selects the art layouts in
     * startSaveCollage.
     */
    private int mXCount;
    private int mYCount;
    /**
     * Position of the circular inset placed by startSaveFragment2.
     */
    private int mLeft, mTop;

    /**
     * The copies list is created once here and reused across saves; it is emptied only by the
     * start methods or by a failed setCollageFiles.
     */
    public MultiGridSaveFile(Context context, OnEditEngineSaveListener listener) {
        mCollageFiles = new ArrayList<String>();
        mContext = context;
        mListener = listener;
    }

    public void setSaveFlip(int saveFlip) {
        mSaveFlip = saveFlip;
    }

    public void setSaveRotate(int saveAngle) {
        mSaveAngle = saveAngle;
    }

    public void setFragmentCroped(boolean fragmentCroped) {
        mFragmentGLCroped = fragmentCroped;
    }

    public void setLeftTop(int x, int y) {
        mLeft = x;
        mTop = y;
    }

    public void setHasWaterMark(boolean hasWaterMark) {
        mHasWaterMark = hasWaterMark;
    }

    public void setHasTimeStamp(boolean hasTimeStamp) {
        mHasTimeStamp = hasTimeStamp;
    }

    /**
     * Returns true at once when no watermark is wanted, and false if the watermark bitmap could
     * not be built. Otherwise it returns the engine's result for drawing it, at the corner index
     * stored under "water_mark_position" (default 0).
     */
    private boolean setWaterMark(EditEngine editEngine, int w, int h) {
        boolean ret = false;

        if (mHasWaterMark) {
            Bitmap bitmap = createWaterMark(w, h);
            if (bitmap != null && !bitmap.isRecycled()) { // 防止崩溃
                int bitmap_w = bitmap.getWidth();
                int bitmap_h = bitmap.getHeight();

                int mPixels[]; // 处理好的bitmap矩阵
                mPixels = new int[bitmap_w * bitmap_h];

                // A stride of bitmap_w packs the rows contiguously, so pixel (x, y) lands at index
                // y * bitmap_w + x, which is the layout the engine receives together with the
                // width and height.
                bitmap.getPixels(mPixels, 0, bitmap_w, 0, 0, bitmap_w,
                        bitmap_h);
                // 水印包含rgb 和 透明alpha
                ret = editEngine.drawWaterMark(mPixels, bitmap_w, bitmap_h,
                        SharedPrefsUtil.getInt("water_mark_position", 0));
                // The engine was handed only the int array, so the bitmap can be freed right after
                // the draw call.
                BitmapHelper.recycle(bitmap);
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Scales the selected watermark resource uniformly so that its width becomes a quarter of the
     * image's shorter side. For example, a 4000x3000 image gives a target of 750; a 300x120
     * watermark then scales by 2.5 to 750x300. Returns null when the resource does not decode.
     */
    private Bitmap createWaterMark(float img_width, float img_height) {
        // 获取水印素材
        Bitmap waterMark = BitmapFactory.decodeResource(ActivityHelp
                        .getFontActivity().getResources(),
                WatermarkAdapter.getSelectedRes());
        if (waterMark != null) {
            // 获取原图像宽高
            int width = waterMark.getWidth();
            int height = waterMark.getHeight();
            float tempSize = 0f;// 调(临时值)
            // The shorter side is used so the mark never exceeds a quarter of either dimension in
            // width; for a square image the else branch applies and gives the same value.
            if (img_width > img_height) {
                tempSize = img_height * 0.25f;
            } else {
                tempSize = img_width * 0.25f;
            }
            float scaleWidth = tempSize / width;// 调
            // The same factor is applied to height, so the watermark's aspect ratio is kept.
            float scaleHeight = scaleWidth;
            // 缩放matrix
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            Bitmap tempWaterMark = Bitmap.createBitmap(waterMark, 0, 0, width,
                    height, matrix, true);
            waterMark.recycle();
            return tempWaterMark;
        }
        return null;
    }

    /**
     * Renders a timestamp bitmap whose requested width follows from the average image side, clamps
     * it, and passes its ARGB pixels to the engine. Like setWaterMark, it returns true when the
     * feature is off and false if no bitmap was made.
     */
    private boolean setTimeStamp(EditEngine editEngine, int w, int h) {
        boolean ret = false;

        if (mHasTimeStamp) {
            int ts_width = (w + h) / 2;
            // For 4000x3000 the average is 3500, and 3500 * 0.25 * 0.618 = 540.75 truncates to
            // 540. For 400x300 the same steps give 54, which the clamp below raises to 80.
            ts_width = (int) (ts_width * 0.25 * 0.618);

            if (ts_width < 80) {
                ts_width = 80;
            }

            Bitmap bitmap = TimeStamp.create(ts_width, null);
            if (bitmap != null && !bitmap.isRecycled()) {
                int bitmap_w = bitmap.getWidth();
                int bitmap_h = bitmap.getHeight();

                int mPixels[]; // 处理好的bitmap矩阵
                mPixels = new int[bitmap_w * bitmap_h];

                // Same packed row-major layout as in setWaterMark, so the engine reads the rows
                // with a stride equal to bitmap_w.
                bitmap.getPixels(mPixels, 0, bitmap_w, 0, 0, bitmap_w,
                        bitmap_h);
                ret = editEngine.drawTimeStamp(mPixels, bitmap_w, bitmap_h);
                BitmapHelper.recycle(bitmap);
            }
        } else {
            ret = true;
        }
        return ret;
    }

    // 按短边居中裁剪成正方形
    private int crop(EditEngine editEngine, int img_width, int img_height) {
        // For 3000x4000 the margin is 500, giving rows 500 to 3500 and a 3000x3000 square. With an
        // odd difference such as 3000x4001, integer division keeps 500 on top and leaves bottom at
        // 3501, so the result is one pixel taller than wide. The method returns the engine's
        // result code.
        Rect rect = new Rect();
        if (img_width < img_height) {
            rect.left = 0;
            rect.top = (img_height - img_width) / 2;
            rect.right = img_width;
            rect.bottom = img_height - (img_height - img_width) / 2;
        } else {
            rect.left = (img_width - img_height) / 2;
            rect.top = 0;
            rect.right = img_width - (img_width - img_height) / 2;
            rect.bottom = img_height;
        }
        return editEngine.crop(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Returns everything before the last '/', with no trailing slash, e.g. "/a/b/c.jpg" gives
     * "/a/b". It returns null for null input or a name with no slash.
     */
    private String getFilePath(String pathandName) {
        String path = null;
        if (pathandName != null) {
            int start = pathandName.lastIndexOf("/");
            if (-1 != start) {
                path = pathandName.substring(0, start);
            }
        }
        return path;
    }

    /**
     * Returns the text from the last '.' onward, dot included, e.g. ".jpg". It returns null for
     * null input or a name with no dot.
     */
    private String getFileSuffixType(String pathandName) {
        String path = null;
        if (pathandName != null) {
            int start = pathandName.lastIndexOf(".");
            if (-1 != start) {
                path = pathandName.substring(start);
            }
        }
        return path;
    }

    public void setImageItemList(List<ImageItem> imageItemList) {
        mImageItemList = imageItemList;
    }

    /**
     * Copies each source to a sibling file named by its loop index plus the original suffix, e.g.
     * "/x/IMG.jpg" at index 2 becomes "/x/2.jpg". Later steps rotate, flip or crop these copies
     * and save over them, and at the end the copies are deleted while the sources stay untouched.
     * New copies are appended to whatever the list already holds.
     */
    public void setCollageFiles(int xCount, int yCount, List<String> collageFiles) {
        mXCount = xCount;
        mYCount = yCount;
        for (int i = 0; i < collageFiles.size(); i++) {
            String filefullname = collageFiles.get(i);
            String filepath = getFilePath(filefullname);
            String filefixtype = getFileSuffixType(filefullname);
            // A name lacking a slash or a dot is skipped without a copy, so later entries shift
            // and no longer line up with their position in collageFiles or mImageItemList.
            if (filepath != null && filefixtype != null) {
                String filetmpname = filepath + "/" + i + filefixtype;
                boolean ret = FileHelper.copyFileTo(filefullname, filetmpname);
                // Any failed copy rolls back every copy recorded so far and empties the list. A
                // following start method then finds no first copy and reports a null path.
                if (ret == false) {
                    for (int j = 0; j < mCollageFiles.size(); j++) {
                        String name = mCollageFiles.get(j);
                        FileHelper.delete(name);
                    }
                    mCollageFiles.clear();
                    return;
                }
                mCollageFiles.add(filetmpname);
            }
        }
    }

    /**
     * Composites every copy into a grid or a named art layout on a new thread. Each copy is
     * rotated by mSaveAngle, flipped by mSaveFlip and saved over itself before it is placed. The
     * listener gets the output path and a flag that is true when the last recorded engine result
     * is 0.
     */
    public void startSaveCollage() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                BitmapHelper.Size s = null;
                int ret = -1;

                // The layout name matters only when mYCount is 0. The default "2x2" matches none
                // of the art branches, so in that case SetCollageFiles is never called.
                String type = SharedPrefsUtil.getString("multi_grid_type",
                        "2x2");
                if (!mCollageFiles.isEmpty()) {
                    s = BitmapHelper.getImageSize(mCollageFiles.get(0));
                }
                // A null size means either there were no copies or the first copy could not be
                // measured; the listener then receives a null path and false, and no engine is
                // created.
                if (s == null) {
                    if (mListener != null) {
                        boolean has_water_mark = false;
                        mListener.onEditEngineSave(null, has_water_mark);
                    }
                } else {
                    EditEngine editEngine = new EditEngine();
                    editEngine.create();

                    mDstPath = MediaFile.getImageTempName(
                            MediaFile.getOriginalPath(),
                            MediaFile.KImageFormatJPG);
                    int w = s.width;
                    int h = s.height;
                    // Each copy is rotated before placement, so the canvas is sized from the
                    // rotated dimensions: a 3000x4000 copy at 90 degrees gives w 4000 and h 3000.
                    if ((mSaveAngle == 90) || (mSaveAngle == 270)) {
                        int temp = w;
                        w = h;
                        h = temp;
                    }
                    // In grid mode the engine gets the first copy's rotated size unchanged. The
                    // art layouts below multiply it by per-layout factors instead, e.g. art_4 with
                    // 1000x800 gives 3000x1600, and art_1 gives a 1800x1800 square.
                    if (mYCount != 0) {
                        editEngine.SetCollageFiles(mXCount, mYCount, w, h, mDstPath);// 设置大图(原图缩放的宽度总和
                        // 和高度总和,即
                        // 展示成一页时的宽
                        // 度,高度)
                    } else {
                        if (type.equals("art_1")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w
                                            + h, w + h,
                                    mDstPath);// 设置大图(原图缩放的宽度总和
                            // 和高度总和,即
                            // 展示成一页时的宽
                            // 度,高度)
                        } else if (type.equals("art_2")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 2,
                                    h * 2, mDstPath);// 设置大图(原图缩放的宽度总和
                            // 和高度总和,即
                            // 展示成一页时的宽
                            // 度,高度)
                        } else if (type.equals("art_3")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 4,
                                    h * 4, mDstPath);// 设置大图(原图缩放的宽度总和
                            // 和高度总和,即
                            // 展示成一页时的宽
                            // 度,高度)
                        } else if (type.equals("art_4")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 3,
                                    h * 2, mDstPath);
                        } else if (type.equals("art_5")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 2,
                                    h * 3, mDstPath);
                        } else if (type.equals("art_6")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 4,
                                    h * 4, mDstPath);
                        } else if (type.equals("art_7")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 3,
                                    h * 3, mDstPath);
                        } else if (type.equals("art_8")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 2,
                                    h * 2, mDstPath);
                        } else if (type.equals("art_9")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 2,
                                    h * 2, mDstPath);
                        } else if (type.equals("art_10")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 3,
                                    h * 3, mDstPath);
                        } else if (type.equals("art_11")) {
                            editEngine.SetCollageFiles(mXCount, mYCount, w * 2,
                                    h * 2, mDstPath);
                        } else if (type.equals("art_12")) {
                            // This layout uses only the width. For w = 1000 the engine receives
                            // points 400, 800 and 1000 and a 2200x2200 canvas.
                            editEngine.GetArt12Point((int) (w * 0.4f),
                                    (int) (w * 0.8f), w);
                            editEngine.SetCollageFiles(mXCount, mYCount,
                                    (int) (w * 2.2f), (int) (w * 2.2f), mDstPath);
                        } else if (type.equals("art_13")) {
                            // For w = 1000 this gives a point of 800 and a 1800x1800 canvas.
                            editEngine.GetArt13Point((int) (w * 0.8f), w);
                            editEngine.SetCollageFiles(mXCount, mYCount,
                                    (int) (w * 1.8f), (int) (w * 1.8f), mDstPath);
                        } else if (type.equals("art_14")) {
                            // A square canvas whose side is the rotated height.
                            editEngine.SetCollageFiles(mXCount, mYCount, h, h,
                                    mDstPath);
                        }
                    }
                    // Gap width for the multi_grid_space preference: "none" gives 0, "light" (the
                    // default) gives 4 and "bold" gives 10. Any other value keeps 0.
                    int lineW = 0;
                    String fragment_space = SharedPrefsUtil.getString(
                            "multi_grid_space", "light");
                    if (fragment_space.equals("none")) {
                        lineW = 0;
                    } else if (fragment_space.equals("light")) {
                        lineW = 4;
                    } else if (fragment_space.equals("bold")) {
                        lineW = 10;
                    }
                    String fragment_color = SharedPrefsUtil.getString(
                            "multi_grid_space_color", "white");
                    // An unrecognised colour name calls no SetSpaceRGB, which leaves whatever
                    // colour the engine starts with.
                    if (fragment_color.equals("white")) {
                        editEngine.SetSpaceRGB(255, 255, 255);
                    } else if (fragment_color.equals("black")) {
                        editEngine.SetSpaceRGB(0, 0, 0);
                    } else if (fragment_color.equals("blue")) {
                        editEngine.SetSpaceRGB(7, 122, 251);
                    }

                    editEngine.SetSpaceWidth(lineW);
                    int index = 0;
                    // Copies are placed in list order, and each one is rotated and flipped before
                    // it is written back at quality 95. If that save fails, the copy is not placed
                    // and ret keeps the flip result. This means the final ret reflects only the
                    // last image processed.
                    for (int i = 0; i < mCollageFiles.size(); i++) {
                        editEngine.setImageFile(mCollageFiles.get(i), 1);// 设置原图文件名
                        editEngine.rotate(mSaveAngle);
                        ret = editEngine.flip(mSaveFlip);
                        if (editEngine.saveImageFile(mCollageFiles.get(i), 95)) {
                            if (mYCount != 0) {
                                // With 3 columns, i = 4 lands at column 1, row 1.
                                index = i % mXCount;
                                int y = i / mXCount;
                                ret = editEngine.CollageFileofIndex(index, y);
                            } else {
                                if (type.equals("art_1")) {
                                    ret = editEngine.CollageFileofIndex_Art1(i);
                                } else if (type.equals("art_2")) {
                                    ret = editEngine.CollageFileofIndex_Art2(i);
                                } else if (type.equals("art_3")) {
                                    ret = editEngine.CollageFileofIndex_Art3(i);
                                } else if (type.equals("art_4")) {
                                    ret = editEngine.CollageFileofIndex_Art4(i);
                                } else if (type.equals("art_5")) {
                                    ret = editEngine.CollageFileofIndex_Art5(i);
                                } else if (type.equals("art_6")) {
                                    ret = editEngine.CollageFileofIndex_Art6(i);
                                } else if (type.equals("art_7")) {
                                    ret = editEngine.CollageFileofIndex_Art7(i);
                                } else if (type.equals("art_8")) {
                                    ret = editEngine.CollageFileofIndex_Art8(i);
                                } else if (type.equals("art_9")) {
                                    ret = editEngine.CollageFileofIndex_Art9(i);
                                } else if (type.equals("art_10")) {
                                    ret = editEngine.CollageFileofIndex_Art10(i);
                                } else if (type.equals("art_11")) {
                                    ret = editEngine.CollageFileofIndex_Art11(i);
                                } else if (type.equals("art_12")) {
                                    ret = editEngine.CollageFileofIndex_Art12(i);
                                } else if (type.equals("art_13")) {
                                    ret = editEngine.CollageFileofIndex_Art13(i);
                                } else if (type.equals("art_14")) {
                                    ret = editEngine.CollageFileofIndex_Art14(i);
                                }
                            }
                        }
                    }
                    // The engine is released before the listener runs, so the output file is
                    // complete by the time the path is reported.
                    editEngine.release();
                    if (mListener != null) {
                        mListener.onEditEngineSave(mDstPath, ret == 0);
                    }
                    // The temporary copies are removed and the list cleared, so any later save
                    // needs a fresh setCollageFiles call.
                    for (int i = 0; i < mCollageFiles.size(); i++) {
                        String filefullname = mCollageFiles.get(i);
                        FileHelper.delete(filefullname);
                    }
                    mCollageFiles.clear();
                }

            }
        }).start();
    }

    /**
     * Builds a strip-split picture from the copies on a new thread. When the copies are not
     * already cut, each gets its item's flip and effect, is rotated 90 degrees, cropped to strip i
     * of count and saved over itself. All copies are then laid into the mXCount by mYCount grid.
     */
    public void startSaveFragment1() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                BitmapHelper.Size s = null;
                int ret = -1;
                if (!mCollageFiles.isEmpty()) {
                    s = BitmapHelper.getImageSize(mCollageFiles.get(0));
                }
                if (s == null) {
                    if (mListener != null) {
                        boolean has_water_mark = false;
                        mListener.onEditEngineSave(null, has_water_mark);
                    }
                } else {
                    if (!mFragmentGLCroped) {
                        int count = mCollageFiles.size();
                        // Each copy gets its own engine, which is created and released inside the
                        // iteration so that no per-image state leaks into the next copy.
                        for (int i = 0; i < mCollageFiles.size(); i++) {
                            String filepath = mCollageFiles.get(i);
                            EditEngine editEngine = new EditEngine();
                            editEngine.create();
                            editEngine.setImageFile(filepath, 1);
                            // The item's flip is skipped when it has a decorate effect or when
                            // effect_id is 22.
                            if (mImageItemList.get(i).getDecorateEffect() == null
                                    && mImageItemList.get(i).effect_id != 22) {
                                editEngine.flip(mImageItemList.get(i).org_flip);
                            }
                            editEngine.createEffect(mImageItemList.get(i).effect_id);
                            // Every copy is processed at the first copy's size, so all copies are
                            // expected to match it.
                            editEngine.doEffect(s.width, s.height, 90,
                                    mImageItemList.get(i).getDecorateEffect());
                            editEngine.releaseEffect();
                            editEngine.rotate(90);

                            Rect rect = new Rect();
                            rect.left = 0;
                            // Strip i covers rows width*i/count for width/count rows across the
                            // full height. For a 4000x3000 first copy and 4 copies this gives tops
                            // 0, 1000, 2000 and 3000, each 1000 tall and 3000 wide.
                            rect.top = s.width * i / count;
                            rect.right = s.height;
                            rect.bottom = rect.top + s.width / count;

                            editEngine.crop(rect.left, rect.top, rect.right, rect.bottom);
                            editEngine.saveImageFile(filepath, 95);
                            editEngine.release();
                        }
                    }
                    EditEngine editEngine = new EditEngine();
                    editEngine.create();

                    mDstPath = MediaFile.getImageTempName(
                            MediaFile.getOriginalPath(),
                            MediaFile.KImageFormatJPG);
                    int w = s.width;
                    int h = s.height;
                    // The uncut path rotated every strip by 90 degrees, so it swaps the dimensions
                    // just as a 90 or 270 save angle does.
                    if ((mSaveAngle == 90) || (mSaveAngle == 270)
                            || !mFragmentGLCroped) {
                        int temp = w;
                        w = h;
                        h = temp;
                    }
                    if (!mFragmentGLCroped) {
                        // Each cell is the swapped size divided by the grid. Continuing the
                        // 4000x3000 example with a 1x4 grid, w 3000 and h 4000 give 3000x1000
                        // cells, which matches each strip.
                        editEngine.SetCollageFiles(mXCount, mYCount, w
                                / mXCount, h / mYCount, mDstPath);// 设置大图(原图缩放的宽度总和和高度总和,即展示成一页时的宽度,高度)
                    } else {
                        editEngine.SetCollageFiles(mXCount, mYCount, w, h,
                                mDstPath);// 设置大图(原图缩放的宽度总和和高度总和,即展示成一页时的宽度,高度)
                    }
                    // Fragment gaps are thinner than collage gaps: "light" (the default) gives 2,
                    // "bold" gives 5, and "none" or any unknown value gives 0.
                    int lineW = 0;
                    String fragment_space = SharedPrefsUtil.getString(
                            "fragment_space", "light");
                    if (fragment_space.equals("none")) {
                        lineW = 0;
                    } else if (fragment_space.equals("light")) {
                        lineW = 2;
                    } else if (fragment_space.equals("bold")) {
                        lineW = 5;
                    }
                    String fragment_color = SharedPrefsUtil.getString(
                            "fragment_space_color", "white");
                    if (fragment_color.equals("white")) {
                        editEngine.SetSpaceRGB(255, 255, 255);
                    } else if (fragment_color.equals("black")) {
                        editEngine.SetSpaceRGB(0, 0, 0);
                    } else if (fragment_color.equals("blue")) {
                        editEngine.SetSpaceRGB(7, 122, 251);
                    }

                    editEngine.SetSpaceWidth(lineW);
                    // No per-copy save happens here, so every copy is placed and ret holds the
                    // result of the last placement.
                    for (int i = 0; i < mCollageFiles.size(); i++) {
                        editEngine.setImageFile(mCollageFiles.get(i), 1);// 设置原图文件名
                        int x = i % mXCount;
                        int y = i / mXCount;
                        ret = editEngine.CollageFileofIndex(x, y);
                    }
                    editEngine.release();
                    if (mListener != null) {
                        mListener.onEditEngineSave(mDstPath, ret == 0);
                    }
                    for (int i = 0; i < mCollageFiles.size(); i++) {
                        String filefullname = mCollageFiles.get(i);
                        FileHelper.delete(filefullname);
                    }
                    mCollageFiles.clear();
                }

            }
        }).start();
    }

    /**
     * Composites two copies on a new thread, one filling cell (0,0) and the other drawn as a
     * circle at mLeft, mTop. With isFront the second copy becomes the main image and the first the
     * inset, and the canvas size comes from the main image. At least two copies must be present.
     */
    public void startSaveFragment2(boolean isFront) {
        Log.d("MultiGridSaveFile", "startSaveFragment2");
        new Thread(new Runnable() {
            @Override
            public void run() {

                BitmapHelper.Size s = null;
                int index = 0;
                int indexPip = 1;
                int ret = -1;
                if (!mCollageFiles.isEmpty()) {
                    if (isFront) {
                        s = BitmapHelper.getImageSize(mCollageFiles.get(1));
                        index = 1;
                        indexPip = 0;
                    } else {
                        s = BitmapHelper.getImageSize(mCollageFiles.get(0));
                        index = 0;
                        indexPip = 1;
                    }
                }
                if (s == null) {
                    if (mListener != null) {
                        boolean has_water_mark = false;
                        mListener.onEditEngineSave(null, has_water_mark);
                    }
                } else {
                    EditEngine editEngine = new EditEngine();
                    editEngine.create();

                    mDstPath = MediaFile.getImageTempName(
                            MediaFile.getOriginalPath(),
                            MediaFile.KImageFormatJPG);
                    int w = s.width;
                    int h = s.height;
                    if ((mSaveAngle == 90) || (mSaveAngle == 270)) {
                        int temp = w;
                        w = h;
                        h = temp;
                    }
                    // With a 1x1 grid, the main image's rotated size becomes the single cell.
                    editEngine.SetCollageFiles(mXCount, mYCount, w / mXCount,
                            h / mYCount, mDstPath);// 设置大图(原图缩放的宽度总和和高度总和,即展示成一页时的宽度,高度)

                    int lineW = 0;
                    String fragment_space = SharedPrefsUtil.getString(
                            "fragment_space", "light");
                    if (fragment_space.equals("none")) {
                        lineW = 0;
                    } else if (fragment_space.equals("light")) {
                        lineW = 2;
                    } else if (fragment_space.equals("bold")) {
                        lineW = 5;
                    }
                    String fragment_color = SharedPrefsUtil.getString(
                            "fragment_space_color", "white");
                    if (fragment_color.equals("white")) {
                        editEngine.SetSpaceRGB(255, 255, 255);
                    } else if (fragment_color.equals("black")) {
                        editEngine.SetSpaceRGB(0, 0, 0);
                    } else if (fragment_color.equals("blue")) {
                        editEngine.SetSpaceRGB(7, 122, 251);
                    }

                    editEngine.SetSpaceWidth(lineW);
                    editEngine.setImageFile(mCollageFiles.get(index), 1);// 设置原图文件名
                    // This placement's result is not kept; only the circle placement below decides
                    // the success flag.
                    editEngine.CollageFileofIndex(0, 0);

                    editEngine.setImageFile(mCollageFiles.get(indexPip), 1);
                    ret = editEngine.CollageFileofCircle(mLeft, mTop);
                    editEngine.release();
                    if (mListener != null) {
                        mListener.onEditEngineSave(mDstPath, ret == 0);
                    }
                    for (int i = 0; i < mCollageFiles.size(); i++) {
                        String filefullname = mCollageFiles.get(i);
                        FileHelper.delete(filefullname);
                    }
                    mCollageFiles.clear();
                }

            }
        }).start();
    }

    /**
     * Called from the worker thread once per save. Failures caused by a missing or unreadable
     * first copy pass a null path with false, and every other call passes mDstPath with success
     * meaning the last engine result was 0.
     */
    public interface OnEditEngineSaveListener {
        /*
         * @param path 保存后的路径
         * @param success 保存是否成功
         */
        boolean onEditEngineSave(String path, boolean success);
    }
}

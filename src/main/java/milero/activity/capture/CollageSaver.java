/*
 * Builds one JPEG from several captured photos with EditEngine, on a worker thread that reports
 * through SaveCallback. prepareInputs must run first: it records the grid shape, copies each
 * source photo beside itself as a numbered file and collects those copies in paths. saveCollage,
 * saveTwoPage and saveGrid each do the same steps. They read the size of the first or chosen copy,
 * set the engine's canvas and border from preferences, and place the copies. They call back with
 * the output path and whether the last engine call returned 0, then delete the copies and clear
 * paths. rotation, mode and fastMode are read inside those threads, so set them before a save
 * starts.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import app.util.FileUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import com.alletro.CaptureInfo;
import com.rensabex.EditEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存图片，结合面板 分割 保存
 */
public class CollageSaver {
    /**
     * Per-photo effect settings that saveCollage's non-fast branch reads by index next to paths,
     * so entry i must describe paths.get(i).
     */
    private List<CaptureInfo> items;
    /**
     * Made anew at the start of every save under MediaStorage's original directory with the jpg
     * type, and passed to the callback even when the save fails.
     */
    private String outputPath;
    private int columns;//列数
    private int rows;//行数
    /**
     * In degrees. In saveCollage and saveGrid, 90 and 270 swap the image width and height, while
     * saveTwoPage swaps for every other value; saveGrid also rotates each copy by it.
     */
    public int rotation;//旋转角度
    /**
     * Only saveTwoPage uses these, passing them to collageFileOfCircle.
     */
    private int viewWidth, viewHeight;
    /**
     * When false, saveCollage first cuts each copy into a strip and always swaps width and height;
     * when true, the copies are placed as they are.
     */
    public boolean fastMode = false;
    private SaveCallback callback;//保存回调
    /**
     * Copies made by prepareInputs; the caller's thread fills it, and the save thread reads it and
     * empties it when done.
     */
    private List<String> paths = new ArrayList<String>();
    /**
     * Passed to engine.flip for every copy in saveGrid.
     */
    public int mode;

    /**
     * Only the callback is kept; when it is null the save still runs but reports nothing.
     */
    public CollageSaver(Context context, SaveCallback callback) {
        this.callback = callback;
    }

    /***
     * 获取拓展名
     * @param filePath  图片路径
     * @return
     */
    private String getExtension(String filePath) {
        if (filePath == null) {
            return null;
        }
        // Returns the text from the last dot onward, e.g. "/a/img.jpg" gives ".jpg"; with no dot,
        // lastIndexOf gives -1, which equals lastSep, so the result is null.
        int extensionPos = filePath.lastIndexOf(".");
        int lastSep = -1;
        return lastSep == extensionPos ? null : filePath.substring(extensionPos);
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * 保存合图
     */
    public void saveCollage() {
        // Everything below runs off the caller's thread, and the callback is called on this worker
        // thread.
        new Thread(new Runnable() {
            public void run() {
                ImageSize size = null;
                // All crop and canvas sizes come from the first copy's size alone; with no copies
                // or an unreadable first image the callback gets (null, false) and paths is left
                // as it is.
                if (!paths.isEmpty()) {
                    size = BitmapHelper.getImageSize(paths.get(0));
                }
                if (size == null) {
                    if (callback != null) {
                        callback.onResult(null, false);
                    }
                    return;
                }
                if (!fastMode) {
                    // subCount splits the turned frame into equal strips, one for each copy.
                    int subCount = paths.size();
                    for (int i = 0; i < paths.size(); ++i) {
                        String inputPath = paths.get(i);
                        EditEngine engine = new EditEngine();
                        engine.getOrCreateHandle();
                        engine.setText(inputPath, 1);
                        // Items that have a callback, and effect type 22, skip engine.flip.
                        if (items.get(i).getCallback() == null && items.get(i).effectType != 22) {
                            engine.flip(items.get(i).mode);
                        }
                        engine.ensureEffect(items.get(i).effectType);
                        engine.doEffect(0, size.width, size.height, items.get(i).getCallback());
                        engine.releaseEffect();
                        engine.rotate(90);
                        Rect rt = new Rect();
                        rt.left = 0;
                        // Strip i starts at size.width*i/subCount and is size.width/subCount tall;
                        // with width 1200 and three copies, copy 1 gets top 400 and bottom 800,
                        // spanning size.height across.
                        rt.top = (size.width * i) / subCount;
                        rt.right = size.height;
                        rt.bottom = rt.top + size.width / subCount;
                        engine.crop(rt.left, rt.top, rt.right, rt.bottom);
                        // Overwrites the copy in place at quality 95, so the collage step below
                        // reads the cropped strip.
                        engine.saveImageWithQuality(inputPath, 95);
                        // Each copy gets its own engine, created and released within one pass of
                        // the loop.
                        engine.releaseAll();
                    }
                }

                // A separate engine builds the final collage from the prepared copies.
                EditEngine engine = new EditEngine();
                engine.getOrCreateHandle();
                outputPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
                int imgDestWidth = size.width;
                int imgDestHeight = size.height;
                // Non-fast mode always swaps because each strip was turned by 90 degrees, e.g. a
                // 1200x1600 size becomes 1600 wide and 1200 high.
                if (rotation == 90 || rotation == 270 || !fastMode) {
                    imgDestWidth = size.height;
                    imgDestHeight = size.width;
                }
                if (!fastMode) {//没有开启极速模式，使用分割合并
                    // Divides the canvas by the grid, e.g. 1600x1200 with 1 column and 3 rows
                    // passes 1600 and 400.
                    engine.setCollageFiles(columns, rows,
                            imgDestWidth / columns, imgDestHeight / rows, outputPath);
                } else {//传入合并图片数，合同图片的宽高，和保存路径
                    // Fast mode passes the whole size, swapped or not, without dividing it.
                    engine.setCollageFiles(columns, rows,
                            imgDestWidth, imgDestHeight, outputPath);

                }
                // Reads the "fragment_space" keys, not the "multi_grid_space" keys written by
                // GridSettingsPanel. "none" and unknown values give 0, "light" 2 and "bold" 5. An
                // unknown colour leaves setSpaceRGB uncalled.
                String spaceStr = PrefsUtil.getString("fragment_space", "light");
                int boardType = 0;
                if (!spaceStr.equals("none")) {
                    if (spaceStr.equals("light")) {
                        boardType = 2;
                    } else if (spaceStr.equals("bold")) {
                        boardType = 5;
                    }
                }
                String colorStr = PrefsUtil.getString("fragment_space_color", "white");
                if (colorStr.equals("white")) {
                    engine.setSpaceRGB(255, 255, 255);
                } else if (colorStr.equals("black")) {
                    engine.setSpaceRGB(0, 0, 0);
                } else if (colorStr.equals("blue")) {
                    engine.setSpaceRGB(7, 122, 251);
                }
                // The border width is applied after the colour and before any copy is placed.
                engine.setSpaceWidth(boardType);
                int ret = -1;
                // Copy i goes to column i % columns and row i / columns, so with 2 columns copy 3
                // lands at (1, 1); ret keeps only the last placement's result, and that alone
                // decides success.
                for (int i = 0; i < paths.size(); ++i) {
                    engine.setText(paths.get(i), 1);
                    ret = engine.collageFileOfIndex(i % columns, i / columns);
                }
                engine.releaseAll();
                // The callback runs before the copies are deleted.
                if (callback != null) {
                    callback.onResult(outputPath, ret == 0);
                }
                // Removes each copy that prepareInputs made; paths is then emptied for the next
                // prepareInputs.
                for (int i = 0; i < paths.size(); ++i) {
                    FileUtils.deleteDirectory(paths.get(i));
                }
                paths.clear();
            }
        }).start();
    }

    /***
     * 获取目录
     * @param filePath  图片路径
     * @return
     */
    private String getDirectory(String filePath) {
        if (filePath == null) {
            return null;
        }
        int dirPos = filePath.lastIndexOf("/");
        int lastSep = -1;
        return lastSep == dirPos ? null : filePath.substring(0, dirPos);
    }

    /***
     * 保存拼接图片
     * @param modify 是否以第二张图片为主
     */
    public void saveTwoPage(final boolean modify) {
        Log.d("CollageSaver", "startSaveFragment2");
        new Thread(new Runnable() {
            public void run() {
                ImageSize size = null;
                // With modify, the copy at index 1 is the base: its size sets the canvas and it is
                // placed at (0, 0), while the other copy (1 - index) goes through
                // collageFileOfCircle; both branches read two entries, so paths needs at least
                // two.
                int index = 0;
                if (!paths.isEmpty()) {
                    if (modify) {
                        index = 1;
                    }
                    size = BitmapHelper.getImageSize(paths.get(index));
                }
                if (size == null) {
                    if (callback != null) {
                        callback.onResult(null, false);
                    }
                    return;
                }

                EditEngine engine = new EditEngine();
                engine.getOrCreateHandle();
                outputPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);
                int imgDestWidth = size.width;
                int imgDestHeight = size.height;
                // Unlike the other saves, this swaps for every rotation except 90 and 270, e.g.
                // 1200x1600 at rotation 0 gives width 1600 and height 1200.
                if (rotation != 90 && rotation != 270) {
                    imgDestWidth = size.height;
                    imgDestHeight = size.width;
                }
                // Height is divided by columns and width by rows, so the example above with 1
                // column and 2 rows passes 1200 and 800.
                engine.setCollageFiles(columns, rows,
                        imgDestHeight / columns, imgDestWidth / rows, outputPath);
                // Uses the same fragment_space keys and widths as saveCollage: light 2, bold 5,
                // anything else 0.
                String spaceStr = PrefsUtil.getString("fragment_space", "light");
                int boardType = 0;
                if (!spaceStr.equals("none")) {
                    if (spaceStr.equals("light")) {
                        boardType = 2;
                    } else if (spaceStr.equals("bold")) {
                        boardType = 5;
                    }
                }
                String colorStr = PrefsUtil.getString("fragment_space_color", "white");
                if (colorStr.equals("white")) {
                    engine.setSpaceRGB(255, 255, 255);
                } else if (colorStr.equals("black")) {
                    engine.setSpaceRGB(0, 0, 0);
                } else if (colorStr.equals("blue")) {
                    engine.setSpaceRGB(7, 122, 251);
                }
                engine.setSpaceWidth(boardType);
                engine.setText(paths.get(index), 1);
                engine.collageFileOfIndex(0, 0);
                engine.setText(paths.get(1 - index), 1);
                // Places the second image using the on-screen size from setViewSize; only this
                // call's result decides success.
                int ret = engine.collageFileOfCircle(viewWidth, viewHeight);
                engine.releaseAll();
                if (callback != null) {
                    callback.onResult(outputPath, ret == 0);
                }
                for (int i = 0; i < paths.size(); ++i) {
                    FileUtils.deleteDirectory(paths.get(i));
                }
                paths.clear();
            }
        }).start();
    }

    /***
     *
     * @param cols  列数
     * @param rows  行数
     * @param lst  照片地址列表
     */
    public void prepareInputs(int cols, int rows, List<String> lst) {
        // Sets the grid shape that all three saves use.
        this.columns = cols;
        this.rows = rows;
        // Each copy is named by its index in lst: "/a/img.jpg" at index 2 becomes "/a/2.jpg";
        // entries with no slash or no dot get no copy, so later copies sit at lower indexes in
        // paths.
        for (int i = 0; i < lst.size(); ++i) {
            String srcPath = lst.get(i);
            String dir = getDirectory(srcPath);
            String id = getExtension(srcPath);
            if (dir != null && id != null) {
                String dstPath = dir + "/" + i + id;
                // On the first failed copy, every copy gathered so far is deleted and paths is
                // emptied, so a later save reports (null, false).
                if (!FileUtils.copyFile(srcPath, dstPath)) {
                    for (int j = 0; j < paths.size(); ++j) {
                        FileUtils.deleteDirectory(paths.get(j));
                    }
                    paths.clear();
                    break;
                }
                paths.add(dstPath);
            }
        }
    }

    /**
     * 保存分割
     */
    public void saveGrid() {
        new Thread(new Runnable() {
            public void run() {
                // The grid type picks an art layout only when rows is 0; with rows set, gridStr is
                // ignored.
                String gridStr = PrefsUtil.getString("multi_grid_type", "2x2");
                ImageSize size = null;
                if (!paths.isEmpty()) {
                    size = BitmapHelper.getImageSize(paths.get(0));
                }
                if (size == null) {
                    if (callback != null) {
                        callback.onResult(null, false);
                    }
                    return;
                }

                EditEngine engine = new EditEngine();
                engine.getOrCreateHandle();
                outputPath = MediaStorage.appendFileName(MediaStorage.getOriginalDir(), MediaStorage.jpgType);

                int imgDestWidth = size.width;
                int imgDestHeight = size.height;
                // Only 90 and 270 swap here, e.g. 1000x750 at rotation 90 becomes 750 wide and
                // 1000 high.
                if (rotation == 90 || rotation == 270) {
                    imgDestWidth = size.height;
                    imgDestHeight = size.width;
                }
                if (rows != 0) {
                    // A regular grid passes the full image size, unlike the divided size in
                    // saveCollage's non-fast mode.
                    engine.setCollageFiles(columns, rows,
                            imgDestWidth, imgDestHeight, outputPath);
                } else {
                    // Each art layout sets its canvas as a multiple of the image size, e.g. art_4
                    // with 1000x750 gives 3000x1500; a type not listed leaves setCollageFiles
                    // uncalled.
                    if (gridStr.equals("art_1")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth + imgDestHeight, imgDestWidth + imgDestHeight,
                                outputPath);
                    } else if (gridStr.equals("art_2")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 2, imgDestHeight * 2, outputPath);
                    } else if (gridStr.equals("art_3")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 4, imgDestHeight * 4,
                                outputPath);
                    } else if (gridStr.equals("art_4")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 3, imgDestHeight * 2,
                                outputPath);
                    } else if (gridStr.equals("art_5")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 2, imgDestHeight * 3,
                                outputPath);
                    } else if (gridStr.equals("art_6")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 4, imgDestHeight * 4, outputPath);
                    } else if (gridStr.equals("art_7")) {
                        engine.setCollageFiles(columns, rows, imgDestWidth * 3,
                                imgDestHeight * 3, outputPath);
                    } else if (gridStr.equals("art_8")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 2, imgDestHeight * 2, outputPath);
                    } else if (gridStr.equals("art_9")) {
                        engine.setCollageFiles(columns, rows,
                                imgDestWidth * 2, imgDestHeight * 2, outputPath);
                    } else if (gridStr.equals("art_10")) {
                        engine.setCollageFiles(columns, rows, imgDestWidth * 3,
                                imgDestHeight * 3, outputPath);
                    } else if (gridStr.equals("art_11")) {
                        engine.setCollageFiles(columns, rows, imgDestWidth * 2,
                                imgDestHeight * 2, outputPath);
                    } else if (gridStr.equals("art_12")) {
                        // Only the width sizes art_12: at width 1000 it passes 400, 800 and 1000,
                        // then a 2200 square canvas; art_13 likewise passes 800 and 1000 and an
                        // 1800 square.
                        engine.getArt12Point((int) (imgDestWidth * 0.4F),
                                (int) (imgDestWidth * 0.8F), imgDestWidth);
                        engine.setCollageFiles(columns, rows, (int) (imgDestWidth * 2.2F), (int) (imgDestWidth * 2.2F), outputPath);
                    } else if (gridStr.equals("art_13")) {
                        engine.getArt13Point((int) (imgDestWidth * 0.8F), imgDestWidth);
                        engine.setCollageFiles(columns, rows, (int) (imgDestWidth * 1.8F), (int) (imgDestWidth * 1.8F), outputPath);
                    }
                    /*
                     * width,height均用源分辨率
                     */
                    else if (gridStr.equals("art_14")) {
                        engine.setCollageFiles(columns, rows, imgDestHeight,
                                imgDestHeight, outputPath);
                    }
                }
                // Reads the keys GridSettingsPanel writes: light gives 4, bold 10 and anything
                // else 0; an unknown colour leaves setSpaceRGB uncalled.
                String spaceStr = PrefsUtil.getString("multi_grid_space", "light");
                int boardType = 0;
                if (!spaceStr.equals("none")) {
                    if (spaceStr.equals("light")) {
                        boardType = 4;
                    } else if (spaceStr.equals("bold")) {
                        boardType = 10;
                    }
                }
                String colorStr = PrefsUtil.getString("multi_grid_space_color", "white");
                if (colorStr.equals("white")) {
                    engine.setSpaceRGB(255, 255, 255);
                } else if (colorStr.equals("black")) {
                    engine.setSpaceRGB(0, 0, 0);
                } else if (colorStr.equals("blue")) {
                    engine.setSpaceRGB(7, 122, 251);
                }
                engine.setSpaceWidth(boardType);
                int ret = -1;
                for (int i = 0; i < paths.size(); ++i) {
                    engine.setText(paths.get(i), 1);
                    // Each copy is rotated, flipped by mode and written back before it is placed;
                    // ret holds flip's result until a placement replaces it.
                    engine.rotate(rotation);
                    ret = engine.flip(mode);
                    // A copy whose save returns false is not placed, and ret keeps the flip
                    // result.
                    if (engine.saveImageWithQuality(paths.get(i), 95)) {
                        if (rows != 0) {
                            // Uses the same column and row mapping as saveCollage; the art layouts
                            // take the plain index instead.
                            ret = engine.collageFileOfIndex(i % columns, i / columns);
                        } else {
                            if (gridStr.equals("art_1")) {
                                ret = engine.collageArt1(i);
                            } else if (gridStr.equals("art_2")) {
                                ret = engine.collageArt2(i);
                            } else if (gridStr.equals("art_3")) {
                                ret = engine.collageArt3(i);
                            } else if (gridStr.equals("art_4")) {
                                ret = engine.collageArt4(i);
                            } else if (gridStr.equals("art_5")) {
                                ret = engine.collageArt5(i);
                            } else if (gridStr.equals("art_6")) {
                                ret = engine.collageArt6(i);
                            } else if (gridStr.equals("art_7")) {
                                ret = engine.collageArt7(i);
                            } else if (gridStr.equals("art_8")) {
                                ret = engine.collageArt8(i);
                            } else if (gridStr.equals("art_9")) {
                                ret = engine.collageArt9(i);
                            } else if (gridStr.equals("art_10")) {
                                ret = engine.collageArt10(i);
                            } else if (gridStr.equals("art_11")) {
                                ret = engine.collageArt11(i);
                            } else if (gridStr.equals("art_12")) {
                                ret = engine.collageArt12(i);
                            } else if (gridStr.equals("art_13")) {
                                ret = engine.collageArt13(i);
                            } else if (gridStr.equals("art_14")) {
                                ret = engine.collageArt14(i);
                            }
                        }
                    }
                }
                engine.releaseAll();
                if (callback != null) {
                    callback.onResult(outputPath, ret == 0);
                }
                for (int i = 0; i < paths.size(); ++i) {
                    FileUtils.deleteDirectory(paths.get(i));
                }
                paths.clear();
            }
        }).start();
    }

    /**
     * Each save here ignores the boolean that onResult returns; success is true only when the last
     * engine call returned 0.
     */
    public interface SaveCallback {
        boolean onResult(String imagePath, boolean success);//路径
    }
}

/*
 * Turns a collage's canvas settings, layout and photo paths into a saved image: drawCollage
 * creates a native CollageEngine sized to config, fills it with the background color and lets
 * CollageBuilder draw into it, drawCells places the photos, saveImage writes the result and
 * insertIntoDatabase registers the file. The engine field stays null until drawCollage runs, so
 * code using it needs that call first.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.MediaStorage;
import app.util.BitmapLoader;

import com.database.FilterDbManager;
import com.database.MediaStoreUtils;
import com.rensabex.CollageEngine;
import com.ui.collage.CollageBuilder;

import java.io.File;
import java.util.ArrayList;

public class CollageDrawer {
    protected static String TAG = "CollageDrawBase";
    protected DrawCallback callback;
    protected CanvasInfo config;
    protected PuzzleLayout template;
    protected ArrayList<String> paths;
    protected CollageEngine engine = null;

    public CollageDrawer(CanvasInfo config, PuzzleLayout template, ArrayList<String> paths)
    {
        this.TAG = getClass().getSimpleName();
        this.config = config;
        this.template = template;
        this.paths = paths;
    }

    public void setCallback(DrawCallback callback)
    {
        this.callback = callback;
    }

    public Canvas createCanvas(final Bitmap bmp)
    {
        return new Canvas(bmp);
    }

    public Canvas drawCollage(Bitmap frameBitmap, Bitmap overlayBitmap, int color)
    {
        engine = new CollageEngine();
        engine.createEngine(config.width, config.height);
        engine.clearRegion(null, color);
        CollageBuilder.getInstance().drawWithEngine(engine, config.width, config.height);
        return new Canvas();
    }

    public boolean saveImage(Bitmap bmp, String output, int quality)
    {
        return MediaStorage.saveBitmap(bmp, output, quality);
    }

    public void insertIntoDatabase(final String path)
    {
        final Context context = ApplicationUtils.getAppContext();
        MediaStoreUtils.insertImage(context, path);

        long curTime = System.currentTimeMillis();
        // The stored name is the text after the last separator: /a/b/c.jpg gives c.jpg, and a path
        // without one is kept whole since lastIndexOf returns -1.
        int sepIndex = path.lastIndexOf(File.separator);
        String name = path.substring(sepIndex + 1);
        FilterDbManager.getInstance().addItem(path, name, curTime, null, 0, null);

        BitmapLoader.makeThumbnail(path);
        MediaStorage.saveCaptureNumber();
    }
    
    /**
     * Throws NullPointerException here; both drawers below override it.
     */
    public int drawCells(Paint paint, Canvas canvas) { throw null; }

    /**
     * Drawers call onDrawStart, onCellDrawn for each cell, then onDrawEnd; loadBitmap may return
     * null, which both drawers handle.
     */
    public interface DrawCallback
    {
        public void onDrawStart();
        public void onDrawEnd();
        public void onCellDrawn();
        public Bitmap loadBitmap(String path, BitmapHelper.ImageSize imageSize, int reqWidth, int reqHeight);
    }
}

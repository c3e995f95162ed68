/*
 * Renders a collage of image paths and saves it to a file, with subclasses overriding drawGrid to
 * place each image. A caller sets an OnDrawListener, calls a drawBackground variant, then
 * drawGrid, then saveFile, and on success saveSuccess. The three-argument drawBackground creates
 * the CollageEngine that subclasses draw into and save from.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.database.DataBaseManager;
import com.database.SystemDataBase;
import com.rensabex.CollageEngine;
import com.ui.collage.FrameTool;
import com.utils.BitmapHelper;
import com.utils.MediaFile;
import com.utils.ThumbnailManager;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class CollageDrawBase{

	protected static String TAG = "CollageDrawBase";
	
	protected static final int KDrawModeCrop = 0;
	protected static final int KDrawModeFitIn = 1;
	protected static final int KDrawModeFitOut = 2;
	protected CollageEngine engine = null;
	protected PuzzleBase puzzleView;
	protected CollageFrameInfo frameInfo;
	protected ArrayList<String> images;
	protected OnDrawListener drawListener;
		
	public CollageDrawBase(CollageFrameInfo frameInfo, PuzzleBase puzzleView,ArrayList<String> images){
		// TAG is static, so each construction overwrites it for every instance with the newest
		// subclass's simple name.
		TAG = getClass().getSimpleName();
		this.frameInfo = frameInfo;
		this.puzzleView = puzzleView;
		this.images = images;
	}
	
	public void setOnDrawListener(OnDrawListener listener){
		drawListener = listener;
	}
	
	public Canvas drawBackground(Bitmap imageBitmap) {
		Canvas canvas = new Canvas(imageBitmap);
		return canvas;
	}
	
	/**
	 * Both bitmaps are ignored here, and the returned Canvas has no bitmap; drawing goes to the
	 * engine, which is sized to the frame and filled with mainColor.
	 */
	public Canvas drawBackground(Bitmap outBitmap, Bitmap maskBitmap, int mainColor) {
		engine = new CollageEngine();
		engine.create(frameInfo.frameWidth, frameInfo.frameHeight);
		
		engine.clear(null, mainColor);
		FrameTool.getInstance().drawEngine(engine,frameInfo.frameWidth,frameInfo.frameHeight);
		Canvas canvas = new Canvas();
		return canvas;
	}
	//return how much image has been drawed.
	public int drawGrid(Paint paint, Canvas canvas)throws OutOfMemoryError {
		return -1;
	}
	
	public boolean saveFile(Bitmap imageBitmap, String savePath, int quality) {
		boolean success = MediaFile.saveImage(imageBitmap, savePath, quality);
		return success;
	}
	
	public void saveSuccess(String savrPaht){
		int pos;
		SystemDataBase.add(Utils.getApplictionContext(), savrPaht);
		long lastTime = System.currentTimeMillis();

		// With no separator, lastIndexOf gives -1, so pos is 0 and the whole path becomes the
		// name; for a/b/c.jpg the name is c.jpg.
		pos = savrPaht.lastIndexOf(File.separator) + 1;
		String name = savrPaht.substring(pos);
		DataBaseManager.getInstance().insert(savrPaht, name, lastTime,null,0,null);

		ThumbnailManager.saveOrUpdateThumbnail(savrPaht);
		MediaFile.saveFileCount();
	}
	
	/**
	 * drawStart runs once before the drawing loop, drawThread runs per image and drawFinish runs
	 * once at the end; getBitmap supplies the decoded image for a cell of the given size.
	 */
	public interface OnDrawListener{
		void drawStart();
		void drawThread();
		public Bitmap getBitmap(String imagePath,BitmapHelper.Size imageSize,int girdWidth,int girdheight);
		void drawFinish();
	}
	
	

}

/*
 * Builds the preview bitmaps and asset path lists for a collage editor's bottom bar: grid template
 * outlines, freeform template previews, aspect-ratio icons, and thumbnails of side, inner and
 * freedom background images. Every thumbnail is a square whose side is the smaller of the item
 * width and height passed to the constructor. The inner classes are non-static, so they read that
 * item size and the activity through the enclosing helper. The asset manager is fetched from the
 * activity on first use, and release() clears both, so nothing that reads them should run
 * afterwards.
 */
package milero.activity.collage;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import com.ui.collage.FrameTool;
import com.utils.BitmapHelper;
import com.utils.BitmapHelper.Size;
import com.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import milero.activity.R;
import milero.activity.collage.FreedomInfo.FreedomTemplate;
import milero.activity.collage.FreedomInfo.Location;
import milero.make.GridMode;
import milero.make.GridMode.Grid;

public class BottomEditHelper {
	/**
	 * Load types for loadImageBmp; it branches on LOAD_SIDE, LOAD_INNER and LOAD_FREEDOM, so for
	 * any other type an asset path yields a null entry in the returned list.
	 */
	public static final int LOAD_SIDE = 0;
	public static final int LOAD_INNER = 1;
	public static final int LOAD_COLOR = 2;
	public static final int LOAD_FREEDOM = 3;
	
	private Activity activity;
	/**
	 * Filled lazily by loadImageBmp and getImageFromAssetFile the first time either needs it.
	 */
	private AssetManager assetManager;
	
	/**
	 * Item cell size; the smaller side becomes the square thumbnail side used throughout.
	 */
	private int itemWidth;
	private int itemHeight;
	
	public BottomEditHelper(Activity activity, Size size) {
		this.activity = activity;
		
		itemWidth = size.width;
		itemHeight = size.height;
	}
	
	/**
	 * After this, any call that reads the activity or fetches the asset manager hits null.
	 */
	public void release() {
		assetManager = null;
		activity = null;
	}
	
	/**
	 * 获取模板的预览小图
	 * @param num 模板图片的个数
	 */
	public ArrayList<TemplateBase> getTemplateRects(int num) {
		// Builds one outline preview per layout mode of the grid for num images, with rect
		// coordinates in a width by width square.
		ArrayList<TemplateBase> templateRects = new ArrayList<BottomEditHelper.TemplateBase>();
		Grid grid = GridMode.getGrid(num);
		
		// Example: itemWidth 120 and itemHeight 100 give a 100 px square, then minus twice
		// ITEM_PADDING when more than one image is shown.
		int width = itemHeight < itemWidth ? itemHeight : itemWidth;
		if (num > 1) {
			width -= ((int)PuzzleBottomEditManager.ITEM_PADDING * 2);
		}
		Rect grid_rect = new Rect(0, 0, width, width);
		// Gaps or overlaps of up to 2 px between neighbouring cells are snapped shut by the passes
		// below.
		int delta = 2;
		// KGridCount is indexed by num, so num must be a valid index into it.
		for (int mode = 0; mode < GridMode.KGridCount[num]; mode++) {
			ArrayList<Rect> rectList = new ArrayList<Rect>();
			int gridCount = grid.getRectCount();
			for (int j = 0; j < gridCount; j++) {
				Rect rect = grid.getRect(j, grid_rect, mode);
				rectList.add(rect);
			}
			
			// 微调矩形之间的边间距，使其能够整齐排列
			for (int j = 0; j < gridCount; j++) {
				Rect rect = rectList.get(j);
				// Each rect is compared with every earlier one; for example, a left edge at 51
				// next to a right edge at 50 becomes 50, and because of abs a left edge at 48 is
				// moved out to 50 as well.
				for (int k = 0; k < j; k++) {
					Rect r = rectList.get(k);
					
					if (Math.abs(rect.left - r.right) <= delta) {
						rect.left = r.right;
					}
					if (Math.abs(rect.top - r.bottom) <= delta) {
						rect.top = r.bottom;
					}
				}
			}
			// Second pass looks only at the previous rect and only closes positive gaps of at most
			// delta.
			for (int j = 1; j < gridCount; j++) {
				Rect rect = rectList.get(j);
				Rect r = rectList.get(j - 1);
				
				if (rect.left > r.right && rect.left - r.right <= delta) {
					rect.left = r.right;
				}
				if (rect.top > r.bottom && rect.top - r.bottom <= delta) {
					rect.top = r.bottom;
				}
			}
			
			// 矩形左边和上边各内移1像素
			for (Rect rect : rectList) {
				rect.left++;
				rect.top++;
			}
			// The rect list is held by the template and drawn later by getBitmap.
			TemplateRect templateRect = new TemplateRect(width, rectList);
			templateRects.add(templateRect);
		}
		
		return templateRects;
	}
	
	/**
	 * 获取自由模板的预览小图
	 * @param num 模板图片的个数
	 */
	public ArrayList<TemplateBase> getTemplateRectsFreedom(int num) {

		// Unlike getTemplateRects, the padding is subtracted even for a single image.
		ArrayList<TemplateBase> templateRects = new ArrayList<BottomEditHelper.TemplateBase>();
		FreedomInfo freedomInfo = new FreedomInfo();
		
		int width = itemHeight < itemWidth ? itemHeight : itemWidth;
		width -= ((int)PuzzleBottomEditManager.ITEM_PADDING * 2);
		
		// One TemplateFreedom per template FreedomInfo defines for num; location coordinates stay
		// in FreedomInfo's own width and height space and are scaled only when drawn.
		ArrayList<FreedomTemplate> templateList = freedomInfo.getLocations(num);
		for (int i = 0; i < templateList.size(); i++) {
			ArrayList<Rect> rectList = new ArrayList<Rect>();
			
			ArrayList<Location> locationList = templateList.get(i).locations;
			for (Location l : locationList) {
				rectList.add(l.loction);
			}
			
			TemplateFreedom templateRect = new TemplateFreedom(width, locationList);
			templateRects.add(templateRect);
		}
		
		return templateRects;
	}
	
	/**
	 * 获取比例的预览小图
	 */
	public ArrayList<SizeRect> getSizeRects() {
		// Each rect's width and height are the ratio terms; SizeRect.getBitmap turns them into a
		// label by matching width*100/height against its values table.
		ArrayList<SizeRect> sizeRects = new ArrayList<SizeRect>();
		
		Rect rect1_1 = new Rect(0, 0, 1, 1);
		Rect rect3_4 = new Rect(0, 0, 3, 4);
		Rect rect4_6 = new Rect(0, 0, 4, 6);
		Rect rect5_7 = new Rect(0, 0, 5, 7);
		Rect rect9_16 = new Rect(0, 0, 9, 16);
		
		SizeRect size11 = new SizeRect(rect1_1);
		sizeRects.add(size11);
		
		SizeRect size23 = new SizeRect(rect3_4);
		sizeRects.add(size23);
		
		SizeRect size64 = new SizeRect(rect4_6);
		sizeRects.add(size64);
		
		SizeRect size43 = new SizeRect(rect5_7);
		sizeRects.add(size43);
		
		SizeRect size34 = new SizeRect(rect9_16);
		sizeRects.add(size34);
		
		return sizeRects;
	}
	
	/**
	 * 获取文件列表的小图
	 */
	public List<Bitmap> loadImageBmp(int type, ArrayList<String> filePaths) {
		// Returns null when filePaths is null; otherwise a list, which may be empty.
		List<Bitmap> bitmapList = null;
		if (filePaths != null) {
			// Holding the list's lock keeps other code that synchronizes on it from changing it
			// while the iterator walks it.
			synchronized (filePaths) {
				bitmapList = new ArrayList<Bitmap>();
				boolean isOOM = false;
				for (Iterator<String> iterator = filePaths.iterator(); iterator.hasNext();) {
					if (isOOM) {
						break;
					}
					try {
						String str = iterator.next();
						Bitmap bmp = null;
						InputStream is = null;
						
						int width = itemHeight < itemWidth ? itemHeight : itemWidth;
						
						// Any path not under external storage is opened as a path relative to the
						// assets root; others are decoded from the file system.
						if (!str.contains(Environment.getExternalStorageDirectory().getPath())) {
							if (assetManager == null) {
								assetManager = activity.getAssets();
							}
							is = assetManager.open(str);
							// Decodes the asset at full size; each branch below derives the
							// thumbnail from it or, for LOAD_FREEDOM, from a fresh stream.
							Bitmap itemBmp = BitmapFactory.decodeStream(is);
							if (type == LOAD_SIDE) {
								bmp = BitmapHelper.resizeFitIn(itemBmp, width, width);
							} else if (type == LOAD_INNER) {
								bmp = FrameTool.getInnerBmp(width, width, itemBmp);
								
								// Radius 4 rounded corners; the unrounded bitmap is recycled only
								// when a different bitmap comes back, so bmp is never recycled
								// while still returned.
								Bitmap roundB = BitmapHelper.getRoundedCornerBitmap(bmp, 4);
								if (roundB != null && roundB != bmp) {
									bmp.recycle();
									bmp = roundB;
								}
							} else if (type == LOAD_FREEDOM) {
								// The first stream was consumed by decodeStream, so a new one is
								// opened for the fit-in decode at ARGB_4444.
								is.close();
								is = assetManager.open(str);
								bmp = BitmapHelper.getFitInBitmap(is, width, width, Bitmap.Config.ARGB_4444);
							}
							// The full-size decode is recycled in every asset branch once the
							// thumbnail exists.
							itemBmp.recycle();
							is.close();
						} else {
							bmp = BitmapHelper.getFitInBitmap(str, width, width, Bitmap.Config.ARGB_4444);
						}
						// A failing item is logged and skipped, so the list can be shorter than
						// filePaths and indices may stop matching.
						bitmapList.add(bmp);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return bitmapList;
	}
	
	/**
	 * 获取添加小图的位图
	 */
	public Bitmap getAddBitmap(int width, int height) {
		Bitmap bmp = null;
		try {
			// Returns null only if allocation fails; a failure after that returns the blank or
			// partly drawn bitmap.
			bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Bitmap tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_photo_add_big);
			Rect dst = new Rect(0, 0, width, height);
			
			// A null source rect stretches the whole drawable over the target size.
			canvas.drawBitmap(tmp, null, dst, new Paint());
			tmp.recycle();
			canvas.save();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bmp;
	}
	
	/**
	 * 获取拓展小图
	 */
	public Bitmap getExtendsBitmap(String path, int width, int height) {
		Bitmap bmp = null;
		File file = new File(path);
		// A missing file yields null without allocating anything.
		if (!file.exists()) {
			return bmp;
		}
		try {
			bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Bitmap tmp = PuzzleBitmapHelper.getThumbBitmap(activity.getApplicationContext(), path);
			Rect src;
			// Picks a centred 3:4 crop of the thumbnail; the comparison tests whether it is wider
			// than width:height. Example: 800x600 into 100x100 takes the first branch, w = 450,
			// deltaW = 175, src = (175, 0, 625, 600).
			if (tmp.getWidth() * height > tmp.getHeight() * width) {
				int h = tmp.getHeight();
				int w = tmp.getHeight() * 3 / 4;
				int deltaW = (tmp.getWidth() - w) / 2;
				int deltaH = (tmp.getHeight() - h) / 2;
				src = new Rect(deltaW, deltaH, deltaW+w, deltaH+h);
				
			} else {
				int w = tmp.getWidth();
				// Example: 600x900 into 100x100 gives h = 800, deltaH = 50, src = (0, 50, 600,
				// 850).
				int h = tmp.getWidth() * 4 / 3;
				int deltaW = (tmp.getWidth() - w) / 2;
				int deltaH = (tmp.getHeight() - h) / 2;
				src = new Rect(deltaW, deltaH, deltaW+w, deltaH+h);
			}
			
			Rect dst = new Rect(0, 0, width, height);
			
			canvas.drawBitmap(tmp, src, dst, new Paint());
			tmp.recycle();
			canvas.save();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bmp;
	}
	
	public ArrayList<String> getImageBgs() {
		ArrayList<String> lstFile = new ArrayList<String>();
		String folder = "frame";

		// getImageFromAssetFile knows only the side, inner and freedom folder names, so "frame"
		// produces an empty list.
		lstFile = getImageFromAssetFile(folder, -1);
		return lstFile;
	}
	
	public ArrayList<String> getFreedomBgs() {
		ArrayList<String> lstFile = new ArrayList<String>();
		String folder = "freedom";

		lstFile = getImageFromAssetFile(folder, -1);
		return lstFile;
	}
	
	public ArrayList<String> getSideBgs() {
		ArrayList<String> lstFile = new ArrayList<String>();
		String folder = "side";

		lstFile = getImageFromAssetFile(folder, -1);
		return lstFile;
	}
	
	public ArrayList<String> getInnerBgs() {
		ArrayList<String> lstFile = new ArrayList<String>();
		String folder = "inner";
		long maxMemory = Runtime.getRuntime().maxMemory();
		int limitNum = -1;
		// At 16 MiB or less of heap the list is capped; with the check in getImageFromAssetFile a
		// limit of 20 keeps the first 21 entries.
		if (maxMemory <= 16 * 1024* 1024) {
			limitNum = 20;
		}
	
		lstFile = getImageFromAssetFile(folder, limitNum);
		return lstFile;
	}
	
	public ArrayList<String> getFiles(String path) {
		ArrayList<String> lstFile = new ArrayList<String>();
		File folder = new File(path);
		if (folder.exists()) {
			// Non-recursive; only regular files are kept, in the order listFiles returns them.
			File[] files = folder.listFiles();
			int len = files.length;
			for (int i=0; i<len; i++) {
				File f = files[i];
				if (f.isFile()) {
					lstFile.add(f.getPath());
				}
			}
		}
		return lstFile;
	}
	
	private ArrayList<String> getImageFromAssetFile(String folder, int limitNum) { 
		if (assetManager == null) {
			assetManager = activity.getAssets();
		}
		// Names come from the static tables below, not from listing the assets folder; an unknown
		// folder leaves files null and returns an empty list.
		String files[] = null;
		if (folder.equals("side")) {
			files = LS_SIDE;
		}else if (folder.equals("inner")) {
			files = LS_INNER;
		}
		else if (folder.equals("freedom")) {
			files = LS_FREEDOM;
		}
		ArrayList<String> fileList = new ArrayList<String>(files != null ? files.length : 0);
		if (files != null) {
			int i = 0;
			for( String file : files) {
				// A limit of -1 means no cap; otherwise i counts entries added and the loop stops
				// once i exceeds limitNum, so limitNum + 1 entries are kept.
				if (limitNum != -1) {
					if (i > limitNum) {
						break;
					}
					++i;
				}
				// Paths are relative to the assets root, as loadImageBmp expects.
				fileList.add(folder + File.separator + file);
			}
		}
		return fileList;
	}
	
	public class TemplateRect extends TemplateBase {
		private ArrayList<Rect> rects;
		
		public TemplateRect(int width, ArrayList<Rect> rects) {
			this.width = width;
			this.rects = rects;
			// Grey stroke at the default width of 0, which draws a hairline outline.
			paint = new Paint();
			paint.setColor(0xffbfbfbf);
			paint.setStyle(Style.STROKE);
		}
		
		@Override
		public Bitmap getBitmap() {
			// Each call allocates a new transparent bitmap that the caller owns.
			Rect rect = new Rect(0, 0, width, width);
			Bitmap bmp = Bitmap.createBitmap(width, width, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.TRANSPARENT);
			for (int i = 0; i < rects.size(); i++) {
				Rect rect2 = rects.get(i);
				canvas.drawRect(rect2, paint);
			}
			canvas.save();
			
			return bmp;
		}
	}
	
	public class TemplateFreedom extends TemplateBase {
		private ArrayList<Location> locations;
		
		public TemplateFreedom(int width, ArrayList<Location> locations) {
			this.width = width;
			this.locations = locations;
			drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
			paint = new Paint();
			paint.setAntiAlias(true);
			// Half-transparent dark fill for each image slot.
			paint.setColor(0x80333434);
		}
		
		@Override
		public Bitmap getBitmap() {
			Paint p = new Paint();
			Bitmap bmp = Bitmap.createBitmap(width, width, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Rect src = new Rect(0, 0, width, width);
			// Stretches the background drawable over the whole square before drawing the slots.
			Bitmap bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_bottom_edit_template_bg);
			canvas.drawBitmap(bg, null, src, p);
			bg.recycle();
			
			canvas.setDrawFilter(drawFilter);
			for (int i=0; i<locations.size(); i++) {
				Location l = locations.get(i);
				FreedomInfo freedomInfo = new FreedomInfo();
				
				float scaleW, scaleH;
				// Maps FreedomInfo coordinates to the thumbnail; for example a 100 px thumbnail
				// and a FreedomInfo width of 500 give scaleW 0.2, so a location 250 wide becomes a
				// 50 px square.
				scaleW = (1.0f * width) / freedomInfo.width;
				scaleH = (1.0f * width) / freedomInfo.height;
				int w = (int) (l.loction.width() * scaleW);
				Point center = new Point(l.center);
				center.x = (int) (center.x * scaleW);
				center.y = (int) (center.y * scaleH);
				// The slot is drawn as a square of the scaled location width; the location height
				// is not used.
				Rect rect = new Rect(center.x - (w/2), center.y - (w/2), center.x + (w/2), center.y + (w/2));
				int angle = l.angle;
				
				// Drawn on its own full-size layer so the rotation below turns only this slot
				// around its centre by angle degrees.
				Bitmap b = Bitmap.createBitmap(width, width, Config.ARGB_4444);
				Canvas c = new Canvas(b);
				c.drawRect(rect, paint);
				c.save();
				
				Matrix m = new Matrix();
				m.postRotate(angle, center.x, center.y);
				canvas.drawBitmap(b, m, p);
				b.recycle();
			}
			
			canvas.save();
			
			return bmp;
		}
	}
	
	abstract class TemplateBase {
		/**
		 * Set by the subclasses; drawFilter is set only by TemplateFreedom.
		 */
		protected Paint paint;
		protected int width;

		protected PaintFlagsDrawFilter drawFilter;
		
		public abstract Bitmap getBitmap();
	}
	
	public class SizeRect {
		/**
		 * Each value is width*100/height in integer arithmetic for the matching label: 3:4 gives
		 * 75, 4:6 gives 66, 5:7 gives 71, 9:16 gives 56.
		 */
		private float[] values = new float[] {100, 75, 66, 71, 56};
		private String[] sizeValues = new String[] {"1X1", "3X4", "4X6", "5X7", "9X16"};
		private PaintFlagsDrawFilter drawFilter;
		private Rect rect;
		private Paint paint;
		
	    public SizeRect(Rect rect) {
			this.rect = rect;
			drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(0);
			
			paint.setTypeface(Typeface.MONOSPACE);
			
			// Text is 10 dp, 14 dp above a physical screen size of 5 and 12 dp below 4.
			int textSize = (int)(10 * Utils.getPixelDensity());
			if (Utils.getScreenSizePhysics() > 5) {
				textSize = (int)(14 * Utils.getPixelDensity());
			} else if (Utils.getScreenSizePhysics() < 4) {
				textSize = (int)(12 * Utils.getPixelDensity());
			}
			paint.setTextSize(textSize);
		}
	    
	    /**
	     * Returns the ratio's width term as passed in.
	     */
	    public int widht() {
	    	return rect.width();
	    }
	    
	    public int height() {
	    	return rect.height();
	    }
	    
	    public Bitmap getBitmap() {
	    	// Copies the rect so repeated calls start from the original ratio terms.
	    	Rect rect = new Rect(this.rect);
	    	
	    	int width = itemHeight < itemWidth ? itemHeight : itemWidth;
	    	int height = width;
	    	Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.setDrawFilter(drawFilter);
			
			// Integer division runs before the float conversion, so the result matches the values
			// table exactly; a ratio not in the table falls back to the "1X1" label.
			float v 	= 	rect.width() * 100 / rect.height();
			int position= 	0;
			for (int i=0; i<values.length; i++) {
				if (v == values[i]) {
					position = i;
					break;
				}
			}
			String vStr = 	sizeValues[position];
			
			Rect bounds = 	new Rect();
			paint.getTextBounds(vStr, 0, vStr.length(), bounds);
			// Centres the label horizontally and places its baseline so the text bottom sits at
			// the bitmap's bottom edge.
			float offsetX =	 (width - bounds.right) / 2;
			float offsetY = width - bounds.bottom;
			
			// Leaves an area above the label, shorter by the text height plus 4 dp, for the ratio
			// outline.
			height -= (bounds.height() + (4 * Utils.getPixelDensity()));
			
			boolean scaleW = rect.width() < rect.height();
			// Portrait ratios fill the area height; others take height as their width. Example:
			// height 70 and 3:4 give a 52x70 rect, and 1:1 gives 70x70.
			if(scaleW) {
				int sizeH 		= height;
				int sizeW 		= height * rect.width() / rect.height();
				
				rect.bottom = sizeH;
				rect.right 	= sizeW;
			} else {
				int sizeW 		= height;
				int sizeH 		= height * rect.height() / rect.width();
				
				rect.bottom = sizeH;
				rect.right 	= sizeW;
			}
			
			// Centres the scaled rect in the width by reduced-height area.
			int offsetW = (width - rect.right) / 2;
			int offsetH = (height - rect.bottom) / 2;
			
			rect.left += offsetW;
			rect.top += offsetH;
			rect.right 	+= offsetW;
			rect.bottom += offsetH;
			
        	paint.setStyle(Style.STROKE);
        	paint.setStrokeWidth(2 * Utils.getPixelDensity());
        	canvas.drawRect(rect, paint);
        	
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(0);
			
			Bitmap bg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_bottom_edit_template_bg);
			// SRC_ATOP paints the background only where pixels already exist, so it tints the
			// stroked outline and leaves the rest transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			Rect bgDst = new Rect(0, 0, width, height);
			canvas.drawBitmap(bg, null, bgDst, paint);
			bg.recycle();
			
        	// Leaves the shared paint as FILL, width 0, SRC_OVER, the state the label needs and
        	// the next call starts from.
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        	canvas.drawText(vStr, offsetX, offsetY, paint);
			
			canvas.save();
			return bmp;
	    }
	}
	
	/**
	 * Side asset names under the side folder; their order is the order of the lists getSideBgs
	 * returns.
	 */
	private static final String[] LS_SIDE = {"side_000_14.png","side_004_14.png","side_012_10.png","side_003_12.png","side_016_10.png","side_014_10.png",
										     "side_015_04.png","side_001_06.png","side_002_06.png","side_007_06.png","side_006_06.png","side_009_12.png",
										     "side_013_06.png","side_008_10.png","side_019_12.png","side_018_04.png","side_020_04.png","side_005_00.png",
										     "side_010_10.png","side_011_02.png","side_022_12.png","side_023_08.png","side_024_06.png","side_021_04.png",
										     "side_017_06.png",};
	
	private static final String[] LS_FREEDOM = {"freedom_000.jpg","freedom_001.jpg","freedom_002.jpg","freedom_003.jpg","freedom_004.jpg","freedom_005.jpg",
										     "freedom_006.jpg","freedom_007.jpg","freedom_008.jpg","freedom_009.jpg",};
	
	/**
	 * Inner asset names; on low-memory devices getInnerBgs keeps only the leading entries, so
	 * order decides which ones show.
	 */
	private static final String[] LS_INNER = {"bg-0121.png","bg-0429.png","zy(101).png","zy(103).png","zy(105).png","zy(109).png",
		"zy(113).png","zy(115).png","zy(118).png","zy(119).png","zy(122).png","zy(123).png",
		"zy(124).png","zy(128).png","zy(2).png","zy(22).png","zy(23).png","zy(46).png",
		"zy(52).png","zy(54).png","zy(58).png","zy(59).png","zy(61).png",
		"zy(63).png","zy(64).png","zy(66).png","zy(69).png","zy(70).png",
		"zy(80).png","zy(87).png","zy(88).png","zy(97).png","zy(98).png",};
	
}

/*
 * Produces the bitmaps and asset lists behind a collage and puzzle screen. Nested renderers draw
 * square tiles: cell outlines from LayoutFactory layouts, translucent rotated markers from
 * CompositionGuide groups, and labelled aspect-ratio icons. The constructor's width and height are
 * shared state, and the smaller of the two sets the side of tiles, icons and loaded images. Asset
 * names come from fixed arrays, prefixed with their folder, and loadBitmaps decodes them from
 * assets or external storage according to a mode id. release() clears the activity, so it must
 * come after all rendering and loading calls.
 */
package milero.activity.puzzle;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import animation.LayoutFactory;
import milero.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CollageBuilder 
{
	/**
	 * Files under the "side" asset folder, returned in this order by getSideImageNames.
	 */
	private static final String[] sideFileNames = {
		"side_000_14.png", "side_004_14.png", "side_012_10.png",
		"side_003_12.png", "side_016_10.png", "side_014_10.png",
		"side_015_04.png", "side_001_06.png", "side_002_06.png",
		"side_007_06.png", "side_006_06.png", "side_009_12.png",
		"side_013_06.png", "side_008_10.png", "side_019_12.png",
		"side_018_04.png", "side_020_04.png", "side_005_00.png",
		"side_010_10.png", "side_011_02.png", "side_022_12.png",
		"side_023_08.png", "side_024_06.png", "side_021_04.png",
		"side_017_06.png"
	};

	private static final String[] freedomFileNames = {
		"freedom_000.jpg", "freedom_001.jpg", "freedom_002.jpg",
		"freedom_003.jpg", "freedom_004.jpg", "freedom_005.jpg",
		"freedom_006.jpg", "freedom_007.jpg", "freedom_008.jpg",
		"freedom_009.jpg"
	};

	/**
	 * Files under the "inner" asset folder; on low-memory heaps getInnerImageNames returns only
	 * the first 21 of these.
	 */
	private static final String[] innerFileNames = {
		"bg-0121.png", "bg-0429.png",
		"zy(101).png", "zy(103).png", "zy(105).png",
		"zy(109).png", "zy(113).png", "zy(115).png",
		"zy(118).png", "zy(119).png", "zy(122).png",
		"zy(123).png", "zy(124).png", "zy(128).png",
		"zy(2).png", "zy(22).png", "zy(23).png",
		"zy(46).png", "zy(52).png", "zy(54).png",
		"zy(58).png", "zy(59).png", "zy(61).png",
		"zy(63).png", "zy(64).png", "zy(66).png",
		"zy(69).png", "zy(70).png", "zy(80).png",
		"zy(87).png", "zy(88).png", "zy(97).png",
		"zy(98).png"
	};


	/**
	 * The smaller of width and height is the side length for grid and puzzle tiles, ratio icons
	 * and every bitmap from loadBitmaps.
	 */
	private int width;
	private int height;
	private Activity activity;
	/**
	 * Fetched lazily from the activity on first use in getAssetNames or loadBitmaps, and cleared
	 * by release().
	 */
	private AssetManager assets;
	

	/**
	 * Draws one puzzle tile: the panel texture as background, with each marker as a translucent
	 * square (alpha 0x80) rotated about its own centre.
	 */
	public class MarkedTileRenderer extends TileRenderer
	{
		private ArrayList<CompositionGuide.Marker> markers;
		
		public MarkedTileRenderer(int size,
				ArrayList<CompositionGuide.Marker> markers)
		{
			this.size = size;
			this.markers = markers;
			
			filter = new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG |
					Paint.FILTER_BITMAP_FLAG);
			
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0x80333434);
		}
		
		@Override
		public Bitmap render()
		{
			// This local Paint shadows the field and is used only to blit bitmaps, while
			// this.paint supplies the marker fill.
			final Paint paint = new Paint();
			
			final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmp);
			
			Rect tileDim = new Rect(0, 0, size, size);
			
			final Bitmap bg = BitmapFactory.decodeResource(
					activity.getResources(), (R.drawable.panel));
			canvas.drawBitmap(bg, null, tileDim, paint);
			bg.recycle();
			canvas.setDrawFilter(filter);
			for(int i = 0; i < markers.size(); i++)
			{
				CompositionGuide.Marker marker = markers.get(i);
				CompositionGuide guide = new CompositionGuide();
				// Markers are defined in the guide's reference space, so x and y are scaled
				// separately. The `*=` on int Point fields truncates the float result, and the
				// square's side uses the x scale only. With size 600 and refWidth 300, rs is 2, so
				// a marker 50 wide centred at x=100 becomes a 100-wide square spanning x 150 to
				// 250.
				float rs = size * 1.0f / guide.refWidth;
				float rh = size * 1.0f / guide.refHeight;
				final int width = (int)(marker.bounds.width() * rs);
				final Point center = new Point(marker.center);
				center.x *= rs;
				center.y *= rh;
				Rect rect = new Rect(
						center.x - width/2, center.y - width/2,
						center.x + width/2, center.y + width/2);
				int angle = marker.angle;
				
				// Each marker goes onto its own full-size transparent bitmap. That way the matrix
				// can rotate it about the marker centre while it is composited, without turning
				// the rest of the tile. The temporary bitmap is recycled each pass.
				final Bitmap temp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
				final Canvas tempCanvas = new Canvas(temp);
				tempCanvas.drawRect(rect, this.paint);
				tempCanvas.save();
				
				final Matrix mat = new Matrix();
				mat.postRotate(angle, center.x, center.y);
				
				canvas.drawBitmap(temp, mat, paint);
				
				temp.recycle();
			}
			canvas.save();
			return bmp;
		}
	}
	
	/**
	 * Base for the tile renderers, which set size and paint in their constructors. Each render()
	 * call allocates a new size-by-size bitmap that the caller then owns.
	 */
	abstract class TileRenderer
	{
		protected int size;
		protected PaintFlagsDrawFilter filter;
		protected Paint paint;
		
		public abstract Bitmap render();
	}
	
	/**
	 * Strokes the outline of each cell rectangle onto a cleared, transparent square; it sets no
	 * draw filter.
	 */
	public class GridLineRenderer extends TileRenderer
	{
		private ArrayList<Rect> rects;
		
		public GridLineRenderer(int size, ArrayList<Rect> rects)
		{
			this.size = size;
			this.rects = rects;
			
			paint = new Paint();
			paint.setColor(0xffbfbfbf);
			paint.setStyle(Paint.Style.STROKE);
		}
		
		@Override
		public Bitmap render()
		{
			Rect tileDim = new Rect(0, 0, size, size);
			
			final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmp);
			canvas.drawColor(0);
			
			for(int i = 0; i < rects.size(); i++)
			{
				canvas.drawRect(rects.get(i), paint);
			}
			canvas.save();
			return bmp;
		}
	}
	
	public class RatioIcon
	{
		// Dimensions...
		private Rect bounds;

		// Text...
		private String[] ratioLabels =
			{"1X1", "3X4", "4X6", "5X7", "9X16"};
		/**
		 * Parallel to ratioLabels: each value is width*100/height in integer arithmetic, for
		 * example 4X6 gives 400/6 = 66.
		 */
		private float[] ratioValues =
			{100f, 75f, 66f, 71f, 56f};
			
		// Drawing tools...
		private Paint paint;
		private PaintFlagsDrawFilter filter;
		
		public RatioIcon(Rect bounds)
		{
			this.bounds = bounds;

			filter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG |
				Paint.FILTER_BITMAP_FLAG);

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(0);
			paint.setTypeface(Typeface.MONOSPACE);
			// Text size is 10 scaled units by default, 14 on screens over 5 inches and 12 under 4
			// inches.
			int textSize = (int)(10 * ApplicationUtils.getDisplayScale());
			if(ApplicationUtils.getScreenSizeInches() > 5)
				textSize = (int)(14 * ApplicationUtils.getDisplayScale());
			else if(ApplicationUtils.getScreenSizeInches() < 4)
				textSize = (int)(12 * ApplicationUtils.getDisplayScale());
			paint.setTextSize(textSize);
		}
		
		public Bitmap render()
		{
			Rect rect = new Rect(bounds);

			// Get dimensions & text...
			final int dim = height < width ? height : width;
			final Bitmap bmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmp);
			canvas.setDrawFilter(filter);
			// The integer division happens before the float conversion, so the result matches
			// ratioValues exactly. A 3x4 bounds gives 75 and picks "3X4".
			float ratio = rect.width() * 100 / rect.height();
			int index = 0;
			for(index = 0; index < ratioValues.length; index++)
			{
				if(ratio == ratioValues[index])
				{
					break;
				}
			}
			// Unknown ratios fall back to the first label
			if(index >= ratioValues.length)
				index = 0;
			String ratioLabel = ratioLabels[index];
			Rect padding = new Rect();
			paint.getTextBounds(ratioLabel, 0, ratioLabel.length(), padding);
			// Centres the label horizontally and places the baseline so the text bottom sits on
			// the bitmap's bottom edge.
			float tx = (dim - padding.right) / 2;
			float ty = dim - padding.bottom;

			// Get new dimenions...
			final int nd = (int)(dim - (padding.height() +
				4 * ApplicationUtils.getDisplayScale()));
			// Fits the ratio into an nd square by giving the longer side nd. With nd 100, a 3x4
			// bounds becomes 75 by 100, then x=(dim-75)/2 and y=0. Setting right and bottom as
			// sizes relies on the bounds starting at 0,0, as in createRatioIcons.
			boolean getWidth = rect.width() < rect.height();
			if(getWidth)
			{
				final int w = rect.width() * nd / rect.height();
				final int h = nd;
				rect.right = w;
				rect.bottom = h;
			}
			else
			{
				final int w = nd;
				final int h = rect.height() * nd / rect.width();
				rect.right = w;
				rect.bottom = h;
			}
			int x = rect.right;
			int y = rect.bottom;
			x = (dim - x) / 2;
			y = (nd - y) / 2;

			// Render...
			rect.left += x;
			rect.top += y;
			rect.right += x;
			rect.bottom += y;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * ApplicationUtils.getDisplayScale());
			canvas.drawRect(rect, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(0);
			final Bitmap bg = BitmapFactory.decodeResource(
					activity.getResources(), (R.drawable.panel));
			// SRC_ATOP draws the panel only where the stroked outline already has pixels, so the
			// texture fills the frame line. SRC_OVER is restored before the label is drawn.
			paint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			canvas.drawBitmap(bg, null, new Rect(0, 0, dim, nd), paint);
			bg.recycle();
			paint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			canvas.drawText(ratioLabel, tx, ty, paint);

			canvas.save();
			return bmp;
		}
		
		/**
		 * These return the ratio units of the bounds (for example 3 and 4), not pixel sizes.
		 */
		public int getHeight()
		{
			return bounds.height();
		}
		
		public int getWidth()
		{
			return bounds.width();
		}
	}
	
	public CollageBuilder(Activity activity, BitmapHelper.ImageSize dim)
	{
		this.activity = activity;
		this.width = dim.width;
		this.height = dim.height;
	}
	
	/**
	 * One icon per ratio, in label order, with bounds in ratio units so each icon's computed value
	 * finds its own label.
	 */
	public ArrayList<RatioIcon> createRatioIcons()
	{
		ArrayList<RatioIcon> list = new ArrayList<RatioIcon>();
		Rect dim = new Rect(0, 0, 1, 1);
		RatioIcon icon = new RatioIcon(dim);
		list.add(icon);
		dim = new Rect(0, 0, 3, 4);
		icon = new RatioIcon(dim);
		list.add(icon);
		dim = new Rect(0, 0, 4, 6);
		icon = new RatioIcon(dim);
		list.add(icon);
		dim = new Rect(0, 0, 5, 7);
		icon = new RatioIcon(dim);
		list.add(icon);
		dim = new Rect(0, 0, 9, 16);
		icon = new RatioIcon(dim);
		list.add(icon);
		return list;
	}

	public void release()
	{
		assets = null;
		activity = null;
	}
	
	/**
	 * Returns one GridLineRenderer per layout variant that LayoutFactory.cellCounts lists for
	 * cellCount. The margin is removed from the tile side only when there is more than one cell.
	 */
	public ArrayList<TileRenderer> buildGridTiles(int cellCount)
	{
		ArrayList<TileRenderer> tiles = new ArrayList<TileRenderer>();
		
		LayoutFactory.Layout layout = LayoutFactory.createLayout(cellCount);
		int tileDim = (height < width) ? height : width;
		if(cellCount > 1)
		tileDim -= 2 * (int)PuzzleManager.MARGIN;
		Rect rect = new Rect(0, 0, tileDim, tileDim);
		
		for(int i = 0; i < LayoutFactory.cellCounts[cellCount]; i++)
		{
			ArrayList<Rect> rectList = new ArrayList<Rect>();
			int count = layout.getCellCount();
			for(int j = 0; j < count; j++)
				rectList.add(layout.getCellBounds(j, rect, i));
			
			// Snap cell edges that lie within a few pixels of an earlier cell
			for(int j = 0; j < count; j++)
			{
				Rect test = rectList.get(j);
				// If a cell's left or top lies within 2 pixels of any earlier cell's right or
				// bottom, it is moved onto that edge. For example, left 201 against a right of 200
				// becomes 200.
				int thresh = 2;
				for(int k = 0; k < j; k++)
				{
					Rect pivot = rectList.get(k);
					if(Math.abs(test.left - pivot.right) <= thresh)
						test.left = pivot.right;
					if(Math.abs(test.top - pivot.bottom) <= thresh)
						test.top = pivot.bottom;
				}
			}
			int thresh = 2;
			// A second pass closes only small positive gaps between consecutive cells in list
			// order.
			for(int k = 1; k < count; k++)
			{
				Rect test = rectList.get(k);
				Rect pivot = rectList.get(k-1);
				if(test.left > pivot.right &&
					test.left - pivot.right <= thresh)
					test.left = pivot.right;
				if(test.top > pivot.bottom &&
					test.top - pivot.bottom <= thresh)
					test.top = pivot.bottom;
			}
			
			for(Rect mark : rectList)
			{
				// Shifting left and top by one pixel strokes a snapped edge beside its neighbour's
				// edge instead of on the same line; a left of 200 ends at 201.
				mark.left += 1;
				mark.top += 1;
			}
			
			tiles.add(new GridLineRenderer(tileDim, rectList));
		}
		
		return tiles;
	}

	/**
	 * Returns one MarkedTileRenderer per guide group. The margin is always removed here, whatever
	 * cellCount is.
	 */
	public ArrayList<TileRenderer> buildPuzzleTiles(int cellCount)
	{
		ArrayList<TileRenderer> tiles = new ArrayList<TileRenderer>();
		CompositionGuide guide = new CompositionGuide();
		
		int tileDim = (height < width) ? height : width;
		tileDim -= 2 * (int)PuzzleManager.MARGIN;
		
		ArrayList<CompositionGuide.GuideGroup> groups = guide.getLayout(cellCount);
		
		for(int j = 0; j < groups.size(); j++)
		{
			ArrayList<Rect> rectList = new ArrayList<Rect>();
			ArrayList<CompositionGuide.Marker> guides = groups.get(j).markers;
			for(CompositionGuide.Marker marker : guides)
				rectList.add(marker.bounds);
			
			tiles.add(new MarkedTileRenderer(tileDim, guides));
		}
		
		return tiles;
	}

	public ArrayList<String> getSideImageNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		return getAssetNames("side", -1);
	}

	public ArrayList<String> getFreedomImageNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		return getAssetNames("freedom", -1);
	}

	public ArrayList<String> getInnerImageNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		long mem = Runtime.getRuntime().maxMemory();
		// When the maximum heap is 16 MB or less, maxIndex 20 keeps names 0 to 20, which is 21
		// files; otherwise all names are returned.
		int maxIndex = (mem <= 16 * 1024 * 1024) ? 20 : -1;
		return getAssetNames("inner", maxIndex);
	}

	// maxIndex of -1 means no limit on the number of names returned
	private ArrayList<String> getAssetNames(String folder, int maxIndex)
	{
		if(assets == null)
			assets = activity.getAssets();
		String[] fileNames = null;
		if(folder.equals("side"))
			fileNames = sideFileNames;
		else if(folder.equals("inner"))
			fileNames = innerFileNames;
		else if(folder.equals("freedom"))
			fileNames = freedomFileNames;
		ArrayList<String> list = new ArrayList<String>(fileNames.length);
		if(fileNames != null)
		{
			int index = 0;
			for(String fname : fileNames)
			{
				// With -1 the check short-circuits and index never advances. Otherwise names 0 to
				// maxIndex inclusive are kept.
				if(maxIndex == -1 || index++ <= maxIndex)
				{
					fname = folder + File.separator + fname;
					list.add(fname);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the path of every regular file directly inside path, with no filtering by type and
	 * no subdirectories. A missing or unlistable directory yields an empty list.
	 */
	public ArrayList<String> listImageFiles(String path)
	{
		ArrayList<String> list = new ArrayList<String>();
		File dir = new File(path);
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			if(files != null)
			{
				for(int i = 0; i < files.length; i++)
				{
					File file = files[i];
					if(file.isFile())
					{
						list.add(file.getPath());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Stretches the collage_inner_bg drawable to the requested size. The result is null if
	 * allocation fails; if a later step throws, the allocated bitmap is returned without the
	 * background.
	 */
	public Bitmap createBackground(int width, int height)
	{
		Bitmap bmp = null;
		try
		{
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			final int bgId = R.drawable.collage_inner_bg;
			Bitmap bg = BitmapFactory.decodeResource(
				activity.getResources(), bgId);
			canvas.drawBitmap(bg, null,
				new Rect(0, 0, width, height), new Paint());
			bg.recycle();
			canvas.save();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		catch(OutOfMemoryError ex)
		{
			ex.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * Returns null for a null list. Paths containing the external storage path are decoded from
	 * the file system, and all others are opened from assets. id 0 scales inside a dim square, id
	 * 1 tiles the image and rounds its corners, and id 3 decodes straight to fit; any other id
	 * adds null. A file that throws is skipped, so positions may not line up with filenames.
	 * Locking on the list lets other code guard it with the same monitor.
	 */
	public List<Bitmap> loadBitmaps(int id,
		ArrayList<String> filenames)
	{
		if(filenames == null) return null;
		synchronized(filenames)
		{
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			for(String file : filenames)
			{
				try
				{
					Bitmap bmp = null;
					int dim = (height < width) ? height : width;
					if(file.contains(Environment.getExternalStorageDirectory().getPath()))
					{
						bmp = BitmapHelper.decodeFit(file, dim, dim, Bitmap.Config.ARGB_4444);
					}
					else
					{
						if(assets == null)
							assets = activity.getAssets();
						InputStream is = assets.open(file);
						// For id 3 no full decode is done, because decodeStreamFit reads the
						// stream itself.
						Bitmap temp = (id == 3) ? null : BitmapFactory.decodeStream(is);
						if(id == 0)
						{
							bmp = BitmapHelper.scaleInside(temp, dim, dim);
						}
						else if(id == 1)
						{
							Bitmap scaled = com.ui.collage.CollageBuilder.createTiledBitmap(dim, dim, temp);
							Bitmap rounded = BitmapHelper.roundCorners(scaled, 4);
							// The tiled bitmap is recycled only when roundCorners returns a
							// different, non-null bitmap.
							if(rounded != null && rounded != scaled)
							{
								scaled.recycle();
								scaled = rounded;
							}
							bmp = scaled;
						}
						else if(id == 3)
						{
							bmp = BitmapHelper.decodeStreamFit(is, dim, dim, Bitmap.Config.ARGB_4444);
						}
						if(temp != null)
							temp.recycle();
						is.close();
					}
					bitmaps.add(bmp);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				catch(OutOfMemoryError ex)
				{
					ex.printStackTrace();
				}
			}
			return bitmaps;
		}
	}
	
	/**
	 * Returns null if the file does not exist. Otherwise it draws a centred 3:4 crop of the image
	 * scaled onto a width by height bitmap, with the same null and partial results on failure as
	 * createBackground.
	 */
	public Bitmap createThumbnail(String url, int width, int height)
	{
		File file = new File(url);
		if (!file.exists()) return null;
		Bitmap bmp = null;
		try
		{
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Bitmap bg = BitmapUtils.loadBitmap(activity.getApplicationContext(), url);
			Rect src = null;
			// Crop a centred 3:4 region from the source
			if((bg.getWidth() * height) > (bg.getHeight() * width))
			{
				int hgt = bg.getHeight();
				int wid = bg.getHeight() * 3 / 4;
				int x = (bg.getWidth() - wid) / 2;
				int y = (bg.getHeight() - hgt) / 2;
				src = new Rect(x, y, x + wid, y + hgt);
			}
			else
			{
				int wid = bg.getWidth();
				int hgt = bg.getWidth() * 4 / 3;
				int x = (bg.getWidth() - wid) / 2;
				int y = (bg.getHeight() - hgt) / 2;
				src = new Rect(x, y, x + wid, y + hgt);
			}
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(bg, src, dst, new Paint());
			bg.recycle();
			canvas.save();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		catch(OutOfMemoryError ex)
		{
			ex.printStackTrace();
		}
		return bmp;
	}
}

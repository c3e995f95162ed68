/*
 * Builds a frame image that can be drawn at any size, from a side bitmap cut into a 3×3 grid of
 * pieces and an inner texture. getPlaceBmp limits the width to RELATIVE_WIDTH, slices the side
 * bitmap and renders three strips: top, a repeatable middle and bottom. In each strip the inner
 * texture is composited only over the frame's opaque pixels. The strips and their reference height
 * live on the shared singleton, so getPlaceBmp must run before drawBitmap or drawEngine, which
 * stretch the strips to the target size. Static helpers align sizes with lcm and gcd, recenter
 * layout rectangles and tile textures into backgrounds.
 */
package com.ui.collage;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rensabex.CollageEngine;
import com.utils.BitmapHelper;
import com.utils.BitmapHelper.Size;

import java.util.ArrayList;
import java.util.HashMap;

public class FrameTool {

	/**
	 * Upper bound on the working width of the generated strips; drawing scales them back to the
	 * real target width.
	 */
	public static final int RELATIVE_WIDTH = 480;

	private Bitmap cornerTopLeft;
	private Bitmap cornerTopRight;
	private Bitmap cornerBottomLeft;
	private Bitmap cornerBottomRight;

	private Bitmap sideTop;
	private Bitmap sideLeft;
	private Bitmap sideRight;
	private Bitmap sideBottom;

	private Bitmap center;

	/**
	 * The three rendered strips (top, middle, bottom); all three are created together by
	 * getPlaceBmp and must all be non-null for drawing.
	 */
	private Bitmap placeTop;

	private Bitmap placeMiddle;

	private Bitmap placeBottom;

	/**
	 * Working height chosen by getPlaceBmp; the draw methods divide the target height by it to get
	 * their vertical scale.
	 */
	private int bmpHeight;
	private static FrameTool frameTool;

	/**
	 * 获取新的背景bitmap的大小
	 * 
	 * @param width_inner
	 *            背景填充图片的宽
	 * @param height_inner
	 *            背景填充图片的高
	 * @param width_side
	 *            边框图片的宽
	 * @param height_side
	 *            边框图片的高
	 */
	public static Size getNewSize(int width_src, int height_src,
			int width_inner, int height_inner, int width_side, int height_side) {
		// The side image counts as two halves, so alignment uses half its size.
		int width_side_item = width_side / 2;
		int height_side_item = height_side / 2;
		int min_width = lcm(width_inner, width_side_item);
		int min_height = lcm(height_inner, height_side_item);
		// When either source dimension is zero, the smallest aligned size is returned.
		if (width_src * height_src == 0) {
			return new Size(min_width, min_height);
		}

		// Rounds each dimension so that (size minus half side) becomes a multiple of the lcm,
		// rounding down only when the remainder is under a third of it. For example, inner 20 and
		// side 60 give half 30 and lcm 60; for source 200 the remainder is 170 % 60 = 50, which is
		// at least 20, so the width grows to 210.
		int deltaW = (width_src - width_side_item) % min_width;
		int deltaH = (height_src - height_side_item) % min_height;
		int width_new = width_src;
		int height_new = height_src;
		if (deltaW != 0) {
			if (deltaW < min_width / 3) {
				width_new -= deltaW;
			} else {
				width_new += min_width - deltaW;
			}
		}
		if (deltaH != 0) {
			if (deltaH < min_height / 3) {
				height_new -= deltaH;
			} else {
				height_new += min_height - deltaH;
			}
		}
		return new Size(width_new, height_new);
	}

	/**
	 * 求value1和value2的最小公倍数
	 */
	public static int lcm(int value1, int value2) {
		// The product is computed in int before dividing. If exactly one value is 0, gcd returns
		// the other and the result is 0.
		return (value1 * value2) / gcd(value1, value2);
	}

	public static final void correctionLocation(Size size, ArrayList<Rect> loc) {
		// -1 marks a bound not yet set; the first loop collects the bounding box of all
		// rectangles.
		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;

		for (Rect rect : loc) {
			if (left == -1)
				left = rect.left;
			if (rect.left < left)
				left = rect.left;
			if (top == -1)
				top = rect.top;
			if (rect.top < top)
				top = rect.top;
			if (right == -1)
				right = rect.right;
			if (rect.right > right)
				right = rect.right;
			if (bottom == -1)
				bottom = rect.bottom;
			if (rect.bottom > bottom)
				bottom = rect.bottom;
		}

		// Shifting by (W - right - left) / 2 centers the box. For W=100, left=10 and right=50 the
		// shift is 20, giving margins of 30 on each side. The rectangles are changed in place, and
		// an empty list changes nothing.
		int deltaH = (size.width - right - left) / 2;
		int deltaV = (size.height - bottom - top) / 2;

		for (Rect rect : loc) {
			rect.left += deltaH;
			rect.right += deltaH;
			rect.top += deltaV;
			rect.bottom += deltaV;
		}
	}

	public static final void correctionLocation(Size size,
			HashMap<Integer, Rect> loc) {
		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;

		// Keys are read as 0..size()-1, so the map must hold exactly those keys; a missing key
		// returns a null Rect and dereferencing it throws NullPointerException.
		for (int i = 0; i < loc.size(); i++) {
			Rect rect = loc.get(i);
			if (left == -1)
				left = rect.left;
			if (rect.left < left)
				left = rect.left;
			if (top == -1)
				top = rect.top;
			if (rect.top < top)
				top = rect.top;
			if (right == -1)
				right = rect.right;
			if (rect.right > right)
				right = rect.right;
			if (bottom == -1)
				bottom = rect.bottom;
			if (rect.bottom > bottom)
				bottom = rect.bottom;
		}

		int deltaH = (size.width - right - left) / 2;
		int deltaV = (size.height - bottom - top) / 2;
		for (int i = 0; i < loc.size(); i++) {
			Rect rect = loc.get(i);
			rect.left += deltaH;
			rect.right += deltaH;
			rect.top += deltaV;
			rect.bottom += deltaV;
		}
	}

	private FrameTool() {

	}

	/**
	 * Lazily creates one shared instance, so every caller shares the same piece and strip bitmaps.
	 */
	public static FrameTool getInstance() {
		if (frameTool == null) {
			frameTool = new FrameTool();
		}
		return frameTool;
	}

	/**
	 * After this the strip fields are null, so drawBitmap and drawEngine return without drawing
	 * until getPlaceBmp runs again.
	 */
	public void release() {
		releaseBmp();
		releasePlaceBmp();
	}

	private void releaseBmp() {
		BitmapHelper.recycle(cornerTopLeft);
		BitmapHelper.recycle(cornerTopRight);
		BitmapHelper.recycle(cornerBottomLeft);
		BitmapHelper.recycle(cornerBottomRight);
		BitmapHelper.recycle(sideLeft);
		BitmapHelper.recycle(sideRight);
		BitmapHelper.recycle(sideTop);
		BitmapHelper.recycle(sideBottom);
		BitmapHelper.recycle(center);
		cornerTopLeft = null;
		cornerTopRight = null;
		cornerBottomLeft = null;
		cornerBottomRight = null;
		sideTop = null;
		sideLeft = null;
		sideRight = null;
		sideBottom = null;
		center = null;
	}

	private void releasePlaceBmp() {
		BitmapHelper.recycle(placeTop);
		BitmapHelper.recycle(placeMiddle);
		BitmapHelper.recycle(placeBottom);
		placeTop = null;
		placeMiddle = null;
		placeBottom = null;
	}

	private void cutItemBmps(Bitmap itemBmp, int iW, int iH) {
		// Recycles the previous pieces first; the strip builders read these fields, so this must
		// run before them.
		releaseBmp();
		int width = itemBmp.getWidth();
		int height = itemBmp.getHeight();

		// Treats the side bitmap as a 4×4 unit grid: the corners are one unit, and the edges and
		// center are two units long. With an 80×80 side and 20×20 units, sideTop is (20,0,40×20)
		// and cornerTopRight starts at x=60.
		cornerTopLeft = Bitmap.createBitmap(itemBmp, 0, 0, iW, iH);
		cornerTopRight = Bitmap.createBitmap(itemBmp, width - iW, 0, iW, iH);
		cornerBottomLeft = Bitmap.createBitmap(itemBmp, 0, height - iH, iW, iH);
		cornerBottomRight = Bitmap.createBitmap(itemBmp, width - iW, height - iH, iW, iH);

		sideTop = Bitmap.createBitmap(itemBmp, iW, 0, iW * 2, iH);
		sideLeft = Bitmap.createBitmap(itemBmp, 0, iH, iW, iH * 2);
		sideRight = Bitmap.createBitmap(itemBmp, width - iW, iH, iW, iH * 2);
		sideBottom = Bitmap.createBitmap(itemBmp, iW, height - iH, iW * 2, iH);
		center = Bitmap.createBitmap(itemBmp, iW, iH, iW * 2, iH * 2);
	}

	// 最大公约数（相减法）
	private static int gcd(int a, int b) {
		// Subtraction form: after a swap so that a ≥ b, recurse on (a−b, b) until b is 0. For
		// gcd(12,8): (4,8) → (8,4) → (4,4) → (0,4) → 4. The recursion depth grows with a/b.
		if (a < b) {
			int temp = a;
			a = b;
			b = temp;
		}
		return (b != 0 ? gcd(a - b, b) : a);
	}

	/**
	 * 根据外框和内部图片，生成一个背景框资源图片
	 */
	public Size getPlaceBmp(int width, int height, Bitmap inner, Bitmap side) {
		int relWidth = width;
		int relHeight = height;
		// Keeps the aspect ratio: width 960 and height 1280 become 480×640.
		if (width > RELATIVE_WIDTH) {
			relWidth = RELATIVE_WIDTH;
			relHeight = (height * RELATIVE_WIDTH) / width;
		}
		Size newSize = null;
		int innerH = inner.getHeight();
		int sideW = side.getWidth();
		int sideH = side.getHeight();
		int sideItemW = sideW / 4;
		int sideItemH = sideH / 4;
		// Each top or bottom edge segment is two units wide, and the two one-unit corners take up
		// one more segment's width, hence the −1.
		int countW = (relWidth / (sideItemW * 2)) - 1;
		int minHeight = lcm(inner.getHeight(), side.getHeight());
		// If the height cannot hold the top and bottom edges plus one lcm block, the height is
		// raised. The caller gets the matching size at its own width; otherwise the method returns
		// null.
		if(relHeight < sideItemH * 2 + minHeight){
			relHeight = minHeight + sideItemH*2;
			int newHeight = relHeight * width / relWidth;
			newSize = new Size(width, newHeight);
		}
		bmpHeight = relHeight;
		float scaleW = 1;
		// When segments don't fit the width exactly, one more segment is added and all segments
		// are squeezed. With a unit of 25, relWidth 480 gives countW 8, realW 500, scaleW 0.96 and
		// countW 9.
		if (relWidth % (sideItemW * 2) != 0) {
			// 判断比例
			int realW = sideItemW * 2 + sideItemW * 2 * (countW + 1);
			scaleW = (relWidth * 1.0f) / realW;
			countW++;
		}
		// This is lcm(innerH, center height), so the middle strip holds whole inner tiles and
		// whole center rows.
		int middleH = innerH * sideItemH * 2 / (gcd(innerH, sideItemH * 2));
		// Cutting must come before the strip builders, which read the piece fields. Top and bottom
		// strips are one unit high.
		cutItemBmps(side, sideItemW, sideItemH);
		getTopPlace(relWidth, sideItemH, countW, scaleW, inner);
		getMiddlePlace(relWidth, middleH, countW, scaleW, inner);
		getBottomPlace(relWidth, sideItemH, countW, scaleW, inner);
		return newSize;
	}

	/**
	 * 构建上半部分的背景图，包括内部图片
	 */
	private void getTopPlace(int width, int height, int countW, float scaleW, Bitmap inner) {
		// 边框上方
		BitmapHelper.recycle(placeTop);
		placeTop = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(placeTop);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int iW = sideTop.getWidth();
		int iH = sideTop.getHeight();
		int cornerW = cornerBottomLeft.getWidth();
		int cornerH = cornerBottomLeft.getHeight();
		// Scaled segments start after the left corner. Each right edge is clamped so the right
		// corner, drawn afterwards, covers the end.
		for (int i = 0; i < countW; i++) {
			RectF dst = new RectF(cornerW + i * iW * scaleW, 0, cornerW + (i + 1) * iW * scaleW, iH);
			if (dst.right > width - cornerW)
				dst.right = width - cornerW;
			canvas.drawBitmap(sideTop, null, dst, paint);
		}
		// All corners share one size from cutItemBmps, so the bottom-left dimensions serve for the
		// top corners too.
		Rect scrCorner = new Rect(0, 0, cornerW, cornerH);
		Rect dstLeft = new Rect(scrCorner);
		Rect dstRight = new Rect(width - cornerW, 0, width, cornerH);
		canvas.drawBitmap(cornerTopLeft, scrCorner, dstLeft, paint);
		canvas.drawBitmap(cornerTopRight, scrCorner, dstRight, paint);

		int innerW = inner.getWidth();
		int innerH = inner.getHeight();
		int countInnerW = width / innerW + 1;
		int countInnerH = height / innerH;

		// SRC_ATOP keeps the frame's alpha, so the inner texture only colors pixels the frame
		// already covers.
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		for (int i = countInnerH - 1; i >= 0; i--) {
			for (int j = 0; j < countInnerW; j++) {
				Rect scr = new Rect(0, 0, innerW, innerH);
				Rect dst = new Rect(j * innerW, i * innerH, (j + 1) * innerW, (i + 1) * innerH);
				canvas.drawBitmap(inner, scr, dst, paint);
			}
		}
		// Fills the leftover rows below the full tiles with the bottom slice of the inner image.
		int deltaH = height % innerH;
		for (int j = 0; j < countInnerW; j++) {
			Rect scr = new Rect(0, innerH - deltaH, innerW, innerH);
			Rect dst = new Rect(j * innerW, countInnerH * innerH, (j + 1) * innerW, countInnerH * innerH + deltaH);
			canvas.drawBitmap(inner, scr, dst, paint);
		}
	}

	/**
	 * 构建下半部分的背景图，包括内部图片
	 */
	private void getBottomPlace(int width, int height, int countW, float scaleW, Bitmap inner) {
		// 边框下方
		BitmapHelper.recycle(placeBottom);
		placeBottom = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(placeBottom);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int iW = sideBottom.getWidth();
		int iH = sideBottom.getHeight();
		int cornerW = cornerBottomLeft.getWidth();
		int cornerH = cornerBottomLeft.getHeight();
		// Same layout as the top strip, using the bottom edge and bottom corners.
		for (int i = 0; i < countW; i++) {
			Rect src = new Rect(0, 0, iW, iH);
			RectF dst = new RectF(cornerW + i * iW * scaleW, 0, cornerW + (i + 1) * iW * scaleW, iH);
			if (dst.right > width - cornerW)
				dst.right = width - cornerW;
			canvas.drawBitmap(sideBottom, src, dst, paint);
		}
		Rect scrCorner = new Rect(0, 0, cornerW, cornerH);
		Rect dstLeft = new Rect(scrCorner);
		Rect dstRight = new Rect(width - cornerW, 0, width, cornerH);
		canvas.drawBitmap(cornerBottomLeft, scrCorner, dstLeft, paint);
		canvas.drawBitmap(cornerBottomRight, scrCorner, dstRight, paint);

		int innerW = inner.getWidth();
		int innerH = inner.getHeight();
		int countInnerW = width / innerW + 1;
		// Tiling one row past the height, with widths rounded up, covers the strip; tiles beyond
		// the bitmap are clipped by the canvas.
		int countInnerH = height / innerH + 1;
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		for (int i = countInnerH; i >= 0; i--) {
			for (int j = 0; j < countInnerW; j++) {
				Rect scr = new Rect(0, 0, innerW, innerH);
				Rect dst = new Rect(j * innerW, i * innerH, (j + 1) * innerW, (i + 1) * innerH);
				canvas.drawBitmap(inner, scr, dst, paint);
			}
		}
	}

	/**
	 * 构建中间的背景图，包括内部图片
	 */
	private void getMiddlePlace(int width, int height, int countW, float scaleW, Bitmap inner) {
		// 边框左右两用边
		BitmapHelper.recycle(placeMiddle);
		placeMiddle = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(placeMiddle);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int iW = center.getWidth();
		int iH = center.getHeight();
		int sideW = sideLeft.getWidth();
		int sideH = sideLeft.getHeight();
		// Rows of center and side pieces stack vertically; if the height is not a multiple of the
		// piece height, an extra row is added and all rows are compressed by scaleH.
		int countH = height / iH;
		float scaleH = 1;
		if (height % sideH != 0) {
			// 判断比例
			int realH = (countH + 1) * iH;
			scaleH = (height * 1.0f) / realH;
			countH++;
		}
		// Each row draws countW center pieces, with the same horizontal scale as the edges, and
		// then the left and right side pieces at the strip edges.
		for (int j = 0; j < countH; j++) {
			for (int i = 0; i < countW; i++) {
				Rect src = new Rect(0, 0, iW, iH);
				RectF dst = new RectF(sideW + i * iW * scaleW, j * iH * scaleH, sideW + (i + 1) * iW * scaleW, (j + 1)
						* iH * scaleH);
				canvas.drawBitmap(center, src, dst, paint);
			}
			Rect scrSide = new Rect(0, 0, sideW, sideH);
			RectF dstLeft = new RectF(0, j * iH * scaleH, sideW, (j + 1) * iH * scaleH);
			RectF dstRight = new RectF(width - sideW, j * iH * scaleH, width, (j + 1) * iH * scaleH);
			canvas.drawBitmap(sideLeft, scrSide, dstLeft, paint);
			canvas.drawBitmap(sideRight, scrSide, dstRight, paint);
		}

		int innerW = inner.getWidth();
		int innerH = inner.getHeight();
		int countInnerW = width / innerW + 1;
		int countInnerH = height / innerH + 1;
		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		for (int i = 0; i < countInnerH; i++) {
			for (int j = 0; j < countInnerW; j++) {
				Rect scr = new Rect(0, 0, innerW, innerH);
				Rect dst = new Rect(j * innerW, i * innerH, (j + 1) * innerW, (i + 1) * innerH);
				canvas.drawBitmap(inner, scr, dst, paint);
			}
		}

	}

	public void drawBitmap(Canvas canvas, int width, int height) {
		// getPlaceBmp has not run, or release has cleared the strips.
		if (placeTop == null || placeMiddle == null || placeBottom == null)
			return;
		canvas.save();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Top and bottom strips scale by target height / bmpHeight; their width stretches from the
		// working width to width.
		float scaleH = (height * 1.0f) / bmpHeight;

		int topH = (int) (placeTop.getHeight() * scaleH);
		Rect srcTop = new Rect(0, 0, placeTop.getWidth(), placeTop.getHeight());
		Rect dstTop = new Rect(0, 0, width, topH);
		canvas.drawBitmap(placeTop, srcTop, dstTop, paint);

		int middleH = (int) (placeMiddle.getHeight() * scaleH);
		// countH is the number of middle strips in the working height. middleScale stretches them
		// to fill exactly what the top and bottom leave. For bmpHeight 640 with strips of 20 and
		// 60 drawn at 1280: countH 10, topH 40, middleH 120, middleScale 1.0.
		int countH = (bmpHeight - placeTop.getHeight() * 2) / placeMiddle.getHeight();
		float middleScale = (1.0f * (height - topH * 2) / (middleH * countH));
		int bottomTop = topH;
		for (int i = 0; i < countH; i++) {
			Rect srcMiddle = new Rect(0, 0, placeMiddle.getWidth(), placeMiddle.getHeight());
			Rect dstMiddle = new Rect(0, (int) (topH + i * middleH * middleScale), width, (int) (topH + (i + 1)
					* middleH * middleScale));
			bottomTop = dstMiddle.bottom;
			canvas.drawBitmap(placeMiddle, srcMiddle, dstMiddle, paint);
		}

		// The bottom strip spans from the last middle strip's bottom to height, so rounding gaps
		// fall here. If countH is 0 it starts at topH. srcTop fits because the top and bottom
		// strips have the same size.
		Rect dstBottom = new Rect(0, bottomTop, width, height);
		canvas.drawBitmap(placeBottom, srcTop, dstBottom, paint);
		canvas.restore();

	}

	public void drawEngine(CollageEngine canvas, int width, int height) {
		if (placeTop == null || placeMiddle == null || placeBottom == null)
			return;
		float scaleH = (height * 1.0f) / bmpHeight;

		int topH = (int) (placeTop.getHeight() * scaleH);
		Rect srcTop = new Rect(0, 0, placeTop.getWidth(), placeTop.getHeight());
		Rect dstTop = new Rect(0, 0, width, topH);
		canvas.drawBitmap(placeTop, srcTop, dstTop, 1);
		int middleH = (int) (placeMiddle.getHeight() * scaleH);
		int countH = (bmpHeight - placeTop.getHeight() * 2) / placeMiddle.getHeight();
		float middleScale = (1.0f * (height - topH * 2) / (middleH * countH));
		int bottomTop = topH;
		for (int i = 0; i < countH; i++) {
			// The top and middle strips share the working width, so placeTop's width matches
			// placeMiddle's.
			Rect srcMiddle = new Rect(0, 0, placeTop.getWidth(), placeMiddle.getHeight());
			Rect dstMiddle = new Rect(0, (int) (topH + i * middleH * middleScale), width, (int) (topH + (i + 1)
					* middleH * middleScale));
			bottomTop = dstMiddle.bottom;
			canvas.drawBitmap(placeMiddle, srcMiddle, dstMiddle, 1);
		}
		Rect dstBottom = new Rect(0, bottomTop, width, height);
		canvas.drawBitmap(placeBottom, srcTop, dstBottom, 1);
	}
	
	public static Bitmap getInnerBmp(int width, int height, Bitmap itemBmp) {
		int itemW = itemBmp.getWidth();
		int itemH = itemBmp.getHeight();
		int countW = width / itemW;
		int countH = height / itemH;
		boolean needCreat = false;
		// Beyond 100 tiles on an axis, a larger tile is built first. Width 5000 with a 20px item
		// gives 250 tiles, a multiplier of 4, an 80px tile and 62 tiles.
		if (countW > 100) {
			needCreat = true;
			itemW *= (countW / 100 + 2);
			countW = width / itemW;
		}
		if (countH > 100) {
			needCreat = true;
			itemH *= (countH / 100 + 2);
			countH = height / itemH;
		}
		Bitmap bmp = null;
		if (needCreat) {
			bmp = createBmp(itemW, itemH, itemBmp);
		} else {
			// Bitmap.createBitmap(Bitmap) may return the source itself, and the identity check
			// below keeps the caller's bitmap from being recycled.
			bmp = Bitmap.createBitmap(itemBmp);
		}
		Bitmap bgBmp = createBmp(width, height, bmp);
		if (bmp != itemBmp)
			bmp.recycle();
		return bgBmp;
	}

	private static Bitmap createBmp(int width, int height, Bitmap srcBmp) {
		int itemW = srcBmp.getWidth();
		int itemH = srcBmp.getHeight();
		int countW = width / itemW;
		int countH = height / itemH;
		Bitmap bgBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bgBmp);
		Paint paint = new Paint();
		// Inclusive bounds add one more tile per axis to cover the remainder; the overhang is
		// clipped by the bitmap bounds.
		for (int i = 0; i <= countH; i++) {
			for (int j = 0; j <= countW; j++) {
				Rect src = new Rect(0, 0, itemW, itemH);
				Rect dst = new Rect(j * itemW, i * itemH, (j + 1) * itemW, (i + 1) * itemH);
				canvas.drawBitmap(srcBmp, src, dst, paint);
			}
		}
		return bgBmp;
	}
}

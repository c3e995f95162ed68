/*
 * Builds a picture frame out of a corner image and a band texture, and later paints it at any
 * size. layout() cuts the corner image into a 4-by-4 grid of corner, edge and centre pieces. It
 * then renders three cached bitmaps (header, middle and footer) and records totalHeight.
 * drawCollage() and drawWithEngine() only work after layout(): they stretch the header, stack
 * copies of the middle band, and let the footer fill what is left. The static helpers (lcm,
 * alignPosition, createTiledBitmap, centerRects) compute sizes and positions and need no instance
 * state.
 */
package com.ui.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;

import com.rensabex.CollageEngine;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageBuilder {
	/**
	 * Pieces cut from the corner image by cutCorners(); the draw*Band methods read them, so
	 * layout() must cut them before drawing.
	 */
	private Bitmap cornerTopLeft;
	private Bitmap cornerTopRight;
	private Bitmap cornerBottomLeft;
	private Bitmap cornerBottomRight;

	private Bitmap edgeTop;
	private Bitmap edgeBottom;
	private Bitmap edgeLeft;
	private Bitmap edgeRight;

	private Bitmap centerTile;

	/**
	 * Working height chosen by layout(), after the 480-pixel width cap and the minimum-height
	 * rule; both draw methods divide by it to map band heights onto the target height.
	 */
	private int totalHeight;

	/**
	 * All three bands have the same width: the capped layout width. header and footer are
	 * cornerHeight tall and middle is the lcm height, which lets the draw methods share source
	 * rectangles between them.
	 */
	private Bitmap headerBand, middleBand, footerBand;

	private static CollageBuilder instance;

	private CollageBuilder() {

	}

	/**
	 * Created lazily on first call, so every caller shares one set of cached pieces and bands.
	 */
	public static CollageBuilder getInstance() {
		if (instance == null) {
			instance = new CollageBuilder();
		}

		return instance;
	}

	/**
	 * Subtraction form of Euclid: the smaller value is swapped into m, and the recursion goes on
	 * until m reaches 0. Example gcd(12, 8): swap to (8, 12), then (4, 8), then (4, 4), then (0,
	 * 4), which returns 4.
	 */
	private static int gcd(int m, int n) {
		if (m >= n) {
			int tmp = n;
			n = m;
			m = tmp;
		}
		return m == 0 ? n : gcd(n - m, m);
	}

	/**
	 * The product is formed before the division, so m * n must fit in an int; lcm(4, 6) = 24 / 2 =
	 * 12.
	 */
	public static int lcm(int m, int n) {
		return m * n / gcd(m, n);
	}

	/**
	 * Snaps (x, y) onto a grid whose period is lcm(frame size, half the background size), with the
	 * grid offset by that half size. Example: frameWidth 40, bgWidth 60 gives baseX 30 and
	 * patternX 120; x = 170 leaves remainder 20 (< 40) and snaps down to 150, while x = 200 leaves
	 * 50 and snaps up to 270.
	 */
	public static ImageSize alignPosition(int x, int y, int frameWidth,
			int frameHeight, int bgWidth, int bgHeight) {
		int baseX = bgWidth / 2;
		int baseY = bgHeight / 2;

		int patternX = lcm(frameWidth, baseX);
		int patternY = lcm(frameHeight, baseY);

		int newX = x;
		int newY = y;

		// If either coordinate is zero, the method returns the pattern periods themselves rather
		// than a snapped position.
		if (x * y == 0) {
			return new ImageSize(patternX, patternY);
		}

		// A position left of the base gives a negative remainder, which is always below a third of
		// the period, so the subtraction then moves it forward onto the base line.
		int alignX = (newX - baseX) % patternX;
		int alignY = (newY - baseY) % patternY;

		if (alignX != 0) {
			if (alignX < patternX / 3) {
				newX -= alignX;
			} else {
				newX += (patternX - alignX);
			}
		}
		if (alignY != 0) {
			if (alignY < patternY / 3) {
				newY -= alignY;
			} else {
				newY += (patternY - alignY);
			}
		}

		return new ImageSize(newX, newY);
	}

	/**
	 * The loops run inclusively, so one extra column and row is drawn and clipped by the bitmap
	 * edge. Example: width 250 with a 100-pixel tile draws at 0, 100 and 200, and the last tile is
	 * cut to 50.
	 */
	private static Bitmap tileToSize(int desiredWidth, int desiredHeight,
			Bitmap regularTile) {
		int tileWidth = regularTile.getWidth();
		int tileHeight = regularTile.getHeight();

		int numHorizontalTile = desiredWidth / tileWidth;
		int numVerticalTile = desiredHeight / tileHeight;

		Bitmap newImage = Bitmap.createBitmap(desiredWidth, desiredHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newImage);

		Paint paint = new Paint();
		for (int y = 0; y <= numVerticalTile; y++) {
			for (int x = 0; x <= numHorizontalTile; x++) {
				Rect srcRect = new Rect(0, 0, tileWidth, tileHeight);
				Rect dstRect = new Rect(x * tileWidth, y * tileHeight, (x + 1)
						* tileWidth, (y + 1) * tileHeight);
				canvas.drawBitmap(regularTile, srcRect, dstRect, paint);
			}
		}

		return newImage;
	}

	/**
	 * Caps the number of drawBitmap calls per axis at about 100 by first tiling a bigger
	 * intermediate tile. Example: width 25000 with a 10-pixel tile gives 2500 tiles; the factor is
	 * 2500 / 100 + 2 = 27, so the tile becomes 270 wide and the final pass draws 93 columns.
	 */
	public static Bitmap createTiledBitmap(int desiredWidth, int desiredHeight,
			Bitmap regularTile) {
		int regularTileWidth = regularTile.getWidth();
		int regularTileHeight = regularTile.getHeight();

		int tileWidth = regularTileWidth;
		int tileHeight = regularTileHeight;

		int numHorizontalTile = desiredWidth / tileWidth;
		int numVerticalTile = desiredHeight / tileHeight;

		boolean needTiled = false;
		if (numHorizontalTile > 100) {
			// new tile width must get numTile to not exceed 100
			tileWidth *= numHorizontalTile / 100 + 2;
			// Only an axis that exceeded 100 is enlarged; the other axis keeps the original tile
			// size in the intermediate tile.
			numHorizontalTile = desiredWidth / tileWidth;
			needTiled = true;
		}
		if (numVerticalTile > 100) {
			tileHeight *= numVerticalTile / 100 + 2;
			numVerticalTile = desiredHeight / tileHeight;
			needTiled = true;
		}

		Bitmap tile = null;

		if (needTiled) {
			tile = tileToSize(tileWidth, tileHeight, regularTile);
		} else {
			tile = Bitmap.createBitmap(regularTile);
		}

		Bitmap result = tileToSize(desiredWidth, desiredHeight, tile);

		// The identity check makes sure the caller's bitmap is never recycled, even if the copy
		// step handed back the same object.
		if (tile != regularTile) {
			tile.recycle();
		}
		return result;
	}

	/**
	 * Fields are nulled after recycling, so a later call, such as the next cutCorners(), does not
	 * touch recycled bitmaps again.
	 */
	private void recycleCorners() {
		BitmapHelper.recycleBitmap(cornerTopLeft);
		BitmapHelper.recycleBitmap(cornerTopRight);
		BitmapHelper.recycleBitmap(cornerBottomLeft);
		BitmapHelper.recycleBitmap(cornerBottomRight);

		BitmapHelper.recycleBitmap(edgeLeft);
		BitmapHelper.recycleBitmap(edgeRight);
		BitmapHelper.recycleBitmap(edgeTop);
		BitmapHelper.recycleBitmap(edgeBottom);

		BitmapHelper.recycleBitmap(centerTile);
		// make them null
		cornerTopLeft = null;
		cornerTopRight = null;
		cornerBottomLeft = null;
		cornerBottomRight = null;
		edgeTop = null;
		edgeLeft = null;
		edgeRight = null;
		edgeBottom = null;
		centerTile = null;
	}

	private void recycleBands() {
		BitmapHelper.recycleBitmap(headerBand);
		BitmapHelper.recycleBitmap(middleBand);
		BitmapHelper.recycleBitmap(footerBand);
		headerBand = null;
		middleBand = null;
		footerBand = null;
	}

	/**
	 * Frees every cached bitmap; after this both draw methods return without drawing until
	 * layout() runs again.
	 */
	public void releaseAll() {
		recycleCorners();
		recycleBands();
	}

	// each corner is w by h; edges and the center tile are twice that along
	// their long side
	private void cutCorners(Bitmap base, int w, int h) {
		// With w and h equal to a quarter of the base image, the cuts take columns and rows 0, 1–2
		// and 3 of a 4-by-4 grid; the right and bottom pieces are measured from the far edge, so
		// any remainder pixels fall between the cuts.
		recycleCorners();
		int baseWidth = base.getWidth();
		int baseHeight = base.getHeight();

		cornerTopLeft = Bitmap.createBitmap(base, 0, 0, w, h);
		cornerTopRight = Bitmap.createBitmap(base, baseWidth - w, 0, w, h);
		cornerBottomLeft = Bitmap.createBitmap(base, 0, baseHeight - h, w, h);
		cornerBottomRight = Bitmap.createBitmap(base, baseWidth - w, baseHeight
				- h, w, h);

		edgeTop = Bitmap.createBitmap(base, w, 0, 2 * w, h);
		edgeLeft = Bitmap.createBitmap(base, 0, h, w, 2 * h);
		edgeRight = Bitmap.createBitmap(base, baseWidth - w, h, w, 2 * h);
		edgeBottom = Bitmap.createBitmap(base, w, baseHeight - h, 2 * w, h);

		centerTile = Bitmap.createBitmap(base, w, h, 2 * w, 2 * h);
	}

	/**
	 * Returns null when the requested size was usable. Otherwise it returns the requested width
	 * with a height scaled back from the enforced minimum, so the caller can resize.
	 */
	public ImageSize layout(int width, int height, Bitmap baseBandImage,
			Bitmap baseCornerImage) {
		ImageSize finalSize = null;
		int requestedWidth = width;
		int requestedHeight = height;
		// Example: 960 by 1200 becomes 480 by 600, keeping the aspect ratio.
		if (width > 480) {
			height = 480 * height / width;
			width = 480;
		}
		int widthOfBandBase = baseBandImage.getHeight();
		int cornerImageWidth = baseCornerImage.getWidth();
		int cornerImageHeight = baseCornerImage.getHeight();

		int cornerWidth = cornerImageWidth / 4;
		int cornerHeight = cornerImageHeight / 4;

		int baseTileWidth = 2 * cornerWidth;
		// Edge tiles are two corners wide, so the "- 1" leaves room for the two corners. Width 500
		// with cornerWidth 25 gives 10 - 1 = 9 tiles spanning 25 to 475, an exact fit.
		int numHorizontalTiles = width / baseTileWidth - 1;

		int firstPart = lcm(baseBandImage.getHeight(), baseCornerImage
				.getHeight());
		int secondPart = 2 * cornerHeight;
		int baseHeight = firstPart + secondPart;

		// The minimum height is one lcm block of band and corner-image heights plus the header and
		// footer (cornerHeight each).
		if (height < baseHeight) {
			finalSize = new ImageSize(requestedWidth, baseHeight
					* requestedWidth / width);
			height = baseHeight;
		}
		totalHeight = height;

		// this is for stretching banner
		float horizontalScaleFactor = 1;
		int originalWidth = width;

		// When tiles don't divide the width, one tile is added and every tile is shrunk. Example:
		// width 480, baseTileWidth 50 gives 8 + 1 = 9 tiles and a factor of 480 / 500 = 0.96.
		// Corners stay unscaled, so the last tile ends at 457 and is clamped to 455 by the band
		// drawers.
		if (originalWidth % baseTileWidth != 0) {
			numHorizontalTiles++;

			horizontalScaleFactor = originalWidth * 1f
					/ (baseTileWidth * numHorizontalTiles + baseTileWidth);
		}

		// middle band height is the lcm of the band tile and edge tile heights
		int max = widthOfBandBase * cornerHeight * 2
				/ gcd(widthOfBandBase, secondPart);
		// cutCorners must run before the draw calls because they read the edge and corner fields.
		// Example for max: band height 30 and cornerHeight 20 give 30 * 40 / 10 = 120.
		cutCorners(baseCornerImage, cornerWidth, cornerHeight);

		// actually draw
		drawTopBand(width, cornerHeight, numHorizontalTiles,
				horizontalScaleFactor, baseBandImage);
		drawMiddleBand(width, max, numHorizontalTiles, horizontalScaleFactor,
				baseBandImage);
		drawBottomBand(width, cornerHeight, numHorizontalTiles,
				horizontalScaleFactor, baseBandImage);

		return finalSize;
	}

	/**
	 * Draws the edge tiles first, then the two corners, then the band texture with SRC_ATOP. That
	 * mode paints only where frame pixels already exist and keeps their alpha, so the texture
	 * colours the frame without filling its transparent areas.
	 */
	private void drawTopBand(int width, int h, int numHorizontalTiles,
			float horizontalScaleFactor, Bitmap baseBandImage) {
		RectF dstRect = null;
		BitmapHelper.recycleBitmap(headerBand);
		headerBand = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(headerBand);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int secondTileWidth = edgeTop.getWidth();
		int secondTileHeight = edgeTop.getHeight();

		int cornerWidth = cornerBottomLeft.getWidth();
		int cornerHeight = cornerBottomLeft.getHeight();
		// edges
		for (int x = 0; x < numHorizontalTiles; x++) {
			dstRect = new RectF(cornerWidth + x * secondTileWidth
					* horizontalScaleFactor, 0, cornerWidth + (1 + x)
					* secondTileWidth * horizontalScaleFactor, secondTileHeight);

			// in case of not perfected
			if (dstRect.right > width - cornerWidth) {
				dstRect.right = width - cornerWidth;
			}

			canvas.drawBitmap(edgeTop, null, dstRect, paint);
		}

		Rect srcRect = new Rect(0, 0, cornerWidth, cornerHeight);
		Rect dstRectLeft = new Rect(srcRect);
		Rect dstRectRight = new Rect(width - cornerWidth, 0, width, cornerHeight);

		canvas.drawBitmap(cornerTopLeft, srcRect, dstRectLeft, paint);
		canvas.drawBitmap(cornerTopRight, srcRect, dstRectRight, paint);

		int tileWidth = baseBandImage.getWidth();
		int tileHeight = baseBandImage.getHeight();

		int hTiles = width / tileWidth + 1;
		int vTiles = h / tileHeight;

		Paint paintBand = new Paint();
		paintBand.setAntiAlias(true);
		paintBand.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		Rect bandRect;
		for (int y = vTiles - 1; y >= 0; y--) {
			for (int x = 0; x < hTiles; x++) {
				srcRect = new Rect(0, 0, tileWidth, tileHeight);
				bandRect = new Rect(x * tileWidth, y * tileHeight,
						(x + 1) * tileWidth, (y + 1) * tileHeight);
				canvas.drawBitmap(baseBandImage, srcRect, bandRect, paintBand);
			}
		}
		// The leftover strip is taken from the bottom of the band tile, so the header ends on the
		// tile's last rows and meets the middle band, which starts at row 0, without a break.
		// Example: h 25, tile 10 gives rows at 0 and 10 plus tile rows 5 to 10 at y 20.
		int temp = h % tileHeight;
		for (int x = 0; x < hTiles; x++) {
			srcRect = new Rect(0, tileHeight - temp, tileWidth, tileHeight);
			bandRect = new Rect(x * tileWidth, vTiles * tileHeight + 0,
					(x + 1) * tileWidth, (vTiles) * tileHeight + temp);
			canvas.drawBitmap(baseBandImage, srcRect, bandRect, paintBand);
		}
	}

	/**
	 * Draws rows of centre tiles flanked by the left and right edges, then textures them with
	 * SRC_ATOP. Because h from layout() is a multiple of the edge height, remain is normally 0 and
	 * the vertical factor stays 1.
	 */
	private void drawMiddleBand(int width, int h, int numHorizontalTiles,
			float horizontalScaleFactor, Bitmap baseBandImage) {
		RectF dstRect = null;
		BitmapHelper.recycleBitmap(middleBand);
		middleBand = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(middleBand);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int middleTileWidth = centerTile.getWidth();
		int middleTileHeight = centerTile.getHeight();

		int cornerWidth = edgeLeft.getWidth();
		int cornerHeight = edgeLeft.getHeight();

		float verticalScaleFactor = 1;
		int numVerticalTile = h / middleTileHeight;
		int remain = h % cornerHeight;
		if (remain != 0) {
			numVerticalTile++;
			verticalScaleFactor = h * 1f / (middleTileHeight * numVerticalTile);
		}

		for (int y = 0; y < numVerticalTile; y++) {
			for (int x = 0; x < numHorizontalTiles; x++) {
				Rect srcRect = new Rect(0, 0, middleTileWidth, middleTileHeight);
				dstRect = new RectF(cornerWidth + x * middleTileWidth
						* horizontalScaleFactor, y * middleTileHeight
						* verticalScaleFactor, cornerWidth + (x + 1)
						* middleTileWidth * horizontalScaleFactor, (y + 1)
						* middleTileHeight * verticalScaleFactor);
				canvas.drawBitmap(centerTile, srcRect, dstRect, paint);
			}

			// The edges are drawn after each row's centre tiles, so they sit over any centre tile
			// that runs past width - cornerWidth; this band has no clamp.
			Rect srcRectLeft = new Rect(0, 0, cornerWidth, cornerHeight);
			RectF dstRectLeft = new RectF(0, y * middleTileHeight
					* verticalScaleFactor, cornerWidth, (y + 1)
					* middleTileHeight * verticalScaleFactor);
			RectF dstRectRight = new RectF(width - cornerWidth, y
					* middleTileHeight * verticalScaleFactor, width, (y + 1)
					* middleTileHeight * verticalScaleFactor);
			canvas.drawBitmap(edgeLeft, srcRectLeft, dstRectLeft, paint);
			canvas.drawBitmap(edgeRight, srcRectLeft, dstRectRight, paint);

		}

		int tileWidth = baseBandImage.getWidth();
		int tileHeight = baseBandImage.getHeight();

		int hTiles = width / tileWidth + 1;
		// The extra row and column get clipped. Since h is a multiple of the band tile height,
		// stacked middle bands repeat the texture without a seam.
		int vTiles = h / tileHeight + 1;

		Paint paintBand = new Paint();
		paintBand.setAntiAlias(true);
		paintBand.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		for (int y = 0; y < vTiles; y++) {
			for (int x = 0; x < hTiles; x++) {
				Rect srcRect = new Rect(0, 0, tileWidth, tileHeight);
				Rect bandRect = new Rect(x * tileWidth, y * tileHeight, (x + 1)
						* tileWidth, (y + 1) * tileHeight);
				canvas.drawBitmap(baseBandImage, srcRect, bandRect, paintBand);
			}
		}
	}

	/**
	 * Same steps as the header, but the texture starts at row 0 at the top, continuing the pattern
	 * from the last middle band; the loop includes row vTiles, which falls outside the bitmap and
	 * is clipped.
	 */
	private void drawBottomBand(int width, int h, int numHorizontalTiles,
			float horizontalScaleFactor, Bitmap baseBandImage) {
		RectF dstRect = null;
		BitmapHelper.recycleBitmap(footerBand);
		footerBand = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(footerBand);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int secondTileWidth = edgeBottom.getWidth();
		int secondTileHeight = edgeBottom.getHeight();

		int cornerWidth = cornerBottomLeft.getWidth();
		int cornerHeight = cornerBottomLeft.getHeight();
		// edges
		for (int x = 0; x < numHorizontalTiles; x++) {
			Rect srcRect = new Rect(0, 0, secondTileWidth, secondTileHeight);
			dstRect = new RectF(cornerWidth + x * secondTileWidth
					* horizontalScaleFactor, 0, cornerWidth + (1 + x)
					* secondTileWidth * horizontalScaleFactor, secondTileHeight);

			// in case of not perfected
			if (dstRect.right > width - cornerWidth) {
				dstRect.right = width - cornerWidth;
			}

			canvas.drawBitmap(edgeBottom, srcRect, dstRect, paint);
		}

		Rect srcRect = new Rect(0, 0, cornerWidth, cornerHeight);
		Rect dstRectLeft = new Rect(srcRect);
		Rect dstRectRight = new Rect(width - cornerWidth, 0, width, cornerHeight);

		canvas.drawBitmap(cornerBottomLeft, srcRect, dstRectLeft, paint);
		canvas.drawBitmap(cornerBottomRight, srcRect, dstRectRight, paint);

		int tileWidth = baseBandImage.getWidth();
		int tileHeight = baseBandImage.getHeight();

		int hTiles = width / tileWidth + 1;
		int vTiles = h / tileHeight + 1;

		Paint paintBand = new Paint();
		paintBand.setAntiAlias(true);
		paintBand.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

		for (int y = vTiles; y >= 0; y--) {
			for (int x = 0; x < hTiles; x++) {
				srcRect = new Rect(0, 0, tileWidth, tileHeight);
				Rect bandRect = new Rect(x * tileWidth, y * tileHeight,
						(x + 1) * tileWidth, (y + 1) * tileHeight);
				canvas.drawBitmap(baseBandImage, srcRect, bandRect, paintBand);
			}
		}

	}

	/**
	 * Returns without drawing unless layout() has built all three bands.
	 */
	public void drawCollage(Canvas canvas, int w, int h) {
		if (!(headerBand != null && middleBand != null && footerBand != null)) {
			return;
		}
		canvas.save();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// Example: totalHeight 600, header 20 and middle 120 drawn at h = 300 give a header of 10
		// and a middle of 60, with 560 / 120 = 4 middle bands.
		float scaleProportion = h * 1f / totalHeight;

		int headerBandHeight = (int) (headerBand.getHeight() * scaleProportion);
		Rect srcRect = new Rect(0, 0, headerBand.getWidth(), headerBand
				.getHeight());
		Rect dstRect = new Rect(0, 0, w, headerBandHeight);
		canvas.drawBitmap(headerBand, srcRect, dstRect, paint);

		int middleTaskBandHeight = (int) (middleBand.getHeight() * scaleProportion);
		int middleTaskBandRealHeight = (totalHeight - headerBand.getHeight()
				* 2);
		int numMiddleBands = middleTaskBandRealHeight / middleBand.getHeight();

		// Stretches the whole bands to fill the space between the two scaled headers. In the
		// example, 280 / 240 ≈ 1.167 makes each band 70, so lastY is 290 and the footer covers 290
		// to 300. If there are no bands the division gives infinity, the loop is skipped, and the
		// footer spans from the header down to h.
		float middleTaskBandScaleProportion = (h - headerBandHeight * 2) * 1f
				/ (middleTaskBandHeight * numMiddleBands);

		int lastY = headerBandHeight;

		for (int i = 0; i < numMiddleBands; i++) {
			Rect srcRectM = new Rect(0, 0, middleBand.getWidth(), middleBand
					.getHeight());
			Rect dstRectM = new Rect(0, (int) (headerBandHeight + i
					* middleTaskBandHeight * middleTaskBandScaleProportion), w,
					(int) (headerBandHeight + (1 + i) * middleTaskBandHeight
							* middleTaskBandScaleProportion));
			lastY = dstRectM.bottom;
			canvas.drawBitmap(middleBand, srcRectM, dstRectM, paint);
		}

		// The footer takes whatever height remains, which absorbs rounding, and it reuses the
		// header's source rectangle because both bands are the same size.
		Rect dstRectFooter = new Rect(0, lastY, w, h);
		canvas.drawBitmap(footerBand, srcRect, dstRectFooter, paint);
		canvas.restore();
	}

	/**
	 * Shifts the rectangles in place so that their combined bounding box is centred in size.
	 * Example: a box from 10 to 110 in width 200 gives (200 - 110 - 10) / 2 = 40, so it moves to
	 * 50 to 150. The -1 values mark "not yet set".
	 */
	public static final void centerRects(ImageSize size,
			ArrayList<Rect> listRect) {
		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;
		for (Rect r : listRect) {
			if (left == -1)
				left = r.left;
			if (r.left < left) {
				left = r.left;
			}
			if (top == -1)
				top = r.top;
			if (r.top < top) {
				top = r.top;
			}
			if (right == -1)
				right = r.right;
			if (r.right > right) {
				right = r.right;
			}
			if (bottom == -1)
				bottom = r.bottom;
			if (r.bottom > bottom) {
				bottom = r.bottom;
			}
		}

		int xOffset = (size.width - right - left) / 2;
		int yOffset = (size.height - bottom - top) / 2;

		for (Rect r : listRect) {
			r.left += xOffset;
			r.right += xOffset;
			r.top += yOffset;
			r.bottom += yOffset;
		}

	}

	public static final void centerRects(ImageSize size,
			HashMap<Integer, Rect> listRect) {
		int left = -1;
		int top = -1;
		int right = -1;
		int bottom = -1;
		// Entries are read by keys 0 to size() - 1, so the map must hold exactly those keys.
		for (int j = 0; j < listRect.size(); j++) {
			Rect r = listRect.get(j);
			if (left == -1)
				left = r.left;
			if (r.left < left) {
				left = r.left;
			}
			if (top == -1)
				top = r.top;
			if (r.top < top) {
				top = r.top;
			}
			if (right == -1)
				right = r.right;
			if (r.right > right) {
				right = r.right;
			}
			if (bottom == -1)
				bottom = r.bottom;
			if (r.bottom > bottom) {
				bottom = r.bottom;
			}
		}

		int xOffset = (size.width - right - left) / 2;
		int yOffset = (size.height - bottom - top) / 2;

		for (int j = 0; j < listRect.size(); j++) {
			Rect r = listRect.get(j);
			r.left += xOffset;
			r.right += xOffset;
			r.top += yOffset;
			r.bottom += yOffset;
		}

	}

	/**
	 * Same layout as drawCollage, but each bitmap goes through the engine's drawBitmap with a last
	 * argument of 1.
	 */
	public void drawWithEngine(CollageEngine engine, int w, int h) {
		if (!(headerBand != null && middleBand != null && footerBand != null)) {
			return;
		}
		float scaleProportion = h * 1f / totalHeight;

		int headerBandHeight = (int) (headerBand.getHeight() * scaleProportion);
		Rect srcRect = new Rect(0, 0, headerBand.getWidth(), headerBand
				.getHeight());
		Rect dstRect = new Rect(0, 0, w, headerBandHeight);

		engine.drawBitmap(headerBand, srcRect, dstRect, 1);

		int middleTaskBandHeight = (int) (middleBand.getHeight() * scaleProportion);
		int middleTaskBandRealHeight = (totalHeight - headerBand.getHeight()
				* 2);
		int numMiddleBands = middleTaskBandRealHeight / middleBand.getHeight();

		float middleTaskBandScaleProportion = (h - headerBandHeight * 2) * 1f
				/ (middleTaskBandHeight * numMiddleBands);

		int lastY = headerBandHeight;

		for (int i = 0; i < numMiddleBands; i++) {
			// headerBand's width serves as the source width because every band is created at the
			// same width.
			Rect srcRectM = new Rect(0, 0, headerBand.getWidth(), middleBand
					.getHeight());

			Rect dstRectM = new Rect(0, (int) (headerBandHeight + i
					* middleTaskBandHeight * middleTaskBandScaleProportion), w,
					(int) (headerBandHeight + (1 + i) * middleTaskBandHeight
							* middleTaskBandScaleProportion));
			lastY = dstRectM.bottom;
			engine.drawBitmap(middleBand, srcRectM, dstRectM, 1);
		}

		Rect dstRectFooter = new Rect(0, lastY, w, h);
		engine.drawBitmap(footerBand, srcRect, dstRectFooter, 1);
	}

}

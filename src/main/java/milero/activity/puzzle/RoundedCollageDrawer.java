/*
 * Renders a collage through the native engine, flipping each photo as its cell says and, when the
 * layout asks for rounded cells, drawing a copy whose four corners are cleared to transparency.
 * drawCollage may first resize the canvas to fit a frame and overlay, scaling config.bounds to
 * match, before the base class creates the engine. drawCells draws into that engine, and saveImage
 * writes the file from it and releases it. Cells are centred horizontally on the canvas and scaled
 * vertically from the base size.
 */
package milero.activity.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import app.util.BitmapHelper;

import com.rensabex.BitmapEngine;
import com.ui.collage.CollageBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class RoundedCollageDrawer extends CollageDrawer {
    /**
     * Canvas size before alignment, used as the old size when rescaling bounds.
     */
    private int canvasWidth;
    private int canvasHeight;

    public RoundedCollageDrawer(CanvasInfo config, PuzzleLayout template, ArrayList<String> paths)
    {
        super(config, template, paths);
    }

    @Override
    public Canvas drawCollage(Bitmap frameBitmap, Bitmap overlayBitmap, int color)
    {
        // Only with both frame and overlay is the size realigned; bounds follow the same ratios,
        // e.g. width 1000 to 1200 moves a left of 50 to 60.
        if (frameBitmap != null && overlayBitmap != null) {
            canvasWidth = config.width;
            canvasHeight = config.height;
			BitmapHelper.ImageSize newSize = CollageBuilder.alignPosition(canvasWidth, canvasHeight, frameBitmap.getWidth(), frameBitmap.getHeight(),
					overlayBitmap.getWidth(), overlayBitmap.getHeight());
			config.width = newSize.width;
			config.height = newSize.height;
            config.bounds.left = config.bounds.left * newSize.width / canvasWidth;
            config.bounds.top = config.bounds.top * newSize.height / canvasHeight;
            config.bounds.right = config.bounds.right * newSize.width / canvasWidth;
            config.bounds.bottom = config.bounds.bottom * newSize.height / canvasHeight;
        }

        return super.drawCollage(frameBitmap, overlayBitmap, color);
    }

    protected void drawTopLeftCorner(Canvas canvas, Paint paint, int w, int h, int cornerRadius)
    {
        float diameter = cornerRadius * 2;

        // Each corner path runs along the two edges meeting at the corner, then along a quarter of
        // the circle inscribed in a square twice the radius wide, and closes, enclosing only the
        // sliver outside the arc; a DST_OUT paint clears that sliver.
        Path path = new Path();
        path.moveTo(0, cornerRadius);
        path.lineTo(0, 0);
        path.lineTo(cornerRadius, 0);

        // From the oval's top, (radius, 0), sweeping counterclockwise to its left side, (0,
        // radius), where close returns to the start.
        path.arcTo(new RectF(0, 0, diameter, diameter), -90, -90);
        path.close();

        canvas.drawPath(path, paint);
    }

    protected void drawTopRightCorner(Canvas canvas, Paint paint, int w, int h, int cornerRadius)
    {
        float diameter = cornerRadius * 2;

        Path path = new Path();
        path.moveTo(w, cornerRadius);
        path.lineTo(w, 0);
        path.lineTo(w - cornerRadius, 0);

        // From the oval's top, (w - radius, 0), clockwise to its right side, (w, radius).
        path.arcTo(new RectF(w - diameter, 0, w, diameter), -90, 90);
        path.close();

        canvas.drawPath(path, paint);
    }

    protected void drawBottomLeftCorner(Canvas canvas, Paint paint, int w, int h, int cornerRadius)
    {
        float diameter = cornerRadius * 2;

        Path path = new Path();
        path.moveTo(0, h - cornerRadius);
        path.lineTo(0, h);
        path.lineTo(cornerRadius, h);

        // From the oval's bottom, (radius, h), clockwise to its left side, (0, h - radius).
        path.arcTo(new RectF(0, h - diameter, diameter, h), 90, 90);
        path.close();

        canvas.drawPath(path, paint);
    }

    protected void drawBottomRightCorner(Canvas canvas, Paint paint, int w, int h, int cornerRadius)
    {
        float diameter = cornerRadius * 2;

        Path path = new Path();
        path.moveTo(w - cornerRadius, h);
        path.lineTo(w, h);
        path.lineTo(w, h - cornerRadius);

        // From the oval's right side, (w, h - radius), clockwise to its bottom, (w - radius, h).
        path.arcTo(new RectF(w - diameter, h - diameter, w, h), 0, 90);
        path.close();

        canvas.drawPath(path, paint);
    }
    
    @Override
    public int drawCells(Paint paint, Canvas canvas) {
        if (callback != null)
            callback.onDrawStart();
        
        HashMap<Integer, Rect> locationMap = template.getCellLocationMap();
        int corner = template.getCellRound();
        
        int count = 0;
        // Cells are taken in index order, so path i goes to cell i.
        for (int i = 0; i < paths.size(); i++) {
            FlipImageView cell = (FlipImageView)template.getCell(i);
            Rect rect = cell.getDstRect();
            Rect temp = locationMap.get(i);
            String path = paths.get(i);
            BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(path);
            
            Rect scaledDstRect = new Rect(rect);
            scaledDstRect.left = scaledDstRect.left * config.width / config.baseWidth;
            scaledDstRect.right = scaledDstRect.right * config.width / config.baseWidth;
            scaledDstRect.top = scaledDstRect.top * config.height / config.baseHeight;
            scaledDstRect.bottom = scaledDstRect.bottom * config.height / config.baseHeight;
            
            // Horizontal placement ignores the stored x: width 1200 and scaled width 1000 give
            // left 100 and right 1100. Vertical edges are scaled from base height and shifted by
            // bounds.top.
            temp.left = (config.width - scaledDstRect.width()) / 2;
            temp.right = config.width - temp.left;
            temp.top = temp.top * config.height / config.baseHeight + config.bounds.top;
            temp.bottom = temp.bottom * config.height / config.baseHeight + config.bounds.top;
            
            Bitmap bmp = null;
            if (callback != null && imageSize != null) {
                bmp = callback.loadBitmap(path, imageSize, temp.width(), temp.height());
                boolean flipX = cell.isFlipX();
                boolean flipY = cell.isFlipY();
                
                // Flip codes passed to the engine: 3 for both axes, 2 for Y alone, 1 for X alone.
                if (flipY && flipX)
                    BitmapEngine.flip(bmp, 3);
                else if (flipY)
                    BitmapEngine.flip(bmp, 2);
                else if (flipX)
                    BitmapEngine.flip(bmp, 1);
            }
            
            if (bmp != null) {
                if (corner != 0) {
                    Bitmap roundedBmp = roundCorners(bmp, corner);
                    // The rounded copy is recycled right after drawing; the loaded bitmap is
                    // recycled at the loop's end either way.
                    engine.drawBitmap(roundedBmp, null, temp, 1);
                    BitmapHelper.recycleBitmap(roundedBmp);
                }
                else
                    engine.drawBitmap(bmp, null, temp, 1);
            }

            // Every path counts and fires onCellDrawn here, even when no bitmap was loaded.
            if (callback != null)
                callback.onCellDrawn();
            
            count++;
            
            BitmapHelper.recycleBitmap(bmp);
        }
        
        if (callback != null)
            callback.onDrawEnd();
        
        return count;
    }
    
    protected Bitmap roundCorners(Bitmap src, int cornerRadius)
    {
        Rect roundRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        Bitmap output = Bitmap.createBitmap(roundRect.width(),
                        roundRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // Corners are cleared on this copy; src is left for the caller to recycle.
        canvas.drawBitmap(src, null, roundRect, paint);

        int w = roundRect.width();
        int h = roundRect.height();
        // Caps the radius at half the shorter side: a 300x200 bitmap with radius 150 uses 100, and
        // a side under 2 pixels caps it to 0, leaving a plain copy.
        int shortEdgeHalf = (w < h ? w : h) / 2;
        if (cornerRadius > shortEdgeHalf)
            cornerRadius = shortEdgeHalf;
        
        if (cornerRadius != 0) {
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            drawTopLeftCorner(canvas, paint, w, h, cornerRadius);
            drawTopRightCorner(canvas, paint, w, h, cornerRadius);
            drawBottomLeftCorner(canvas, paint, w, h, cornerRadius);
            drawBottomRightCorner(canvas, paint, w, h, cornerRadius);
        }
        
        return output;
    }

    @Override
    public boolean saveImage(Bitmap bmp, String output, int quality)
    {
        // Success means saveFile returned 0; the engine is released either way, so drawCollage
        // must run again before another save.
        boolean result = engine.saveFile(output) == 0;
        engine.releaseEngine();
        return result;
    }
}

/*
 * Renders a collage: each image path is loaded, cropped to its cell's chosen region and given its
 * recorded flips and rotations. Inner cell edges are then pulled in by a scaled margin and, when
 * the template has a corner radius, the four corners are erased before the bitmap is drawn into
 * the inherited engine. drawCells computes all cell positions up front and then handles cells one
 * at a time, recycling each intermediate bitmap as soon as a newer one replaces it. The callback
 * supplies the bitmaps, so without it no cell is drawn. saveImage writes what the engine holds and
 * then releases the engine.
 */
package milero.activity.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import app.exif.ExifHelper;
import app.util.BitmapHelper;
import com.ui.collage.CollageBuilder;

import java.util.ArrayList;
import java.util.HashMap;

public class RoundCornerRenderer extends CollageDrawer {
    public RoundCornerRenderer(CanvasInfo config, PuzzleLayout template,
                               ArrayList<String> paths) {
        super(config, template, paths);
    }

    /**
     * Erases the area outside a quarter circle of radius round. The path runs from (0,round) to
     * the corner and on to (round,0), then the arc on the 2·round square returns counterclockwise
     * to (0,round), enclosing only the part beyond the curve. w and h are not needed for this
     * corner.
     */
    protected void drawTopLeftCorner(Canvas canvas, Paint paint, int w, int h, int round) {
        Path path = new Path();
        path.moveTo(0, 0 + round);
        path.lineTo(0, 0);
        path.lineTo(0 + round, 0);
        path.arcTo(new RectF(0, 0, 0 + 2 * round, 0
                + 2 * round), -90, -90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Mirror of the top-left case anchored at (w,h); the arc sweeps from 0° to 90° on the square
     * touching the bottom-right corner.
     */
    protected void drawBottomRightCorner(Canvas canvas, Paint paint, int w, int h, int round) {
        Path path = new Path();
        path.moveTo(0 + w - round, 0 + h);
        path.lineTo(0 + w, 0 + h);
        path.lineTo(0 + w, 0 + h - round);
        path.arcTo(new RectF(0 + w - 2 * round, 0 + h
                - 2 * round, 0 + w, 0 + h), 0, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Same shape at (w,0); the arc starts at -90° (the point on the top edge) and sweeps clockwise
     * to the point on the right edge.
     */
    protected void drawTopRightCorner(Canvas canvas, Paint paint, int w, int h, int round) {
        Path path = new Path();
        path.moveTo(0 + w, 0 + round);
        path.lineTo(0+ w, 0);
        path.lineTo(0 + w - round, 0);
        path.arcTo(new RectF(0+ w - 2 * round, 0, 0 + w, 0
                + 2 * round), -90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public int drawCells(Paint paint, Canvas outputBmpCanvas) {
        if (callback != null) {
            callback.onDrawStart();
        }
        //get size of template
        PuzzleTemplateView templateView = (PuzzleTemplateView) template;
        // A radius of 0 selects the plain drawing branch further down.
        int round = templateView.getCellRound();
        // Shallow copy: the map is new but its Rect objects are the template's own, which is why
        // each use below wraps them in new Rect(...).
        HashMap<Integer, Rect> locMap = new HashMap<>(template.getCellLocationMap());
        CollageBuilder.centerRects(new BitmapHelper.ImageSize(config.width, config.height), locMap);
        float margin = templateView.getMargin() * 1.0f;
        // Scales the template margin from the base width to the output width, e.g. margin 10 with
        // width 2000 and baseWidth 1000 gives 20; the float product is truncated to int.
        int gap = (int) (margin * config.width / config.baseWidth);
        //template rect
        Rect templateRect = new Rect();

        // Bounding box of all cells; the first cell sets every field.
        for (int i = 0; i < paths.size(); i++) {
            Rect r = new Rect(locMap.get(i));
            if (i == 0 || templateRect.left > r.left) {
                templateRect.left = r.left;
            }
            if (i == 0 || templateRect.top > r.top) {
                templateRect.top = r.top;
            }
            if (i == 0 || templateRect.right < r.right) {
                templateRect.right = r.right;
            }
            if (i == 0 || templateRect.bottom < r.bottom) {
                templateRect.bottom = r.bottom;
            }
        }
        int drawCount = 0;
        for (int i = 0; i < paths.size(); i++) {
            CollageCellView cellView = (CollageCellView) template.getCell(i);
            String path = paths.get(i);
            BitmapHelper.ImageSize rawImageSize = BitmapHelper.getImageSize(path);
            // Cells whose image size cannot be read are skipped and not counted.
            if (rawImageSize == null) {
                continue;
            }
            Rect dst = cellView.getDstRect();
            Rect cellRect = new Rect(locMap.get(i));
            // normalizedSize is the space that dst is measured in, as the scaling below shows; for
            // EXIF 90 or 270 its sides are swapped to match the upright image.
            BitmapHelper.ImageSize normalizedSize = SizeUtils.limitAspectRatio(rawImageSize);
            int degree = ExifHelper.getRotationDegrees(path);
            if (degree % 180 != 0) {
                // reverse destination when rotate 90 or 270
                normalizedSize = new BitmapHelper.ImageSize(normalizedSize.height, normalizedSize.width);
            }
            Bitmap originalBmp = null;
            if (callback != null) {
                int width = rawImageSize.width;
                int height = rawImageSize.height;
                // Asks for a smaller decode when either side exceeds the canvas. The image width
                // is fitted to a portrait canvas's width, or its height to a landscape or square
                // canvas's height. A 4000x3000 image on a 1080x1920 canvas asks for 1080x810; on
                // 1920x1080 it asks for 1440x1080.
                if (width > config.width || height > config.height) {
                    boolean isPortrait = config.width < config.height;
                    int rectEdge = isPortrait ? config.width : config.height;
                    if (isPortrait) {
                        height = rawImageSize.height * rectEdge / rawImageSize.width;
                        width = rectEdge;
                    } else {
                        width = rawImageSize.width * rectEdge / rawImageSize.height;
                        height = rectEdge;
                    }
                }
                originalBmp = callback.loadBitmap(path, rawImageSize, width, height);
            }
            if (originalBmp != null && !originalBmp.isRecycled() && normalizedSize != null) {
                // Maps dst from normalizedSize coordinates into the loaded bitmap's pixels,
                // multiplying before dividing to keep integer precision; left 400 with a 1080-wide
                // bitmap and a normalized width of 2160 becomes 200.
                Rect rect = new Rect(dst);
                rect.left = rect.left * originalBmp.getWidth() / normalizedSize.width;
                rect.right = rect.right * originalBmp.getWidth() / normalizedSize.width;
                rect.top = rect.top * originalBmp.getHeight() / normalizedSize.height;
                rect.bottom = rect.bottom * originalBmp.getHeight() / normalizedSize.height;
                Bitmap temp = BitmapHelper.cropRect(originalBmp, rect);
                // The old bitmap is recycled only when a different one came back; a null result
                // keeps drawing with the uncropped bitmap.
                if (temp != null && temp != originalBmp) {
                    originalBmp.recycle();
                    originalBmp = temp;
                }

                ArrayList<Float> rotateRecords = cellView.getRotateRecords();
                if (!rotateRecords.isEmpty()) {
                    // If rotation returns null, drawing continues with the unrotated crop.
                    temp = rotateBitmap(originalBmp, rotateRecords);

                    if (temp != null && temp != originalBmp) {
                        originalBmp.recycle();
                        originalBmp = temp;
                    }
                }
                // Only edges inside the collage bounds move inward, so outer edges stay flush with
                // it. With the numbers above, an inner edge moves by 20.
                if (cellRect.left > templateRect.left) {
                    cellRect.left += gap;
                }
                if (cellRect.top > templateRect.top) {
                    cellRect.top += gap;
                }
                if (cellRect.right < templateRect.right) {
                    cellRect.right -= gap;
                }
                if (cellRect.bottom < templateRect.bottom) {
                    cellRect.bottom -= gap;
                }

                if(round!=0) {
                    // Rounding happens at the cell's final size, so the radius is in output
                    // pixels.
                    Bitmap out = roundCorners(originalBmp, cellRect, round);
                    //draw into canvas
                    engine.drawBitmap(out, null, cellRect, 1);
                    // The rounded copy is freed right after drawing; originalBmp is freed at the
                    // end of the iteration.
                    BitmapHelper.recycleBitmap(out);
                }else{
                    Log.w(TAG, "src_bitmap:"+originalBmp.getWidth()+","+originalBmp.getHeight());
                    engine.drawBitmap(originalBmp, null, cellRect, 1);
                }
                if(callback!=null) {
                    callback.onCellDrawn();
                }
                drawCount++;
            }
            // Runs for every readable cell, drawn or not, and releases whichever bitmap is current
            // after cropping and rotation.
            BitmapHelper.recycleBitmap(originalBmp);
        }
        if(callback!=null) {
            callback.onDrawEnd();
        }
        // Counts only the cells actually drawn, so it can be below paths.size().
        return drawCount;
    }

    /**
     * Builds one matrix from the records in order: -1 flips horizontally, -2 flips vertically, and
     * any other value rotates by that many degrees, truncated (90.7 becomes 90). The post* calls
     * apply each step after the earlier ones. Returns null for a null source or when the
     * transformed copy runs out of memory.
     */
    private Bitmap rotateBitmap(Bitmap src, ArrayList<Float> rotateRecords) {
        if (src != null) {
            Matrix m = new Matrix();
            for (Float record : rotateRecords) {
                int degrees = (int) ((float) record);
                if (degrees == -1) {
                    m.postScale(-1, 1);
                } else if (degrees == -2) {
                    m.postScale(1, -1);
                } else {
                    m.postRotate(degrees);
                }
            }
            try {
                src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                return null;
            }
            return src;
        }
        return null;
    }

    protected Bitmap roundCorners(Bitmap bitmap, Rect rect, int bmpRoundCorner) {
        // The output has the cell's size and the source is stretched to fill it, so the corners
        // are cut in output pixels.
        Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, rect.width(), rect.height()), paint);
        //绘制圆角
        int w = rect.width();
        int h = rect.height();
        int min = w < h ? w : h;
        // The radius is capped at half the shorter side so opposite arcs cannot overlap; a 300x100
        // cell with radius 80 uses 50. Integer halving means a 1-pixel side gives 0, which skips
        // cutting.
        if (bmpRoundCorner > min / 2) {
            bmpRoundCorner = min / 2;
        }
        if (bmpRoundCorner != 0) {
            //cut the four corners
            Paint roundPaint = new Paint();
            roundPaint.setColor(Color.WHITE);
            roundPaint.setAntiAlias(true);
            // DST_OUT erases already drawn pixels wherever a corner path is filled, leaving
            // transparency. The paint colour only supplies coverage, and anti-aliasing softens the
            // curve. This must come after the bitmap is drawn.
            roundPaint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.DST_OUT));
            drawTopLeftCorner(canvas, roundPaint, w, h, bmpRoundCorner);
            drawTopRightCorner(canvas, roundPaint, w, h, bmpRoundCorner);
            drawBottomLeftCorner(canvas, roundPaint, w, h, bmpRoundCorner);
            drawBottomRightCorner(canvas, roundPaint, w, h, bmpRoundCorner);
        }
        return output;
    }

    /**
     * Same shape at (0,h); the arc starts at 90° (the point on the bottom edge) and sweeps to 180°
     * (the point on the left edge).
     */
    protected void drawBottomLeftCorner(Canvas canvas, Paint paint, int w, int h, int round) {
        Path path = new Path();
        path.moveTo(0, 0 + h - round);
        path.lineTo(0, 0 + h);
        path.lineTo(0 + round, 0 + h);
        path.arcTo(new RectF(0, 0 + h
                - 2 * round, 0 + 2 * round, 0 + h), 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean saveImage(Bitmap output, String imagePath, int quality){
        // Success means saveFile returned 0; output and quality are not used here.
        boolean success = engine.saveFile(imagePath)==0;
        // The engine is released whatever the result, so saving belongs after all drawing.
        engine.releaseEngine();
        return success;
    }
}

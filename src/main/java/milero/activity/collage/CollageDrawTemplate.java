/*
 * Draws a template collage into the inherited engine, one image per cell, and then saves it.
 * drawGrid first finds the outer bounds of all cells. For each image it asks drawListener for a
 * scaled bitmap, crops it to the cell's chosen region and applies the cell's rotate and flip
 * records. It then pulls inner edges in by the margin, rounds the corners if needed and draws the
 * result. drawListener hears when drawing starts, after each drawn cell, and when it ends.
 */
package milero.activity.collage;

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

import com.torvavio.ExifHelper;
import com.ui.collage.FrameTool;
import com.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 模板
 *
 */
public class CollageDrawTemplate extends CollageDrawBase {


    public CollageDrawTemplate(CollageFrameInfo info, PuzzleBase puzzleView, ArrayList<String> stringArrayList) {
        super(info, puzzleView, stringArrayList);
    }

    /**
     * Returns the number of images drawn. A cell is skipped when its file size can't be read or no
     * usable bitmap is obtained. With no drawListener no bitmap is ever fetched, so the result is
     * 0.
     */
    @Override
    public int drawGrid(Paint paint, Canvas canvas) throws OutOfMemoryError {
        if (null != drawListener) drawListener.drawStart();
        // The cell rects go into a new map, and correctionLocation receives that map along with
        // the full output size rather than the view's own map object.
        HashMap<Integer, Rect> srcMap = new HashMap(puzzleView.getCellLocationMap());
        FrameTool.correctionLocation(new BitmapHelper.Size(frameInfo.frameWidth, frameInfo.frameHeight), srcMap);
        int drawn = 0;
        Bitmap src_bitmap = null;
        PuzzleTemplate puzzleTemplate = (PuzzleTemplate) puzzleView;
        // Converts the margin from on-screen pixels to output pixels by the width ratio, truncated
        // to int; e.g. margin 6 with frameWidth 1500 and frameWidthShow 500 gives 18.
        int halfMargin = (int) (1.0f * puzzleTemplate.getMargin() * frameInfo.frameWidth / frameInfo.frameWidthShow);
        int round = puzzleTemplate.getCellRound();

        // 计算所有格子的外边界
        Rect boundsRect = new Rect();
        // Outer bounds of all cells. The first cell sets every field; later cells widen them.
        for (int i = 0; i < images.size(); i++) {
            Rect draw_rect = new Rect(srcMap.get(i));
            if (i == 0 || boundsRect.left > draw_rect.left) {
                boundsRect.left = draw_rect.left;
            }
            if (i == 0 || boundsRect.top > draw_rect.top) {
                boundsRect.top = draw_rect.top;
            }
            if (i == 0 || boundsRect.right < draw_rect.right) {
                boundsRect.right = draw_rect.right;
            }
            if (i == 0 || boundsRect.bottom < draw_rect.bottom) {
                boundsRect.bottom = draw_rect.bottom;
            }
        }

        for (int i = 0; i < images.size(); i++) {
            final int view_num = i;
            CollageCellTemplate cellview = ((CollageCellTemplate) puzzleView.getCellView(view_num));
            Rect dst_rect, src_rect;

            String fileName = images.get(view_num);
            // Size read from the file; null means it could not be read, and the cell is skipped
            // without any listener callback.
            BitmapHelper.Size src_rect_cell = BitmapHelper.getImageSize(fileName);
            if (src_rect_cell == null) {
                continue;
            }
            // 源图片中截取的区域
            src_rect = cellview.getDstRect();
            // 绘制的位置
            dst_rect = new Rect(srcMap.get(view_num));

            src_rect_cell = PuzzleCommon.getRealSize(src_rect_cell);
            int rotate = ExifHelper.getOrientationValue(fileName);
            // When the EXIF rotation is not a multiple of 180, width and height swap so the size
            // matches the upright image; e.g. 4000x3000 with 90 becomes 3000x4000.
            if (rotate % 180 != 0) {
                src_rect_cell = new BitmapHelper.Size(src_rect_cell.height, src_rect_cell.width);
            }

            if (drawListener != null) {
                BitmapHelper.Size bitmapSize = BitmapHelper.getImageSize(fileName);

                int scale_width, scale_height;
                // Requested decode size: an image that fits the frame on both sides keeps its
                // size. Otherwise the frame's shorter side fixes one dimension and the aspect
                // ratio sets the other. E.g. frame 1080x1920 and image 4000x3000 give 1080x810,
                // while frame 1920x1080 gives 1440x1080.
                if (bitmapSize.width <= frameInfo.frameWidth && bitmapSize.height <= frameInfo.frameHeight) {
                    scale_width = bitmapSize.width;
                    scale_height = bitmapSize.height;
                } else {
                    boolean isPortrait = frameInfo.frameWidth < frameInfo.frameHeight;
                    int size = isPortrait ? frameInfo.frameWidth : frameInfo.frameHeight;
                    //根据size 拿到 与图片压缩尺寸
                    if (isPortrait) {
                        scale_width = size;
                        scale_height = bitmapSize.height * size / bitmapSize.width;
                    } else {
                        scale_height = size;
                        scale_width = bitmapSize.width * size / bitmapSize.height;
                    }
                }
                src_bitmap = drawListener.getBitmap(fileName, bitmapSize, scale_width, scale_height);
            }

            // src_bitmap is reset here so the next cell starts from null.
            if (src_bitmap == null || src_bitmap.isRecycled() || src_rect_cell == null) {
                BitmapHelper.recycle(src_bitmap);
                src_bitmap = null;
                continue;
            }

            // Scales the crop rect from src_rect_cell's coordinate space to the decoded bitmap's
            // pixels; e.g. left 300 with cell width 3000 and bitmap width 1000 becomes 100.
            Rect mSection = new Rect(src_rect);
            mSection.left = mSection.left * src_bitmap.getWidth() / src_rect_cell.width;
            mSection.right = mSection.right * src_bitmap.getWidth() / src_rect_cell.width;
            mSection.top = mSection.top * src_bitmap.getHeight() / src_rect_cell.height;
            mSection.bottom = mSection.bottom * src_bitmap.getHeight() / src_rect_cell.height;
            Bitmap temp = BitmapHelper.cropBitmap(src_bitmap, mSection);

            // The old bitmap is recycled only when cropping returned a different bitmap; a null
            // result leaves the uncropped bitmap in use.
            if (temp != null && temp != src_bitmap) {
                src_bitmap.recycle();
                src_bitmap = temp;
            }

            //图片旋转
            ArrayList<Float> rotateRecords = cellview.getRotateRecords();
            if (!rotateRecords.isEmpty()) {
                // Rotate and flip records act on the cropped bitmap; a null result keeps the
                // cropped one.
                temp = getRotateBmp(src_bitmap, rotateRecords);

                if (temp != null && temp != src_bitmap) {
                    src_bitmap.recycle();
                    src_bitmap = temp;
                }
            }

            // Only inner edges, those not on the outer bounds, move inward to leave gaps; outer
            // edges stay flush with the frame. E.g. frameWidth 2000, frameWidthShow 1000,
            // halfMargin 20 moves an edge by 20.
            dst_rect.left = dst_rect.left > boundsRect.left ? dst_rect.left + halfMargin : dst_rect.left;
            dst_rect.top = dst_rect.top > boundsRect.top ? dst_rect.top + halfMargin : dst_rect.top;
            dst_rect.right = dst_rect.right < boundsRect.right ? dst_rect.right - halfMargin : dst_rect.right;
            dst_rect.bottom = dst_rect.bottom < boundsRect.bottom ? dst_rect.bottom - halfMargin : dst_rect.bottom;

            // 圆角
            if (round != 0) {
                // Draws a new dst_rect-sized copy with transparent corners, which is recycled
                // right after drawing.
                Bitmap tpBitmap = getRoundBmp(src_bitmap, dst_rect, round);
                engine.drawBitmap(tpBitmap, null, dst_rect, 1);
                BitmapHelper.recycle(tpBitmap);
            } else {
                Log.w(TAG, "src_bitmap:" + src_bitmap.getWidth() + "," + src_bitmap.getHeight());
                engine.drawBitmap(src_bitmap, null, dst_rect, 1);
            }

            if (null != drawListener) drawListener.drawThread();
            drawn++;

            // The per-cell bitmap is recycled and cleared after drawing so none carries into the
            // next cell.
            BitmapHelper.recycle(src_bitmap);
            src_bitmap = null;


        }

        if (null != drawListener) drawListener.drawFinish();
        return drawn;
    }

    /**
     * Composes the records in list order with post operations, so each later record acts on top of
     * the earlier ones; angles are truncated to int degrees, e.g. 90.7 becomes 90. Returns null
     * when src_bitmap is null or the new bitmap can't be allocated.
     */
    private Bitmap getRotateBmp(Bitmap src_bitmap, ArrayList<Float> rotateRecords) {
        Bitmap bitmap_rotate = null;
        if (src_bitmap != null) {
            Matrix matrix = new Matrix();
            for (float rotate : rotateRecords) {
                int rotate_int = (int) rotate;
                // -1 水平翻转, -2 垂直翻转, 其余为旋转角度
                if (rotate_int == -1) {
                    matrix.postScale(-1, 1);
                } else if (rotate_int == -2) {
                    matrix.postScale(1, -1);
                } else {
                    matrix.postRotate(rotate_int);
                }
            }
            try {
                bitmap_rotate = Bitmap.createBitmap(src_bitmap, 0, 0, src_bitmap.getWidth(), src_bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }
        return bitmap_rotate;
    }

    /*
     * 画模板的圆角图片
     */
    protected Bitmap getRoundBmp(Bitmap src_bitmap, Rect dst_rect, int round) {
        // Scales src_bitmap to fill a new ARGB_8888 bitmap of the cell's size, then erases each
        // corner outside a quarter circle of radius round. round is capped at half the shorter
        // side, e.g. 300x200 with round 150 uses 100.
        Bitmap output = Bitmap.createBitmap(dst_rect.width(), dst_rect.height(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint bitmapPaint = new Paint();
        Rect srcRect = new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight());
        Rect dstRec = new Rect(0, 0, dst_rect.width(), dst_rect.height());
        canvas.drawBitmap(src_bitmap, srcRect, dstRec, bitmapPaint);

        int width = dst_rect.width();
        int height = dst_rect.height();

        int min_width = (width < height) ? width : height;

        if (round > min_width / 2)
            round = min_width / 2;

        if (round != 0) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            // DST_OUT clears the output wherever the opaque paint covers it, so each filled corner
            // path becomes transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            drawLeftUp(canvas, paint, width, height, round);
            drawRightUp(canvas, paint, width, height, round);
            drawLeftDown(canvas, paint, width, height, round);
            drawRightDown(canvas, paint, width, height, round);
        }
        return output;
    }

    /**
     * Each corner path runs from one edge point to the corner and on to the other edge point, then
     * back along the quarter arc of radius round, and closes. Filling it removes the area between
     * the corner and the arc. Here the arc goes from the top (-90) sweeping 90 degrees
     * counter-clockwise to the left.
     */
    protected void drawLeftUp(Canvas canvas, Paint paint, int width, int height, int round) {
        Path path = new Path();
        path.moveTo(0, round);
        path.lineTo(0, 0);
        path.lineTo(round, 0);
        RectF oval = new RectF(0, 0, round * 2, round * 2);
        path.arcTo(oval, -90, -90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Lower left: the arc goes from the bottom (90) sweeping 90 degrees clockwise to the left.
     */
    protected void drawLeftDown(Canvas canvas, Paint paint, int width, int height, int round) {
        Path path = new Path();
        path.moveTo(0, height - round);
        path.lineTo(0, height);
        path.lineTo(round, height);
        RectF oval = new RectF(0, height - round * 2, round * 2, height);
        path.arcTo(oval, 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Upper right: the arc goes from the top (-90) sweeping 90 degrees clockwise to the right
     * edge.
     */
    protected void drawRightUp(Canvas canvas, Paint paint, int width, int height, int round) {
        Path path = new Path();
        path.moveTo(width, round);
        path.lineTo(width, 0);
        path.lineTo(width - round, 0);
        RectF oval = new RectF(width - round * 2, 0, width, round * 2 + 0);
        path.arcTo(oval, -90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Lower right: the arc goes from the right edge (0) sweeping 90 degrees clockwise to the
     * bottom.
     */
    protected void drawRightDown(Canvas canvas, Paint paint, int width, int height, int round) {
        Path path = new Path();
        path.moveTo(width - round, height);
        path.lineTo(width, height);
        path.lineTo(width, height - round);
        RectF oval = new RectF(width - round * 2, height - round * 2, width, height);
        path.arcTo(oval, 0, 90);
        path.close();
        canvas.drawPath(path, paint);
    }



    /**
     * Returns true only when the engine's saveFile reports 0; the engine is released after either
     * outcome.
     */
    @Override
    public boolean saveFile(Bitmap bitmap, String dicImg, int quality) {
        int resultResult = engine.saveFile(dicImg);
        boolean result = resultResult == 0;
        engine.release();
        return result;
    }
}

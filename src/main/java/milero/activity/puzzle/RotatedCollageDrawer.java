/*
 * Draws each photo of a rotatable-cell layout straight onto a supplied canvas in the layout's draw
 * order, so later cells cover earlier ones. For each cell it loads the photo, scales it to the
 * cell's output size, rotates it by the cell's angle and centres the larger rotated bitmap on the
 * cell. Cell positions are first shifted so the layout sits centred in the base size, then scaled
 * from base size to output size. It returns how many cells were drawn.
 */
package milero.activity.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.exif.ExifHelper;
import app.util.BitmapHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RotatedCollageDrawer extends CollageDrawer {

    public RotatedCollageDrawer(CanvasInfo config, PuzzleLayout template, ArrayList<String> paths)
    {
        super(config, template, paths);
    }
    
    @Override
    public int drawCells(Paint paint, Canvas canvas) {
        if (callback != null)
            callback.onDrawStart();

        HashMap<Integer, Rect> dstLocs = template.getCellLocationMap();

        // Every cell is clipped to config.bounds.
        canvas.clipRect(config.bounds);
        
        int count = 0;
        for (int i = 0; i < paths.size(); i++) {
            // The draw order holds Floats, unboxed and cast to pick the cell; paths are indexed by
            // that order, not by i.
            int order = (int)(float)(((DrawOrderCollage)template).getDrawOrder().get(i));
            Rect rect = template.getCell(order).getDstRect();
            Rect temp = new Rect(dstLocs.get(order));
            String path = paths.get(order);
            BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(path);

            Bitmap bmp = null;
            if (callback != null) {
                int reqWidth = temp.width();
                int reqHeight = temp.height();
                // Photos with a 90 or 270 EXIF rotation get their requested width and height
                // swapped.
                if (ExifHelper.getRotationDegrees(path) % 180 != 0) {
                    reqWidth = temp.height();
                    reqHeight = temp.width();
                }
                bmp = callback.loadBitmap(path, imageSize, reqWidth, reqHeight);
            }
            
            // Such cells are skipped without onCellDrawn and without counting.
            if (bmp == null || bmp.isRecycled() || imageSize == null) {
                BitmapHelper.recycleBitmap(bmp);
                continue;
            }

            Rect scaledDstRect = new Rect(rect);

            // Centres the layout in the base size: base width 1080 and layout width 1000 give an
            // offset of 40.
            int xOffset = (config.baseWidth - template.getWidth()) / 2;
            int yOffset = (config.baseHeight - template.getHeight()) / 2;
            temp.left += xOffset;
            temp.top += yOffset;
            temp.right += xOffset;
            temp.bottom += yOffset;

            scaledDstRect.left = scaledDstRect.left * config.width / config.baseWidth;
            scaledDstRect.top = scaledDstRect.top * config.height / config.baseHeight;
            scaledDstRect.right = scaledDstRect.right * config.width / config.baseWidth;
            scaledDstRect.bottom = scaledDstRect.bottom * config.height / config.baseHeight;

            Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, scaledDstRect.width(), scaledDstRect.height(), true);
            // createScaledBitmap can return its input when the size already matches, so the source
            // is recycled only when a new bitmap came back.
            if (scaledBmp != null && scaledBmp != bmp) {
                bmp.recycle();
                bmp = scaledBmp;
            }

            // Integer scaling from base to output: output width 2160 and base 1080 turn a left of
            // 140 into 280.
            temp.left = temp.left * config.width / config.baseWidth;
            temp.top = temp.top * config.height / config.baseHeight;
            temp.right = temp.right * config.width / config.baseWidth;
            temp.bottom = temp.bottom * config.height / config.baseHeight;

            int angle = ((RotatableImageCell)template.getCell(order)).getAngle();
            // Negative angles are brought into 0..359, so -30 becomes 330.
            if (angle < 0)
                angle += 360;
            if (angle % 360 != 0) {
                Bitmap rotatedBmp = BitmapHelper.rotateAndFlip(bmp, angle % 360, 0);

                if (rotatedBmp != null && rotatedBmp != bmp) {
                    bmp.recycle();
                    bmp = rotatedBmp;
                }
            }

            drawRotatedBitmap(canvas, paint, bmp, scaledDstRect, temp);

            if (callback != null)
                callback.onCellDrawn();

            count++;

            BitmapHelper.recycleBitmap(bmp);
        }

        if (callback != null)
            callback.onDrawEnd();

        return count;
    }

    private void drawRotatedBitmap(Canvas canvas, Paint paint, Bitmap bitmap, Rect borderRect, Rect dstRect)
    {
        if (bitmap != null && dstRect != null) {
            Matrix matrix = new Matrix();
            // The rotated bitmap is larger than the cell, so it is centred on the cell's middle:
            // left 280, cell width 400 and bitmap width 500 give x = 280 + 200 - 250 = 230;
            // integer division drops half pixels.
            matrix.preTranslate(dstRect.left + borderRect.width() / 2 - bitmap.getWidth() / 2,
                    dstRect.top +  borderRect.height() / 2 - bitmap.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}

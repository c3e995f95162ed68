/*
 * Renders freely placed, rotated cells onto a canvas clipped to the frame's draw rectangle.
 * drawGrid walks the puzzle's draw order, fetches each bitmap through the listener and scales it
 * to the cell's output size. It then shifts and scales the cell's position from view coordinates
 * to output coordinates, rotates the bitmap by the cell's angle, and hands it to drawFreedomImage,
 * which places it by its centre.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torvavio.ExifHelper;
import com.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageDrawFreedom extends CollageDrawBase{

	public CollageDrawFreedom(CollageFrameInfo frameInfo,PuzzleBase puzzleView,ArrayList<String> images){
		super(frameInfo,puzzleView,images);	
	}
	
	@Override
	public int drawGrid(Paint paint, Canvas canvas) throws OutOfMemoryError {
		if(drawListener!=null)drawListener.drawStart();
		
		int count = 0;
		Bitmap src_bitmap = null;
		int position;
		String image_path;
		Rect rect,src_rect,dst_rect;
		HashMap<Integer,Rect> cellSizeMap = puzzleView.getCellLocationMap();
		canvas.clipRect(frameInfo.drawRect);
		for (int i = 0; i < images.size(); i++) {
			
			// Positions come from the draw order as Floats, so later entries are painted over
			// earlier ones.
			position=(int)((Float)((PuzzleFreedom)puzzleView).getDrawOrder().get(i)).floatValue();
			
			src_rect = puzzleView.getCellView(position).getDstRect();
			dst_rect = new Rect(cellSizeMap.get(position));
			
			image_path = images.get(position);
			
			BitmapHelper.Size imageSize = BitmapHelper.getImageSize(image_path);
			if(drawListener!=null) {
				int width = dst_rect.width();
				int height = dst_rect.height();
				int angle = ExifHelper.getOrientationValue(image_path);
				// For an EXIF orientation that is not a multiple of 180, such as 90 or 270, the
				// requested width and height are swapped.
				if(angle%180!=0){
					width = dst_rect.height();
					height = dst_rect.width();
				}
				src_bitmap = drawListener.getBitmap(image_path, imageSize, width, height);
			}
			
			
			/** draw image */
			if(src_bitmap!=null&&!src_bitmap.isRecycled()&&imageSize!=null){
				
		        //同比例映射到解析度高的照片上
				rect = new Rect(src_rect);
				// The offsets centre the puzzle view inside the shown frame; a shown width of 720
				// and a view width of 600 shift x by 60.
				int currentOffsetW = (frameInfo.frameWidthShow-puzzleView.getWidth())/2;
				int currentOffsetH = (frameInfo.frameHeightShow-puzzleView.getHeight())/2;
				
				dst_rect.left = dst_rect.left+currentOffsetW;
				dst_rect.top = dst_rect.top+currentOffsetH;
				dst_rect.right = dst_rect.right+currentOffsetW;
				dst_rect.bottom = dst_rect.bottom+currentOffsetH;
				
				rect.left = (int)(rect.left*frameInfo.frameWidth/frameInfo.frameWidthShow);
				rect.top = (int)(rect.top*frameInfo.frameHeight/frameInfo.frameHeightShow);
			    rect.right = (int)(rect.right*frameInfo.frameWidth/frameInfo.frameWidthShow);
			    rect.bottom = (int)(rect.bottom*frameInfo.frameHeight/frameInfo.frameHeightShow);

				// The cell's rect is already scaled to output size, and the bitmap is resized to
				// match; the original is recycled only when a different bitmap comes back.
				Bitmap bmp = Bitmap.createScaledBitmap(src_bitmap,rect.width(),rect.height(),true);
				if(bmp!=null&&bmp!=src_bitmap){
					src_bitmap.recycle();
					src_bitmap = bmp;
				}
				
		        //坐标映射
		        int l,t,r,b;
		        l = dst_rect.left*frameInfo.frameWidth/frameInfo.frameWidthShow;
		        t = dst_rect.top*frameInfo.frameHeight/frameInfo.frameHeightShow;
			    r = dst_rect.right*frameInfo.frameWidth/frameInfo.frameWidthShow; 
			    b = dst_rect.bottom*frameInfo.frameHeight/frameInfo.frameHeightShow;
				dst_rect.left = l;
				dst_rect.top = t;
				dst_rect.right = r;
				dst_rect.bottom = b;
				
				//return image to initial angle
				int angle = ((CollageCellFreedom)puzzleView.getCellView(position)).getAngle();
				// Negative angles gain 360 once, so -90 becomes 270 before the modulo.
				if(angle < 0){
					angle = 360 + angle;
				}
				angle = angle % 360;

				if(angle!=0){
					//旋轉
					Bitmap bitmap = BitmapHelper.createBitmapRS(src_bitmap, angle, 0);
					if(bitmap!=null&&bitmap!=src_bitmap){
						src_bitmap.recycle();
						src_bitmap = bitmap;
					}
				}
				
				drawFreedomImage(canvas,paint,src_bitmap,rect,dst_rect);
			
				if(drawListener!=null)drawListener.drawThread();
			
				// count grows only for images actually drawn.
				count++;
			}
			BitmapHelper.recycle(src_bitmap);
			src_bitmap = null;
			
		}
		
		if(drawListener!=null)drawListener.drawFinish();
		
		return count;
	}
	
	private void drawFreedomImage(Canvas canvas, Paint paint, Bitmap srcBitmap,Rect srcRect,Rect dstRect) {
		if (srcBitmap == null||dstRect == null)return;

		Matrix matrix = new Matrix();
		// Centres the bitmap on the cell, since rotation can grow the bitmap: a left of 100, a
		// cell width of 400 and a bitmap width of 500 give x = 50.
		float cX = dstRect.left + srcRect.width()/2 - srcBitmap.getWidth()/2;
		float cY = dstRect.top + srcRect.height()/2 - srcBitmap.getHeight()/2;
		matrix.preTranslate(cX, cY);
		
		canvas.drawBitmap(srcBitmap, matrix, paint);
	}
	
}

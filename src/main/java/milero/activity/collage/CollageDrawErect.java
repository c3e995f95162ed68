/*
 * Renders cells whose images are centred horizontally on the output. drawBackground rescales the
 * frame and its draw rectangle to fit the output and mask bitmaps, then lets the base create the
 * engine. drawGrid maps each cell from display size to output size, fetches and flips its bitmap
 * through the listener, rounds its corners when the puzzle view asks for it, and draws it onto the
 * engine. saveFile writes the engine's result and releases it, so it must come after drawGrid.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rensabex.BitmapEngine;
import com.ui.collage.FrameTool;
import com.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageDrawErect extends CollageDrawBase {
	
	private int srcWidth,srcHeight;
	
	public CollageDrawErect(CollageFrameInfo frameInfo,PuzzleBase puzzleView,ArrayList<String> images){
		super(frameInfo,puzzleView,images);	
	}
	
	@Override
	public Canvas drawBackground(Bitmap outBitmap, Bitmap maskBitmap, int mainColor) {
		// srcWidth and srcHeight keep the old size so drawRect can be scaled by the new size over
		// the old one; multiplying before dividing, a left of 100 becomes 50 when the width goes
		// from 1000 to 500.
		if (outBitmap != null && maskBitmap != null) {
			srcWidth = frameInfo.frameWidth;
			srcHeight = frameInfo.frameHeight;
			BitmapHelper.Size newSize = FrameTool.getNewSize(srcWidth, srcHeight,
					outBitmap.getWidth(), outBitmap.getHeight(),
					maskBitmap.getWidth(), maskBitmap.getHeight());
			frameInfo.frameWidth = newSize.width;
			frameInfo.frameHeight = newSize.height;
			// drawRect
			frameInfo.drawRect.left = frameInfo.drawRect.left * newSize.width/ srcWidth;
			frameInfo.drawRect.top = frameInfo.drawRect.top * newSize.height/ srcHeight;
			frameInfo.drawRect.right = frameInfo.drawRect.right* newSize.width / srcWidth;
			frameInfo.drawRect.bottom = frameInfo.drawRect.bottom* newSize.height / srcHeight;
		}
		return super.drawBackground(outBitmap, maskBitmap, mainColor);
	}
	
	@Override
	public int drawGrid(Paint paint, Canvas canvas) throws OutOfMemoryError {
		
		if(drawListener!=null)drawListener.drawStart();
		
		int count = 0;
		Bitmap src_bitmap = null;
		Rect dst_rect;		
		// dst_rect is a copy of the Rect stored in this map, so the map's entries stay unchanged.
		HashMap<Integer,Rect> cellSizeMap = puzzleView.getCellLocationMap();
		
		// round corner
		int round = puzzleView.getCellRound();	

		// draw images
		for (int i = 0; i < images.size(); i++) {

			int position = i;
			CollageCellErect cellView = (CollageCellErect)puzzleView.getCellView(position);
			Rect src_rect = cellView.getDstRect();
			dst_rect = new Rect(cellSizeMap.get(position));
			
			String image_path = images.get(position);
			BitmapHelper.Size size = BitmapHelper.getImageSize(image_path);
			
		    //同比例映射到解析度高的照片上
			Rect mRect = new Rect(src_rect);
		    // This scales the cell from display resolution to output resolution; only its width is
		    // used below.
		    mRect.left = (mRect.left * frameInfo.frameWidth / frameInfo.frameWidthShow);
		    mRect.right = (mRect.right * frameInfo.frameWidth / frameInfo.frameWidthShow); 
		    mRect.top = (mRect.top * frameInfo.frameHeight / frameInfo.frameHeightShow); 
		    mRect.bottom = (mRect.bottom * frameInfo.frameHeight / frameInfo.frameHeightShow);
		    
		    // This centres the image horizontally: with frameWidth 1200, frameWidthShow 600 and a
		    // 400-wide cell, mRect is 800 wide, the offset is 200, and the image spans 200 to
		    // 1000.
		    int offest = (frameInfo.frameWidth - mRect.width()) / 2;   
		    dst_rect.left = offest;
			dst_rect.right = frameInfo.frameWidth - offest;
			// Vertical bounds come from the cell map scaled to output height, then shifted by the
			// draw rectangle's top; a top of 100 with heights 1600 and 800 gives 200 plus
			// drawRect.top.
			dst_rect.top = (dst_rect.top * frameInfo.frameHeight / frameInfo.frameHeightShow) + frameInfo.drawRect.top;
			dst_rect.bottom = (dst_rect.bottom * frameInfo.frameHeight / frameInfo.frameHeightShow) + frameInfo.drawRect.top;
		    
			if(drawListener!=null&&size!=null){
				int gridWidth = dst_rect.width();
				int gridHeight = dst_rect.height();
				src_bitmap = drawListener.getBitmap(image_path, size, gridWidth, gridHeight);
				boolean isScaleH = cellView.isScaleH();
				boolean isScaleV = cellView.isScaleV();
				
				/** flip*/
				if(isScaleV&&isScaleH){
					BitmapEngine.flip(src_bitmap, 3);
				}else if(isScaleV){
					BitmapEngine.flip(src_bitmap, 2);
				}else if(isScaleH){
					BitmapEngine.flip(src_bitmap, 1);
				}
			}
			
		  //draw
			if(src_bitmap!=null){
				Bitmap draw_bitmap;
				if(round!=0){
					draw_bitmap = getRoundBmp(src_bitmap, round);
					// The rounded copy is a separate bitmap, so it is recycled right after
					// drawing, while src_bitmap is recycled at the end of the iteration.
					engine.drawBitmap(draw_bitmap, null, dst_rect, 1);
					BitmapHelper.recycle(draw_bitmap);
				}else{
					engine.drawBitmap(src_bitmap, null, dst_rect, 1);
				}
			}
		
			
			if(drawListener!=null)drawListener.drawThread();
			
			// count grows on every pass, including ones with no bitmap, so the result equals
			// images.size().
			count++;
			BitmapHelper.recycle(src_bitmap);
			src_bitmap = null;
		}

		if(drawListener!=null)drawListener.drawFinish();
		return count;
	}
	
	/**
	 * Copies the bitmap into a new ARGB_8888 bitmap, then erases each corner outside a quarter
	 * circle; the caller recycles the result.
	 */
	protected Bitmap getRoundBmp(Bitmap bitmap,int round) {
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(rect.width(),
				rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		Paint paint = new Paint();
		canvas.drawBitmap(bitmap, null, rect, paint);
		
		int width = rect.width();
		int height = rect.height();
		int l2 = width > height ? height : width;
		// The radius is capped at half the shorter side, so a 300x200 image with round 150 gets
		// 100.
		round = round > l2/2 ? l2/2 : round;
		if (round != 0) {
			Paint paint2 = new Paint();
			paint2.setColor(Color.WHITE);
			paint2.setAntiAlias(true);// 设置画笔的锯齿效果,true是去除
			// DST_OUT clears the destination pixels wherever the corner paths are drawn, leaving
			// those corners transparent.
			paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			drawLeftUp(canvas, paint2, width, height, round);
			drawRightUp(canvas, paint2, width, height, round);
			drawLeftDown(canvas, paint2, width, height, round);
			drawRightDown(canvas, paint2, width, height, round);
		}
		return output;
	}
	
	//画左上角
	protected void drawLeftUp(Canvas canvas,Paint paint2,int width,int height,int round){
		Path path = new Path();
		path.moveTo(0, round);
		path.lineTo(0, 0);
		path.lineTo(round, 0);
		RectF rectF = new RectF(0, 0, round * 2, round * 2);
		path.arcTo(rectF, -90, -90);
		path.close();
		canvas.drawPath(path, paint2);
	}

	//画左下角
	protected void drawLeftDown(Canvas canvas,Paint paint2,int width,int height,int round){
		Path path = new Path();
		path.moveTo(0, height - round);
		path.lineTo(0, height);
		path.lineTo(round, height);
		RectF rectF = new RectF(0, height - round * 2, round * 2, height);
		path.arcTo(rectF, 90, 90);
		path.close();
		canvas.drawPath(path, paint2);
	}

	//画右上角
	protected void drawRightUp(Canvas canvas,Paint paint2,int width,int height,int round){
		Path path = new Path();
		path.moveTo(width, round);
		path.lineTo(width, 0);
		path.lineTo(width - round, 0);
		RectF rectF = new RectF(width - round * 2, 0, width, 0 + round * 2);
		path.arcTo(rectF, -90, 90);
		path.close();
		canvas.drawPath(path, paint2);
	}

	//画右下角
	protected void drawRightDown(Canvas canvas,Paint paint2,int width,int height,int round){
		Path path = new Path();
		path.moveTo(width - round, height);
		path.lineTo(width, height);
		path.lineTo(width, height - round);
		RectF rectF = new RectF(width - round * 2, height - round * 2, width, height);
		path.arcTo(rectF, 0, 90);
		path.close();
		canvas.drawPath(path, paint2);
	}

	
	@Override
	public boolean saveFile(Bitmap imageBitmap, String savePath, int quality) {
		// This writes from the engine, where drawGrid drew, so imageBitmap and quality play no
		// part; a return of 0 counts as success, and the engine is released either way.
		boolean success = engine.saveFile(savePath) == 0;
		engine.release();
		return success;
	}
}

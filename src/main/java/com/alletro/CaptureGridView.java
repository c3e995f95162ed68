/*
 * Draws the dark masks of a camera capture overlay, so that only the area of the current shot
 * stays clear. onDraw reads the capture mode and grid settings from PrefsUtil on every draw. It
 * then sets the two mask rectangles topRect and bottomRect and paints them last. For "art" grid
 * types, drawArtGrid also paints extra triangles, quarters, circles or cross-shaped cutouts
 * straight onto the canvas before those two rectangles. The field num, set through setNum, chooses
 * which cell of the layout is being shot. All shapes share one Paint, so any transfer mode set on
 * it is reset to null before the rectangles are drawn.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import app.util.ApplicationUtils;
import app.util.PrefsUtil;

import com.camera.Size;

public class CaptureGridView extends View {
	
	/**
	 * In the side-strip layouts (the 2-column Size grids, art_8 and art_14), this holds the left
	 * strip and bottomRect holds the right strip.
	 */
	private Rect topRect;	//顶部遮挡矩形
	private Rect bottomRect;	//底部遮挡矩形
	private Paint paint;	//画笔
	/**
	 * Values not matched by a layout's switch fall into its default branch; in art_2 and art_11
	 * that branch masks the whole layout at once.
	 */
	private int num;	//当前格子序号
	
	public CaptureGridView(Context context) {
		super(context);
		// One fill Paint in the mask colour serves every rectangle, path and circle in this view.
		paint = new Paint();
		paint.setColor(0xff272b32);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * With refresh false the index is only stored and shows on the next redraw caused elsewhere.
	 */
	public void setNum(int num, boolean refresh){
		this.num = num;
		if(refresh){
			invalidate();
		}
	}
	
	public int getNum() {
		return num;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Settings are read inside onDraw, so a changed preference takes effect on the next
		// invalidate.
		int mode = PrefsUtil.getInt("capture_mode", 0);	//拍摄模式
		if(mode == 0){
			if (height > width) {
				// Portrait example 1080x1920: the top mask ends at 420 and the bottom one starts
				// at 1500, leaving a centred 1080 square.
				topRect = new Rect(0, 0, width, (height - width) / 2);
				bottomRect = new Rect(0, (height + width) / 2, width, height);
			} else {
				topRect = new Rect(0, 0, height, (width - height) / 2);
				bottomRect = new Rect(0, (height + width) / 2, height, width);
			}
			
		}else{
			String grid_model = PrefsUtil.getString("multi_grid_model", "4:3");	//网格模式，4:3 还是1:1
			if("1:1".equals(grid_model)){
				if (height > width) {
					topRect = new Rect(0, 0, width, (height - width) / 2);
					bottomRect = new Rect(0, (height + width) / 2, width, height);
				} else {
					topRect = new Rect(0, 0, height, (width - height) / 2);
					bottomRect = new Rect(0, (height + width) / 2, height, width);
				}
			}else{
				String grid_type = PrefsUtil.getString("multi_grid_type", "2x2");	//网格类型，2x2,1x2,2x3等，art_1,art_2等
				if(grid_type.contains("art")){	//艺术栅格
					drawArtGrid(canvas, width, height, grid_type);
				}else{
					Size size = new Size(grid_type);
					// Example with size.width 1, size.height 2 on 1080x1920: offset = (1920 - 540)
					// / 2 = 690, leaving a centred band 540 high.
					if(size.width == 1){	//上下遮挡
						int offset = (height - width / size.height) / 2;
						topRect = new Rect(0, 0, width, offset);
						bottomRect = new Rect(0, height - offset, width, height);
					}else{	//左右遮挡
						// Example with size.width 2 on 1080x1920: offset = (1080 - 960) / 2 = 60,
						// masking 60 px on the left and right.
						int offset = (width - height / size.width) / 2;
						topRect = new Rect(0, 0, offset, height);
						bottomRect = new Rect(width - offset, 0, width, height);
					}
				}
				
			}
		}
		
		// Drawn after drawArtGrid so the rectangles cover anything it painted outside the frame.
		canvas.drawRect(topRect, paint);
		canvas.drawRect(bottomRect, paint);
	}
	
	
	/*
	 * 绘制艺术栅格
	 * */
	private void drawArtGrid(Canvas canvas, int width, int height, String grid_type){
		Path path = new Path();	//路径，通过path绘制三角形
		// Height of the bands above and below the centred width-by-width square that most art
		// layouts use; 420 for 1080x1920.
		int offset = (height - width) / 2;	//上下遮挡区域高度
		if(grid_type.equals("art_1")){
			int w = width / 2;
			int offset2 = (width - w) / 2;	//左右两侧遮挡宽度
			switch (num) {
			case 0:
			case 2:
				// Cells 0 and 2 keep a full-width band of height w; on 1080x1920, w = 540 and
				// offset3 = 690.
				int offset3 = (height - w) / 2;
				topRect = new Rect(0, 0, width, offset3);
				bottomRect = new Rect(0, height - offset3, width, height);
				break;
			case 1:
			case 3:
				// Cells 1 and 3 first mask outside the square, then strips of offset2 = 270 per
				// side leave a 540x1080 column.
				canvas.drawRect(new Rect(0, 0, width, offset), paint);
				canvas.drawRect(new Rect(0, height - offset, width, height), paint);
				topRect = new Rect(0, offset, offset2, height - offset);
				bottomRect = new Rect(width - offset2, offset, width, height - offset);
				break;
			default:
				if (height > width) {
					topRect = new Rect(0, 0, width, (height - width) / 2);
					bottomRect = new Rect(0, (height + width) / 2, width, height);
				} else {
					topRect = new Rect(0, 0, height, (width - height) / 2);
					bottomRect = new Rect(0, (height + width) / 2, height, width);
				}
				break;
			}
		}else if(grid_type.equals("art_2")){
			// Triangle legs are 1.38 times half the width, e.g. 745 for width 1080, so they reach
			// past the square's midlines.
			int w = (int) (width * 1.38 / 2);
			
			switch (num) {
			case 0:
				// Cases 0 to 3 mask a triangle in the bottom-right, bottom-left, top-left and
				// top-right corner of the square, in that order.
				path.moveTo(width, height - w-offset);
				path.lineTo(width - w, height - offset);
				path.lineTo(width, height - offset);
				path.close();
				break;
			case 1:
				path.moveTo(0, height - w - offset);
				path.lineTo(w, height - offset);
				path.lineTo(0, height - offset);
				path.close();
				break;
			case 2:
				path.moveTo(0, offset);
				path.lineTo(w, offset);
				path.lineTo(0, w+offset);
				path.close();
				break;
			case 3:
				path.moveTo(width - w, offset);
				path.lineTo(width, offset);
				path.lineTo(width, w + offset);
				path.close();
				break;
			default://全部
				// Masks the four corner triangles between the midpoints of the square's edges and
				// the side midpoints, leaving a diamond.
				path.moveTo(0, offset);
				path.lineTo(width/2, offset);
				path.lineTo(0, height/2);
				path.close();
				canvas.drawPath(path, paint);
				path.reset();
				path.moveTo(0, height/2);
				path.lineTo(0, height - offset);
				path.lineTo(width/2, height - offset);
				path.close();
				canvas.drawPath(path, paint);
				path.reset();
				path.moveTo(width/2, height - offset);
				path.lineTo(width, height - offset);
				path.lineTo(width, height/2);
				path.close();
				canvas.drawPath(path, paint);
				path.reset();
				path.moveTo(width, height/2);
				path.lineTo(width, offset);
				path.lineTo(width/2, offset);
				// The fourth triangle is not drawn here; the drawPath after the switch paints it.
				path.close();
				break;
			}
			canvas.drawPath(path, paint);
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, height - offset, width, height);
		}else if(grid_type.equals("art_3")){
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_4")){
			int w;
			// w is the smaller of width/2 and height/3, so a 2w by 3w frame fits; on 1080x1920, w
			// = 540 and the top band is 150.
			if(width / 2 < height / 3){
				w = width / 2;
			}else{
				w = height / 3;
			}
			topRect = new Rect(0, 0, width, (height - w * 3) / 2);
			bottomRect = new Rect(0, (height + w * 3) / 2, width, height);
			
			// Side strips around the 2w-wide frame; with w = width/2 they have zero width.
			canvas.drawRect(new Rect(0, topRect.bottom, (width - w * 2) / 2, bottomRect.top), paint);
			canvas.drawRect(new Rect((w * 2 + width) / 2, topRect.bottom, width, bottomRect.top), paint);
		}else if(grid_type.equals("art_5")){
			int w;
			// Same as art_4 turned sideways: a 3w by 2w frame, e.g. w = 360 giving 1080x720 on
			// 1080x1920.
			if(width / 3 < height / 2){
				w = width / 3;
			}else{
				w = height / 2;
			}
			topRect = new Rect(0, 0, width, (height - w * 2) / 2);
			bottomRect = new Rect(0, (height + w * 2) / 2, width, height);
			
			canvas.drawRect(new Rect(0, topRect.bottom, (width - w * 3) / 2, bottomRect.top), paint);
			canvas.drawRect(new Rect((w * 3 + width) / 2, topRect.bottom, width, bottomRect.top), paint);
		}else if(grid_type.equals("art_6")){
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_7")){
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_8")){
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
			// Cells other than 0 and 1 use a portrait frame half the height wide, e.g. strips of
			// (1080 - 960) / 2 = 60.
			if(num != 0 && num != 1){
				int offset2 = (width - height / 2) / 2;
				topRect = new Rect(0, 0, offset2, height);
				bottomRect = new Rect(width - offset2, 0, width, height);
			}
		}else if(grid_type.equals("art_9")){
			Rect r;
			switch (num) {
			case 0:
				// Cells 0 to 3 mask the bottom-right, bottom-left, top-left and top-right quarter
				// of the square; other values mask none.
				r = new Rect(width / 2, height / 2, width, height - offset);
				break;
			case 1:
				r = new Rect(0, height / 2, width / 2, height - offset);
				break;
			case 2:
				r = new Rect(0, offset, width / 2, height / 2);
				break;
			case 3:
				r = new Rect(width / 2, offset, width, height / 2);
				break;
			default:
				r = null;
				break;
			}
			if(r != null){
				canvas.drawRect(r, paint);
			}
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_11")){
			switch(num){
			case 0:
				// Radius uses integer division first: 1080 / 2 = 540, times 1.3 gives 702.
				canvas.drawCircle(width, height - offset, (float) (width / 2 * 1.3), paint);	//右下
				break;
			case 1:
				canvas.drawCircle(0, height - offset, (float) (width / 2 * 1.3), paint);	//左下
				break;
			case 2:
				canvas.drawCircle(0, offset, (float) (width / 2 * 1.3), paint);	//左上
				break;
			case 3:
				canvas.drawCircle(width, offset, (float) (width / 2 * 1.3), paint);	//右上
				break;
			default:
				// Fills the square, then CLEAR cuts the inscribed circle out of that fill.
				canvas.drawRect(new Rect(0, offset, width, height - offset), paint);	//遮罩部分
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawCircle(width / 2, height / 2, width / 2, paint);
				break;
			}
			// Needed on every case, because onDraw reuses this Paint for the rectangles, which
			// would otherwise erase instead of paint.
			paint.setXfermode(null);
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_12")){	//十字架，3x3格
			// The cross is laid out in a larger square of side x2 = 2.2 times width; for width
			// 1000, x1 = 400, cross_width = 800 and x2 = 2200.
			int cross_width = (int) (width * 0.8F);	//十字架主干宽度
			int x1 = (int) (width * 0.4F);
			int x2 = x1 + cross_width + width;	//最大坐标值
			
			//十字架各边线的端点与交点
			Point a = new Point(0, 0);
			Point b = new Point(x1, 0);
			Point c = new Point(x1 + cross_width, 0);
			Point k = new Point(x2, 0);
			Point d = new Point(0, width);
			Point e = new Point(x2, x1);
			Point f = new Point(0, cross_width + width);
			Point l = new Point(x2, x1 + cross_width);
			Point g = new Point(width, x2);
			Point h = new Point(cross_width + width, x2);
			Point o = new Point(0, x2);
			Point p = new Point(x2, x2);
			// i, j, m and n come from ApplicationUtils.intersectLines on the segments b-g, c-h,
			// d-e and f-l.
			Point i = ApplicationUtils.intersectLines(b, g, d, e);
			Point j = ApplicationUtils.intersectLines(c, h, d, e);
			Point m = ApplicationUtils.intersectLines(b, g, f, l);
			Point n = ApplicationUtils.intersectLines(c, h, f, l);
			
			Point origin, topRight, bottomLeft, bottomRight;	//当前格子的四个角
			// Cells run row by row, 0 to 8; 8 or any other value takes the bottom-right corners.
			switch(num){
			case 0:
				origin = a; topRight = b; bottomLeft = d; bottomRight = i;
				break;
			case 1:
				origin = b; topRight = c; bottomLeft = i; bottomRight = j;
				break;
			case 2:
				origin = c; topRight = k; bottomLeft = j; bottomRight = e;
				break;
			case 3:
				origin = d; topRight = i; bottomLeft = f; bottomRight = m;
				break;
			case 4:
				origin = i; topRight = j; bottomLeft = m; bottomRight = n;
				break;
			case 5:
				origin = j; topRight = e; bottomLeft = n; bottomRight = l;
				break;
			case 6:
				origin = f; topRight = m; bottomLeft = o; bottomRight = g;
				break;
			case 7:
				origin = m; topRight = n; bottomLeft = g; bottomRight = h;
				break;
			default:
				origin = n; topRight = l; bottomLeft = h; bottomRight = p;
				break;
			}
			drawCrossCell(canvas, width, height, offset, origin, topRight, bottomLeft, bottomRight);
			
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
			
		}else if(grid_type.equals("art_13")){	//十字架，2x2格
			int cross_width = (int) (width * 0.8F);
			int x2 = cross_width + width;	//最大坐标值
			
			Point a = new Point(0, 0);
			Point b = new Point(cross_width, 0);
			Point c = new Point(x2, 0);
			Point d = new Point(0, width);
			Point e = new Point(x2, cross_width);
			Point f = new Point(0, x2);
			Point g = new Point(width, x2);
			Point h = new Point(x2, x2);
			Point i = ApplicationUtils.intersectLines(b, g, d, e);
			
			Point origin, topRight, bottomLeft, bottomRight;	//当前格子的四个角
			// Four cells row by row; 3 or any other value takes the bottom-right cell.
			switch(num){
			case 0:
				origin = a; topRight = b; bottomLeft = d; bottomRight = i;
				break;
			case 1:
				origin = b; topRight = c; bottomLeft = i; bottomRight = e;
				break;
			case 2:
				origin = d; topRight = i; bottomLeft = f; bottomRight = g;
				break;
			default:
				origin = i; topRight = e; bottomLeft = g; bottomRight = h;
				break;
			}
			drawCrossCell(canvas, width, height, offset, origin, topRight, bottomLeft, bottomRight);
			
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}else if(grid_type.equals("art_14")){
			// Cell 0 is a full-height frame half the height wide, with side strips; other cells
			// use the square.
			if(num == 0){
				int h, w;
				h = height;
				w = h / 2;
				int offset2 = (width - w) / 2;
				topRect = new Rect(0, 0, offset2, height);
				bottomRect = new Rect(width - offset2, 0, width, height);
			}else{
				topRect = new Rect(0, 0, width, offset);
				bottomRect = new Rect(0, (height + width) / 2, width, height);
			}
		}else{	//未知模式
			topRect = new Rect(0, 0, width, offset);
			bottomRect = new Rect(0, (height + width) / 2, width, height);
		}
	}
	
	/*
	 * 遮住中间区域，并挖出十字架中的当前格子，格子按四个角移到原点后居中放入边长为width的区域
	 * */
	private void drawCrossCell(Canvas canvas, int width, int height, int offset, Point origin, Point topRight, Point bottomLeft, Point bottomRight){
		// Shifts the quadrilateral so origin.x and topRight.y become 0; its box is bottomRight.x -
		// origin.x wide and bottomLeft.y - topRight.y tall.
		Point a1 = new Point(0, origin.y - topRight.y);	//左上角
		Point a2 = new Point(topRight.x - origin.x, 0);	//右上角
		Point a3 = new Point(bottomLeft.x - origin.x, bottomLeft.y - topRight.y);	//左下角
		Point a4 = new Point(bottomRight.x - origin.x, bottomRight.y - topRight.y);	//右下角
		// dx and dy centre that box in the width-sized square; offset then moves it down into the
		// square's band.
		int dx = (width - (bottomRight.x - origin.x)) / 2;
		int dy = (width - (bottomLeft.y - topRight.y)) / 2;
		
		a1.x += dx;
		a1.y = a1.y + dy + offset;
		a2.x += dx;
		a2.y = a2.y + dy + offset;
		a3.x += dx;
		a3.y = a3.y + dy + offset;
		a4.x += dx;
		a4.y = a4.y + dy + offset;
		
		Path path = new Path();
		path.moveTo(a1.x, a1.y);
		path.lineTo(a2.x, a2.y);
		path.lineTo(a4.x, a4.y);
		path.lineTo(a3.x, a3.y);
		path.close();
		
		// The fill must come before the CLEAR path, since clearing only removes what has already
		// been drawn.
		canvas.drawRect(new Rect(0, offset, width, height - offset), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPath(path, paint);
		paint.setXfermode(null);
	}
}

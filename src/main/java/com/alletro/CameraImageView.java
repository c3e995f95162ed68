/*
 * Draws an opaque dark mask over a camera preview so that only a framing window stays visible, and
 * picks the window again from the saved capture settings each time the view draws. The caller sets
 * an index with InvalidateMaskView. onDraw combines that index with "capture_mode",
 * "multi_grid_model" and "multi_grid_type" from SharedPrefsUtil to choose a layout. Every layout
 * fills the two regions held in rect1 and rect2 at the end. Some layouts first draw extra
 * rectangles, triangles, circles or cut-out shapes with the same Paint, whose transfer mode is
 * reset after the final fills.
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

import com.camera.Size;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

public class CameraImageView extends View {
	/**
	 * Single paint used for every shape in onDraw; the color and fill style set in the constructor
	 * stay fixed, but some layouts switch its transfer mode, and the end of onDraw resets it.
	 */
	private Paint p = new Paint();
	/**
	 * The two regions filled last in onDraw, usually the bands above and below the window or the
	 * columns left and right of it; every layout branch assigns both, so neither is null at the
	 * final drawRect calls.
	 */
	private Rect rect1, rect2;
	/**
	 * Index of the grid cell or variant for art layouts; a value that no case names falls to that
	 * switch's default branch, the initial page.
	 */
	private int num;
	
	public CameraImageView(Context context) {
		super(context);
		p.setColor(0xff272b32);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
	}
	/** 描画更新 */
	public void InvalidateMaskView(int num, boolean setValue) {
		this.num = num;
		if(setValue) {
			invalidate();
		}
	}
	public int getNum(){
		return num;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width  = getWidth();
		// Mode 0 keeps a centred square: for a 1080x1920 view maskTop is (1920-1080)/2 = 420, the
		// top band covers rows 0 to 420, and the bottom band starts at (1920+1080)/2 = 1500,
		// leaving a 1080x1080 window.
		if (SharedPrefsUtil.getInt("capture_mode", 0) == 0) {
			if (height > width) {
				int maskTop = (height - width)/2;
				rect1 = new Rect(0, 0, width, maskTop);
				rect2 = new Rect(0, (height + width)/2, width, height);
			} else {
				int maskTop = (width - height)/2;
				rect1 = new Rect(0, 0, height, maskTop);
				rect2 = new Rect(0, (height + width)/2, height, width);
			}
		} else {
			// Any other capture mode reads the grid aspect, and "1:1" repeats the centred square
			// of mode 0.
			String model = SharedPrefsUtil.getString("multi_grid_model", "4:3");
			if ("1:1".equals(model)) {
				if (height > width) {
					int maskTop = (height - width)/2;
					rect1 = new Rect(0, 0, width, maskTop);
					rect2 = new Rect(0, (height + width)/2, width, height);
				} else {
					int maskTop = (width - height)/2;
					rect1 = new Rect(0, 0, height, maskTop);
					rect2 = new Rect(0, (height + width)/2, height, width);
				}
			} else {
				// Grid types containing "art" pick a fixed artistic layout; any other type is
				// parsed into a Size that gives a plain strip window.
				String type = SharedPrefsUtil.getString("multi_grid_type","2x2");
				if (type.contains("art")){
					if(type.equals("art_1")){
						switch (num) {
						case 0:
						case 2:
							// Wide strip whose visible height is width/2: on 1080x1920, maskTop is
							// (1920-540)/2 = 690, so the window spans rows 690 to 1230.
							int maskTop = (height - width/2)/2;
							rect1 = new Rect(0, 0, width, maskTop); //获取屏幕上半部分矩形的大小，去掉空缺
							rect2 = new Rect(0, height-maskTop, width, height);//获取屏幕下半部分矩形的大小
							break;
						case 1:
						case 3:
							// Tall strip: columns width/4 wide mask each side, 270 px each on a
							// 1080-wide view, leaving a 540x1080 window; rect3 and rect4 draw the
							// top and bottom bands here because rect1 and rect2 hold the side
							// columns.
							int maskTop1 = (width - width/2)/2;
							int maskTop2 = (height - width)/2;
							Rect rect3 = new Rect(0, 0, width, maskTop2);//获取屏幕上半部分矩形的大小，去掉空缺
							Rect rect4 = new Rect(0, height - maskTop2, width, height);//获取屏幕下半部 分矩形的大小
							rect1 = new Rect(0, maskTop2, maskTop1, height-maskTop2);//左边空缺矩形的大小
							rect2 = new Rect(width-maskTop1, maskTop2, width, height-maskTop2);//右边空缺矩形的大小
							canvas.drawRect(rect3, p);
							canvas.drawRect(rect4, p);
							break;
						default:
							//初始页
							if (height > width) {
								int maskTopBottom = (height - width)/2;
								rect1 = new Rect(0, 0, width, maskTopBottom);
								rect2 = new Rect(0, (height + width)/2, width, height);
							} else {
								int maskLeftRight = (width - height)/2;
								rect1 = new Rect(0, 0, height, maskLeftRight);
								rect2 = new Rect(0, (height + width)/2, height, width);
							}
							break;
						}
					}else if(type.equals("art_2")){
						Path path = new Path(); //新建一个path
						int maskTopBottom = (height - width)/2;
						// Leg length of the corner triangles, 0.69 of the width: 745 px on a
						// 1080-wide view, so each triangle reaches past the middle of the square
						// window.
						int triangle = (int) (width*1.38/2);
						// Cases 0 to 3 mask one corner of the square window (bottom-right,
						// bottom-left, top-left, top-right); the drawPath after the switch fills
						// the path built here.
						switch (num) {
							case 0:
								path.moveTo(width, height - triangle - maskTopBottom);
								path.lineTo(width - triangle, height - maskTopBottom);
								path.lineTo(width, height - maskTopBottom);
								path.close();  //封闭
								break;
							case 1: //左下三角
								path.moveTo(0, height - triangle - maskTopBottom);
								path.lineTo(triangle, height - maskTopBottom);
								path.lineTo(0, height - maskTopBottom);
								path.close();  //封闭
								break;
							case 2: 
								path.moveTo(0, maskTopBottom);
								path.lineTo(triangle, maskTopBottom);
								path.lineTo(0, maskTopBottom + triangle);
								path.close();  //封闭
								break;
							case 3: //右上三角
								path.moveTo(width - triangle, maskTopBottom);
								path.lineTo(width, maskTopBottom);
								path.lineTo(width, triangle + maskTopBottom);
								path.close();  //封闭
								break;
							default: //初始页
								// Masks all four corners, leaving a diamond whose tips sit at the
								// midpoints of the window edges; this case draws and resets three
								// triangles, and the drawPath after the switch fills the fourth.
								path.moveTo(0, maskTopBottom);
								path.lineTo(width/2, maskTopBottom);
								path.lineTo(0, height/2);
								path.close();  //封闭
								
								canvas.drawPath(path, p);
								path.reset();
								path.moveTo(0, height/2);
								path.lineTo(0, height- maskTopBottom);
								path.lineTo(width/2, height- maskTopBottom);
								path.close();  //封闭
								
								canvas.drawPath(path, p);
								path.reset();
								path.moveTo(width/2, height- maskTopBottom);
								path.lineTo(width, height- maskTopBottom);
								path.lineTo(width, height/2);
								path.close();  //封闭
								
								canvas.drawPath(path, p);
								path.reset();
								path.moveTo(width, height/2);
								path.lineTo(width, maskTopBottom);
								path.lineTo(width/2, maskTopBottom);
								path.close();  //封闭
								
								break;
						}
						canvas.drawPath(path, p);
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, height - maskTopBottom, width, height);
					}else if(type.equals("art_3")){
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_4")){
						// Largest 2:3 window that fits: on 1080x1920, widthOnPage is min(540, 640)
						// = 540, giving a 1080x1620 window with 150 px bands above and below and
						// zero-width side columns.
						int widthOnPage = Math.min(width/2,height/3);
						int maskLeftRight = widthOnPage*2;
						int maskTopBottom = widthOnPage*3;
						rect1 = new Rect(0, 0, width, (height - maskTopBottom)/2);
						rect2 = new Rect(0, (height + maskTopBottom)/2, width, height);
						Rect rect3 = new Rect(0, (height - maskTopBottom)/2, (width - maskLeftRight)/2, (height + maskTopBottom)/2);
						Rect rect4 = new Rect((width + maskLeftRight)/2, (height - maskTopBottom)/2, width, (height + maskTopBottom)/2);
						canvas.drawRect(rect3, p);
						canvas.drawRect(rect4, p);
					}else if(type.equals("art_5")){
						// Largest 3:2 window that fits: on 1080x1920, widthOnPage is min(360, 960)
						// = 360, giving a 1080x720 window with 600 px bands.
						int widthOnPage = Math.min(width/3, height/2);
						int maskLeftRight = widthOnPage*3;
						int maskTopBottom = widthOnPage*2;
						rect1 = new Rect(0, 0, width, (height - maskTopBottom)/2);
						rect2 = new Rect(0, (height + maskTopBottom)/2, width, height);
						Rect rect3 = new Rect(0, (height - maskTopBottom)/2, (width - maskLeftRight)/2, (height+ maskTopBottom)/2);
						Rect rect4 = new Rect((width + maskLeftRight)/2, (height - maskTopBottom)/2, width, (height + maskTopBottom)/2);
						canvas.drawRect(rect3, p);
						canvas.drawRect(rect4, p);
					}else if(type.equals("art_6")){
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_7")){
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_8")){
						// Indices 0 and 1 show the centred square; any other index shows a
						// full-height window height/2 wide, e.g. 960 px on 1080x1920 with 60 px
						// columns on each side.
						switch (num) {
							case 0:
							case 1:
								int maskTopBottom = (height - width)/2;
								rect1 = new Rect(0, 0, width, maskTopBottom); //获取屏幕上半部分矩形的大小，去掉空缺大小
								rect2 = new Rect(0, (height + width)/2, width, height);//获取屏幕下半部分矩形的大小
								break;
							default:
								int maskLeftRight = width - height/2;
								rect1 = new Rect(0, 0, maskLeftRight/2, height);//获取左边半部分矩形的大小
								rect2 = new Rect(width-maskLeftRight/2, 0, width, height);//获取右边半部分矩形的大小
								break;
						}
					}else if(type.equals("art_9")){
						// The square window gets one quadrant filled according to num; any index
						// above 3 leaves rect null and the window fully open.
						Rect rect = null;
						int maskTopBottom = (height - width)/2;
						switch(num){
							case 0://右下
								rect = new Rect(width/2, height/2, width, height - maskTopBottom); //矩形右下角
								break;
							case 1://左下
								rect = new Rect(0, height/2,width/2, height - maskTopBottom); //矩形左下角
								break;
							case 2://左上
								rect = new Rect(0, maskTopBottom, width/2, height/2); //绘制矩形左上角
								break;
							case 3://右上
								rect = new Rect(width/2, maskTopBottom, width, height/2); //矩形右上角
								break;
							default:break;
						}
						if(rect!=null){
							canvas.drawRect(rect, p);//绘制矩形
						}
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_11")){
						int maskTopBottom = (height - width)/2;
						switch (num) {
						case 0://右下
							// Each corner index covers that corner of the square window with a
							// circle of radius (width/2)*1.3; the integer division runs first, so
							// a width of 1080 gives 702.
							canvas.drawCircle(width, height- maskTopBottom,(float)(width/2*1.3),p);
							break;
						case 1://左下
							canvas.drawCircle(0, height- maskTopBottom,(float)(width/2*1.3),p);
							break;
						case 2://左上
							canvas.drawCircle(0, maskTopBottom,(float)(width/2*1.3),p);
							break;
						case 3://右上
							canvas.drawCircle(width, maskTopBottom,(float)(width/2*1.3),p);
							break;
						default:
							// Fills the whole square window, then draws with CLEAR to wipe a round
							// hole of radius width/2 in its centre.
							Rect rect = new Rect(0, maskTopBottom, width, height - maskTopBottom); //绘制矩形框
							canvas.drawRect(rect,p);
							p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							canvas.drawCircle(width/2, height/2, width/2, p); //绘制圆形透明区域
							break;
						}
						// p is shared, so this mode stays set for the final band fills and is
						// cleared after them.
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_12")){
						// Builds a lattice on a square of side x+y+z, 2.2 times the width; mP1 to
						// mP16 are numbered in four rows of four, and Utils.GetIntersection
						// supplies the four inner points.
						int maskTopBottom = (height - width)/2;
						int x = (int) (width*0.4f);
						int y = (int) (width*0.8f);
						int z = width;
						int radius = x+y+z;
						Point p1 = new Point();
						Point p2 = new Point();
						Point p3 = new Point();
						Point p4 = new Point();
						Point mP1 = new Point(0, 0), mP2 = new Point(x, 0), mP3 = new Point(x+y, 0), mP4 = new Point(radius, 0), mP5 = new Point(0, z), mP6, mP7, mP8 = new Point(radius, x), 
								mP9 = new Point(0, z + y), mP10, mP11, mP12 = new Point(radius, x+y), mP13 = new Point(0, radius), mP14 = new Point(z, radius), mP15 = new Point(z+y, radius), mP16 = new Point(radius, radius);
						mP6 = Utils.GetIntersection(mP2, mP14, mP5, mP8);
						mP7 = Utils.GetIntersection(mP3, mP15, mP5, mP8);
						mP10 = Utils.GetIntersection(mP2, mP14, mP9, mP12);
						mP11 = Utils.GetIntersection(mP3, mP15, mP9, mP12);
						int xOffY = 0, yOffX = 0;
						// num picks one of nine cells, with default taking the last one; each
						// cell's corners are taken relative to its first point and traced as p1,
						// p2, p4, p3. xOffY and yOffX are the gaps between the width and the
						// cell's right and bottom extents. For num 0 with width 1000, p2 is
						// (400,0) and p3 is (0,1000), so yOffX is 0.
						switch (num) {
						case 0:
							p1.x = 0; p1.y = 0; p2.x = mP2.x-mP1.x;
							p2.y = mP2.y-mP2.y; p3.x = mP5.x-mP1.x; p3.y = mP5.y-mP2.y; p4.x = mP6.x-mP1.x; 
							p4.y = mP6.y-mP2.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 1:
							p1.x = 0; p1.y = 0; p2.x = mP3.x-mP2.x;
							p2.y = mP3.y-mP3.y; p3.x = mP6.x-mP2.x; p3.y = mP6.y-mP3.y; p4.x = mP7.x-mP2.x; 
							p4.y = mP7.y-mP3.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 2:
							p1.x = 0; p1.y = 0; p2.x = mP4.x-mP3.x;
							p2.y = mP4.y-mP4.y; p3.x = mP7.x-mP3.x; p3.y = mP7.y-mP4.y; p4.x = mP8.x-mP3.x; 
							p4.y = mP8.y-mP4.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 3:
							p1.x = 0; p1.y = mP5.y-mP6.y; p2.x = mP6.x-mP5.x;
							p2.y = mP6.y-mP6.y; p3.x = mP9.x-mP5.x; p3.y = mP9.y-mP6.y; p4.x = mP10.x-mP5.x; 
							p4.y = mP10.y-mP6.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 4:
							p1.x = 0; p1.y = mP6.y-mP7.y; p2.x = mP7.x-mP6.x;
							p2.y = mP7.y-mP7.y; p3.x = mP10.x-mP6.x; p3.y = mP10.y-mP7.y; p4.x = mP11.x-mP6.x; 
							p4.y = mP11.y-mP7.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 5:
							p1.x = 0; p1.y = mP7.y-mP8.y; p2.x = mP8.x-mP7.x;
							p2.y = mP8.y-mP8.y; p3.x = mP11.x-mP7.x; p3.y = mP11.y-mP8.y; p4.x = mP12.x-mP7.x; 
							p4.y = mP12.y-mP8.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 6:
							p1.x = 0; p1.y = mP9.y-mP10.y; p2.x = mP10.x-mP9.x;
							p2.y = mP10.y-mP10.y; p3.x = mP13.x-mP9.x; p3.y = mP13.y-mP10.y; p4.x = mP14.x-mP9.x; 
							p4.y = mP14.y-mP10.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						case 7:
							p1.x = 0; p1.y = mP10.y-mP11.y; p2.x = mP11.x-mP10.x;
							p2.y = mP11.y-mP11.y; p3.x = mP14.x-mP10.x; p3.y = mP14.y-mP11.y; p4.x = mP15.x-mP10.x; 
							p4.y = mP15.y-mP11.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						default:
							p1.x = 0; p1.y = mP11.y-mP12.y; p2.x = mP12.x-mP11.x;
							p2.y = mP12.y-mP12.y; p3.x = mP15.x-mP11.x; p3.y = mP15.y-mP12.y; p4.x = mP16.x-mP11.x; 
							p4.y = mP16.y-mP12.y;
							xOffY = z - p4.x;
							yOffX = z - p3.y;
							break;
						}
						
						// Halving the gaps centres the cell inside the square window, and adding
						// maskTopBottom moves it below the top band.
						p1.x += xOffY/2;
						p1.y += yOffX/2 + maskTopBottom;
						p2.x = p2.x + xOffY/2;
						p2.y = p2.y + yOffX/2 +maskTopBottom;
						p3.x = p3.x + xOffY/2;
						p3.y = p3.y + yOffX/2 +maskTopBottom;
						p4.x = p4.x + xOffY/2;
						p4.y = p4.y + yOffX/2 +maskTopBottom;
						
						Path path = new Path();
						
						path.moveTo(p1.x, p1.y);
						path.lineTo(p2.x, p2.y);
						path.lineTo(p4.x, p4.y);
						path.lineTo(p3.x, p3.y);
						path.close();  //封闭
						
						// Fills the square window, then clears the chosen cell's outline with
						// CLEAR so only that cell stays open; the mode is reset straight after so
						// the band fills draw normally.
						Rect rect = new Rect(0, maskTopBottom, width, height - maskTopBottom); //绘制矩形框
						canvas.drawRect(rect,p);
						
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						canvas.drawPath(path,p); //绘制镂空
						p.setXfermode(null);
						
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_13")){
						
						// Same scheme on a 2x2 lattice of side 1.8 times the width with one inner
						// point, mP5; num selects one of four cells, with default taking the last.
						int maskTopBottom = (height - width)/2;
						int x = (int) (width*0.8f);
						int y = width;
						int radius = x+y;
						Point p1 = new Point();
						Point p2 = new Point();
						Point p3 = new Point();
						Point p4 = new Point();
						Point mP1 = new Point(0, 0), mP2 = new Point(x, 0), mP3 = new Point(radius, 0), mP4 = new Point(0, y), mP5, mP6 = new Point(radius, x), 
								mP7 = new Point(0, radius), mP8 = new Point(y, radius), mP9 = new Point(radius, radius);
						mP5 = Utils.GetIntersection(mP2, mP8, mP4, mP6);
						int xOffY = 0, yOffX = 0;
						switch (num) {
						case 0:
							p1.x = 0; p1.y = 0; p2.x = mP2.x-mP1.x;
							p2.y = mP2.y-mP2.y; p3.x = mP4.x-mP1.x; p3.y = mP4.y-mP2.y; p4.x = mP5.x-mP1.x; 
							p4.y = mP5.y-mP2.y;
							xOffY = y - p4.x;
							yOffX = y - p3.y;
							break;
						case 1:
							p1.x = 0; p1.y = 0; p2.x = mP3.x-mP2.x;
							p2.y = mP3.y-mP3.y; p3.x = mP5.x-mP2.x; p3.y = mP5.y-mP3.y; p4.x = mP6.x-mP2.x; 
							p4.y = mP6.y-mP3.y;
							xOffY = y - p4.x;
							yOffX = y - p3.y;
							break;
						case 2:
							p1.x = 0; p1.y = mP4.y-mP5.y; p2.x = mP5.x-mP4.x;
							p2.y = mP5.y-mP5.y; p3.x = mP7.x-mP4.x; p3.y = mP7.y-mP5.y; p4.x = mP8.x-mP4.x; 
							p4.y = mP8.y-mP5.y;
							xOffY = y - p4.x;
							yOffX = y - p3.y;
							break;
						default:
							p1.x = 0; p1.y = mP5.y-mP6.y; p2.x = mP6.x-mP5.x;
							p2.y = mP6.y-mP6.y; p3.x = mP8.x-mP5.x; p3.y = mP8.y-mP6.y; p4.x = mP9.x-mP5.x; 
							p4.y = mP9.y-mP6.y;
							xOffY = y - p4.x;
							yOffX = y - p3.y;
							break;
						}
						
						p1.x += xOffY/2;
						p1.y += yOffX/2 + maskTopBottom;
						p2.x = p2.x + xOffY/2;
						p2.y = p2.y + yOffX/2 +maskTopBottom;
						p3.x = p3.x + xOffY/2;
						p3.y = p3.y + yOffX/2 +maskTopBottom;
						p4.x = p4.x + xOffY/2;
						p4.y = p4.y + yOffX/2 +maskTopBottom;
						
						Path path = new Path();
						
						path.moveTo(p1.x, p1.y);
						path.lineTo(p2.x, p2.y);
						path.lineTo(p4.x, p4.y);
						path.lineTo(p3.x, p3.y);
						path.close();  //封闭
						
						Rect rect = new Rect(0, maskTopBottom, width, height - maskTopBottom); //绘制矩形框
						canvas.drawRect(rect,p);
						
						p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						canvas.drawPath(path,p); //绘制镂空
						
						p.setXfermode(null);
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}else if(type.equals("art_14")){
						// Reverse of art_8: index 0 shows the full-height window height/2 wide,
						// and every other index shows the centred square.
						switch (num) {
						case 0:
							int maskLeftRight = width - height/2;
							rect1 = new Rect(0, 0, maskLeftRight/2, height);//获取左边半部 分矩形的大小
							rect2 = new Rect(width-maskLeftRight/2, 0, width, height);//获取右边半部分矩形的大小
							break;
						default:
							rect1 = new Rect(0, 0, width, (height - width)/2); //获取屏幕上半部分矩形的大小，去掉空缺大小
							rect2 = new Rect(0, (height + width)/2, width, height);//获取屏幕下半部分矩形的大小
							break;
						}
					}else{
						rect1 = new Rect(0, 0, width, (height - width)/2);
						rect2 = new Rect(0, (height + width)/2, width, height);
					}
				}else{
					// When the grid's width field is 1 the window is a horizontal strip
					// width/gridSize.height tall; with a height of 2 on 1080x1920, maskTop is
					// (1920-540)/2 = 690. Otherwise the window is a vertical strip
					// height/gridSize.width wide between side columns.
					Size gridSize = new Size(type);
					if (gridSize.width == 1) {
						int maskTop = (height - width/gridSize.height)/2;
						rect1 = new Rect(0, 0, width, maskTop);
						rect2 = new Rect(0, height-maskTop, width, height);
					} else {
						int maskLeft = (width - height/gridSize.width)/2;
						rect1 = new Rect(0, 0, maskLeft, height);
						rect2 = new Rect(width-maskLeft, 0, width, height);
					}
				}
			}
		}
		// Every branch above has set both regions, so these fills always have a target; the reset
		// afterwards drops the DST_ATOP mode that art_11 leaves, so the next draw starts with
		// normal painting.
		canvas.drawRect(rect1, p);
		canvas.drawRect(rect2, p);
		p.setXfermode(null);
	}
}

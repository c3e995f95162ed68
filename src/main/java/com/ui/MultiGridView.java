/*
 * An ImageView that draws a preview of a multi-view layout built from copies of one tile bitmap.
 * setCurrentMultiGridView maps a layout index to a row, column or square grid of 2, 3, 4 or 9
 * tiles. It builds that bitmap through createBitmap, which stores it in finalBitmap, and onDraw
 * paints it at the view's top-left corner.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.utils.Utils;

import milero.activity.R;

public class MultiGridView extends ImageView {
	
	private Bitmap normalBitmap = null;
	private Bitmap selectedBitmap = null;
	private Bitmap finalBitmap = null;
	private int totalMum = 0;
	/**
	 * Gap in pixels placed after each tile, equal to 5 dp.
	 */
	private int spaceSize = 0;
	
	public MultiGridView(Context context) {
		super(context);
		spaceSize = Utils.dpToPixel(5);
		initView(context);
	}
	
	private void initView(Context context){
		normalBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.multi_grid_4x3_normal_bg);
		selectedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.multi_grid_4x3_selected_bg);
	}
	
	/**
	 * Type 0 lays tiles out in a row, type 1 in a column and type 2 in a square grid; each
	 * dimension includes a trailing gap. With a 100x80 tile and a 10 px gap, a row of 3 gives a
	 * 330x80 bitmap with tiles at x = 0, 110 and 220.
	 */
	private Bitmap createBitmap(int type, int number) {
		int w = normalBitmap.getWidth();
		int h = normalBitmap.getHeight();
		switch (type) {
		case 0: {// 横排
			finalBitmap = Bitmap.createBitmap((spaceSize + w) * number, h,
					Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			for (int i = 0; i < number; i++) {
				cv.drawBitmap(normalBitmap, (spaceSize + w) * i, 0, null);
			}
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			break;
		}
		case 1: {// 竖排
			finalBitmap = Bitmap.createBitmap(w, (spaceSize + h)
					* number, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			for (int i = 0; i < number; i++) {
				cv.drawBitmap(normalBitmap, 0, (spaceSize + h) * i, null);
			}
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			break;
		}
		case 2: {// 方格
			// The side length is the integer square root, so 4 gives 2x2 and 9 gives 3x3. The
			// first loop draws the top row and the nested loop fills the rows below it.
			int cNumber = (int) Math.sqrt(number);
			finalBitmap = Bitmap.createBitmap((spaceSize + w) * cNumber,
					(spaceSize + h) * cNumber, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(finalBitmap);
			for (int i = 0; i < cNumber; i++) {
				cv.drawBitmap(normalBitmap, (spaceSize + w) * i, 0, null);
			}
			for (int i = 1; i < cNumber; i++) {
				for (int j = 0; j < cNumber; j++) {
					cv.drawBitmap(normalBitmap, (spaceSize + w) * j, (spaceSize + h) * i, null);
				}
			}
			cv.save(Canvas.ALL_SAVE_FLAG);
			cv.restore();
			break;
		}
		}
		return finalBitmap;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Indexes 0 and 1 give two tiles in a row or column, 2 and 3 give three, 4 gives a 2x2 grid, 5
	 * and 6 give four in a row or column, and 7 gives a 3x3 grid. Any other index returns null and
	 * leaves the previously built bitmap in the field.
	 */
	public Bitmap setCurrentMultiGridView(int num){
		Bitmap finalBitmap = null;
		switch (num) {
		case 0:
			totalMum = 2;
			finalBitmap = createBitmap(0, 2);
			break;
		case 1:
			totalMum = 2;
			finalBitmap = createBitmap(1, 2);
			break;
		case 2:
			totalMum = 3;
			finalBitmap = createBitmap(0, 3);
			break;
		case 3:
			totalMum = 3;
			finalBitmap = createBitmap(1, 3);
			break;
		case 4:
			totalMum = 4;
			finalBitmap = createBitmap(2, 4);
			break;
		case 5:
			totalMum = 4;
			finalBitmap = createBitmap(0, 4);
			break;
		case 6:
			totalMum = 4;
			finalBitmap = createBitmap(1, 4);
			break;
		case 7:
			totalMum = 9;
			finalBitmap = createBitmap(2, 9);
			break;
		default:
			break;
		}
		return finalBitmap;
	}
	
	public void changeGridView(int number) {
		if(number < totalMum){}
			
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Paints the composed bitmap over whatever the ImageView itself drew, at the view's
		// origin.
		canvas.drawBitmap(finalBitmap, 0, 0, null);
	}

}

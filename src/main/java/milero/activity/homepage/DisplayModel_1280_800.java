/*
 * Lays out the home page for 800-wide screens taller than 1200 by scaling a 480x800 reference
 * design to the screen. The back position alone stays fixed in pixels.
 */
package milero.activity.homepage;

import android.util.Log;

public class DisplayModel_1280_800 extends DisplayModel {
	public DisplayModel_1280_800(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;
		// Swaps the values so that width is the short side; 1280x800 becomes 800x1280.
		if (width > height) {
			width = tempHeight;
			height = tempWidth;
		}
		Log.v("Homepage ", "displayW  " + width);
		Log.v("Homepage  ", "displayH  " + height);
		// At 800x1280, mScaleWidth is 1.667 and mScaleHeight is 1.6, so mScaleMin is 1.6 and the
		// square about icon becomes 96x96.
		mScaleWidth = (float) width / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}

		// These stay fixed at 400,500 for any size, while the ellipse centre scales to 400,640 at
		// 800x1280.
		mBackPositionX = 400;
		mBackPositionY = 500;
		mEllipseLongRadius = (int) (mScaleWidth * 175);
		mEllipseShortRadius = (int) (mScaleHeight * 90);
		mEllipsePositionX = (int) (240.0f * mScaleWidth);
		mEllipsePositionY = (int) (400.0f * mScaleHeight);
		mBackImageWidth = (int) (mScaleMin * 313);
		mBackImageHeight = (int) (mScaleMin * 272);
		kItemRotateSpeed = 7;

		// 创建logo
		logoWidth = (int) (mScaleMin * 300);
		logoHeight = (int) (mScaleMin * 80);
		logoMarginTop = (int) (mScaleHeight * 30);
		logoMarginLeft = (int) (mScaleWidth * 120);
		// 创建about icon
		aboutWidth = (int) (mScaleMin * 60);
		aboutHeight = (int) (mScaleMin * 60);
		aboutTopMargin = (int) (mScaleMin * 10);
		aboutLeftMargin = (int) (mScaleMin * 5);
		// 创建底部wechat和weibo icon
		wsIconWidth = (int) (mScaleHeight * 80);
		wsIconHeight = (int) (mScaleHeight * 40);
	}

}

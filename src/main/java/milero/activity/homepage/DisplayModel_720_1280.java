/*
 * Lays out the home page for exactly 720x1280 by scaling a 480x800 reference design. Positions
 * scale per axis and square items scale by mScaleMin.
 */
package milero.activity.homepage;

public class DisplayModel_720_1280 extends DisplayModel {

	public DisplayModel_720_1280(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;

		if (width > height) {
			width = tempHeight;
			height = tempWidth;
		}
		// At 720x1280, mScaleWidth is 1.5 and mScaleHeight is 1.6, so mScaleMin is 1.5.
		mScaleWidth = (float) width  / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}
		// This gives 370,528, since 370.5 is truncated by the int cast.
		mBackPositionX = (int) (247.0f * mScaleWidth);
		mBackPositionY = (int) (330.0f * mScaleHeight);
		mEllipseLongRadius = (int) (mScaleWidth * 175);
		mEllipseShortRadius = (int) (mScaleHeight * 90);
		mEllipsePositionX = (int) (240.0f * mScaleWidth);
		mEllipsePositionY = (int) (400.0f * mScaleHeight);
		mBackImageWidth = (int) (mScaleMin * 313);
		mBackImageHeight = (int) (mScaleMin * 272);
		kItemRotateSpeed = 7;

		// The logo margins come to 64 top and 165 left; the logo size is not set and stays
		// WRAP_CONTENT.
		logoMarginTop = (int) (40.0f * mScaleHeight);
		logoMarginLeft = (int) (mScaleWidth * 110);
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

/*
 * Lays out the home page for exactly 640x960 by scaling a 480x800 reference design. The back
 * position alone is set in fixed pixels.
 */
package milero.activity.homepage;

public class DisplayModel_640_960 extends DisplayModel {
	public DisplayModel_640_960(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;

		if (width > height) {
			width = tempHeight;
			height = tempWidth;
		}

		// At 640x960, mScaleWidth is 1.333 and mScaleHeight is 1.2, so mScaleMin is 1.2 and the
		// back image is 375x326.
		mScaleWidth = (float) width / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}

		// This position is fixed pixels and is not multiplied by any scale.
		mBackPositionX = 320;
		mBackPositionY = 390;
		mEllipseLongRadius = (int) (mScaleWidth * 175);
		mEllipseShortRadius = (int) (mScaleHeight * 90);
		mEllipsePositionX = (int) (240.0f * mScaleWidth);
		mEllipsePositionY = (int) (400.0f * mScaleHeight);
		mBackImageWidth = (int) (mScaleMin * 313);
		mBackImageHeight = (int) (mScaleMin * 272);

		// This model uses 6, while the 720x1280, 600x1024 and 1280x800 models use 7.
		kItemRotateSpeed = 6;
		// The logo width and height are not set here, so they stay WRAP_CONTENT.
		logoMarginTop = (int) (mScaleHeight * 50);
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

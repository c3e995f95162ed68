/*
 * Lays out the home page for 600-wide screens with heights above 960 and up to 1024. Every value
 * scales a 480x800 reference design.
 */
package milero.activity.homepage;

public class DisplayModel_600_1024 extends DisplayModel {

	public DisplayModel_600_1024(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;

		// Ensures portrait order, so the 480 and 800 divisors apply to the short and long sides.
		if (width > height) {
			width = tempHeight;
			height = tempWidth;
		}
		// At 600x1024, mScaleWidth is 1.25 and mScaleHeight is 1.28, so mScaleMin is 1.25.
		mScaleWidth = (float) width / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}

		// At 600x1024 the back position is 308,422, because 308.75 and 422.4 are truncated by the
		// int cast.
		mBackPositionX = (int) (247.0f * mScaleWidth);
		mBackPositionY = (int) (330.0f * mScaleHeight);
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
		logoMarginTop = (int) (mScaleHeight * 35);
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

/*
 * Lays out the home page for screens 320 wide or less. Sizes scale against a 480x800 reference,
 * while positions and radii scale against a separate 320x480 reference.
 */
package milero.activity.homepage;

public class DisplayModel_320_480 extends DisplayModel {
	public DisplayModel_320_480(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;
		if (width > height) {
			width = tempHeight;
			height = tempWidth;
		}
		mScaleWidth = (float) width / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		// The position scale at 240x320 is 0.75 by 0.667, so the ellipse centre lands at 120,160.
		float positionScaleWidth = (float)width / 320.0f;
		float positionScaleHeight = (float)height / 480.0f;
		// At 320x480, mScaleWidth is 0.667 and mScaleHeight is 0.6, so mScaleMin is 0.6 and the
		// back image is 187x163.
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}

		mBackPositionX = (int) (160.0f * positionScaleWidth);
		mBackPositionY = (int) (210.0f * positionScaleHeight);
		mEllipseLongRadius = (int) (positionScaleWidth * 110);
		mEllipseShortRadius = (int) (positionScaleHeight * 50);
		mEllipsePositionX = (int) (160.0f * positionScaleWidth);
		mEllipsePositionY = (int) (240.0f * positionScaleHeight);
		mBackImageWidth = (int) (mScaleMin * 313);
		mBackImageHeight = (int) (mScaleMin * 272);

		kItemRotateSpeed = 7;
		// The logo width and height are not set here, so they stay WRAP_CONTENT.
		logoMarginTop = (int) (positionScaleHeight * 30);
		logoMarginLeft = (int) (positionScaleWidth * 70);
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

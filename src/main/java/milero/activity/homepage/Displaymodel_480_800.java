/*
 * Acts as the fallback layout for any size the factory does not match. It scales a 480x800
 * reference design per axis.
 */
package milero.activity.homepage;

public class Displaymodel_480_800 extends DisplayModel {

	public Displaymodel_480_800(int width, int height) {
		int tempWidth = width;
		int tempHeight = height;
		
		if(width > height)
		{
			width = tempHeight;
			height = tempWidth;
		}
		// At 480x800 every scale is 1, so the constants below are the pixel values themselves.
		// Examples are the back at 247,330, the ellipse at 240,390, and the back image at 313x272.
		mScaleWidth = (float) width / 480.0f;
		mScaleHeight = (float) height / 800.0f;
		if (mScaleWidth < mScaleHeight) {
			mScaleMin = mScaleWidth;
		} else {
			mScaleMin = mScaleHeight;
		}
		mBackPositionX = (int) (247.0f * mScaleWidth);
		mBackPositionY = (int) (330.0f * mScaleHeight);
		mEllipseLongRadius = (int) (mScaleWidth * 175);
		mEllipseShortRadius = (int) (mScaleHeight * 90);
		mEllipsePositionX = (int) (240.0f * mScaleWidth);
		// The centre uses 390 rather than the 400 the other models use.
		mEllipsePositionY = (int) (390.0f * mScaleHeight);
		mBackImageWidth = (int) (mScaleMin * 313);
		mBackImageHeight = (int) (mScaleMin * 272);
		kItemRotateSpeed = 6;
		
		// The logo width and height are not set here, so they stay WRAP_CONTENT.
		logoMarginTop = (int)(45.0f * mScaleHeight);
		logoMarginLeft = (int)(mScaleWidth * 110);
		// 创建about icon
		aboutWidth = (int) (mScaleMin * 60);
		aboutHeight = (int) (mScaleMin * 60);
		aboutTopMargin = (int)(mScaleMin * 10);
		aboutLeftMargin = (int)(mScaleMin *5);
		// 创建底部wechat和weibo icon
		wsIconWidth = (int) (mScaleHeight * 80);
		wsIconHeight = (int) (mScaleHeight * 40);
	}
}

/*
 * Picks a subclass from the exact screen size, and that subclass's constructor fills these public
 * home page layout fields in pixels for callers to read directly. The base constructors assign
 * nothing, so any field a subclass leaves unset keeps WRAP_CONTENT or zero.
 */
package milero.activity.homepage;

import android.view.ViewGroup;

public abstract class DisplayModel {

	/**
	 * 主页左上角logo宽度
	 */
	public int logoWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * 主页左上角logo高度
	 */
	public int logoHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * 主页左上角logo离图的上边距
	 */
	public int logoMarginTop;
	/**
	 * 主页左上角logo离图的左边距
	 */
	public int logoMarginLeft;

	/**
	 * 主页右上角"关于"icon宽度
	 */
	public int aboutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * 主页右上角"关于"icon高度
	 */
	public int aboutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * 主页右上角"关于"icon离图的上边距
	 */
	public int aboutTopMargin;
	/**
	 * 主页右上角"关于"icon离图的左边距
	 */
	public int aboutLeftMargin;

	/**
	 * 主页底部wechat和weibo icon宽度
	 */
	public int wsIconWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * 主页底部wechat和weibo icon高度
	 */
	public int wsIconHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Subclasses set these. mScaleWidth is the portrait width over 480, mScaleHeight is the
	 * portrait height over 800, and mScaleMin is the smaller of the two.
	 */
	public int mBackImageWidth;
	public int mBackImageHeight;
	public int kItemRotateSpeed;

	public float mScaleWidth;
	public float mScaleHeight;
	public float mScaleMin;
	public int mEllipseLongRadius;
	public int mEllipseShortRadius;
	public int mEllipsePositionX;
	public int mEllipsePositionY;
	public int mBackPositionX;
	public int mBackPositionY;
	public float mTextSize;

	protected DisplayModel() {
	}

	protected DisplayModel(int width, int height) {
	}

	/**
	 * The tests run in order and the first match wins. Sizes are matched as given, so a landscape
	 * 960x640 matches no branch and falls through to Displaymodel_480_800.
	 */
	public static DisplayModel getInstance(int width, int height) {
		DisplayModel model = null;
		if (width == 640 && height == 960) {
			model = new DisplayModel_640_960(width, height);
		} else if (width == 720 && height == 1280) {
			model = new DisplayModel_720_1280(width, height);
		} else if (width == 600 && height > 960 && height <= 1024) {
			// Heights from 976 to 1024 are passed as 1024, so 600x1000 lays out as 600x1024.
			// Heights from 961 to 975 are passed unchanged.
			if (height >= 976) { // 接近1024时按1024处理
				model = new DisplayModel_600_1024(width, 1024);
			} else {
				model = new DisplayModel_600_1024(width, height);
			}
		} else if (width <= 320) {
			model = new DisplayModel_320_480(width, height);
		} else if (height > 1200 && width == 800) {
			model = new DisplayModel_1280_800(width, height);
		} else {
			// Catches every other size, including 480x800 and sizes given in landscape.
			model = new Displaymodel_480_800(width, height);
		}
		return model;
	}
}

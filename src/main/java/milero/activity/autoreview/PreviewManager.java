/*
 * Keeps a bitmap decoded from a file path and a mutable preview copy of it, applies flips, native
 * effects and rotations to them, and reports results through a PreviewListener. setImageSize must
 * come before loadBitmap, which decodes nothing while width times height is zero; init then
 * transforms the original and creates the preview. Later effect, rotate and flip calls change only
 * the preview, and oriAction rebuilds the preview from the original. Effects run on new threads
 * that modify the shared preview bitmap, while rotate and flip run on the caller's thread.
 */
package milero.activity.autoreview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.rensabex.BitmapEngine;
import com.utils.BitmapHelper;
import com.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 
 * 预览图片管理类
 */
public class PreviewManager {
	public static final String TAG = "PreviewManager";
	/**
	 * Decoded source image; after init it also carries the flip, effect and rotation applied
	 * there.
	 */
	private Bitmap mBmpOri;
	/**
	 * Working copy handed to the listener; every later edit is made on it in place or by replacing
	 * it.
	 */
	private Bitmap mBmpPreview;
	/**
	 * Square blurred background built from the original by doBackgroundBlur.
	 */
	private Bitmap mBmpBlur;
	private PreviewListener mListener;
	private int mImageWidth;
	private int mImageHeight;

	private String mImagePath;

	public PreviewManager(String strImgPath) {
		BitmapHelper.recycle(mBmpOri);
		mBmpOri = null;
		this.mImagePath = strImgPath;
	}

	/**
	 * 设置图像大小信息
	 * 
	 * @param w
	 * @param h
	 */
	public void setImageSize(int w, int h) {
		this.mImageWidth = w;
		this.mImageHeight = h;
	}

	public interface PreviewListener {
		public void updateBitmap(Bitmap bmp);

		public void updateBefore();
	}

	public void setPreviewListener(PreviewListener pl) {
		mListener = pl;
	}

	public Bitmap getBlurBmp() {
		return mBmpBlur;
	}

	/**
	 * 生成模糊背景图，原图保持不变
	 * 
	 * @param blurNum
	 */
	public void doBackgroundBlur(final int blurNum) {

		if (mBmpOri != null) {
			try {
				// Worked example: blurNum 5 gives radius 10 and fRatio 0.5 - 0.25 * 10 / 10 =
				// 0.25, so the scaled size is a quarter of the original width and height. blurNum
				// 0 gives fRatio 0.5 and skips the blur.
				int radius = blurNum * 2;
				int w = mBmpOri.getWidth();
				int h = mBmpOri.getHeight();
				int small = h > w ? w : h;
				// 裁成方形
				Bitmap cropBmp = BitmapHelper.resizeCrop(mBmpOri, small, small);

				Bitmap bmap = cropBmp.copy(Config.ARGB_8888, true);

				// resizeCrop may return the original itself, and recycling it would destroy
				// mBmpOri.
				if (cropBmp != mBmpOri) {
					BitmapHelper.recycle(cropBmp);
				}

				float fRatio = 0.5f - 0.25f * radius / 10.0f;
				Bitmap scaledBmp = Bitmap.createScaledBitmap(bmap, (int) (w * fRatio), (int) (h * fRatio), true);
				BitmapHelper.recycle(bmap);

				if (radius > 0)
					BitmapEngine.nativeBlur(scaledBmp, radius);

				BitmapHelper.recycle(mBmpBlur);
				mBmpBlur = null;
				// The result is square, with the screen width used for both sides.
				mBmpBlur = Bitmap.createScaledBitmap(scaledBmp, Utils.getScreenWidth(), Utils.getScreenWidth(), true);

				BitmapHelper.recycle(scaledBmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void loadBitmap() {
		try {
			// A product of zero means no size was set, so mBmpOri keeps its previous value.
			if (mImageWidth * mImageHeight != 0) {
				BitmapHelper.recycle(mBmpOri);
				mBmpOri = BitmapHelper.getFitInBitmap(mImagePath, mImageWidth, mImageHeight,
						Utils.isSupportHighResolution() ? Config.ARGB_8888 : Config.RGB_565);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	private void setOriBitmap() {
		try {
			if (mBmpPreview != null && mListener != null) {
				mListener.updateBefore();
			}
			BitmapHelper.recycle(mBmpPreview);
			// The copy is mutable so that native effects can write into it in place.
			mBmpPreview = mBmpOri.copy(Utils.isSupportHighResolution() ? Config.ARGB_8888 : Config.RGB_565, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public void init(int imageStyle, WeakReference<EffectItem> effectItem, int degree) {

		System.gc();
		try {
			if (mBmpOri == null) {
				if (mListener != null) {
					mListener.updateBitmap(null);
				}
			} else {
				// 镜像处理
				int nStyle = imageStyle;
				// The flip is skipped when the item uses a decorate filter or has effectValue 22.
				// The weak reference must not have been cleared here.
				if (effectItem.get().mDecorateEffectFilter == null && effectItem.get().effectValue != 22) {
					BitmapEngine.flip(mBmpOri, nStyle);
				}

				// 效果处理
				doBitmapEffect(mBmpOri, new EffectItem(effectItem.get()));
				// 旋转处理
				Bitmap bmap = BitmapHelper.createBitmapRS(mBmpOri, degree, 0);
				// Only a new bitmap replaces mBmpOri; if the same object comes back, nothing is
				// recycled.
				if (bmap != null && bmap != mBmpOri) {
					mBmpOri.recycle();
					mBmpOri = bmap;
				}

				// An existing preview is kept as it is rather than being rebuilt from the
				// transformed original.
				if (mBmpPreview == null) {
					mBmpPreview = mBmpOri.copy(Utils.isSupportHighResolution() ? Config.ARGB_8888
							: Config.RGB_565, true);
				}
				if (mListener != null) {
					mListener.updateBitmap(mBmpPreview);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.updateBitmap(null);
			}
		}
	}

	/**
	 * 恢复原图所做的操作
	 */
	public void oriAction(int orientation, int degree) {
		if (mListener != null) {
			setOriBitmap();

			// Java's % keeps the sign. For example, orientation 90 and degree 0 give -90, and
			// orientation 0 with degree 270 gives 270, which the next line turns into -90.
			int angle = -orientation + degree;
			angle = angle % 360;
			// 270度按-90度处理
			angle = angle == 270 ? -90 : angle;
			Bitmap bmap = BitmapHelper.createBitmapRS(mBmpPreview, angle, 0);
			if (bmap != null && bmap != mBmpPreview) {
				mBmpPreview.recycle();
				mBmpPreview = bmap;
			}

			if (mListener != null && mBmpPreview != null) {
				mListener.updateBitmap(mBmpPreview);
			}
		}
	}

	public void setEffect(WeakReference<EffectItem> effect) {
		doEffect(effect, true);
	}

	public void setEffect(ArrayList<EffectItem> effect) {
		// Items are copied on the caller's thread, so later changes to the list do not reach the
		// worker.
		final ArrayList<EffectItem> items = new ArrayList<EffectItem>();
		for (int i = 0; i < effect.size(); i++) {
			items.add(new EffectItem(effect.get(i)));
		}
		new Thread() {
			public void run() {
				for (int i = 0; i < items.size(); i++) {
					// Only the last item notifies the listener. All items run in order on one thread.
					boolean roll = i == (items.size() - 1) ? true : false;
					doBitmap(items.get(i), roll);
				}
			}
		}.start();
	}

	public void setRotate(int degree) {
		doRotate(0, degree, true);
	}

	public void setFlip(int flip) {
		doRotate(flip, 0, true);
	}

	private void doBmpBefore() {
		if (mBmpPreview != null && mListener != null) {
			mListener.updateBefore();
		}
	}

	private void doRotate(int flip, final int angle, final boolean bRoll) {
		try {
			doBmpBefore();
			if (mBmpPreview != null) {
				Bitmap bmap = BitmapHelper.createBitmapRS(mBmpPreview, angle, flip);
				if (bmap != null && bmap != mBmpPreview) {
					mBmpPreview.recycle();
					mBmpPreview = bmap;
				}
				if (mListener != null && bRoll) {
					mListener.updateBitmap(mBmpPreview);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	public void doEffect(final WeakReference<EffectItem> effect, final boolean roll) {
		// The copy is made before the thread starts, while the weak reference is still read on the
		// caller's thread.
		final EffectItem itemEffect = new EffectItem(effect.get());
		new Thread() {
			public void run() {
				doBitmap(itemEffect, roll);
			}
		}.start();
	}

	private void doBitmap(final EffectItem effect, final boolean bRoll) {
		// This skips the work once release has cleared the preview or the bitmap has been
		// recycled.
		if (mBmpPreview != null && !mBmpPreview.isRecycled()) {
			doBitmapEffect(mBmpPreview, effect);
			if (mListener != null && bRoll)
				mListener.updateBitmap(mBmpPreview);
		}
	}

	/**
	 * 效果算法
	 * 
	 * @param bmp
	 * @param effect
	 */
	public void doBitmapEffect(final Bitmap bmp, EffectItem effect) {
		if (bmp != null) {
			// The effect level is reset to 90 before each effect.
			BitmapEngine.setEffectLevel(90);
			if (effect.effectValue == 1041) {
				BitmapEngine.applyEffectParams(bmp, null, effect.effectValue, effect.tsParams);
			} else if (effect.effectValue == 75
					|| effect.effectValue == 63) {
				// 带颜色参数的效果
				BitmapEngine
						.applyEffectArrays(bmp, null, effect.effectValue, effect.colorParams, effect.colorPosition);
			} else {
				// 使用DecorateEffectFilter的效果
				BitmapEngine.applyEffect(effect.mDecorateEffectFilter, bmp, null, effect.effectValue);
			}
		}
	}

	/**
	 * After this call, pending worker threads find a null preview and do nothing.
	 */
	public void release() {
		BitmapHelper.recycle(mBmpOri);
		BitmapHelper.recycle(mBmpPreview);
		BitmapHelper.recycle(mBmpBlur);
		mBmpOri = null;
		mBmpPreview = null;
		mListener = null;
	}
}

/*
 * Drives the tilt-shift shape button: it maps each shape code in ShapeFactory.TYPES to an icon by
 * position. When the mode changes, it tells the owning TiltShiftCaptureModel to rebuild its
 * overlay for the new shape.
 */
package milero.activity.capture;

import android.view.View;

import com.alletro.RotateImageView;

import milero.R;
import milero.activity.overlay.ShapeFactory;

/**
 * 模式切换器
 */
public final class ModeIconSwitcher {
	/**
	 * -1 means no mode yet, so the first setMode with a real code always shows.
	 */
	private byte currentMode;
	private RotateImageView iconView;
	private int[] iconResIds;
	private TiltShiftCaptureModel owner;

	protected ModeIconSwitcher(TiltShiftCaptureModel tiltShiftLayout,
			RotateImageView rotateImageView) {
		this.iconResIds = new int[5];
		this.currentMode = -1;

		this.owner = tiltShiftLayout;
		this.iconView = rotateImageView;
		// The order must follow ShapeFactory.TYPES, because showMode picks an icon by the shape's
		// index there.
		this.iconResIds[0] = R.drawable.icc_tiltshift_precise_off;
		this.iconResIds[1] = R.drawable.icc_tiltshift_top_off;
		this.iconResIds[2] = R.drawable.icc_tiltshift_cir_off;
		this.iconResIds[3] = R.drawable.icc_tiltshift_rec_off;
		this.iconResIds[4] = R.drawable.icc_tiltshift_line_off;
	}

	private void setModeAndShow(byte mode) {
		currentMode = mode;
		showMode(mode);
	}

	/**
	 * 显示模式：精细 部分 圆形 矩形 线性
	 * 
	 * @param mode
	 */
	private void showMode(byte mode) {
		// If the mode is not in TYPES, the icon stays as it was, but the view is still shown and
		// the overlay is still rebuilt.
		for (int i = 0; i < ShapeFactory.TYPES.length; i++) {
			if (ShapeFactory.TYPES[i] == mode) {
				iconView.setImageResource(iconResIds[i]);
			}
		}

		iconView.setVisibility(View.VISIBLE);
		if (owner != null) {
			owner.addTiltShiftView(mode);
		}
	}

	/**
	 * 模式改变时才刷新显示
	 * 
	 * @param mode
	 */
	protected void setMode(byte mode) {
		// Repeating the same mode is skipped, so the overlay is not rebuilt.
		if (currentMode != mode) {
			currentMode = mode;
			showMode(mode);
		}
	}

	/**
	 * 切换模式
	 */
	protected void cycleMode() {
		// Steps to the next code in TYPES and wraps at the end; before any mode is set,
		// currentMode is not found and nothing happens.
		for (int i = 0; i < ShapeFactory.TYPES.length; i++) {
			if (ShapeFactory.TYPES[i] == currentMode) {
				setModeAndShow(ShapeFactory.TYPES[((i + 1) % ShapeFactory.TYPES.length)]);
				return;
			}
		}
	}
}

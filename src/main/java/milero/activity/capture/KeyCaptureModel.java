/*
 * Capture mode base that adds key handling and a numeric type code to BaseCaptureModel; setup and
 * onShown do nothing here.
 */
package milero.activity.capture;

import android.view.KeyEvent;
import android.view.ViewGroup;

import milero.activity.CaptureActivity;

/**
 * 处理按键的拍摄模式基类
 */
public abstract class KeyCaptureModel extends BaseCaptureModel {

	public KeyCaptureModel(CaptureActivity activity, ViewGroup container,
			int width, int height, int id) {
		super(activity, container, width, height, id);
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	protected void setup() {
	}

	public void onShown() {
	}

	/**
	 * Subclasses return whether they handled the key.
	 */
	public abstract boolean onKey(int action, int keyCode, KeyEvent event);

	public abstract int getType();
}

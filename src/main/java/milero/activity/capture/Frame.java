/*
 * Base class for popup dialogs. Every constructor calls the subclass's initLayout right after
 * Dialog's constructor, so a subclass field initialiser runs after initLayout has already run.
 * Results go to one OnFrameListener through doResult, and cancel reports KResultCancel. An
 * optional orientation listener turns sensor angles into rotateView calls, and cancel and onStop
 * each disable it.
 */
package milero.activity.capture;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.WindowManager;

public abstract class Frame extends Dialog {

	private OnFrameListener listener;// 回调
	private OrientationEventListener oelistener;// 方向监听

	/**
	 * Is the cancel result; subclass result codes must differ from it.
	 */
	public static final int KResultCancel = -1;

	/**
	 * 取消消息,默认成-1, 继承需枚举
	 */
	public interface OnFrameListener {
		void onClick(int result, Frame frame);
	}

	protected Frame(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initLayout();
	}

	public Frame(Context context, int theme) {
		super(context, theme);
		initLayout();
	}

	public Frame(Context context) {
		super(context);
		initLayout();
	}

	protected abstract void initLayout();

	public void setOnFrameListener(OnFrameListener listener) {
		this.listener = listener;
	}

	public void setLayout(int width, int height) {
		getWindow().setLayout(width, height);
	}

	protected void enableOELinster() {
		oelistener = new OrientationEventListener(this.getContext(),
				SensorManager.SENSOR_DELAY_UI) {
			private int rotateAngle = 0;

			@Override
			public void onOrientationChanged(int orientation) {
				// Rounds to the nearest quarter turn, adds 90 and wraps. For example, 100 gives
				// 145/90=1, then 90+90=180, and 350 gives 4*90+90=450, which wraps to 90.
				int rotate = (orientation + 45) / 90 * 90 + 90;
				rotate %= 360;
				if (rotate != rotateAngle) {
					// Negates the angles so content turns against the device, and only when the
					// quadrant changes.
					int from = -rotateAngle;
					int to = -rotate;
					rotateView(from, to);
					rotateAngle = rotate;
				}
			}
		};
		oelistener.enable();
	}

	/**
	 * 旋转自身布局，当不支持360度旋转时，可以只旋转某一个item
	 */
	protected abstract void rotateView(int from, int to);

	/**
	 * Does nothing when no listener is set, and one user action may call it more than once.
	 */
	protected void doResult(int result) {
		if (listener != null)
			listener.onClick(result, this);
	}

	protected void centerFrame() {
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.gravity = Gravity.CENTER;
		getWindow().setAttributes(wl);
	}

	@Override
	public void cancel() {
		if (oelistener != null) {
			oelistener.disable();
			oelistener = null;
		}
		super.cancel();
		doResult(KResultCancel);
	}

	@Override
	protected void onStop() {
		// A dismissed dialog stops the orientation sensor too, not only a cancelled one.
		if (oelistener != null) {
			oelistener.disable();
			oelistener = null;
		}
		super.onStop();
	}
}

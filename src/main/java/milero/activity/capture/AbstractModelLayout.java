/*
 * Base class for capture layouts identified by the number from getModel. It supplies no view of
 * its own, since inflateView returns null. It gives empty defaults for init, updateState and key
 * handling, where false means the event was not handled.
 */
package milero.activity.capture;

import android.view.KeyEvent;
import android.view.ViewGroup;

import milero.activity.CaptureActivity;

public abstract class AbstractModelLayout extends AbstractLayout{

	public AbstractModelLayout(CaptureActivity activity,
			ViewGroup attachView, int width, int height, int layoutResId) {
		super(activity, attachView, width, height, layoutResId);
	}

	@Override
	protected void init() {
	}

	@Override
	protected ViewGroup inflateView(CaptureActivity context, int layoutResId) {
		return null;
	}

	@Override
	public void destroy() {
		super.destroy();
	}
	
	public abstract int getModel();

	public void updateState() {
		
	}

	public boolean onKeyEvent(int action, int keyCode, KeyEvent keyEvent) {
		return false;
	}

}

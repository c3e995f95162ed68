/*
 * Abstract dialog base whose constructor calls initContent before subclass fields are assigned;
 * results go as integer codes, with the dialog, to one optional listener, and cancel sends 3.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class BaseDialog extends Dialog{
	private BaseListener listener;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		initContent();
	}

	protected void notifyResult(int code){
		if(listener!=null){
			listener.onResult(code, this);
		}
	}

	public void setListener(BaseListener listener) {
		this.listener = listener;
	}

	@Override
	public void cancel() {
		super.cancel();
		notifyResult(3);
	}

	protected abstract void initContent();

	public interface BaseListener{
		void onResult(int result, Dialog dialog);
	}
}

/*
 * An abstract base for dialogs that report a result code to one OnDialogListener. Every
 * constructor calls initLayout right after the Dialog constructor. This happens before a
 * subclass's field initialisers and constructor body run, so initLayout cannot yet see the
 * subclass's constructor arguments. cancel additionally reports KResultCancel.
 */
package milero.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogBase extends Dialog {

	/**
	 * Result codes passed to OnDialogListener.onClick by doResult.
	 */
	public static final int KResultPositive = 0;
	public static final int KResultNegative = 1;
	public static final int KResultOK = 2;
	public static final int KResultCancel = 3;
	public static final int KResultClose = 4;

	public interface OnDialogListener {
		public void onClick(int result, Dialog dialog);
	}

	private OnDialogListener listener;

	protected DialogBase(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initLayout();
	}

	public DialogBase(Context context, int theme) {
		super(context, theme);
		initLayout();
	}

	public DialogBase(Context context) {
		super(context);
		initLayout();
	}

	public void setOnDialogListener(OnDialogListener listener) {
		this.listener = listener;
	}

	public void cancel() {
		super.cancel();
		// Runs after the framework cancel, so the listener hears KResultCancel for every cancel,
		// including ones triggered by the framework.
		doResult(KResultCancel);
	}

	protected abstract void initLayout();

	/**
	 * Sizes the window to the full default display of the given activity.
	 */
	public void fillParent(Activity activity) {
		getWindow().setLayout(
				activity.getWindowManager().getDefaultDisplay().getWidth(),
				activity.getWindowManager().getDefaultDisplay().getHeight());
	}

	/**
	 * Without a listener the result is dropped.
	 */
	protected void doResult(int result) {
		if (listener != null) {
			listener.onClick(result, this);
		}
	}
}

package milero.dialog;

import android.content.Context;
import android.content.DialogInterface;

import milero.activity.NoticeListener;
import milero.activity.R;

/**
 * The tip dialog with the browser's notice: OK closes it and confirms to the listener; any close
 * is reported to the listener as well.
 */
public class NoticeDialog extends DialogTip {

	public NoticeDialog(Context context, int theme) {
		super(context, theme);
		setMessage(R.string.browser_new_notice);
	}

	public void setListener(final NoticeListener listener) {
		setDialogTipListener(new DialogTipListener() {
			@Override
			public void onButnClicked() {
				dismiss();
				listener.onConfirm();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onDismiss();
			}
		});
	}
}

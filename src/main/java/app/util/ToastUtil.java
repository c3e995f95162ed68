/*
 * Shows toasts through one shared Toast instance. Later calls reuse it and change only its text
 * and duration, so a new message replaces the one on screen instead of queueing behind it.
 * cancelToast cancels and drops the instance, so the next call creates a fresh toast.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    public static void showText(final Context context, final String text, final int duration) {
        if (toast != null) {
            toast.setText(text);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(context, text, duration);
        }

        toast.show();
    }

    public static void showResId(final Context context, final int resId, final int duration) {
        if (toast != null) {
            toast.setText(resId);
            toast.setDuration(duration);
        } else {
            toast = Toast.makeText(context, resId, duration);
        }

        toast.show();
    }

    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}

package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that passes its messages to a callback held weakly, so a pending message does not
 * keep an activity alive. Messages that arrive after the callback is gone are dropped.
 */
public class ActivityHandler extends Handler {

    private final WeakReference<Handler.Callback> callbackRef;

    public ActivityHandler(Handler.Callback callback) {
        this(Looper.getMainLooper(), callback);
    }

    public ActivityHandler(Looper looper, Handler.Callback callback) {
        super(looper);
        callbackRef = new WeakReference<Handler.Callback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}

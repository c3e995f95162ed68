package milero.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * PlaybackActivity's messages: 1400 fits the image to the screen (after the first layout and a
 * configuration change); 1401 eases a released image back into view, a step at a time until
 * recenterImage clears needsRecenter or a new touch does.
 */
final class PlaybackHandler extends Handler {

    private final WeakReference<PlaybackActivity> activityRef;

    PlaybackHandler(PlaybackActivity activity) {
        super(Looper.getMainLooper());
        activityRef = new WeakReference<PlaybackActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        PlaybackActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
        case 1400:
            activity.fitImage(activity.fitMode);
            break;
        case 1401:
            if (activity.needsRecenter) {
                activity.recenterImage();
                sendEmptyMessageDelayed(1401, 20);
            }
            break;
        default:
            break;
        }
    }
}

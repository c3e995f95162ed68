package milero.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * BrowserActivity's messages: 1200 reloads the list once the screen has resumed, 1201 closes the
 * image store when the screen stays paused, 1202 redraws rows whose thumbnails arrived, 1203 (sent
 * after a reload) decodes the thumbnails of the rows in view.
 */
class MessageHandler extends Handler {

	private final WeakReference<BrowserActivity> activityRef;

	MessageHandler(BrowserActivity activity) {
		super(Looper.getMainLooper());
		activityRef = new WeakReference<BrowserActivity>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		BrowserActivity activity = activityRef.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		switch (msg.what) {
		case 1200:
			if (!activity.paused) {
				activity.refreshList();
			}
			break;
		case 1201:
			if (activity.paused) {
				activity.dataStore.close();
			}
			break;
		case 1202:
			activity.adapter.notifyDataSetChanged();
			break;
		case 1203:
			int first = activity.listView.getFirstVisiblePosition();
			int count = Math.max(activity.listView.getChildCount(), 8);
			new RangeLoader(activity, first, first + count).start();
			break;
		default:
			break;
		}
	}
}

/*
 * A Handler that turns share-queue snapshots into one status-bar notification, reused under a
 * single id. Each message carries a ShareTaskManager in obj. handleUpdate adds up bytes over the
 * queued tasks, taking the current size of running tasks and the full size of finished or failed
 * ones. It shows a progress layout while work remains, otherwise a finished layout with the
 * failure count. The context is held weakly, and updates arriving after it is collected are
 * ignored. Tapping the notification opens the share task list.
 */
package milero.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import milero.R;
import milero.activity.share.ShareTasksActivity;

import wshz.share.utils.ShareTask;

public class ShareProgressNotifier extends Handler {
	private RemoteViews remoteViews;
	private Notification notification;
	private WeakReference<Context> contextRef;
    NotificationManager notificationManager;
	private int percent = 0;
	private int taskCount;
	private int failedCount;
	private int succeededCount;
	private long totalSize;
	private long doneSize = 0;

	public ShareProgressNotifier(Context context) {
		contextRef = new WeakReference<Context>(context);
		createNotification(context);
	}
	private void createNotification(Context context) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.compress_notification);
        notification = new Notification();
        notification.contentView = remoteViews;
        notification.icon = R.drawable.ic_noti_x;
        Intent intent = new Intent(context, ShareTasksActivity.class);
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification already posted under this id before the first update.
        notificationManager.cancel(1943);
    }

    public void handleUpdate(Message msg) {
		ShareTaskManager queueManager = (ShareTaskManager) msg.obj;
		Context context = contextRef.get();
		if (queueManager == null || context == null) return;

		taskCount = queueManager.getTaskCount();
		failedCount = queueManager.getFailedCount();
		succeededCount = queueManager.getSucceededCount();
		// Totals are reset on each message, so they reflect only the current snapshot.
		doneSize = 0;
		totalSize = 0;
		boolean hasRunning = false;
		// Task states: 0 running, -1 and 1 finished.
		for (int i = 0; i < queueManager.getQueuedCount(); i++) {
			ShareTask task = queueManager.getTaskAt(i);
			if (task.getTaskState() == ShareTask.STATE_DOING) {
				doneSize += task.getCurrentSize();
				hasRunning = true;
			}
			if (task.getTaskState() == ShareTask.STATE_FAIL || task.getTaskState() == ShareTask.STATE_SUCC) {
				// Example: tasks of 100 and 300 bytes, the first finished and the second running
				// with 150 bytes done. That gives done 250, total 400, and a percent of 62 (62.5
				// truncated).
				doneSize += task.getRealSize();
			}
			totalSize += task.getRealSize();
		}
        percent = (int) (doneSize * 100.0 / totalSize);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();

		// Stays in progress mode while bytes remain or any task is running, even if done already
		// equals total.
		if (doneSize < totalSize || hasRunning) {
            notification.icon = R.drawable.ic_stat_notify;
            // FLAG_NO_CLEAR keeps the user from clearing the notification while work runs.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // The layout is rebuilt and reattached on every update before the progress and time
            // are set.
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.compress_notification);
            notification.contentView = remoteViews;
            remoteViews.setProgressBar(R.id.compress_progress, 100, percent, false);
            remoteViews.setTextViewText(R.id.finished_time, getTimeString(context));
            notificationManager.notify(1943, notification);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.finished_notification);
			notification.contentView = remoteViews;
			// FLAG_AUTO_CANCEL removes the finished notification when it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

            notification.icon = R.drawable.ic_stat_notify;
            StringBuffer sb = new StringBuffer();
            remoteViews.setTextViewText(R.id.finished_title, res.getString(R.string.noti_job_finished));
            // With no failures, a single success message is shown. Otherwise the message shows the
            // total (succeeded plus failed) followed by the failed count.
            if (failedCount == 0) {
                remoteViews.setTextViewText(R.id.finished_details, context.getResources().getString(R.string.noti_compressed_ok));
            } else {
                sb.append(String.format(res.getString(R.string.compress_total), (succeededCount + failedCount)))
                        .append(" ").append(String.format(res.getString(R.string.compress_fail), failedCount));
                remoteViews.setTextViewText(R.id.finished_details, sb.toString());
            }
            remoteViews.setTextViewText(R.id.finished_time, getTimeString(context));
            notificationManager.notify(1943, notification);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		handleUpdate(msg);
	}
    /**
     * Only the system value "24" selects HH:mm. Any other value, including an unset one, uses the
     * am/pm marker with hh:mm, so 14:05 reads "14:05" in one mode and "PM 02:05" in an English
     * locale in the other.
     */
    public String getTimeString(Context context) {
        final String FORMAT_24 = "24";
        String timFormat = Settings.System.getString(
                context.getContentResolver(), Settings.System.TIME_12_24);
        SimpleDateFormat sdf = null;
        if (FORMAT_24.equals(timFormat)) {
            sdf = new SimpleDateFormat("HH:mm");
        } else {
            sdf = new SimpleDateFormat("a hh:mm");
        }
		return sdf.format(new Date());
	}
}

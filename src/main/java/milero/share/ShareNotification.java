/*
 * Shows one share-progress notification and redraws it whenever this Handler receives a message
 * carrying a ShareTaskController. handleShareNotification reads the task counts, sums byte sizes
 * over the controller's tasks into a percentage, and then picks one of two layouts. While work
 * remains, it shows a progress bar the user cannot clear. Once all is done, it shows a summary
 * that cancels on tap. The Notification built in init is reused for every update under the same
 * id, so each notify replaces the previous one.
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

import milero.activity.R;
import milero.activity.share.ShareTasksActivity;

import wshz.share.utils.ShareTask;

/**
 * 通过Handler处理分享任务的通知。
 */
public class ShareNotification extends Handler {
	/**
	 * Held weakly so the Handler does not keep the Context alive; updates are skipped once it is
	 * gone.
	 */
	private WeakReference<Context> mContextWeakRef;
	private long current = 0l;
	private int progress = 0;
	private long totalSize;
	NotificationManager notiManager;
	private Notification mNoti;
	private RemoteViews mRomoteView;
	private final int NOTI_ID = 1943;
	private int mTotalCount;
	private int mFailCount;
	private int mSuccessfulCount;
	private int mProcessingCount;
	private int mLastTotalCount;

	public ShareNotification(Context context) {
		mContextWeakRef = new WeakReference<Context>(context);
		init(context);
	}

	private void init(Context context) {
		// 分享界面：用此布局
		mRomoteView = new RemoteViews(context.getPackageName(),
				R.layout.notification_share);
		mNoti = new Notification();
		//设置contentView
		mNoti.contentView = mRomoteView;
		mNoti.icon = R.drawable.icon_app;
		// 设置PendingIntent
		Intent intent = new Intent(context, ShareTasksActivity.class);
		mNoti.contentIntent = PendingIntent.getActivity(context, 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		// notiManager用于更新通知
		notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notification left with this id before the first update.
		notiManager.cancel(NOTI_ID);
	}

	@Override
	public void handleMessage(Message msg) {
		handleShareNotification(msg);
	}

	public void handleShareNotification(Message msg) {
		// msg.obj must be a ShareTaskController, or the cast throws; a null obj skips the update.
		ShareTaskController shareTaskController = (ShareTaskController) msg.obj;

		Context context = mContextWeakRef.get();
		if (shareTaskController != null && context != null) {
			mTotalCount = shareTaskController.getTaskCount();
			mFailCount = shareTaskController.getTaskFailCount();
			mSuccessfulCount = shareTaskController.getTaskSuccessCount();
			mProcessingCount = mTotalCount - mSuccessfulCount - mFailCount;

			current = 0l;
			totalSize = 0l;
			boolean isNetTaskDoing = false;

			for (int i = 0; i < shareTaskController.getShareTaskCount(); i++) {
				ShareTask task = shareTaskController.getShareTask(i);
				// State 0 adds the bytes sent so far, and states -1 and 1 add the task's full
				// size. Example: tasks of 100 and 300 bytes, the first in state 1 and the second
				// in state 0 with 150 sent, give current 250, totalSize 400 and progress 62.
				if (task.getTaskState() == 0) {
					isNetTaskDoing = true;
					current += task.getCurrentSize();
				}
				if (task.getTaskState() == -1
						|| task.getTaskState() == 1) {
					current += task.getRealSize();
				}
				totalSize += task.getRealSize();
			}
			progress = (int) (current * 100.0 / totalSize);
			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Resources resources = context.getResources();

			// The summary layout is chosen only when the summed bytes reach the total and no task
			// is in state 0.
			if (current >= totalSize && !isNetTaskDoing) {
				mRomoteView = new RemoteViews(context.getPackageName(),
						R.layout.notification_share_handler);
				mNoti.contentView = mRomoteView;
				// Replaces the no-clear flag set by the progress branch, so the finished
				// notification can be dismissed.
				mNoti.flags = Notification.FLAG_AUTO_CANCEL;
				mNoti.icon = R.drawable.noti_up1;

				StringBuffer resultText = new StringBuffer();
				mRomoteView.setTextViewText(R.id.noti_share_process,
						resources.getString(R.string.share_status));
				if (mFailCount == 0) // 0个失败:全部成功
					mRomoteView.setTextViewText(
							R.id.noti_share_result,
							context.getResources().getString(
									R.string.share_all_success));
				else { // 其他:显示完成数和失败数
					// With failures, shows the completed count (failed plus successful) and then
					// the failed count, each formatted from a string resource.
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_1),
							mFailCount + mSuccessfulCount));
					resultText.append(" ");
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_3),
							mFailCount));

					mRomoteView.setTextViewText(R.id.noti_share_result,
							resultText.toString());
				}
				mRomoteView.setTextViewText(R.id.noti_share_time, getTime(context));
				notiManager.notify(NOTI_ID, mNoti);

			} else {
				mNoti.icon = R.drawable.noti_up1;
				mNoti.flags = Notification.FLAG_NO_CLEAR;
				// 上传界面:用此布局
				mRomoteView = new RemoteViews(context.getPackageName(),
						R.layout.notification_share);
				mNoti.contentView = mRomoteView;
				mRomoteView.setProgressBar(R.id.noti_progress, 100, progress,
						false);
				mRomoteView.setTextViewText(R.id.noti_share_time, getTime(context));
				notiManager.notify(NOTI_ID, mNoti);
			}
		}
	}

	public String getTime(Context context) {
		String strTimeFormat = Settings.System.getString(context.getContentResolver(),
	              Settings.System.TIME_12_24);
		
		// The setting is "24" only for 24-hour time; any other value, null included, falls back to
		// 12-hour time with an AM/PM marker.
		if ("24".equals(strTimeFormat)) { // 24小时制
			SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
			return sd.format(new Date());
		} else {
			SimpleDateFormat sd = new SimpleDateFormat("a hh:mm");
			return sd.format(new Date());
		}
	}
}

/*
 * Updates one share-status notification from messages whose what, arg1 and arg2 carry the total,
 * failed and successful task counts. mLastTotalCount keeps the previous total. When the total
 * rises, the notification is cancelled and reposted with an animated icon and a processing count.
 * Otherwise it shows the processing count, or a done text with a success or error icon once
 * nothing is processing. The RemoteViews and Notification are built once in init and changed in
 * place on every message, and the task list comes from the ShareTaskController singleton.
 */
package milero.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import java.lang.ref.WeakReference;

import milero.activity.R;
import milero.activity.share.ShareTasksActivity;

import wshz.share.utils.ShareTask;

public class ShareNotificationHandler extends Handler {
	private ShareTaskController mShareTaskController;
	private WeakReference<Context> mContextWeakRef;
	private long progress = 0l;
	private long totalSize;
	private Notification mNoti;
	private RemoteViews mRomoteView;

	private final int NOTI_ID = 1943;
	private int mTotalCount;
	private int mFailCount;
	private int mSuccessfulCount;
	private int mProcessingCount;
	private int mLastTotalCount;

	public ShareNotificationHandler(Context context) {
		mContextWeakRef = new WeakReference<Context>(context);
		mShareTaskController = ShareTaskController.getSington(context);
		init(context);
	}

	private void init(Context context) {
		mRomoteView = new RemoteViews(context.getPackageName(),
				R.layout.notification_share_handler);
		// Above API level 13, the processing line is drawn in white.
		if (Build.VERSION.SDK_INT > 13)
			mRomoteView.setTextColor(R.id.noti_share_process, Color.WHITE);
		mNoti = new Notification();
		mNoti.contentView = mRomoteView;

		Intent intent = new Intent(context, ShareTasksActivity.class);
		mNoti.contentIntent = PendingIntent
				.getActivity(context, 0, intent, 0);
	}

	@Override
	public void handleMessage(Message msg) {
		handleShareNotification(msg);
	}

	private void handleShareNotification(Message msg) {
		// 通过消息来维护全局的总数
		mTotalCount = msg.what;
		mFailCount = msg.arg1;
		mSuccessfulCount = msg.arg2;
		mProcessingCount = mTotalCount - mSuccessfulCount - mFailCount;
		// 动态计算总进度
		// 计算总大小和当前传送大小
		for (int i = 0; i < mShareTaskController.getShareTaskCount(); i++) {
			ShareTask task = mShareTaskController.getShareTask(i);
			if (task.getTaskState() == 0
					|| task.getTaskState() == 2) {
				progress += task.getCurrentSize();
				totalSize += task.getRealSize();
			}
		}
		Context context = mContextWeakRef.get();
		if (context != null) {
			NotificationManager notiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Resources resources = context.getResources();

			// A total of zero posts nothing and leaves mLastTotalCount unchanged.
			if (mTotalCount != 0) {
				if (mLastTotalCount < mTotalCount) {
					notiManager.cancel(NOTI_ID);
					mNoti.tickerText = "";
					mNoti.icon = R.anim.notification_anim;
					String processingText = String
							.format(resources
									.getString(R.string.share_noti_process_1),
									mProcessingCount);
					mRomoteView.setTextViewText(R.id.noti_share_process,
							processingText);
					StringBuffer resultText = new StringBuffer();
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_1),
							mFailCount + mSuccessfulCount));
					resultText.append(" ");
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_2),
							mSuccessfulCount));
					mRomoteView.setTextViewText(R.id.noti_share_result,
							resultText.toString());
				} else if (mLastTotalCount >= mTotalCount) {
					// Nothing is left processing, so the icon depends only on whether any task
					// failed.
					if (mProcessingCount <= 0) {
						mNoti.icon = mFailCount == 0 ? R.drawable.noti_ok
								: R.drawable.noti_error;
						mRomoteView
								.setTextViewText(
										R.id.noti_share_process,
										resources
												.getString(R.string.share_noti_process_2));
					} else {
						notiManager.cancel(NOTI_ID);
						mNoti.icon = R.anim.notification_anim;
						String processingText = String
								.format(resources
										.getString(R.string.share_noti_process_1),
										mProcessingCount);
						mRomoteView.setTextViewText(R.id.noti_share_process,
								processingText);
					}
					StringBuffer resultText = new StringBuffer();
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_1),
							mFailCount + mSuccessfulCount));
					resultText.append(" ");
					resultText.append(String.format(
							resources.getString(R.string.share_noti_result_2),
							mSuccessfulCount));
					mRomoteView.setTextViewText(R.id.noti_share_result,
							resultText.toString());
				}
				// 设置通知的时间
				mNoti.when = System.currentTimeMillis();
				mRomoteView.apply(context, null);
				notiManager.notify(NOTI_ID, mNoti);
				// Saved after posting so the next message compares its total against this one.
				mLastTotalCount = mTotalCount;
			}
		}
	}
}

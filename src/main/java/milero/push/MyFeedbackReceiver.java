/*
 * Turns each incoming feedback reply into a status-bar notification that opens the library's
 * FeedbackActivity when tapped. On Android 8 and up, onMessage first creates a "feedback" channel;
 * on older versions it uses the channel-less builder. It then posts under the fixed id
 * R.string.app_name, so a newer reply replaces one still shown.
 */
package milero.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.baidu.android.feedback.BDFeedbackReceiver;
import com.baidu.android.feedback.ui.FeedbackActivity;

import milero.R;

/**
 * 人工反馈消息BDFeedbackReceiver
 *
 */
public class MyFeedbackReceiver extends BDFeedbackReceiver {

	@SuppressWarnings("deprecation")
	@Override
	public void onMessage(Context context, String fbMsg) { // 收到反馈消息时会触发，可在此显示notification
 
		Log.d("FeedbackReceiver", "fbMsg===>" + fbMsg);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String tickerText = context.getString(R.string.feedback_tickertext);
		Intent intent = new Intent(context, FeedbackActivity.class);
		// The app_name resource id also serves as the request code; with flags 0, a matching
		// existing PendingIntent is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				R.string.app_name, intent, 0);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "feedback";
			manager.createNotificationChannel(new NotificationChannel(channelId,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder
				.setSmallIcon(R.drawable.main_icon).setTicker(tickerText)
				.setContentText(fbMsg).setContentIntent(contentIntent)
				.build();
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(R.string.app_name, notification);
	}

}

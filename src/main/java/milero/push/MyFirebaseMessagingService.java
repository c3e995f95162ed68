/*
 * Handles push messages and registration-token updates from Firebase Cloud Messaging.
 * onMessageReceived records an arrival event on the main thread and passes the message to
 * showNotification. showNotification reads the title and body from the notification payload and an
 * optional "marketurl" from the data payload. It then builds a notification whose tap target comes
 * from createOpenIntent: the launch screen, or a chooser of apps for the URL. onNewToken stores
 * the token in newToken.txt in the external cache directory through writeToFile, but only when
 * that file does not exist yet.
 */
package milero.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.util.EventTracker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import milero.R;
import milero.activity.LaunchActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * 删除在服务器上挂起的消息
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * 收到来自后台的消息
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");
        // The tracking call is posted to the main looper rather than run here, so it may run after
        // showNotification has already posted the notification.
        new Handler(Looper.getMainLooper()).post(()->{
            EventTracker.trackEvent("push_data", "app_push_arrive", "1", "");
        });
        showNotification(remoteMessage);
    }

    /**
     * 下游消息已经成功传递到设备
     */
    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    /**
     * 调用以更新应用程序的设备注册令牌<br>
     * 令牌只在newToken.txt尚不存在时写入该文件
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(TAG, "onNewToken");
        try {
            File file = new File(getExternalCacheDir(), "newToken.txt");
            // Because of the short-circuit, createNewFile is tried only when the file is missing,
            // so the first stored token is kept and later tokens are not written.
            boolean b = !file.exists() && file.createNewFile();
            if (b) {
                writeToFile(file, newToken);
            }
        }catch (Exception e){
            // Any failure is only logged, and the callback returns normally.
            e.printStackTrace();
        }
    }

    /**
     * 发送下游邮件中发生错误时调用
     */
    @Override
    public void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    /**
     * 显示一个通知
     */
    private void showNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // All messages share one channel on Android 8 and up.
        String channelId = TAG;
        // A missing key yields an empty string, which createOpenIntent treats as opening the
        // launch screen.
        String url = data.containsKey("marketurl") ? data.get("marketurl") : "";
        String title = null;
        String body = null;
        // Data-only messages carry no notification payload, so title and body stay null and the
        // notification is posted without them.
        if (notification != null) {
            // 通知标题
            title = notification.getTitle();
            // 通知内容
            body = notification.getBody();
        }
        // Each notification uses its own id as request code, so intents of earlier
        // notifications still showing stay valid.
        int notificationId = new Random().nextInt(100000);
        // The random id in 0..99999 is both request code and notification id. FLAG_CANCEL_CURRENT
        // replaces any PendingIntent with the same code, so a repeated id gets the new URL and
        // also replaces that notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId,
                createOpenIntent(this, url), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification builtNotification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH allows heads-up display. Creating a channel that already exists does
            // not change the importance it already has.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            builtNotification = new Notification.Builder(this, channelId)
                    .setChannelId(channelId)
                    .setContentTitle(title)
                    .setContentText(body)

                    .setSmallIcon(R.drawable.main_icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }else {
            // Below Android 8 channels do not exist, and the compat builder ignores the channel id
            // there.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setSmallIcon(R.drawable.main_icon);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setShowWhen(true);
            builtNotification = builder.build();
        }
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builtNotification);
        }
    }

    /**
     * 根据url创建可跳转Intent
     */
    private Intent createOpenIntent(Context context, String url) {
        Intent launchIntent = null;
        // A null or empty URL opens LaunchActivity, with CLEAR_TOP removing any activities above
        // an existing instance.
        if (url == null || "".equals(url)) {
            launchIntent = new Intent(this, LaunchActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            launchIntent = intent;
            PackageManager pm = context.getPackageManager();
            // Lists every activity able to view the URL. When the list is empty, the plain
            // ACTION_VIEW intent built above is returned unchanged.
            List<ResolveInfo> resolces = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolces.size() > 0) {
                List<Intent> intentList = new ArrayList<Intent>();
                for (ResolveInfo resolveInfo : resolces) {
                    // Each handler gets its own intent pinned to its package, so the chooser
                    // offers exactly the apps found.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                    webIntent.setData(Uri.parse(url));
                    webIntent.setPackage(resolveInfo.activityInfo.packageName);
                    intentList.add(webIntent);
                }
                // The first intent becomes the chooser's target and the rest go into
                // EXTRA_INITIAL_INTENTS. For example, three matching apps give one target plus two
                // initial intents, and each app appears once.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), context.getString(R.string.app_name));
                if (chooserIntent != null) {
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            intentList.toArray(new Parcelable[] {}));
                    // setFlags replaces any flags already on the chooser with NEW_TASK alone.
                    chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent = chooserIntent;
                }
            }
        }
        return launchIntent;
    }

    private boolean writeToFile(File target, String buf) {
        // A null string deletes the file instead of writing it, and the result of the delete is
        // returned.
        if (buf == null)
            return target.delete();

        Writer writer;
        try {
            writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(target)),
                    StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            return false;
        }
        Writer bw = new BufferedWriter(writer);
        try {
            bw.write(buf);
            // true is returned once write succeeds, and the buffered text reaches the file when bw
            // is closed in the finally block.
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // Closing bw first pushes its buffer through writer. Errors from either close are
            // swallowed, so they never change the returned value.
            try {
                bw.close();
            }
            catch (Exception e) {
            }
            try {
                writer.close();
            }
            catch (Exception e) {
            }
        }
    }
}

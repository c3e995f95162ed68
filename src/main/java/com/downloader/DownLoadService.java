/*
 * Hands itself to the DownLoader singleton as listener on each start request, and turns the
 * loader's callbacks into one notification per task. downloadStarted gives the task an id from a
 * static counter. Every later call for that task posts under that id, replacing the previous
 * notification. Progress notifications are ongoing. Finished and error ones cancel when tapped,
 * and the finished one opens the file as a package archive through FileUriHelper's URI.
 */
package com.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import app.util.FileUriHelper;
import milero.activity.R;

/**
 * Runs DownLoader's queue while it holds tasks (DownLoader starts and stops it) and shows each
 * download's progress in a notification; a finished download's notification opens the file.
 */
public class DownLoadService extends Service implements DownLoader.DownLoaderListener {
	private static final String CHANNEL = "downloads";
	/**
	 * Static so ids keep rising across service instances in one process; it grows by one for each
	 * started download.
	 */
	private static int nextNotiId = 0x4000;
	private NotificationManager mNotificationManager;

	public static void startService(Context context) {
		context.startService(new Intent(context, DownLoadService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, DownLoadService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications on this channel need it to exist before the first notify.
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
				getString(R.string.download), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DownLoader.getSington(getApplicationContext()).startDownload(this);
		// START_NOT_STICKY means the service is not restarted after being killed, so the queue
		// resumes only on a new startService.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void show(DownloadTask task, Notification.Builder builder) {
		Notification noti = builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(task.getmFileName()).build();
		// The task keeps the built notification as well as its id.
		task.setNotification(noti);
		mNotificationManager.notify(task.getNotiId(), noti);
	}

	public void downloadStarted(DownloadTask task) {
		// downloadStarted must come before any other callback for the task, or they post under
		// whatever id the task already held.
		task.setNotiId(nextNotiId++);
		updateProgress(task, 0);
	}

	/** 100 is shown by downloadFinished, which DownLoader may call before the last progress. */
	public void updateProgress(DownloadTask task, int progress) {
		if (progress >= 100) {
			return;
		}
		show(task, new Notification.Builder(this, CHANNEL).setContentText(getString(R.string.downloading))
				.setProgress(100, progress, false).setOngoing(true));
	}

	public void downloadFinished(DownloadTask task) {
		Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(FileUriHelper.getFileUri(new File(task.getFilePath())),
				"application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		show(task, new Notification.Builder(this, CHANNEL).setContentText(task.getFilePath()).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, task.getNotiId(), open, PendingIntent.FLAG_IMMUTABLE)));
	}

	public void downloadError(DownloadTask task) {
		show(task, new Notification.Builder(this, CHANNEL).setContentText(getString(R.string.networkError)).setAutoCancel(true));
	}
}

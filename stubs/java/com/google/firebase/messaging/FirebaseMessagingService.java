package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service (the SDK is not to be had here): a started
 * service that takes a push message as an intent with the action
 * "com.google.firebase.MESSAGING_EVENT" (see RemoteMessage for its extras) and hands it to
 * onMessageReceived on a worker thread, as the SDK does. A "token" extra goes to onNewToken.
 */
public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token = intent.getStringExtra("token");
				if (token != null) {
					onNewToken(token);
				} else {
					onMessageReceived(new RemoteMessage(intent.getExtras()));
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onDeletedMessages() {
	}

	public void onMessageSent(String msgId) {
	}

	public void onNewToken(String token) {
	}

	public void onSendError(String msgId, Exception exception) {
	}
}

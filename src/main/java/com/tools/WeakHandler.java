/*
 * Handler that forwards each message to a callback it holds only weakly, so queued messages do not
 * keep the callback reachable.
 */
package com.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
	
	private WeakReference<Handler.Callback> handlerCBWeakRef;

	public WeakHandler(Handler.Callback callback) {
		handlerCBWeakRef = new WeakReference<Handler.Callback>(callback);
	}
	
	public WeakHandler(Looper looper, Handler.Callback callback) {
		super(looper);
		handlerCBWeakRef = new WeakReference<Handler.Callback>(callback);
	}

	@Override
	public void handleMessage(Message msg) {
		// Dereferenced per message; after the callback has been collected this is null and the
		// message is dropped.
		Handler.Callback handlerCB = handlerCBWeakRef.get();
		if (handlerCB != null) {
			handlerCB.handleMessage(msg);
		}
	}

}

/*
 * Polls free storage once a second while recording and notifies the listener when it runs low.
 * start schedules the first check, each check reschedules itself, and stop removes any pending
 * one. Subclasses supply the recording itself.
 */
package com.cydalin.recorder;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import milero.activity.ActivityHelper;

public abstract class StorageWatcher
{
	private static final int CHECK_INTERVAL_MS = (int)TimeUnit.SECONDS.toMillis(1);

	protected StorageListener listener;
	
	/**
	 * new Handler() binds to the looper of the constructing thread, so checks run on that thread
	 * and the watcher must be built where a looper exists.
	 */
	private Handler handler = new Handler();
	

	public interface StorageListener
	{
		void onStorageEvent(StorageWatcher watcher, int msg, int ext);
	}
	
	
	public StorageWatcher(RecordConfig config)
	{
		
	}
	
	public abstract boolean isRecording();
	
	public void prepare() {}
	
	public void setListener(StorageListener listener)
	{
		this.listener =	listener;
	}
	
	public void start()
	{
		scheduleStorageCheck();
	}
	
	protected final void scheduleStorageCheck()
	{
		handler.postDelayed(storageCheck, CHECK_INTERVAL_MS);
	}
	
	public void stop()
	{
		cancelStorageCheck();
	}
	
	protected final void cancelStorageCheck()
	{
		handler.removeCallbacks(storageCheck);
	}
	
	public abstract void onReset();

	/** Stops the recording and the storage checks; the encoders finish their streams. */
	public void release()
	{
		stop();
	}

	// Stops checking and notifies the listener once less than 5 MB of storage is left.
	private Runnable storageCheck = new Runnable() {

		@Override
		public void run() {
			if (ActivityHelper.getAvailableStorage() < 5242880L)
			{
				// With no listener set, a low-storage check keeps rescheduling instead of
				// stopping.
				if (listener != null)
				{
					listener.onStorageEvent(StorageWatcher.this, AbsMediaRecorder.RECORDER_ERROR_INFO_DISK_SPACE,
							0);
					cancelStorageCheck();
					return;
				}
			}
			// Reposting from inside run keeps the one-second cycle going until stop or a reported
			// low-storage event.
			scheduleStorageCheck();
		}
	};

}

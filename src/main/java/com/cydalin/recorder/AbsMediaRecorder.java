/*
 * Base for recorders that holds the session config and the error and info listeners. While
 * recording, it runs a timer on an Android Handler that polls free storage once a second.
 * Subclasses call start and stop to arm and cancel the timer, and release to drop the handler.
 */
package com.cydalin.recorder;

import android.os.Handler;
import android.view.Surface;

import java.util.concurrent.TimeUnit;

import milero.activity.ActivityHelper;

public abstract class AbsMediaRecorder {
	
	/**
	 * The values 100, 800 and 801 match the codes android.media.MediaRecorder reports, so codes
	 * passed through unchanged keep their meaning here.
	 */
	public static final int RECORDER_ERROR_SERVER_DIED = 100;
	public static final int RECORDRE_ERROR_UNKNOWN = 1;
	public static final int RECORDER_ERROR_INFO_UNKNOWN = 1;
	public static final int RECORDER_ERROR_INFO_MAX_DURATION_REACHED = 800;
	public static final int RECORDER_ERROR_INFO_MAX_FILESIZE_REACHED = 801;
	public static final int RECORDER_ERROR_INFO_DISK_SPACE = 802;
	
	private static final int REFRESH_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(1);
	private Handler mHandler;
	
	protected OnErrorListener mErrorListener;
	protected OnInfoListener mInfoListener;
	
	protected SessionConfig mSessionConfig;
	
	public AbsMediaRecorder(SessionConfig config) {
		mSessionConfig = config;
		// A Handler made without a Looper binds to the constructing thread's Looper, so the
		// storage check runs on that thread, which must have one.
		mHandler = new Handler();
		mRefreshRunnable = new Runnable() {

			@Override
			public void run() {
				// Report low disk space (under 5 MB) once, otherwise keep polling
				if(ActivityHelper.getAvailableStorage() < 5*1024*1024  && mErrorListener != null) {
					mErrorListener.onError(AbsMediaRecorder.this, RECORDER_ERROR_INFO_DISK_SPACE, 0);
					cancelRefreshTimer();
				} else {
					startRefreshTimer();
				}
			}
		};
	}
	
	public void start() {
		startRefreshTimer();
	}
	
	public void stop() {
		cancelRefreshTimer();
	}
	
	public void setSurface(Surface surface) {}
	
	public void reset(SessionConfig config) {
		mSessionConfig = config;
	}
	
	public void prepare() {}
	public boolean isRecording() {return false;}
	
	public void setOnErrorListener(OnErrorListener l) {
		mErrorListener = l;
	}
	
	public void setOnInfoListener(OnInfoListener l) {
		mInfoListener = l;
	}
	
	public static interface OnErrorListener {
		void onError(AbsMediaRecorder mr, int what, int extra);
	}
	
	public static interface OnInfoListener {
		void onInfo(AbsMediaRecorder mr, int what, int extra);
	}
	
	private Runnable mRefreshRunnable;
	
	protected final void startRefreshTimer() {
		// Each run posts the next one, so the check repeats every 1000 ms until it is cancelled.
		mHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL_MS);
	}
	
	protected final void cancelRefreshTimer() {
		mHandler.removeCallbacks(mRefreshRunnable);
	}
	
	public void release() {
		cancelRefreshTimer();
		mSessionConfig = null;
		mRefreshRunnable = null;
		mHandler = null;
	}
}

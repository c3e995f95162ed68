/*
 * Downloads queued files one at a time on a single background thread and reports their progress to
 * one listener through handler messages. addTask wraps a task in a runnable, queues it and starts
 * DownLoadService. startDownload sets the listener and starts a worker thread when none is
 * running. The worker runs tasks until the queue is empty, then clears its state and stops the
 * service, so the next startDownload creates a fresh thread. Each task makes an HTTP GET, streams
 * the body to its file and posts messages that handleMessage turns into listener calls.
 */
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tools.WeakHandler;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import milero.activity.R;

public class DownLoader implements Handler.Callback {

	/**
	 * For this message, arg1 carries the percent done and obj carries the task.
	 */
	private static final int UPDATE_PROGRESS = 1;
	/**
	 * For this message, arg1 is 0 when a task starts and -1 on error; obj carries the task.
	 */
	private static final int UPDATE_DOWNLOAD = 2;
	/**
	 * Pending tasks, taken in FIFO order by the worker, which exits as soon as it finds the queue
	 * empty.
	 */
	private LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Guarded by this object's monitor; true while a worker thread is running.
	 */
	private boolean mIsDownloading = false;
	private static DownLoader mDownloader;
	/**
	 * Shared by every task and created on first use; cancelDownload clears it so the next task
	 * builds a new one.
	 */
	private HttpClient mClient;
	private DownLoaderListener mListener;
	private Handler mHandler;
	/**
	 * Time in milliseconds of the last throttled progress callback; it starts at 0, so the first
	 * update always passes.
	 */
	private long mLastUpdateTime;
	private Context mContext;
	private PoolWorker mWorker;

	private DownLoader(Context context) {
		mContext = context;
		mHandler = new WeakHandler(this);
	}

	/**
	 * Replaces the listener even while a download is running. A new PoolWorker is needed after the
	 * old one exits, because a Thread can only be started once.
	 */
	public synchronized void startDownload(DownLoaderListener listener) {
		mListener = listener;
		if (mWorker == null) {
			mWorker = new PoolWorker();
		}
		if (!mIsDownloading ) {
			mWorker.start();
			mIsDownloading = true;
		}
	}

	/**
	 * Keeps the first context it is given; later arguments are ignored.
	 */
	public static synchronized DownLoader getSington(Context context) {
		if (mDownloader == null) {
			mDownloader = new DownLoader(context);
		}
		return mDownloader;
	}

	/**
	 * A task queued while no worker runs waits until startDownload is called.
	 */
	public void addTask(DownloadTask task) {
			mTaskQueue.add(new DownloadTaskRunnable(task));
			ToastUtil.showResId(mContext, R.string.share_noti_added, Toast.LENGTH_SHORT);
			DownLoadService.startService(mContext);
	}

	private class PoolWorker extends Thread {
		public void run() {
			while(true){
				Runnable r;
				try {
					// remove throws once the queue is empty, which reaches the catch and ends the
					// thread; so does any exception that escapes a task.
					r = mTaskQueue.remove();
					r.run();
				} catch (Exception e) {
					// Reset under the same lock as startDownload, so a later call sees no running
					// worker and starts a new one.
					synchronized (DownLoader.this) {
						mIsDownloading = false;
						mWorker = null;
					}
					DownLoadService.stopService(mContext);
					break;
				}
			} 
		}
	}

	public interface DownLoaderListener {
		void updateProgress(DownloadTask task, int progress);

		void downloadFinished(DownloadTask task);

		void downloadStarted(DownloadTask task);

		void downloadError(DownloadTask task);

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case UPDATE_PROGRESS: {
			int progress = msg.arg1;
			DownloadTask task = (DownloadTask) msg.obj;
			msg.obj = null;
			// At 100 the listener always gets a final update and the finish callback; the throttle
			// check below may then send the 100 update a second time.
			if (progress == 100) {
				mListener.updateProgress(task, 100);
				mListener.downloadFinished(task);
			}
			// Other updates are dropped unless more than 500 ms have passed since the last
			// delivered one; for example, updates sent 300 ms and 600 ms after a delivered one
			// deliver only the second.
			if (System.currentTimeMillis() - mLastUpdateTime > 500) {
				mListener.updateProgress(task, progress);
				mLastUpdateTime = System.currentTimeMillis();
			}
			break;
		}
		case UPDATE_DOWNLOAD: {
			int flag = msg.arg1;
			DownloadTask task = (DownloadTask) msg.obj;
			msg.obj = null;
			// Positive flags produce no callback.
			if (flag == 0) {
				mListener.downloadStarted(task);
			} else if (flag < 0) {
				mListener.downloadError(task);
			}
			break;
		}
		}
		return true;
	}

	public void cancelDownload() {
		// The field is copied, then cleared, so tasks that run later build a fresh client;
		// shutdown closes the old client's connections.
		HttpClient client = mClient;
		if (client != null) {
			mClient = null;
			client.getConnectionManager().shutdown();
		}
	}

	private class DownloadTaskRunnable implements Runnable {
		private DownloadTask task;

		public DownloadTaskRunnable(DownloadTask task) {
			super();
			this.task = task;
		}

		@Override
		public void run() {
			excuteTask(task);
		}

		private void excuteTask(DownloadTask task) {
			notifyDownloadStarted(task);
			FileOutputStream fos = null;
			InputStream is = null;
			try {

				if (mClient == null)
					mClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(task.getFileUrl());
				HttpResponse response = null;
				// A failed execute leaves response null, which is reported as an error below.
				try {
					response = mClient.execute(get);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any status other than 200 ends the task as an error without reading the body.
				if (response == null
						|| response.getStatusLine().getStatusCode() != 200) {
					notifyDownloadError(task);
					return;
				}

				long fileSize = 0;
				Header[] headers = response.getHeaders("Content-Length");
				// A response with no Content-Length header throws here, which reaches the outer
				// catch and an error notification.
				String strLength = headers[0].getValue();
				fileSize = Long.parseLong(strLength);
				// A zero or negative length is treated as an error.
				if (fileSize <= 0) {
					notifyDownloadError(task);
					return;
				}
				is = response.getEntity().getContent();
				fos = new FileOutputStream(new File(task.getFilePath()));
				task.setFileLength(fileSize);
				byte[] buffer = new byte[8192];
				int len;
				// Reads 8 KB chunks until read returns a non-positive count.
				while ((len = is.read(buffer)) > 0) {
					task.setDownloadedLength(task.getDownloadedLength() + len);
					fos.write(buffer, 0, len);
					// The chunk that completes the file posts nothing here; the final 100 is
					// posted after the loop.
					if (task.getDownloadedLength() != fileSize) {
						// Truncated percent; for example, 4096 of 10000 bytes gives (int) 40.96 =
						// 40.
						int progress = (int) (100f * ((float) task
								.getDownloadedLength() / fileSize));
						Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
						msg.obj = task;
						msg.arg1 = progress;
						mHandler.sendMessage(msg);
					}
				}
				// Sent only when the stream ends after all fileSize bytes arrived.
				if (task.getDownloadedLength() != fileSize) {
					notifyDownloadError(task);
					return;
				}
				Message msg = mHandler.obtainMessage(UPDATE_PROGRESS);
				msg.obj = task;
				msg.arg1 = 100;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				notifyDownloadError(task);
				e.printStackTrace();

			} finally {
				// Closes the input first, then flushes and closes the file; a failure here is only
				// logged.
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Posts UPDATE_DOWNLOAD with -1, so handleMessage calls downloadError.
	 */
	private void notifyDownloadError(DownloadTask task) {
		Message msg = mHandler.obtainMessage(UPDATE_DOWNLOAD);
		msg.obj = task;
		msg.arg1 = -1;
		mHandler.sendMessage(msg);

	}

	/**
	 * Posts UPDATE_DOWNLOAD with 0, so handleMessage calls downloadStarted.
	 */
	private void notifyDownloadStarted(DownloadTask task) {
		Message msg = mHandler.obtainMessage(UPDATE_DOWNLOAD);
		msg.obj = task;
		msg.arg1 = 0;
		mHandler.sendMessage(msg);

	}
}

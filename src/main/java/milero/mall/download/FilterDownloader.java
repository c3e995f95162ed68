/*
 * Keeps one shared FilterDownloader that runs each named download on its own thread and reports
 * through an Android Handler. download reuses a queued task with the same name, restarting it only
 * when it is idle, or else queues a new one. Each run builds a fresh FileDownloader, so progress
 * saved in the database carries over between runs. Progress, completion and failure arrive as
 * Messages with what set to 1, 2 and -1, so setHandler must be called before any download starts.
 */
package milero.mall.download;

import android.os.Handler;
import android.os.Message;

import app.util.MediaStorage;
import app.util.ZipUtils;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import milero.activity.WSApplication;

public class FilterDownloader {
	/**
	 * Read once when the class loads, so the milero.server property must be set before first use.
	 */
	public static String baseUrl = System.getProperty("milero.server", "http://camera-store.example") + "/files/cameras/";
	/**
	 * A task stays here while queued, running or idle, and leaves only on cancel, on cancelAll, or
	 * when the listener reports completion.
	 */
	private LinkedBlockingQueue<DownloadTask> tasks = new LinkedBlockingQueue<DownloadTask>();
	private static FilterDownloader instance;
	private Handler handler;

	public static synchronized FilterDownloader getInstance() {
		if (instance == null) {
			instance = new FilterDownloader();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Synchronized so two calls for the same name cannot both create a task; matching is by name
	 * only, so a different url or saveDir passed for an existing name is ignored.
	 */
	public synchronized void download(String url, String name, File saveDir) {
		for (DownloadTask task : tasks) {
			if (task.getName().equals(name)) {
				if (task.isRunning()) {
					return;
				}
				// Set before the thread starts, so an immediate second call already sees the task
				// as running.
				task.running = true;
				new Thread(task).start();
				return;
			}
		}
		DownloadTask task = new DownloadTask(url, name, saveDir);
		tasks.add(task);
		task.running = true;
		new Thread(task).start();
	}

	public void cancel(String name) {
		for (DownloadTask task : tasks) {
			if (task.getName().equals(name)) {
				task.cancel();
				tasks.remove(task);
				break;
			}
		}
	}

	public void cancelAll() {
		for (DownloadTask task : tasks) {
			task.cancel();
		}
		tasks.clear();
	}

	public boolean isDownloading(String name) {
		for (DownloadTask task : tasks) {
			if (task.getName().equals(name) && task.isRunning()) {
				return true;
			}
		}
		return false;
	}

	private final class DownloadTask implements Runnable {
		private String name;
		private long total;
		private long downloaded;
		private volatile boolean running;
		private String url;
		private FileDownloader downloader;
		private File dir;
		ProgressListener listener = new ProgressListener() {

			@Override
			public void onProgress(int progress, int total) {
				// The total is kept so run can tell a short transfer from a finished one.
				DownloadTask.this.total = total;
				Message msg = new Message();
				msg.obj = url;
				msg.arg1 = getType();
				if (progress < total) {
					msg.what = 1;
					// Example: 512 of 2048 bytes gives 25.
					msg.arg2 = (int) ((float) progress / total * 100);
				} else {
					msg.what = 2;
					msg.arg2 = 100;
					// Completion removes the task, so a later download of the same name builds a
					// new one.
					tasks.remove(DownloadTask.this);
					if (url.contains(".zip")) {
						String path;
						// The filter_1 archive unpacks into the shared filters directory, while
						// every other archive unpacks into a folder named after the task under its
						// save directory.
						if (url.contains("filter_1")) {
							path = MediaStorage.getFiltersDir() + "1"
									+ File.separator + "filter_1";
							ZipUtils.unzip(downloader.getFile(), path);
						} else if (url.contains("filter_")) {
							path = dir.getAbsolutePath() + File.separator
									+ name + File.separator;
							ZipUtils.unzip(downloader.getFile(), path);
						} else {
							path = dir.getAbsolutePath() + File.separator
									+ name + File.separator;
							ZipUtils.unzip(downloader.getFile(), path);
						}
					}
				}
				msg.getData().putString("downname", name);
				handler.sendMessage(msg);
			}
		};

		public DownloadTask(String url, String name, File saveDir) {
			this.name = name;
			this.url = url;
			this.dir = saveDir;
		}

		public String getName() {
			return name;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			try {
				running = true;
				downloader = new FileDownloader(
						WSApplication.getAppContext(), name, url);
				downloaded = downloader.download(dir, listener);
				// total stays 0 when the listener was never called, so a run that received no data
				// also counts as a failure.
				if (total == 0 || downloaded == 0 || downloaded < total) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = url;
					msg.arg1 = getType();
					handler.sendMessage(msg);
				}
				running = false;
			} catch (Exception e) {
				e.printStackTrace();
				running = false;
				Message msg = new Message();
				msg.what = -1;
				msg.obj = url;
				msg.arg1 = getType();
				handler.sendMessage(msg);
			}
		}

		// 0 for camera downloads, 1 for filter downloads
		private int getType() {
			String path = dir.getAbsolutePath();
			if (path.contains("Cameras")) {
				return 0;
			}

			if (path.contains("Filters")) {
				return 1;
			}
			return 0;
		}

		/**
		 * Does nothing until run has created the downloader.
		 */
		public void cancel() {
			if (downloader != null) {
				downloader.cancel();
			}
		}
	}
}

/*
 * Keeps a persistent, process-wide queue of photo share uploads to social networks and runs them
 * one at a time on a background worker thread. Tasks enter through add, addAll, resubmit or
 * loadTasks. Each of these puts a TaskRunnable on pendingRunnables and starts ShareTaskService,
 * and startUploading then spawns a QueueWorker that drains the queue. Each task is identified by
 * its source path, network name and id joined together, and is held in tasksByKey with its display
 * order in taskKeys. uploadTask compresses and scales the image, arms a TaskTimeout and reports
 * state changes to the listener. saveTasks writes the tracked tasks as a JSON array to the private
 * file "tasks_cache", and loadTasks reads them back on construction.
 */
package milero.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.exif.ExifHelper;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.R;
import milero.activity.share.ShareTaskService;
import milero.share.provider.ShareTarget;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class ShareTaskManager implements SnsProtocol, ShareTarget {

	/**
	 * Task states stored in ShareTask and persisted as "task_state"; only PENDING tasks are picked
	 * up by runTask.
	 */
	private static final int TASK_STATE_FAILED = -1;
	private static final int TASK_STATE_RUNNING = 0;
	private static final int TASK_STATE_SUCCESS = 1;
	private static final int TASK_STATE_PENDING = 2;

	/**
	 * Compared against ShareUtils.getNetworkType to pick compression quality and upload timeout,
	 * and to fail tasks when there is no connection.
	 */
	private static final int CONN_TYPE_NONE = 0;
	private static final int CONN_TYPE_MOBILE = 1;
	private static final int CONN_TYPE_NET = 2;

	/**
	 * Task key (path + network + id) to task; a key present here is what marks a task as still
	 * tracked, and the upload steps check it before changing counters or state.
	 */
	private ConcurrentHashMap<String, ShareTask> tasksByKey = new ConcurrentHashMap<String, ShareTask>();

	/**
	 * Display order of keys, newest first for added tasks; getTaskAt and getQueuedCount index into
	 * it.
	 */
	private List<String> taskKeys = Collections
			.synchronizedList(new ArrayList<String>());

	/**
	 * Work queue drained by QueueWorker; remove() on an empty queue throws, which is how the
	 * worker learns it is done.
	 */
	private LinkedBlockingQueue<Runnable> pendingRunnables = new LinkedBlockingQueue<Runnable>();
	private QueueWorker worker;

	private ShareHelper.ShareTaskListener listener;
	private List<ShareTask> taskList = new ArrayList<ShareTask>();
	private Context context;
	/**
	 * Bound to the looper of the thread that first creates the instance; toasts from the worker
	 * thread are posted through it.
	 */
	private Handler handler = new Handler();

	private boolean running = true;
	/**
	 * Running counters kept alongside the state-scanning getters below.
	 */
	private AtomicInteger succeededCount = new AtomicInteger();
	private AtomicInteger failedCount = new AtomicInteger();

	private ShareTaskManager(Context context) {
		this.context = context;
		restore();
	}

	/**
	 * Deletes the cache file first, so when no tracked task remains no file is left and the next
	 * loadTasks returns early.
	 */
	private void saveTasks() {
		JSONArray jArray = new JSONArray();

		File file = context.getFileStreamPath("tasks_cache");
		FileUtils.deleteTree(file);

		for (String key : taskKeys) {
			ShareTask task = tasksByKey.get(key);

			if (task == null) {
				continue;
			}

			jArray.put(taskToJson(task));
		}

		if (jArray.length() > 0) {
			File cacheFile = context.getFileStreamPath("tasks_cache");
			try {
				FileUtils.writeString(cacheFile, jArray.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * A missing file or unparsable JSON ends loading quietly; a malformed entry is skipped without
	 * stopping the rest.
	 */
	private void loadTasks() {
		String jString = null;
		try {
			File cacheFile = context.getFileStreamPath("tasks_cache");
			jString = FileUtils.readFileToString(cacheFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jString == null) {
			return;
		}

		JSONArray jArray = null;
		try {
			jArray = new JSONArray(jString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (jArray == null) {
			return;
		}
		
		int count = jArray.length();
		for (int i = 0; i < count; i++) {
			try {
				JSONObject jObj = jArray.getJSONObject(i);
				String sourceFilePath = jObj.getString("source_file_path");
				String snsName = jObj.getString("sns_name");
				String txt = jObj.getString("status");

				String loc = jObj.getString("location_name");
				String latitude = jObj.getString("lat");
				String longitude = jObj.getString("long");
				String id = jObj.getString("id");

				ShareTask task = new ShareTask(sourceFilePath, snsName, txt,
						loc, latitude, longitude, id);

				int state = jObj.getInt("task_state");
				task.setTaskState(state);
				task.setRealSize(jObj.getInt("real_size"));
				// Same key format as add, so a persisted task and a newly added one collide as
				// duplicates.
				String taskKey = sourceFilePath + snsName + id;
				if (tasksByKey.containsKey(taskKey)) {
					continue;
				}

				taskKeys.remove(taskKey);
				taskKeys.add(taskKey);
				tasksByKey.put(taskKey, task);

				// Pending tasks are queued again and the service restarted so an interrupted batch
				// resumes; failed and succeeded ones only update counters.
				if (state == TASK_STATE_PENDING) {
					pendingRunnables.add(new TaskRunnable(task, this));
					taskList.add(0, task);
					ShareTaskService.start(context);
				} else if (state == TASK_STATE_FAILED) {
					if (tasksByKey.containsKey(taskKey)) {
						failedCount.incrementAndGet();
					}
				} else if (state == TASK_STATE_SUCCESS) {
					succeededCount.incrementAndGet();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Recounts from task states rather than reading succeededCount, iterating exactly as many
	 * entries as the map held when the method started.
	 */
	public int getSucceededCount() {
		int taskSize = tasksByKey.size();
		int succeededCount = 0;
		Set<Entry<String, ShareTask>> entrySet = tasksByKey.entrySet();
		Iterator<Entry<String, ShareTask>> iterator = entrySet.iterator();
		for (int i = 0; i < taskSize; i++) {
			Entry<String, ShareTask> entry = iterator.next();
			ShareTask task = entry.getValue();
			if (task.getTaskState() == TASK_STATE_SUCCESS) {
				++succeededCount;
			}
		}
		return succeededCount;
	}

	public void restore() {
		loadTasks();
	}

	public void persist() {
		saveTasks();
	}

	private JSONObject taskToJson(ShareTask task) {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("source_file_path", task.getSourceFilePath());
			jObj.put("sns_name", task.getSnsName());
			jObj.put("status", task.getStatus());
			jObj.put("task_state", task.getTaskState());
			jObj.put("real_size", task.getRealSize());
			jObj.put("lat", task.getLatitude());
			jObj.put("long", task.getLongitude());
			jObj.put("location_name", task.getLocationName());
			jObj.put("id", task.getId());
			return jObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fires once from a Timer after the timeout computed in uploadTask; the weak reference lets it
	 * skip its work if the manager is gone.
	 */
	private static class TaskTimeout extends TimerTask {

		private ShareTask task;
		private WeakReference<ShareTaskManager> managerRef;

		public TaskTimeout(ShareTask task, ShareTaskManager manager) {
			this.task = task;
			this.managerRef = new WeakReference<ShareTaskManager>(manager);
		}

		@Override
		public void run() {
			ShareTaskManager manager = managerRef.get();
			if (manager != null) {
				manager.failTimedOutTask(task);
			}
		}
	}

	/**
	 * Acts only on a task still RUNNING, so a finished upload is left alone; once this sets
	 * FAILED, the success branch in uploadTask sees a non-RUNNING state and returns without
	 * reporting success.
	 */
	private void failTimedOutTask(ShareTask task) {
		if (task.getTaskState() != TASK_STATE_RUNNING) {
			return;
		}

		SnsShareBase target = ShareTargetFactory.getByName(context,
				task.getSnsName());
		target.cancelUpload();

		String taskKey = task.getSourceFilePath() + task.getSnsName()
				+ task.getId();
		if (tasksByKey.containsKey(taskKey)) {
			task.setTaskState(TASK_STATE_FAILED);
			failedCount.incrementAndGet();

			if (listener != null) {
				listener.onTaskFinished(task, false);
			}
		}
	}

	/**
	 * Queue element that calls runTask on the manager if the manager is still reachable.
	 */
	private static class TaskRunnable implements Runnable {
		private ShareTask task;
		private WeakReference<ShareTaskManager> managerRef;

		public TaskRunnable(ShareTask task, ShareTaskManager manager) {
			this.task = task;
			this.managerRef = new WeakReference<ShareTaskManager>(manager);
		}

		@Override
		public void run() {
			ShareTaskManager manager = managerRef.get();
			if (manager != null) {
				manager.runTask(task);
			}
		}
	}

	/**
	 * Loops until the queue runs empty: the NoSuchElementException from remove(), or any exception
	 * from a task, tells the listener all tasks finished, drops the listener and stops the
	 * service.
	 */
	private class QueueWorker extends Thread {
		@Override
		public void run() {
			while (running) {
				try {
					Runnable r = pendingRunnables.remove();
					r.run();
				} catch (Exception e) {
					if (listener != null) {
						listener.onAllTaskFinised();
					}
					listener = null;
					ShareTaskService.stop(context);
					break;
				}
			}
		}
	}

	private static ShareTaskManager instance;

	public int getQueuedCount() {
		return taskKeys.size();
	}

	/**
	 * Wraps the application context so the singleton does not hold on to an activity.
	 */
	public static synchronized ShareTaskManager getInstance(Context context) {
		if (instance == null) {
			instance = new ShareTaskManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Runs on the worker thread. It prepares the image, checks size and connectivity, then uploads
	 * synchronously through the network's SnsShareBase and records success or failure.
	 */
	private void uploadTask(ShareTask task) {
		String snsName = task.getSnsName();
		String inMsg = task.getStatus();
		String filePath = task.getSourceFilePath();
		int orientation = 0;

		File check = null;
		// For any network other than "kanbox", the EXIF orientation is read before compressing so
		// it can be written back to the scaled copy.
		if (!snsName.equals("kanbox")) {

			orientation = ExifHelper.getOrientation(filePath);

			filePath = ShareUtils.compressImage(filePath);
		}

		check = new File(filePath);

		if (!check.exists()) {
			task.setTaskState(TASK_STATE_FAILED);
			if (listener != null) {
				listener.onTaskFinished(task, false);
			}
			String taskKey = task.getSourceFilePath() + task.getSnsName()
					+ task.getId();
			if (tasksByKey.containsKey(taskKey)) {

				failedCount.incrementAndGet();
			}
			return;
		}

		SnsShareBase target = ShareTargetFactory.getByName(context, snsName);
		int networkType = ShareUtils.getNetworkType(context);
		int maxSize = target.getImageLimit(networkType);
		// Size in KB, compared with the network's limit. For example, a 3000 KB file on a mobile
		// connection over the limit gets quality 85; on CONN_TYPE_NET it gets 95, since 3000 ≤
		// 4096.
		int fileSize = (int) (check.length() / 1024);
		int compressQuality = 100;
		int resFactor = 0;
		if (fileSize > maxSize) {
			BitmapHelper.ImageSize size = BitmapHelper.getImageSize(filePath);
			compressQuality = 90;
			switch (networkType) {
			case CONN_TYPE_MOBILE:
				if (fileSize > 2048) {
					compressQuality = 85;
				}
				break;
			case CONN_TYPE_NET:
				if (fileSize <= 4096) {
					compressQuality = 95;
				}
				break;
			default:
				compressQuality = 100;
				break;
			}
			// downscale factor chosen from the pixel count
			if (size.width * size.height < 1.3631488E06) {
				resFactor = 1;
			} else if (size.width * size.height < 5242880) {
				resFactor = 2;
			} else if (size.width * size.height < 16777216) {
				resFactor = 4;
			} else {
				resFactor = 8;
			}
		}
		if (!snsName.equalsIgnoreCase("kanbox")) {
			filePath = ShareUtils.getScaledImagePath(filePath, resFactor,
					compressQuality, networkType);

			if (orientation > 1 && orientation < 9) {
				ExifHelper.setOrientation(filePath, orientation);
			}
		}

		check = new File(filePath);
		// From here fileSize is in bytes, not KB; it is stored as the task's real size.
		fileSize = (int) check.length();

		task.setRealFilePath(filePath);
		task.setRealSize(fileSize);

		int kbs = (fileSize / 1024);

		// Fails the task with a toast when there is no connection, after scaling, so the scaled
		// path and size are already recorded on the task.
		if (networkType == CONN_TYPE_NONE) {

			handler.post(new ToastRunnable(R.string.networkError, context));

			task.setTaskState(TASK_STATE_FAILED);
			if (listener != null) {
				listener.onTaskFinished(task, false);
			}
			String taskKey = task.getSourceFilePath() + task.getSnsName()
					+ task.getId();
			if (tasksByKey.containsKey(taskKey)) {
				failedCount.incrementAndGet();
			}
			return;
		}

		StringBuffer sb = new StringBuffer(inMsg);
		
		// An empty message gets a default description only for "tencent" and "sina"; every network
		// then gets a topic suffix, a foreign or a domestic one.
		if (sb.toString().equals("")) {
			if (snsName.equals("tencent")) {

				sb.append(context.getResources().getString(R.string.share_default_imgdesc_tencent));
			} else if (snsName.equals("sina")) {

				sb.append(context.getResources().getString(R.string.share_default_imgdesc_sina));
			}
		}
		
		if (snsName.equals("twitter")
				|| snsName.equals("facebook") || snsName.equals("tumblr")) {
			sb.append(context.getString(R.string.share_empty)
					+ context.getString(R.string.app_topic_forgn_sns));
		} else {
			sb.append(context.getString(R.string.share_empty)
					+ context.getString(R.string.app_topic_china_sns));
		}
		Log.i("MileRo", task.toString());

		// upload timeout: 5 minutes, or half a second per KB on mobile networks
		long timeout = 5 * 60 * 1000;
		// On mobile, files over 100 KB get half a second per KB instead: 600 KB gives 300,000 ms,
		// the same as the default, and 1000 KB gives 500,000 ms.
		if (networkType == CONN_TYPE_MOBILE && kbs > 100) {
			timeout = 1000 * (kbs / 2);
		}

		TaskTimeout timeoutTask = new TaskTimeout(task, this);
		String taskKey = task.getSourceFilePath() + task.getSnsName()
				+ task.getId();
		
		// A task removed while queued is skipped entirely; no timer is armed for it.
		if (tasksByKey.containsKey(taskKey)) {
			new Timer().schedule(timeoutTask, timeout);
			task.setTaskState(TASK_STATE_RUNNING);
			if (listener != null) {
				listener.onTaskStarted();
			}
			if (target.upload(sb.toString(), filePath, task, listener)) {
				if(tasksByKey.containsKey(taskKey)){
					// If the timeout or remove already changed the state, the success is not
					// reported or counted.
					if (task.getTaskState() != TASK_STATE_RUNNING) {
						return;
					}
					task.setTaskState(TASK_STATE_SUCCESS);
					if (listener != null) {
						listener.onTaskFinished(task, true);
					}
					succeededCount.incrementAndGet();
				}
				
			} else {
				if (tasksByKey.containsKey(taskKey)) {
					task.setTaskState(TASK_STATE_FAILED);
					if (listener != null) {
						listener.onTaskFinished(task, false);
					}
					String taskKey2 = task.getSourceFilePath() + task.getSnsName()
							+ task.getId();
					if (tasksByKey.containsKey(taskKey2)) {
						failedCount.incrementAndGet();
					}
				}
			}
		}

	}

	private static class ToastRunnable implements Runnable {

		private int resId;

		private WeakReference<Context> contextRef;

		public ToastRunnable(int resId, Context context) {
			this.resId = resId;
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		public void run() {
			Context context = contextRef.get();
			if (context != null) {
				ToastUtil.showResId(context, resId, Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Only decrements failedCount and queues the task again; runTask ignores it unless its state
	 * is PENDING when the runnable runs.
	 */
	public void resubmit(ShareTask task) {
		failedCount.decrementAndGet();

		pendingRunnables.add(new TaskRunnable(task, this));
		taskList.add(0, task);

		ShareTaskService.start(context);
	}

	/**
	 * Returns null for an untracked task; otherwise it updates the counter for the task's state
	 * and notifies the listener and saves.
	 */
	public ShareTask remove(ShareTask task) {
		String taskKey = task.getSourceFilePath() + task.getSnsName()
				+ task.getId();
		if (!taskKeys.contains(taskKey)) {
			return null;
		}

		taskKeys.remove(taskKey);
		ShareTask removedTask = tasksByKey.remove(taskKey);
		int currentState = task.getTaskState();
		if (currentState == TASK_STATE_FAILED) {
			failedCount.decrementAndGet();
		} else if (currentState == TASK_STATE_SUCCESS) {
			succeededCount.decrementAndGet();
		}
		// A running upload is cancelled on a separate thread. The task is marked FAILED, so the
		// upload's later success branch does not report it, and because its key is gone no counter
		// changes.
		if (currentState == TASK_STATE_RUNNING) {

			new Thread() {
				@Override
				public void run() {
					SnsShareBase target = ShareTargetFactory.getByName(context,
							task.getSnsName());
					target.cancelUpload();
				}
			}.start();
			task.setTaskState(TASK_STATE_FAILED);
		}

		if (listener != null) {
			listener.onTaskDeleted(task);
		}
		saveTasks();
		return removedTask;
	}

	/**
	 * Gatekeeper for queued runnables: it drops null, non-pending and removed tasks before
	 * uploading.
	 */
	private void runTask(ShareTask task) {
		if (task == null) {
			return;
		}
		if (task.getTaskState() != TASK_STATE_PENDING) {
			return;
		}

		String taskKey = task.getSourceFilePath() + task.getSnsName()
				+ task.getId();
		if (!tasksByKey.containsKey(taskKey)) {

			return;
		}

		uploadTask(task);
	}

	public int getTaskCount() {
		return tasksByKey.size();
	}

	/**
	 * Returns false for a duplicate key; otherwise the task goes to the front of the display order
	 * and the back of the work queue.
	 */
	public boolean add(ShareTask task) {
		String taskKey = task.getSourceFilePath() + task.getSnsName()
				+ task.getId();

		if (tasksByKey.containsKey(taskKey)) {
			return false;
		}

		taskKeys.add(0, taskKey);
		tasksByKey.put(taskKey, task);

		pendingRunnables.add(new TaskRunnable(task, this));
		taskList.add(0, task);

		ShareTaskService.start(context);
		if (listener != null) {
			listener.onTaskAdded();
		}
		return true;
	}

	public int getFailedCount() {
		int taskSize = tasksByKey.size();
		int failedCount = 0;
		Set<Entry<String, ShareTask>> entrySet = tasksByKey.entrySet();
		Iterator<Entry<String, ShareTask>> iterator = entrySet.iterator();
		for (int i = 0; i < taskSize; i++) {
			Entry<String, ShareTask> entry = iterator.next();
			ShareTask task = entry.getValue();
			if (task.getTaskState() == TASK_STATE_FAILED) {
				++failedCount;
			}
		}
		return failedCount;
	}

	/**
	 * Duplicates are skipped one by one, and the service start and listener callback happen once,
	 * only if at least one task was added.
	 */
	public boolean addAll(ArrayList<ShareTask> tasks) {

		if (tasks.size() == 0) {
			return false;
		}

		boolean ret = false;

		for (ShareTask task : tasks) {
			String taskKey = task.getSourceFilePath() + task.getSnsName()
					+ task.getId();
			if (tasksByKey.containsKey(taskKey)) {
				continue;
			}

			taskKeys.add(0, taskKey);
			tasksByKey.put(taskKey, task);

			pendingRunnables.add(new TaskRunnable(task, this));
			taskList.add(0, task);
			ret = true;
		}

		if (ret) {
			ShareTaskService.start(context);
			if (listener != null) {
				listener.onTaskAdded();
			}
		}

		return ret;
	}

	/**
	 * Needs a non-null listener, and does nothing when the queue is empty; otherwise each call
	 * starts a new QueueWorker on the shared queue.
	 */
	public void startUploading(ShareHelper.ShareTaskListener listener) {

		if (listener == null) {
			throw new RuntimeException("ShareTaskListener mustn't be null");
		}

		if (pendingRunnables.size() == 0) {
			return;
		}

		this.listener = listener;
		worker = new QueueWorker();
		worker.start();

	}

	/**
	 * Removes only SUCCESS tasks; the index and length are stepped back after each removal so the
	 * element shifted into slot i is not skipped.
	 */
	public void clearFinished() {
		int len = taskKeys.size();
		for (int i = 0; i < len; ++i) {
			String key = taskKeys.get(i);
			ShareTask task = tasksByKey.get(key);
			if (task == null) {
				continue;
			}

			int state = task.getTaskState();
			if (state == TASK_STATE_SUCCESS) {
				tasksByKey.remove(key);
				taskKeys.remove(i);
				--i;
				--len;
			}
		}
		if (listener != null) {
			listener.onAllTaskCleared();
		}
		// Reset to zero because every succeeded task was just removed.
		succeededCount.set(0);

		saveTasks();
	}

	/**
	 * Returns null for an index past the end, or when the key has no task in the map.
	 */
	public ShareTask getTaskAt(int idx) {
		if (idx >= taskKeys.size()) {
			return null;
		}

		String key = taskKeys.get(idx);
		return tasksByKey.get(key);
	}

}

/*
 * Lists upload tasks from the shared UploadTaskStore and lets the user clear them, remove single
 * ones or retry failed ones. onCreate gets the store, the notification service and an
 * UploadDialog. Each onResume registers a receiver for the "UploadManagerUpdate" broadcast,
 * rebuilds views and adapter, and shows the list or the empty indicator. It also posts message 1
 * to an UploadHandler after 200 ms, the same message sent whenever scrolling stops. onPause
 * unregisters the receiver.
 */
package milero.activity.share;

import android.app.NotificationManager;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.WeakHashMap;

import com.utils.BitmapUtil;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.Navigator;
import milero.activity.R;
import milero.dialog.UploadDialog;
import milero.upload.UploadTask;
import milero.upload.UploadTaskStore;

public class UploadManager extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	private NotificationManager notificationManager;
	ListView listView;
	private View noTaskIndicator;
	private ImageButton clearButton;
	private ImageButton captureButton;

	UploadTaskStore taskStore;
	UploadAdapter adapter;
	private UploadManager$UploadListReceiver listReceiver;
	UploadDialog uploadDialog;
	/**
	 * Entries drop out once their keys are no longer strongly referenced elsewhere.
	 */
	WeakHashMap thumbnailCache = new WeakHashMap();
	UploadHandler handler = new UploadHandler(this);

	/**
	 * Runs on every onResume, so each resume builds a new adapter.
	 */
	private void initViews() {
		captureButton = (ImageButton) findViewById(R.id.upload_capture_butn);
		captureButton.setOnClickListener(this);

		clearButton = (ImageButton) findViewById(R.id.upload_clear_list_butn);
		clearButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.upload_list);
		listView.setOnScrollListener(this);
		adapter = new UploadAdapter(this);
		listView.setAdapter(adapter);

		noTaskIndicator = findViewById(R.id.upload_no_task_indicator);

	}

	final Bitmap createThumbnail(String imagePath) {

		Bitmap bitmap = BitmapUtil.decodeBitmap(imagePath, 80, 80, Bitmap.Config.ARGB_8888);
		// The decoded bitmap is recycled right after conversion, so convertBitmap must return a
		// separate bitmap.
		Bitmap smallBitmap = BitmapUtil.convertBitmap(bitmap);
		bitmap.recycle();
		return smallBitmap;
	}

	private void registerListReceiver() {
		listReceiver = new UploadManager$UploadListReceiver(this);
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("UploadManagerUpdate");
		registerReceiver(listReceiver, localIntentFilter);
	}

	private void unregisterListReceiver() {
		// Does nothing if no receiver was ever registered; the field keeps its last receiver
		// afterwards.
		if (listReceiver != null) {
			unregisterReceiver(listReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.upload_capture_butn:
			Navigator.startActivity(this, CaptureActivity.class);
            // Drops this screen from the Navigator before closing it.
            Navigator.removeActivity(UploadManager.class);
			finish();
			break;

		case R.id.upload_clear_list_butn:
			// Empties the store, cancels every notification, refreshes the list and resets the
			// dialog.
			taskStore.clear();
			notificationManager.cancelAll();
			adapter.notifyDataSetChanged();
			uploadDialog.reset();
			break;

		case R.id.upload_child_butn:
			// Row buttons carry the task's index in the store as an Integer tag.
			int index = (Integer) v.getTag();
			UploadTask task = taskStore.getTask(index);
			switch (task.getState()) {
			case 1:
				taskStore.removeTask(index);
				break;

			case 2:
				taskStore.removeTask(index);
				break;

			case -1:
				// failed task: upload it again
				if (uploadDialog != null) {
					uploadDialog.update(task.getFilePath());
				}
				// The task is set to state 2 and the list refreshed before UploadThread starts,
				// then that task's notification is cancelled.
				task.setState(2);
				adapter.notifyDataSetChanged();
				new UploadThread(this, task).start();
				notificationManager.cancel(taskStore.getNotificationId(task));
				break;
			}
			// Refreshes for every state, including ones no case handles.
			adapter.notifyDataSetChanged();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_upload_manager);
		taskStore = UploadTaskStore.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		uploadDialog = new UploadDialog(this, R.style.DialogStyle);

	}

	@Override
	protected void onPause() {
		unregisterListReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {

		registerListReceiver();
		initViews();

		// An empty store also clears leftover notifications and swaps the list for the empty
		// indicator.
		if (taskStore.getCount() == 0) {
			notificationManager.cancelAll();
			listView.setVisibility(View.GONE);
			noTaskIndicator.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			noTaskIndicator.setVisibility(View.GONE);
		}

		handler.sendEmptyMessageDelayed(1, 200);

		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Only the idle state acts, posting message 1 at once.
			handler.sendEmptyMessage(1);
			break;
		}
	}

}

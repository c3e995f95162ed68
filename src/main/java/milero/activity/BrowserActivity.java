/*
 * Lists stored images from ImageDataBaseHelper and keeps the database in step with the files under
 * the media root. refreshList splits the database rows into items whose files exist, which feed
 * the list, and items whose files are missing. saveAndClean, run from onDestroy, recycles
 * thumbnails, deletes the rows of files that are still missing and then closes the database.
 * onResume and onPause post delayed messages to a MessageHandler, and startSession opens the
 * writable database and counts sessions. The start position comes from the "image_position" extra,
 * both on launch and on new intents.
 */
package milero.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.database.GifContent;
import com.database.ImageDataBaseHelper;
import com.utils.BitmapUtil;
import app.util.FileUtils;
import app.util.MediaStorage;
import com.utils.MenuHelper;

import java.util.ArrayList;
import java.util.Iterator;

import milero.activity.share.ShareActivity;
import milero.dialog.NoticeDialog;

public class BrowserActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	ListView listView;
	ArrayList existingItems;
	private ArrayList missingItems;
	ImageListAdapter adapter;
	ImageDataBaseHelper dataStore;
	String basePath;
	Bitmap defaultBitmap;
    boolean paused;
	boolean fromShare;
	Handler handler;
	private MenuHelper menuHelper;
	int currentPosition;
	boolean dialogShown = false;
	int loadCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		// getCallingActivity is non-null only when this activity was started for a result, so
		// fromShare marks such a start from ShareActivity.
		ComponentName caller = getCallingActivity();
		if (caller != null) {
			String callerClass = caller.getClassName();
			String shareClass = ShareActivity.class.getName();
			if (callerClass.equals(shareClass)) {
				fromShare = true;
			}
		}
		View back = findViewById(R.id.button_back);
		View action = findViewById(R.id.button_new);
		View oval = findViewById(R.id.layout_new);
		View mode = findViewById(R.id.button_mode);
		
		back.setOnClickListener(this);
		action.setOnClickListener(this);
		oval.setOnClickListener(this);
		mode.setOnClickListener(this);
		
		back.setOnTouchListener(this);
		action.setOnTouchListener(this);
		oval.setOnTouchListener(this);
		mode.setOnTouchListener(this);
		
		missingItems = new ArrayList();
		existingItems = new ArrayList();
		dataStore = new ImageDataBaseHelper(this);
		adapter = new ImageListAdapter(this, this);
		listView = (ListView) findViewById(R.id.listview_photo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(new ScrollListener(this));
		basePath = MediaStorage.getRootDir();
		defaultBitmap = BitmapUtil.prepare(BitmapFactory.decodeResource(getResources(),
				R.drawable.icon));
		// Defaults to the top of the list when the extra is absent.
		currentPosition = getIntent().getIntExtra("image_position", 0);
		handler = new MessageHandler(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			switch (v.getId()) {
			case R.id.button_new:
			case R.id.layout_new:
				findViewById(R.id.button_new).setBackgroundResource(R.drawable.new_touch);
				break;
			default:
				break;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			switch (v.getId()) {
			case R.id.button_new:
			case R.id.layout_new:
				findViewById(R.id.button_new).setBackgroundResource(R.drawable.new_normal);
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// pressed background is swapped.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_new:
		case R.id.button_new:
			showNoticeDialog();
			break;
		case R.id.button_back:
			finish();
			break;
		case R.id.button_mode:
			adapter.setMode(currentPosition);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menuHelper = new MenuHelper(this);
		menuHelper.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int i, Menu menu) {
		// Relies on menuHelper having been created by onCreateOptionsMenu.
		return menuHelper.showMenu(i, menu, findViewById(R.id.layout_root));
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// -1 marks a missing extra, so a new intent without it keeps the current position.
			int pos = intent.getIntExtra("image_position", -1);
			if (pos != -1) {
				currentPosition = pos;
			}
		}
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		paused = true;
		handler.sendEmptyMessageDelayed(1201, 100);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the writable database before the delayed message is handled.
		startSession();
		handler.sendEmptyMessageDelayed(1200, 100);
		paused = false;
	}

	
    @Override
    public void onDestroy(){
        saveAndClean();
        super.onDestroy();
    }

    final void refreshList() {
		existingItems.clear();
		ArrayList list = new ArrayList();
		dataStore.queryAllImages(list, 2);
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			GifContent item = (GifContent) iterator.next();
			// Files are looked up as basePath plus the stored name, and each row goes into exactly
			// one of the two lists.
			String filePath = basePath + item.name;
			if (!FileUtils.exists(filePath)) {
				missingItems.add(item);
				continue;
			}
			existingItems.add(item);
		}
		list.clear();
		adapter.notifyDataSetChanged();
		listView.setSelection(currentPosition);
		handler.sendEmptyMessage(1203);
	}

	private void loadRange(int start, int count) {
		// The end index passed to RangeLoader is start + count; for example, start 10 and count 5
		// give 15.
		new RangeLoader(this, start, start + count).start();
	}

	final void saveAndClean() {
		startSession();
		// Works on copies and empties both fields first, so the lists are already empty when the
		// adapter is notified below.
		ArrayList temp1 = new ArrayList(existingItems);
		ArrayList temp2 = new ArrayList(missingItems);
		existingItems.clear();
		missingItems.clear();
		GifContent item;
		// The loop body only fetches the next item, and the update clause then recycles that
		// item's thumbnail, so each existing item is recycled once.
		for (Iterator iterator1 = temp1.iterator(); iterator1.hasNext(); item.recycleThumb()) {
			item = (GifContent) iterator1.next();
		}
		temp1.clear();
		if (ActivityHelper.getAvailableStorage() >= 0) {
			String path = MediaStorage.getRootDir();
			// Walks backward so that removing index i does not shift entries still to be visited;
			// a file that exists again keeps its row.
			for (int i = temp2.size() - 1; i >= 0; i--) {
				GifContent image = (GifContent) temp2.get(i);
				String filePath = path + image.name;
				if (FileUtils.exists(filePath)) {
					temp2.remove(i);
				}
			}
			// drop the records whose files are gone
			if (!temp2.isEmpty()) {
				dataStore.deleteImages(temp2);
				temp2.clear();
			}
		} else {
			// When available storage is negative the file checks are skipped and no rows are
			// deleted.
			temp2.clear();
		}
		adapter.notifyDataSetChanged();
		dataStore.close();
	}

	private void showNoticeDialog() {
		// A dialog opens only when dialogShown is false, so repeated taps do not stack dialogs.
		if (!dialogShown) {
			dialogShown = true;
			NoticeDialog dialog = new NoticeDialog(this, R.style.DialogStyle);
			dialog.setListener(new NoticeListener(this));
			dialog.show();
		}
	}

	final void startSession() {
		dataStore.getWritableDatabase();
		loadCount++;
	}
}

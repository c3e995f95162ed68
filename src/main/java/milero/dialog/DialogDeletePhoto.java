/*
 * A progress dialog that deletes a list of photos on a background thread. initLayout, run from
 * DialogBase's constructor, creates the worker. The constructor then stores the list, adapter and
 * count, creates the handler, and only then starts the worker, whose loop reads those fields. For
 * each photo the worker deletes the file, removes it from the adapter and posts a progress
 * message. At the end it posts a final one with the number processed. handleMessage turns these
 * into bar and text updates and dismisses the dialog when the work is done or stopped.
 */
package milero.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alletro.ImageManager;
import com.tools.WeakHandler;

import java.util.List;

import milero.activity.R;
import milero.activity.gallery.AlbumListAdapter;
import milero.activity.gallery.PhotoData;

public class DialogDeletePhoto extends DialogBase implements View.OnClickListener, Handler.Callback {
	private ProgressBar progress_horizontal;
	private TextView progress_rate;
	private TextView progress_count;
	private Button progress_cancel;

	private List<PhotoData> dataList;
	private AlbumListAdapter albumAdapter;
	private int count;
	private Context context;

	private boolean isStop = false;

	private final int MESSAGE_WHAT_DELETE = 0;
	private final int MESSAGE_WHAT_UPDATE = 1;

	private Handler handler;

	private Thread worker;

	public DialogDeletePhoto(Context context, List<PhotoData> dataList, AlbumListAdapter albumAdapter) {
		super(context, R.style.PhotoDeleteStyle);
		this.dataList = dataList;
		this.albumAdapter = albumAdapter;
		// The count is fixed here and must be non-zero, because setProgress divides by it.
		this.count = dataList.size();
		this.context = context;
		handler = new WeakHandler(this);
		// The worker already exists because initLayout ran inside super.
		worker.start();
	}

	/**
	 * Nulling the handler makes the worker skip any further progress messages.
	 */
	public void release() {
		progress_cancel.setOnClickListener(null);
		if (albumAdapter != null) {
			albumAdapter.clearAllSelect();
			albumAdapter = null;
		}
		if (dataList != null) {
			dataList.clear();
			dataList = null;
		}
		context = null;
		handler = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.progress_cancel:
				// Read before each item, so the deletion in progress still finishes.
				isStop = true;
				break;
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.dialog_delete_photo);
		progress_horizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
		progress_rate = (TextView) findViewById(R.id.progress_rate);
		progress_count = (TextView) findViewById(R.id.progress_count);
		progress_cancel = (Button)findViewById(R.id.progress_cancel);
		progress_cancel.setOnClickListener(this);

		worker = new Thread() {
			public void run() {
				int i = 0;
				// When the loop exits, i holds the number of items processed: count when finished,
				// fewer when stopped.
				for (i = 0; (isStop == false) && (i < count); i++) {
					ImageManager.deleteImage(context, dataList.get(i).getImagePath(), false);//删除文件
					albumAdapter.deleteSelectedData(dataList.get(i));//删除列表数据，需要注意解决滑动过程中的线程安全问题

					if (handler != null) {
						Message m = handler.obtainMessage(MESSAGE_WHAT_DELETE);
						// One-based count of the photos handled so far.
						m.arg1 = i + 1;
						handler.sendMessage(m);
					}
				}

				if (handler != null) {
					Message m = handler.obtainMessage(MESSAGE_WHAT_UPDATE);
					m.arg1 = i;
					handler.sendMessage(m);
				}
			}
		};
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_WHAT_DELETE:
			setProgress(msg);
			break;

		case MESSAGE_WHAT_UPDATE:
			setProgress(msg);
			// Closes when all items are done or a stop was requested. Otherwise the final progress
			// stays on screen.
			if (msg.arg1 == count || isStop) {
				dismiss();
			}
			break;
		}
		return true;
	}

	private void setProgress(Message msg) {
		// Integer percentage, e.g. 3 of 8 gives 300 / 8 = 37%.
		int rate = (msg.arg1 * 100) / count;
		progress_rate.setText(rate + "%");
		progress_count.setText(msg.arg1 + "/" + count);
		progress_horizontal.setProgress(rate);
	}
}

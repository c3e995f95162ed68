/*
 * Shows a focusable popup list of topics beside an anchor view and reports the user's choice to a
 * TopicListener. Choosing the last row asks the listener to add a topic; any other row reports
 * that topic. The back key or a touch on the content view closes the popup.
 */
package milero.share.friends;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class TopicPopup {

	private View anchor;
	private View contentView;
	private PopupWindow popup;
	private ListView listView;
	private ArrayList<String> topics;
	private TopicClickListener itemListener;
	private TopicListener listener;

	public static interface TopicListener {
		void onTopicSelected(String topic);

		void onAddTopic();
	}

	public TopicPopup(View anchor, TopicListener listener) {
		this.anchor = anchor;
		this.listener = listener;
		initialize();
	}

	private void createContentView() {
		contentView = View.inflate(anchor.getContext(),
				R.layout.sharebar_topic_popup, null);
		listView = (ListView) contentView
				.findViewById(R.id.sharebar_topic_pop_list);
		listView.setOnItemClickListener(itemListener);

		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
					// 监听到返回，则隐藏自己
					popup.dismiss();
					return true;

				}
				return false;
			}
		});
		contentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				popup.dismiss();
				return false;
			}
		});

	}

	private void initialize() {
		TopicStore store = new TopicStore(anchor.getContext());
		// The click listener must exist before createContentView attaches it to the list, and the
		// content view must exist before createPopup installs it.
		itemListener = new TopicClickListener();
		createContentView();
		createPopup();
	}

	private void createPopup() {
		popup = new PopupWindow(anchor.getContext());
		// PopupWindow needs a background for outside touches to dismiss it; the width is fixed at
		// 260 pixels.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setWidth(260);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setAnimationStyle(R.style.AnimationFade);
		popup.setContentView(contentView);
	}

	private class TopicClickListener implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The last position is kept for the add-topic row, and the popup closes after either
			// callback.
			if (position == topics.size() - 1) {
				listener.onAddTopic();
			} else {
				listener.onTopicSelected(topics.get(position));
			}
			popup.dismiss();
		}

	}

	public void notifyAddTopic() {
		listener.onAddTopic();
	}

}

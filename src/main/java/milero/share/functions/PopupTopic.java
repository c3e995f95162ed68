/*
 * Drop-down popup anchored to a view that lists recent topics from TopicStore plus a trailing
 * "create new" row. show reloads the topics each time; with none stored, it skips the popup and
 * calls onCreateNewTopic straight away. Picking the last row also calls onCreateNewTopic, any
 * other row reports its topic, and either way the popup closes. The back key or a touch on the
 * content root dismisses it.
 */
package milero.share.functions;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import milero.activity.R;

public class PopupTopic {
	public interface PopupTopicListener {
		void onCreateNewTopic();

		void onTopicChoosed(String topic);
	}

	private PopupWindow mPopup;
	private View mAnchor;
	private View mRootView;
	private ListView mTopicsListView;
	
	private ItemClickedListener mListListener;
	private TopicStore mTopicStore;
	private ArrayList<String> mRecentTopics;

	private PopupTopicListener mListener;

	public PopupTopic(View anchor, PopupTopicListener listener) {
		mAnchor = anchor;
		mListener = listener;
		init();
	}

	public void show() {
		if (preShow()) {
			mPopup.showAsDropDown(mAnchor);
		} else {
			mListener.onCreateNewTopic();
		}
	}

	private void init() {
		mTopicStore = new TopicStore(mAnchor.getContext());
		mListListener = new ItemClickedListener();
		// Order matters: the listener must exist before initRootView attaches it, and the root
		// view before initPopup sets it as content.
		initRootView();
		initPopup();
	}

	private boolean preShow() {
		mRecentTopics = mTopicStore.getTopics();
		boolean hasTopics = false;
		if (mRecentTopics != null && mRecentTopics.size() !=0) {
			// The create-new label is appended to the list just read from the store, so it is
			// always the last row, and ItemClickedListener relies on that position.
			mRecentTopics.add(mRecentTopics.size(),
					mAnchor.getResources().getString(R.string.createNew));
			hasTopics = true;
			ListViewAdapter adapter = new ListViewAdapter();
			// A new adapter on each show binds the freshly loaded list.
			mTopicsListView.setAdapter(adapter);
		}
		return hasTopics;
	}

	private void initRootView() {
		mRootView = View.inflate(mAnchor.getContext(), R.layout.popup_topic,
				null);
		mTopicsListView = (ListView) mRootView.findViewById(R.id.recentTopics);
		mTopicsListView
				.setOnItemClickListener(mListListener);

		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);
		mRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopup.dismiss();
					result = true;
				}
				return result;
			}
		});

		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPopup.dismiss();
				// Returning false leaves the touch unconsumed after dismissing.
				return false;
			}
		});
	}

	private void initPopup() {
		mPopup = new PopupWindow(mAnchor.getContext());
		// A background drawable is set because PopupWindow relies on it for outside-touch
		// dismissal.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		// setWidth takes pixels, so the width is 260 px at any screen density.
		mPopup.setWidth(260);
		mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setAnimationStyle(R.style.popup_right_anim);
		mPopup.setContentView(mRootView);
	}

	private class ItemClickedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: three topics plus the label give size 4, so position 3 means create new,
			// and positions 0 to 2 are topics.
			if (position == mRecentTopics.size() - 1) {
				mListener.onCreateNewTopic();
			} else {
				mListener.onTopicChoosed(mRecentTopics.get(position));
			}
			mPopup.dismiss();
		}

	}

	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRecentTopics.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecentTopics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain TextViews built in code. A recycled view is restyled and refilled
			// each time.
			if (convertView == null) {
				convertView = new TextView(mAnchor.getContext());
				ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				convertView.setLayoutParams(lp);
			}
			TextView tv = (TextView) convertView;
			tv.setTextColor(0xFFFFFFFF);
			tv.setTextSize(16.0f);
			tv.setSingleLine();
			tv.setPadding(5, 5, 5, 5);
			tv.setText(mRecentTopics.get(position));
			return convertView;
		}
	}
}

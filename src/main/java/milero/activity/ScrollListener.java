package milero.activity;

import android.widget.AbsListView;

/**
 * Keeps BrowserActivity's current position on the first visible row, and when scrolling stops,
 * has the thumbnails of the visible rows decoded.
 */
class ScrollListener implements AbsListView.OnScrollListener {

	private final BrowserActivity activity;
	private int visibleCount;

	ScrollListener(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			new RangeLoader(activity, activity.currentPosition, activity.currentPosition + visibleCount).start();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		activity.currentPosition = firstVisibleItem;
		visibleCount = visibleItemCount;
	}
}

/*
 * Pull-to-refresh and load-more on a plain ListView. overScrollBy catches a drag past the top and
 * onScroll catches the last row coming into view. Each sets its own busy flag before calling the
 * listener, and the flag stays set until stopRefresh or stopLoadMore clears it.
 */
package com.ui.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks its listener to refresh when pulled down past its top, and to load more when
 * scrolled to its last row. Each request waits for stopRefresh / stopLoadMore before the next.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = true;
	private boolean refreshing;
	private boolean loadingMore;

	public XListView(Context context) {
		super(context);
		// The view is its own scroll listener; a caller's setOnScrollListener would replace it,
		// and load-more would stop firing.
		setOnScrollListener(this);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
	}

	public void stopRefresh() {
		refreshing = false;
	}

	public void stopLoadMore() {
		loadingMore = false;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// A negative deltaY from a touch is a drag above the top; the refreshing flag allows one
		// call until stopRefresh, even though this runs on every move.
		if (isTouchEvent && deltaY < 0 && pullRefreshEnabled && !refreshing && listener != null) {
			refreshing = true;
			listener.onRefresh();
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount > 0 keeps an empty list out, where 0 + 0 >= 0 would hold; with rows 10 to
		// 14 shown of 15, 10 + 5 >= 15 fires once.
		if (pullLoadEnabled && !loadingMore && listener != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadingMore = true;
			listener.onLoadMore();
		}
	}
}

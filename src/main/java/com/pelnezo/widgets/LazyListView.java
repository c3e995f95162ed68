/*
 * A vertical layout that puts a pull-to-refresh header, an error view and an OverstepListView on
 * top of one another and drives the header from the list's overstep events. Dragging past the top
 * grows the header. Letting go at DEFAULT_HEADER_HEIGHT or more calls the OnRefreshListener and
 * starts a timer task that shrinks the header step by step. The timer task and the public notify
 * methods only post messages, and RefreshHandler applies them to the views on the thread that
 * built the view. mHeaderState, mIsRefreshing and the one shared mHeaderViewParams tie the
 * listener, the collapse task and the handler together.
 */
package com.pelnezo.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import milero.activity.R;

/**
 * Child order ends up as header, error view, list: the error view is added first in
 * prepareHeaderAndFooter, the list next, and the header is inserted at index 0 last.
 */
public class LazyListView extends LinearLayout {
	
	private static final String LOG_TAG = "FYH--LazyListView";
	
	/**
	 * Message codes read by RefreshHandler; for MESSAGE_WHAT_SET_HEADER_HEIGHT, arg1 carries the
	 * new height in pixels.
	 */
	public static final int MESSAGE_WHAT_DID_REFRESH_ERROR = -1;
	public static final int MESSAGE_WHAT_DID_REFRESH = 1;
	public static final int MESSAGE_WHAT_DID_FETCHING_MORE = 2;
	public static final int MESSAGE_WHAT_SET_HEADER_HEIGHT = 3;
	
	/**
	 * Header states go from -1 to 2 and footer states are 3 and 4; each setter's switch only acts
	 * on its own values.
	 */
	private static final int HEADER_STATE_IDLE = -1;
	private static final int HEADER_STATE_PULL_TO_REFRESH = 0;
	private static final int HEADER_STATE_LOOSEN_TO_REFRESH = 1;
	private static final int HEADER_STATE_REFRESHING = 2;
	private static final int FOOTER_STATE_IDLE = 3;
	private static final int FOOTER_STATE_FECTING_MORE = 4;
	
	/**
	 * Pixel threshold: a header at least this tall counts as released-to-refresh, and while
	 * refreshing the header is held at about this height.
	 */
	private static final int DEFAULT_HEADER_HEIGHT = 100;
	/**
	 * Pixels removed per collapse tick; the timer ticks every 10 ms, so a 160 px header goes 130,
	 * 100 and stops.
	 */
	private static final int AUTO_INCREMENTAL = 30;
	
	private int mHeaderState = HEADER_STATE_IDLE;
	
	private BaseAdapter mAdapter;
	
	private OnRefreshListener mExternalListener;
	private ListScrollListener mInternalListener;
	private RefreshHandler mLazyHandler;
	
	private OverstepListView mInternalListView;
	
	private View mHeaderView;// 头
	private TextView mHeaderTextView;// 头里的文字
	private ImageView mHeaderImageView;// 头里的箭头
	private ProgressBar mHeaderProgress;// 头里的ProgressBar
	private LinearLayout.LayoutParams mHeaderViewParams;// 头的样式
	
	private View mFooterView;// 尾
	private TextView mFooterTextView;// 尾里的文字
	private ProgressBar mFooterProgress;// 尾里的ProgressBar
	
	private View mErrorView;// 出错时显示的视图
	
	private Context context;
	
	/** 是否允许刷新  */
	private boolean mEnalbleRefresh = true;
	/** 是否正在刷新  */
	private boolean mIsRefreshing = false;
	/** 是否允许获取更多  */
	private boolean mEnableFetchMore = true;
	/** 是否正在获取更多  */
	private boolean mIsFetchingMore = false;
	
	private RotateAnimation mRotate180To0Animation;
	private RotateAnimation mRotate0To180Animation;
	
	/**
	 * prepareHeaderAndFooter must run before init, because init uses the list and the inflated
	 * views it creates.
	 */
	public LazyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prepareHeaderAndFooter(context,attrs);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		
		initListView();
		initHeader();
		initFooter();
		initAnimations();
		
		mLazyHandler = new RefreshHandler(this);
	}
	
	
	private void initAnimations() {
		// Turns around the arrow's center in 250 ms, and fillAfter keeps it at the end angle until
		// clearAnimation is called.
		mRotate0To180Animation =  new RotateAnimation(0, 180, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		mRotate0To180Animation.setDuration(250);
		mRotate0To180Animation.setFillAfter(true);
		mRotate180To0Animation = new RotateAnimation(180, 0, RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		mRotate180To0Animation.setDuration(250);
		mRotate180To0Animation.setFillAfter(true);
	}

	private void initFooter() {
		setFooterState(FOOTER_STATE_IDLE);
	}

	private void initHeader() {
		// The header starts hidden, 0 px tall. This one params object is reused by every later height
		// change.
		mHeaderViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
		// Index 0 places the header above the error view and list, which were added earlier.
		addView(mHeaderView, 0, mHeaderViewParams);
	}

	private void initListView() {
		mInternalListener = new ListScrollListener();
		//设置滑动监听器
		mInternalListView.setOverStepListener(mInternalListener);
		Drawable divider = context.getResources().getDrawable(R.drawable.divider_bg);
		mInternalListView.setDivider(divider);
		mInternalListView.setDividerHeight(1);
		addView(mInternalListView, LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	}

	/**
	 * Each of the header, footer and error layout attributes is required; getResourceId falls back
	 * to -1, and any missing one throws IllegalArgumentException. The TypedArray is recycled in
	 * finally, even when it throws.
	 */
	private void prepareHeaderAndFooter(Context context, AttributeSet attrs) {
		mInternalListView = new OverstepListView(context,attrs);
		
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.lazy_listview);
			
			int footerViewResId = a.getResourceId(R.styleable.lazy_listview_footerView, -1);
			int headerViewResId = a.getResourceId(R.styleable.lazy_listview_headerView, -1);
			int errorViewResId = a.getResourceId(R.styleable.lazy_listview_errorView, -1);
			
			if (headerViewResId < 0) {
				throw new IllegalArgumentException("You must supply a header view");
			}
			
			mHeaderView = LayoutInflater.from(context).inflate(headerViewResId, null);//转成头的view
			mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.lazy_listview_header_text);//获取头里的文字
			mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.lazy_listview_header_icon);//获取头里的箭头
			mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.lazy_listview_header_progress);//获取头里的ProgressBar
			
			if (footerViewResId < 0) {
				throw new IllegalArgumentException("You must supply a footer view");
			}
			
			mFooterView = LayoutInflater.from(context).inflate(footerViewResId, null);//转成尾的view
			mFooterTextView = (TextView) mFooterView.findViewById(R.id.lazy_listview_footer_text);//获取尾里的文字
			mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.lazy_listview_footer_progress);//获取尾里的ProgressBar
			
			if (errorViewResId < 0) {
				throw new IllegalArgumentException("You must supply a error view");
			}
			
			mErrorView = LayoutInflater.from(context).inflate(errorViewResId,null);
			// The error view is added here, before the list, so it sits between header and list.
			addView(mErrorView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			// The retry button starts the same refresh as a release past the threshold, except
			// that no collapse timer runs.
			mErrorView.findViewById(R.id.error_message_click_to_retry).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					requestRefresh();
				}
			});
		}finally{
			if (a != null) {
				a.recycle();
			}
		}
	}
	
	/**
	 * The listener runs before mIsRefreshing is set. The REFRESHING state then hides the list and
	 * error view and opens the header to 101 px.
	 */
	private void requestRefresh(){
		mExternalListener.onRefresh(LazyListView.this);
		mIsRefreshing = true;
		setHeaderState(HEADER_STATE_REFRESHING);
	}
	
	/**
	 * 设置尾样式
	 * @param footerState 尾的状态idle下或正在获取更多
	 */
	private void setFooterState(int footerState){
		// Values other than the two footer states are ignored.
		switch (footerState) {
			case FOOTER_STATE_IDLE:
				mFooterProgress.setVisibility(GONE);//设置ProgressBar状态为GONE,即不占有任何位置
				mFooterTextView.setText(R.string.text_footer_idle);// 设置尾里的文字
				break;
			case FOOTER_STATE_FECTING_MORE:
				mFooterProgress.setVisibility(VISIBLE);//设置ProgressBar状态为VISIBLE
				mFooterTextView.setText(R.string.text_loading);// 设置尾里的文字
				break;
		}
	}
	
	/**
	 * 设置头样式
	 * @param headerState 头的状态
	 */
	private void setHeaderState(int headerState) {
		switch (headerState) {
			case HEADER_STATE_IDLE:
				mHeaderState = HEADER_STATE_IDLE;
				mHeaderViewParams.height = 0; // 隐藏头
				mHeaderView.setLayoutParams(mHeaderViewParams);
				break;
			case HEADER_STATE_LOOSEN_TO_REFRESH:
				mHeaderState = HEADER_STATE_LOOSEN_TO_REFRESH;
				mHeaderTextView.setText(R.string.text_header_loosen_to_refresh);// 设置头文字
				mHeaderImageView.startAnimation(mRotate0To180Animation);
				break;
			case HEADER_STATE_PULL_TO_REFRESH:
				mHeaderState = HEADER_STATE_PULL_TO_REFRESH;
				mHeaderImageView.clearAnimation();
				mHeaderImageView.setVisibility(View.VISIBLE);
				mHeaderImageView.setVisibility(View.VISIBLE);
				mHeaderProgress.setVisibility(View.GONE); // 隐藏ProgressBar
				mHeaderTextView.setText(R.string.text_header_pull_to_refresh);// 设置头文字
				break;
			case HEADER_STATE_REFRESHING:
				mHeaderState = HEADER_STATE_REFRESHING;
				mHeaderImageView.clearAnimation();
				mHeaderImageView.setVisibility(View.GONE);// 隐藏箭头
				mHeaderProgress.setVisibility(View.VISIBLE);// 显示ProgressBar
				mInternalListView.setVisibility(View.GONE); // 隐藏listview
				mErrorView.setVisibility(View.GONE);// 隐藏出错时显示的视图
				mHeaderTextView.setText(R.string.text_loading);// 设置头文字
				// One pixel over the threshold. If the collapse task reads this height, it moves
				// it straight back to 100 (101 - 30 = 71 is raised to 100), then stops, so the
				// header stays open while loading.
				mHeaderViewParams.height =DEFAULT_HEADER_HEIGHT + 1; // 显示头
				mHeaderView.setLayoutParams(mHeaderViewParams);
				break;
			default:
				break;
		}
	}
	
	public void enableFetchMore(boolean enableFetchMore){
		mEnableFetchMore = enableFetchMore;
	}
	
	public void enableRefresh(boolean enableRefresh){
		mEnalbleRefresh = enableRefresh;
	}
	
	public BaseAdapter getAdapter() {
		return mAdapter;
	}
	
	public OverstepListView getListView() {
		return mInternalListView;
	}
	
	/**
	 * 通知已经获取玩更多
	 * @param hasMore 是否还有更多
	 */
	public void notifyDidFetchMore (boolean hasMore) {
		// Posting to the handler means the notify methods can be called from any thread; the
		// footer update happens on the handler's thread.
		Message msg = mLazyHandler.obtainMessage(LazyListView.MESSAGE_WHAT_DID_FETCHING_MORE);
		msg.arg1 = hasMore?1:0;
		msg.sendToTarget();
	}
	
	/**
	 * 通知已经刷新
	 */
	public void notifyDidRefresh(){
		mLazyHandler.obtainMessage(LazyListView.MESSAGE_WHAT_DID_REFRESH).sendToTarget();
	}
	
	/**
	 * 通知刷新时出错
	 */
	public void notifyRefreshError(){
		mLazyHandler.obtainMessage(LazyListView.MESSAGE_WHAT_DID_REFRESH_ERROR).sendToTarget();
	}
	
	/**
	 * 设置adapter
	 * @param adapter BaseAdapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		mInternalListView.setAdapter(mAdapter);
	}
	
	/**
	 * 设置刷新监听器
	 * @param listener OnRefreshListener
	 */
	public void setLazyListListener(OnRefreshListener listener){
		mExternalListener = listener;
	}
	
	private class ListScrollListener implements OverstepListView.OverstepListener{
		@Override
		public boolean onOverstepTop(int distance) {
			if(!mEnalbleRefresh){
				return false;
			}
			if(mIsRefreshing == true){//如果正在刷新，则不执行刷新。
				return false;
			}
			
			int heightChange = mHeaderView.getHeight() + distance;
			setHeaderHeight(heightChange);
			
			// 根据headerView的height确定刷新状态，未到达指定距离为idle状态或下拉刷新状态，到达指定距离则为松开刷新状态
			if(heightChange < DEFAULT_HEADER_HEIGHT){
				// The state checks run the text change and animation once per crossing, not on
				// every move event.
				if(mHeaderState != HEADER_STATE_PULL_TO_REFRESH){//刚开始的状态为-1,进入此逻辑
					setHeaderState(HEADER_STATE_PULL_TO_REFRESH);
				}
			}else{
				if(mHeaderState != HEADER_STATE_LOOSEN_TO_REFRESH){//当下拉超过临界点后，进入此逻辑
					setHeaderState(HEADER_STATE_LOOSEN_TO_REFRESH);
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(int distance) {
			int curHeight = mHeaderView.getHeight();
			if(curHeight > 0 && distance < 0){//当header视图打开在屏幕上与手指一起向上滚动
				int heightChange = curHeight + distance;
				setHeaderHeight(heightChange);
				// Uses <= where onOverstepTop uses <, so exactly 100 px reads as pull when going
				// up but as loosen when going down.
				if(heightChange <= DEFAULT_HEADER_HEIGHT){
					if( mHeaderState != HEADER_STATE_PULL_TO_REFRESH){
						setHeaderState(HEADER_STATE_PULL_TO_REFRESH);
						mHeaderImageView.startAnimation(mRotate180To0Animation);
					}
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onOverstepBottom(int distance) {
			return false;
		}

		@Override
		public boolean onScrollBottom(int distance) {
			return false;
		}

		@Override
		public boolean onRelease(MotionEvent ev) {
			// A refresh starts only if the header reached the threshold and none is running. A
			// collapse timer starts on every release, whether or not a refresh began.
			int curHeight = mHeaderView.getHeight();
			
			// 不管是否到达刷新状态都执行不断缩小头部高度，到达刷新状态则缩回原来高度
			if(curHeight >= DEFAULT_HEADER_HEIGHT && !mIsRefreshing){
				requestRefresh();
			}
			// A new daemon Timer for each release; the task keeps a reference to it so it can
			// cancel the whole timer, not only itself, when done.
			Timer headerCollapseTimer = new Timer(true);
			HeaderCollapseTask collapseTask = new HeaderCollapseTask();
			collapseTask.mTimer = headerCollapseTimer;
			headerCollapseTimer.scheduleAtFixedRate(collapseTask, 0, 10);
			
			return false;
		}
	}

	/**
	 * Runs on the timer thread and only posts heights for RefreshHandler to apply. Above the
	 * threshold it stops at 100 (250 goes 220 … 100); at or below it, it goes down to 0 (70 goes
	 * 40, 10, 0).
	 */
	private class HeaderCollapseTask extends TimerTask{
		private Timer mTimer;
		@Override
		public void run() {
			int headerHeight = mHeaderView.getHeight();
			if(headerHeight > DEFAULT_HEADER_HEIGHT) {
				headerHeight -= AUTO_INCREMENTAL;
				if(headerHeight <= DEFAULT_HEADER_HEIGHT){
					headerHeight = DEFAULT_HEADER_HEIGHT;
				}
				sendHeaderHeight(headerHeight);
				if(headerHeight == DEFAULT_HEADER_HEIGHT){
					cancel();
					mTimer.cancel();
				}
			}else{
				headerHeight -= AUTO_INCREMENTAL;
				if(headerHeight < 0){
					headerHeight = 0;
				}
				sendHeaderHeight(headerHeight);
				if(headerHeight == 0){
					// Clearing the flag here lets a new pull start once a header closes fully
					// without a refresh.
					mIsRefreshing = false;
					cancel();
					mTimer.cancel();
				}
			}
		}
		
		private void sendHeaderHeight(int height){
			Message heightMsg = mLazyHandler.obtainMessage(MESSAGE_WHAT_SET_HEADER_HEIGHT);
			heightMsg.arg1 = height;
			heightMsg.sendToTarget();
		}
	}
	
	/**
	 * A negative height is clamped to 0 and resets the header state to idle, so the next pull
	 * starts fresh.
	 */
	private void setHeaderHeight(int heightChange) {
		if (heightChange < 0) {
			setHeaderState(HEADER_STATE_IDLE);
			heightChange = 0;
		} 
		mHeaderViewParams.height = heightChange;
		mHeaderView.setLayoutParams(mHeaderViewParams);
	}
	
	/**
	 * The weak reference keeps queued messages from holding the view in memory. Messages that
	 * arrive after the view is collected are dropped.
	 */
	private static class RefreshHandler extends Handler {

		private WeakReference<LazyListView> viewRef;
		
		public RefreshHandler(LazyListView table) {
			this.viewRef = new WeakReference<LazyListView>(table);
		}
		@Override
		public void handleMessage(Message msg) {
			LazyListView table = viewRef.get();
			if (table == null) {
				return;
			}
			switch (msg.what) {
			// A failed refresh leaves mIsRefreshing set and shows only the error view; the retry
			// button is the way back.
			case MESSAGE_WHAT_DID_REFRESH_ERROR:
				table.mInternalListView.setVisibility(View.GONE);
				// The idle state hides the header.
				table.setHeaderState(HEADER_STATE_IDLE);
				table.mErrorView.setVisibility(View.VISIBLE);
				break;

			case MESSAGE_WHAT_DID_REFRESH:
				
				// The flag is cleared before the header closes, so pulling works again as soon as
				// the list reappears.
				table.mIsRefreshing = false;
				table.setHeaderState(HEADER_STATE_IDLE); // 隐藏headerView
				table.mInternalListView.setVisibility(View.VISIBLE);
				table.mErrorView.setVisibility(View.GONE);
				
				break;
			case MESSAGE_WHAT_DID_FETCHING_MORE:
				table.mIsFetchingMore = false;
				table.setFooterState(FOOTER_STATE_IDLE);
				break;
			case MESSAGE_WHAT_SET_HEADER_HEIGHT:
				// Heights here come from HeaderCollapseTask; setHeaderHeight clamps negatives to
				// 0.
				table.setHeaderHeight(msg.arg1);
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 *  设置滑动监听器统一回调接口
	 */
	public interface OnRefreshListener {
		/**
		 * Called from requestRefresh on the thread that handles the release or retry click. The
		 * view stays in the refreshing state until notifyDidRefresh or notifyRefreshError posts
		 * its message.
		 */
		public void onRefresh(LazyListView view);
	}
}

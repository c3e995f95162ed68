/*
 * Shows a full-width bottom menu popup with settings, home, upload tasks and exit entries, each of
 * which starts an action and then closes the menu. The key listener is attached to the root view
 * only while the menu is shown and is detached in the dismiss callback. The static ismenu flag is
 * shared by every instance: it is reset when a menu is built and set when the menu or back key
 * closes one.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import milero.activity.ActivityHelper;
import milero.activity.R;
import milero.activity.SettingActivity;
import milero.activity.edit.tiltshift.TiltshiftAttacherFactory;
import milero.activity.share.ShareTasksActivity;

public class PopupMenu implements View.OnClickListener {

	private View mRootView;

	private Context mContext;
	/** Anchor view for this popup window. */
	private View mAnchor;

	private PopupWindow mPopup;

	private View.OnKeyListener mKeyListener;

	/** Set when the menu was closed by the menu or back key. */
	static public boolean ismenu = false;

	/**
	 * Instantiates a new popup menu.
	 * 
	 * @param anchor
	 *            the anchor
	 */
	public PopupMenu(View anchor) {
		// The context and the show position both come from the anchor, so it must exist.
		if (anchor == null) {
			throw new IllegalArgumentException(
					"The anchor view can't be null.");
		}

		mAnchor = anchor;
		mContext = anchor.getContext();
		ismenu = false;
		init();
	}

	/**
	 * Inits the popup menu.
	 */
	private void init() {
		initRootView();

		initPopup();

		// Any touch on the root closes the menu, but false is returned so child clicks still go
		// through.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopup.isShowing()) {
					mPopup.dismiss();
				}
				return false;
			}
		});

		// False is returned for every key, so the key event keeps propagating after the menu is
		// dismissed.
		mKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU
						|| keyCode == KeyEvent.KEYCODE_BACK) {
					mPopup.dismiss();
					ismenu = true;
				}
				return false;
			}
		};

	}

	/**
	 * Inits the root view.
	 */
	private void initRootView() {
		mRootView = View.inflate(mContext, R.layout.menu, null);

		mRootView.findViewById(R.id.menu_upload).setOnClickListener(this);
		mRootView.findViewById(R.id.menu_setting).setOnClickListener(this);
		mRootView.findViewById(R.id.menu_exit).setOnClickListener(this);
		mRootView.findViewById(R.id.menu_home).setOnClickListener(this);

		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);

	}

	/**
	 * Inits the popup.
	 */
	private void initPopup() {
		// The root view becomes the content, full width and as tall as its content.
		mPopup = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mPopup.setFocusable(true);
		mPopup.setOutsideTouchable(true);

		mPopup.setAnimationStyle(R.style.menu_anim_portrait);
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// The key listener is removed here and reattached in show, so a hidden menu never
				// reacts to keys.
				mRootView.setOnKeyListener(null);
			}
		});
	}

	public void show() {
		preshow();
		mRootView.setOnKeyListener(mKeyListener);
		mPopup.showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
	}

	private void preshow() {
		// The context is cast to Activity, and the home entry is hidden while the current activity
		// is the home screen.
		if (((Activity) mContext).getComponentName().getClassName()
				.equals("milero.activity.HomeActivity")) {
			mRootView.findViewById(R.id.menu_home).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_setting:
			// Existing instances of the activity class are passed to finishActivitiesOfClass
			// before a new one is started.
			ActivityHelper.finishActivitiesOfClass(SettingActivity.class);
			mContext.startActivity(new Intent(mContext, SettingActivity.class));
			break;

		case R.id.menu_home:
			ActivityHelper.backToHome(mContext);
			break;

		case R.id.menu_upload:
			ActivityHelper.finishActivitiesOfClass(ShareTasksActivity.class);
			mContext.startActivity(new Intent(mContext, ShareTasksActivity.class));
			break;
		case R.id.menu_exit:
			// The tiltshift attacher map is cleared before the app exits.
			TiltshiftAttacherFactory.clearTiltshiftAttacherMap();
			ActivityHelper.exitApp(mContext);
			break;
		default:
			break;
		}
		// The menu closes after any click, including unknown ids.
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	/**
	 * Dismiss.
	 */
	public void dismiss() {
		// Does nothing when the menu is not showing.
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}
}

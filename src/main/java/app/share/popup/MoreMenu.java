/*
 * A full-width popup menu with four entries: exit the app, return home, open settings, and open
 * the sharing task list. The settings and sharing entries call
 * ActivityHelper.finishActivitiesOfClass for their target class before starting it. After any
 * entry is clicked, the popup is dismissed if it is still showing. Touches on the menu that no
 * entry handles also close it.
 */
package app.share.popup;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import milero.R;
import milero.activity.ActivityHelper;
import milero.activity.SettingActivity;
import milero.activity.overlay.ShapeFactory;
import milero.activity.share.ShareTasksActivity;

public class MoreMenu implements View.OnClickListener {
	private PopupWindow popupWindow;
	private Context context;
	private View contentView;
	/**
	 * Static, so it is shared by all instances; this class only ever sets it to true.
	 */
	public static boolean keyDismissed = false;

	/**
	 * Only the anchor's context is kept; the anchor itself is not stored, and a null anchor is
	 * rejected.
	 */
	public MoreMenu(View anchor) {
		if (anchor == null) {
			throw new IllegalArgumentException("The anchor view can't be null.");
		}
		context = anchor.getContext();
		init();
	}

	private void initPopup() {
		// contentView is passed to the constructor, so initContent must run before this.
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.popupMenuanim);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissal clears any key listener on the content view.
				contentView.setOnKeyListener(null);
			}
		});
	}

	private void initContent() {
		contentView = View.inflate(context, R.layout.popup_more_menu, null);
		contentView.findViewById(R.id.sharing_recipient).setOnClickListener(this);
		contentView.findViewById(R.id.system_settings).setOnClickListener(this);
		contentView.findViewById(R.id.exit).setOnClickListener(this);
		contentView.findViewById(R.id.returnHome).setOnClickListener(this);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.exit:
            // ShapeFactory is reset before the app exits.
            ShapeFactory.reset();
			ActivityHelper.exitApp(context);
			break;
		case R.id.returnHome:
			ActivityHelper.backToHome(context);
			break;
		case R.id.system_settings: {
			ActivityHelper.finishActivitiesOfClass(SettingActivity.class);
			intent = new Intent(context, SettingActivity.class);
			context.startActivity(intent);
			break;
		}
		case R.id.sharing_recipient: {
			ActivityHelper.finishActivitiesOfClass(ShareTasksActivity.class);
			intent = new Intent(context, ShareTasksActivity.class);
			context.startActivity(intent);
			break;
		}
		}
		// Runs for every click, including ids not matched by the switch.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void init() {
		initContent();
		initPopup();
		// The parent's listener sees only touches the clickable entries do not handle themselves,
		// such as those on the menu background. Returning false leaves the event unconsumed.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});

		// 该监听未设置到任何视图上
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					keyDismissed = true;
				}
				return false;
			}
		};
	}

	/**
	 * Does nothing when the popup is not showing.
	 */
	public void hide() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}

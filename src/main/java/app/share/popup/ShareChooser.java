/*
 * A popup listing share targets that lets the user log in to a target, log out of it, or pick one
 * as the current instant-share target. Login state for each target is a boolean preference keyed
 * by the target's name. The chosen target is stored as an SNS id under
 * "instant_current_selection". Tapping a row either starts a login or offers to unsubscribe, while
 * tapping a row's check area either starts a login or selects that target. Login outcomes arrive
 * through onShareResult, and showAt re-reads the preferences before display.
 */
package app.share.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import milero.R;
import milero.activity.share.ShareDialog;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

/**
 * 分享菜单
 */
class ShareChooser implements View.OnClickListener, ShareDialog.ShareResultListener, AdapterView.OnItemClickListener {
	public interface DismissListener {
		void onDismiss();
	}

	private PopupWindow popupWindow;
	private View anchor;
	private Activity activity;
	private View contentView;
	private String selectedName;
	private Resources resources;
	/**
	 * Internal target names, indexed by the same list position as the display labels below.
	 */
	private String[] names = ShareLabels.labels;
	/**
	 * Display text for each position, shown in the rows and in the selection toast.
	 */
	private String[] labels = ShareLabels.aliases;
	private ListView listView;
	private ShareAdapter adapter;
	private DismissListener dismissListener;

	public ShareChooser(View view, Activity context) {
		activity = context;
		anchor = view;
		init();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			popupWindow.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// ShareLabels.labels is the same array as names, so name and names[position] are the same
		// key.
		final String name = ShareLabels.labels[position];
		final SnsShareBase target = ShareTargetFactory.getByName(activity, names[position]);
		// Without a stored login, the login starts with this object as the result listener;
		// otherwise the user is asked to confirm logging out.
		boolean loggedIn = PrefsUtil.getBoolean(name, false);
		if (!loggedIn) {
			target.onLogon(this, activity);
		} else {
			// 对话框主题
			MessageDialog dialog = new MessageDialog(activity, R.style.ChoiceDialogTheme);
			dialog.setMessage(R.string.unsubscribe);
			dialog.setFirstButtonText(R.string.confirm);
			dialog.setSecondButtonText(R.string.cancel);
			dialog.setListener(new BaseDialog.BaseListener() {
				public void onResult(int result, Dialog dialog) {
					// Result 0, the first button labelled confirm, logs out, removes the login
					// flag and hides the row's mark.
					if (result == 0) {
						target.logout();
						PrefsUtil.remove(name);
						setItemChecked(position, false);
						int currentSnsid = PrefsUtil.getInt("instant_current_selection", -1);
						// A selection that pointed at the logged-out target is cleared as well.
						if (ShareUtils.getSnsId(name) == currentSnsid) {
							PrefsUtil.remove("instant_current_selection");
						}
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private class ShareAdapter extends BaseAdapter implements View.OnClickListener {
		public int getCount() {
			// The count comes from labels, so names must be at least as long.
			return labels.length;
		}

		public Object getItem(int pos) {
			return labels[pos];
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			String name = names[pos];
			if (view == null) {
				view = LayoutInflater.from(activity).inflate(R.layout.item_share_tc_select, null);
			}
			// The position tag is how setItemChecked finds this row again. Recycled views are
			// retagged on every call.
			view.setTag(pos);
			ImageView checkBox = (ImageView) view.findViewById(R.id.select_img);
			ImageView iconView = (ImageView) view.findViewById(R.id.tc_icon);
			TextView labelView = (TextView) view.findViewById(R.id.tc_label);
			labelView.setText(labels[pos]);
			View chooserCheck = view.findViewById(R.id.share_chooser_check);
			chooserCheck.setTag(pos);
			chooserCheck.setOnClickListener(this);
			iconView.setImageResource(ShareUtils.getSnsIconRes(name));
			// A stored login flag is checked against target.isAuthorized. If authorization was
			// lost, the flag is removed and the mark hidden, so the next tap starts a login again.
			boolean isAuth = PrefsUtil.getBoolean(name, false);
			if (isAuth) {
				SnsShareBase target = ShareTargetFactory.getByName(activity, name);
				boolean authorized = target.isAuthorized();
				if (!authorized) {
					checkBox.setVisibility(View.GONE);
					PrefsUtil.remove(name);
				} else {
					checkBox.setVisibility(View.VISIBLE);
				}
			} else {
				checkBox.setVisibility(View.GONE);
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.share_chooser_check) {
                // The tag is the Integer position set in getView.
                int pos = Integer.parseInt(v.getTag().toString());
                String name = ShareLabels.labels[pos];
                final SnsShareBase target = ShareTargetFactory.getByName(activity, names[pos]);
                boolean isLogin = PrefsUtil.getBoolean(name, false);
                if (!isLogin) {
					target.onLogon(ShareChooser.this, activity);
					((CheckBox) v).setChecked(false);
				} else {
					selectItem(pos);
				}
			}
		}

		public long getItemId(int id) {
			return id;
		}
	}

	private void initPopup() {
		popupWindow = new PopupWindow(activity);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any dismissal, whatever its cause, is forwarded to the optional DismissListener.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
		popupWindow.setContentView(contentView);
	}

	private void initContent() {
		contentView = View.inflate(activity, R.layout.popup_share_chooser, null);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		// 点击内容区域之外时关闭
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Only a down event outside the content's bounds closes the popup. For example, y
				// = -3 is above the content.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (x < 0 || x >= contentView.getWidth() || y < 0 || y >= contentView.getHeight()) {
						popupWindow.dismiss();
						return true;
					}
				}
				return false;
			}
		});
		contentView.findViewById(R.id.close).setOnClickListener(this);
		listView = (ListView) contentView.findViewById(R.id.listView);
		adapter = new ShareAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * The rows are refreshed from preferences before each showing.
	 */
	public void showAt(int gravity) {
		refreshSelection();
		popupWindow.showAtLocation(anchor, gravity, 0, 0);
	}

	private void refreshSelection() {
		int currentSnsid = PrefsUtil.getInt("instant_current_selection", -1);
		// A stored id counts only while its target is still logged in. If its login flag is false,
		// selectedName becomes null.
		if (currentSnsid != -1 && PrefsUtil.getBoolean(ShareUtils.getSnsNameById(currentSnsid), false)) {
			selectedName = ShareUtils.getSnsNameById(currentSnsid);
		} else {
			selectedName = null;
		}
		adapter.notifyDataSetChanged();
	}

	public void setAnimationStyle(int animations) {
		popupWindow.setAnimationStyle(animations);
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	private void init() {
		resources = activity.getResources();
		initContent();
		initPopup();
	}

	/**
	 * Toggles the mark on the row whose tag equals pos, which must be currently attached to the
	 * list.
	 */
	private void setItemChecked(int pos, boolean check) {
		View child = listView.findViewWithTag(pos);
		ImageView checkBox = (ImageView) child.findViewById(R.id.select_img);
		if (check) {
			checkBox.setVisibility(View.VISIBLE);
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShareResult(int target, boolean result) {
        // The target argument is an SNS id, resolved here to its share implementation.
        final SnsShareBase share = ShareTargetFactory.getById(activity, target);
		if (result) {
            boolean followUs = PrefsUtil.getBoolean("follow_us",true);
            // When the follow_us preference is true, which is the default, followAuthor runs on a
            // new background thread.
            if(followUs){
                new Thread(){
                    public void run() {
                        share.followAuthor();
                    }
                }.start();
            }
			PrefsUtil.putBoolean(share.getName(), true);
			// The row index is found from the target's name so that its mark can be shown.
			setItemChecked(ShareUtils.indexOfSns(share.getName()), true);
		} else {
			ToastUtil.showResId(activity, R.string.login_fail, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Stores the chosen target's SNS id, shows a toast with the target's label in place of
	 * SNS_NAME, and closes the popup.
	 */
	private void selectItem(int pos) {
		selectedName = names[pos];
		if (selectedName != null) {
			int snsId = ShareUtils.getSnsId(selectedName);
			PrefsUtil.putInt("instant_current_selection", snsId);
			String template = resources.getString(R.string.instant_current_share);
			String msg = template.replace("SNS_NAME", labels[pos]);
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		} else {
			PrefsUtil.remove("instant_current_selection");
		}
		popupWindow.dismiss();
	}
}

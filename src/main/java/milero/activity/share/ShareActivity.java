/*
 * Builds the screen for sharing one or more photos with a status text to the selected social
 * networks, or to any other app through the system chooser. The selected network keys live in
 * selectedSns and are saved under the "last_sns_selection" preference as a list string. Mentions
 * per network live in mentionsBySns, and unchecking a network parks its mentions in
 * savedMentionsBySns until it is checked again. On share, resetShareTasks turns each selected
 * network and each existing photo into one ShareTask, and ShareUtils sends them. Photo, mention
 * and location picks come back through onActivityResult, keyed by the request codes.
 */
package milero.activity.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApplicationUtils;
import app.util.FileUriHelper;
import app.util.Pair;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import com.location.GeoAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import milero.activity.ActivityHelper;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.share.location.LocationActivity;
import milero.share.PhotosView;
import milero.share.friends.SimpleTextWatcher;
import milero.share.friends.TopicPopup;
import milero.share.friends.TopicStore;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTarget;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

import app.dialog.ConfirmDialog;
import app.share.popup.MoreMenu;

import wshz.share.utils.ShareTask;

/**
 * 分享界面
 * 
 */
public class ShareActivity extends BaseActivity implements ShareTarget,
		View.OnClickListener,CompoundButton.OnCheckedChangeListener,ShareDialog.ShareResultListener,PhotosView.PhotosViewListener{
	
	private ListView snsListView;
	private CheckBox roundCheckBox;
	private ImageView mentionButton;
	private ShareTargetAdapter targetAdapter;
	/**
	 * Network keys from ShareLabels.labels, in the order they were checked or restored; this order
	 * is also the order share tasks are built in.
	 */
	private ArrayList<String> selectedSns = new ArrayList<String>();
	private ArrayList<String> photoPaths = new ArrayList<String>();
	private ArrayList<ShareTask> shareTasks = new ArrayList<ShareTask>();
	private boolean layoutAdjusted = false;
	private PhotosView photosView;
	/**
	 * Mentions per network key; a key may map to null when pickMentions adds a selected network
	 * that has no mentions yet.
	 */
	private HashMap<String, ArrayList<String>> mentionsBySns = new HashMap<String, ArrayList<String>>();
	/**
	 * Mentions of networks that were unchecked, put back into mentionsBySns when the same network
	 * is checked again.
	 */
	private HashMap<String, ArrayList<String>> savedMentionsBySns = new HashMap<String, ArrayList<String>>();
	private EditText statusEdit;
	private ImageView locationButton;
	private GeoAddress location;
	private TextView mentionCountText;
	private TextView lengthText;
	private ConfirmDialog shareDialog;
	private Resources resources;
	private InputMethodManager inputManager;
	private TopicPopup topicPopup;
	private View contentView;
	
	/**
	 * Gives the photo strip a third of the status box's measured width and the same height, and
	 * shrinks the status box by that width; sizes are only known after layout, so this runs from
	 * onWindowFocusChanged, and the flag keeps it to the first time.
	 */
	private void adjustPhotoLayout() {
		if (!layoutAdjusted) {
			View parentView = findViewById(R.id.share_status_title);
			int fullWidth = parentView.getWidth();
			int fullHeight = parentView.getHeight();
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photosView.getLayoutParams();
			layoutParams.width = (int) (fullWidth * 0.33);
			layoutParams.height = fullHeight;
			photosView.setLayoutParams(layoutParams);
			

			layoutParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
			layoutParams.width = fullWidth-photosView.getLayoutParams().width;
			layoutParams.height = fullHeight;
			layoutAdjusted = true;
		}
	}
	
	private void startShare() {
		// Rebuilds shareTasks from the current selection, photos, text and location; if no
		// selected photo file exists the list stays empty and nothing is shared.
		resetShareTasks();
		if (shareTasks.size() > 0) {
			// The confirm dialog shows unless the "share_confirm" preference is false; the key is
			// also passed to ConfirmDialog.
			if (PrefsUtil.getBoolean("share_confirm", true)) {
				// The dialog is made once and reused, so its listener always shares the current
				// shareTasks list.
				if (shareDialog == null) {
					shareDialog = new ConfirmDialog(this, R.style.ChoiceDialogTheme, "share_confirm");
					shareDialog.setListener(new ConfirmDialog.ConfirmListener() {
						
						@Override
						public void onResult(int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Only the positive button shares; the dialog is dismissed for
								// every button.
								boolean ret = ShareUtils.shareWithFeedback(shareTasks,ShareActivity.this);
								if (ret) {
									startActivity(new Intent(ShareActivity.this,ShareTasksActivity.class));
								}
								break;
							}
							shareDialog.dismiss();
						}
					});
				}
				shareDialog.show();
			} else {
				boolean ret = ShareUtils.shareWithFeedback(shareTasks,ShareActivity.this);
				if (ret) {
					startActivity(new Intent(this,ShareTasksActivity.class));
				}
			}
		}
	}
	
	private void shareToOthers() {
		// One photo goes out as ACTION_SEND with its file URI and the status text; several go out
		// as ACTION_SEND_MULTIPLE without the text; an empty list does nothing, and onClick checks
		// for that first.
		if (photoPaths.size() == 1) {
			String photoPath = photoPaths.get(0);
			Uri uri = FileUriHelper.getFileUri(new File(photoPath));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			String appName = resources.getString(R.string.appName);
			intent.putExtra(Intent.EXTRA_SUBJECT, appName);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_TEXT, statusEdit.getText().toString());
			intent= Intent.createChooser(intent, getTitle());
			startActivity(intent);
		} else if (photoPaths.size() > 1) {
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (String photoPath : photoPaths) {
				imageUris.add(FileUriHelper.getFileUri(new File(photoPath)));
			}
			Intent multipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			multipleIntent.setType("image/*");
			multipleIntent.putExtra(Intent.EXTRA_SUBJECT, "From MileRo");
			multipleIntent.putParcelableArrayListExtra(
					Intent.EXTRA_STREAM, imageUris);
			PackageManager packageManager = getPackageManager();
			List<ResolveInfo> shareActivities = packageManager
					.queryIntentActivities(multipleIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			// Collects all the share intents .
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			// One copy of the intent is made per app that can take several images, each bound to
			// that app's package.
			for (ResolveInfo resolveInfo : shareActivities) {
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetIntent = new Intent(multipleIntent);
				targetIntent.setPackage(packageName);
				targetShareIntents.add(targetIntent);
			}
			if (targetShareIntents.size() > 0) {
				// The first per-app intent is the chooser's base intent and the rest are added as
				// initial intents, so every matching app is listed; e.g. three apps give one base
				// and two extras.
				Intent chooserIntent = Intent.createChooser(targetShareIntents
						.remove(0), getResources().getString(R.string.appName));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetShareIntents
								.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			} else {
				ToastUtil.showResId(this, R.string.share_to_others_failed, Toast.LENGTH_LONG);
			}
		}
	}

	
	
	/**
	 * Rows show the display names from ShareLabels.aliases, while the row position picks the key
	 * from ShareLabels.labels; the position is stored as a tag on both the row and its check box
	 * so click handling and setSelectedMark can find it.
	 */
	private class ShareTargetAdapter extends BaseAdapter {
		private String[] labels = ShareLabels.aliases;
		private String[] snsKeys = ShareLabels.labels;
		
		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String sns = snsKeys[position];
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				view = inflater.inflate(R.layout.share_target_item, null);
			}
			view.setTag(position);
			final ImageView checkedImageView = (ImageView) view
			.findViewById(R.id.checked_icon);
			TextView textView = (TextView) view.findViewById(R.id.sns);
			ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			// The listener is removed while the checked state is set from selectedSns, so
			// recycling a row does not fire onCheckedChanged and change the selection.
			check.setOnCheckedChangeListener(null);
			check.setTag(position);
			check.setChecked(selectedSns.contains(sns));
			check.setOnCheckedChangeListener(ShareActivity.this);
			textView.setText(labels[position]);
			iconImageView.setImageResource(ShareUtils.getSnsIconRes(sns));
			// A network whose preference flag is true counts as logged in; if its authorization is
			// gone, it is dropped from the selection and its flag is removed.
			if (PrefsUtil.getBoolean(sns, false)) {
				SnsShareBase shareSite = ShareTargetFactory.getByName(ShareActivity.this, sns);
				if (shareSite.isAuthorized()) {
					checkedImageView.setVisibility(View.VISIBLE);
				} else {
					checkedImageView.setVisibility(View.GONE);
					selectedSns.remove(sns);
					PrefsUtil.remove(sns);
				}
			}
			return view;
		}
	}

	/**
	 * Sums the mention list sizes over every network in mentionsBySns and shows the total.
	 */
	private void updateMentionCount() {
		int count = 0;
		for (String sns : mentionsBySns.keySet()) {
			ArrayList<String> mentions = mentionsBySns.get(sns);
			count += mentions.size();
		}
		mentionCountText.setText(String.valueOf(count));
	}
	

	/**
	 * Opens the mention picker with one Bundle entry per network in mentionsBySns; networks
	 * without mentions are first added with a null list so the picker still gets a key for them.
	 */
	private void pickMentions() {
		if (selectedSns.size() == 0) {
			ToastUtil.showResId(this, R.string.share_notify_choose_sns, Toast.LENGTH_LONG);
			return;
		}
		Intent intent = new Intent(this, MentionActivity.class);
		// 若是其中一个被选中，但是mentionssns中没有属性，则添加一个空属性
		if (selectedSns.contains("sina") && !mentionsBySns.containsKey("sina")) {
			mentionsBySns.put("sina", null);
		}
		if (selectedSns.contains("tencent") && !mentionsBySns.containsKey("tencent")) {
			mentionsBySns.put("tencent", null);
		}

		if (selectedSns.contains("twitter") && !mentionsBySns.containsKey("twitter")) {
			mentionsBySns.put("twitter", null);
		}
		
		// If no selected network supports mentions and none has mentions stored, the map stays
		// empty and the picker is not opened.
		if (mentionsBySns.size() > 0) {
			Bundle bundle = new Bundle();
			Set<String> sns = mentionsBySns.keySet();
			for (String snsKey : sns) {
				bundle.putStringArrayList(snsKey, mentionsBySns.get(snsKey));
			}
			intent.putExtra("datas", bundle);
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_FRIENDS);
		}
	}
	
	/**
	 * 更新at好友按钮状态
	 */
	private void updateMentionButton() {
		// Mentions are offered only for the three networks that pickMentions fills in.
		if (selectedSns.contains("sina")
				|| selectedSns.contains("tencent")
				|| selectedSns.contains("twitter")) {
			mentionButton.setEnabled(true);
		} else {
			mentionButton.setEnabled(false);
		}
	}

	/**
	 * Appends tasks to shareTasks, so the list has to be cleared first, as resetShareTasks does;
	 * it also updates topic counts from the status text.
	 */
	private void buildShareTasks() {
		String statusText = statusEdit.getText().toString();
		showTopicHints(statusText);
		// With no location chosen, empty strings are sent for latitude, longitude and address.
		String latitude = "";
		String longitude = "";
		String address = "";
		if (location != null) {
			latitude = location.latitude;
			longitude = location.longitude;
			address = location.address;
		}
		
		for (String sns : selectedSns) {
			// The text for each network is its mentions, each written as "@name ", followed by the
			// status; e.g. mentions [a, b] and status "hi" give "@a @b hi".
			StringBuilder mentionsBuilder = new StringBuilder();
			ArrayList<String> mentions = mentionsBySns.get(sns);
			if (mentions != null) {
				for (String mention : mentions) {
					mentionsBuilder.append("@").append(mention).append(" ");
				}
			}
			mentionsBuilder.append(statusText);
			String shareStatus = mentionsBuilder.toString();
			//多图分享得到全局填入图片路径
			int index = 0;
			for (String photoPath : photoPaths) {
				if (new File(photoPath).exists()) {
					ShareTask task = null; 
					// The single-photo case checks the full list size, not the number of files
					// that exist.
					if(photoPaths.size() == 1){
					//只有一张图片既为文字内容
						task = new ShareTask(photoPath, sns, shareStatus,address, latitude, longitude,String.valueOf(System.currentTimeMillis()));
					}else{
					//多张则将分享的内容后缀以“_数字”计算!
						task = new ShareTask(photoPath, sns, shareStatus + " _" + ++index,address, latitude, longitude,String.valueOf(System.currentTimeMillis()));
					}
					shareTasks.add(task);
				}
			}
		}
	}

	/**
	 * Parses the saved selection, written with ArrayList.toString, by removing the brackets and
	 * splitting on ", "; e.g. "[sina, twitter]" gives sina and twitter.
	 */
	private void restoreSelectedSns() {
		String lastSelectionString = PrefsUtil.getString("last_sns_selection",null);
		if (lastSelectionString != null) {
			lastSelectionString = lastSelectionString.substring(1, lastSelectionString.length()-1);
			String[] selections = lastSelectionString.split(", ");
			List<String> labelList = Arrays.asList(ShareLabels.labels);
			// A saved key is kept only if it is still a known label and its logged-in flag is set;
			// the single empty string that "[]" yields fails both checks.
			for (String sns : selections) {
				if (PrefsUtil.getBoolean(sns, false) && //指定分享用户可分享
						labelList.contains(sns)) {
					selectedSns.add(sns);
				}
			}
		}
	}

	private void initServices() {
		// contentView is kept so onPause can hide the keyboard from its window.
		contentView = findViewById(R.id.mainScollView);
		ApplicationUtils.setRepeatTileBackground(contentView);
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		new MoreMenu(contentView);

		resources = getResources();

		//恢复被选中的SNS列表
		restoreSelectedSns();
	}
	
	/**
	 * Saves the current selection before the tasks are rebuilt, so the next launch restores it.
	 */
	private void resetShareTasks() {
		shareTasks.clear();
		PrefsUtil.putString("last_sns_selection",selectedSns.toString());
		buildShareTasks();
	}

	private void bindViews() {
		snsListView = (ListView) findViewById(R.id.sns_lists);
		roundCheckBox = (CheckBox) findViewById(R.id.check_round);
		// The round check box is only shown for locales that ApplicationUtils lists.
		if (ApplicationUtils.isLocaleInList()) {
			roundCheckBox.setVisibility(View.VISIBLE);
			roundCheckBox.setText(getResources().getString(R.string.share_round));
		} else {
			roundCheckBox.setVisibility(View.GONE);
		}
		// Its state is not saved by the view system, and the "check_round" preference is written
		// from its state here and on every change, so the two stay equal.
		roundCheckBox.setSaveEnabled(false);
		roundCheckBox.setOnCheckedChangeListener(this);
		boolean isRoundCheck = roundCheckBox.isChecked();
		if (isRoundCheck) {
			PrefsUtil.putBoolean("check_round", true);
		} else {
			PrefsUtil.putBoolean("check_round", false);
		}
		((ImageButton) findViewById(R.id.back)).setOnClickListener(this);
		findViewById(R.id.btn_capture).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.shareToOthers).setOnClickListener(this);
		mentionButton = (ImageView) findViewById(R.id.friend_mention_button);
		mentionButton.setOnClickListener(this);
		mentionButton.setEnabled(false);
		findViewById(R.id.share_status_topic).setOnClickListener(this);
		
		// The status field's id is also the anchor the photo strip is placed left of and the view
		// adjustPhotoLayout measures.
		statusEdit = (EditText) findViewById(R.id.share_status_title);
		statusEdit.setSelection(statusEdit.getText().toString().length());
		statusEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				// Shows the length as "length/140" and turns it red above 140; longer text is not
				// blocked.
				lengthText.setText(String.format("%d/%d", length, MAX_STATUS_LENGTH));
				if (length <= MAX_STATUS_LENGTH) {
					lengthText.setTextColor(Color.BLACK);
				} else {
					lengthText.setTextColor(Color.RED);
				}
				super.afterTextChanged(s);
			}
		});
		// The photo strip is added at index 0 of the status field's parent and placed left of the
		// status field and above the location button.
		photosView = new PhotosView(this);
		RelativeLayout parent = (RelativeLayout) statusEdit.getParent();
		parent.addView(photosView, 0,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photosView.getLayoutParams();
		layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.share_status_title);
		
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.location_title);
		photosView.setLayoutParams(layoutParams);
		photosView.setPhotosViewListener(this);
		locationButton = (ImageView) findViewById(R.id.location_title);
		locationButton.setOnClickListener(this);
		mentionCountText = (TextView) findViewById(R.id.friend_mention_count);
		//初始化数据
		mentionCountText.setText(String.valueOf(0));
		lengthText = (TextView) findViewById(R.id.share_status_length);
		lengthText.setText(String.format("%d/%d", 0, MAX_STATUS_LENGTH));
	}

	/**
	 * MAX_STATUS_LENGTH is only used for the length counter; the request codes tell apart the
	 * three results handled in onActivityResult.
	 */
	private static final int MAX_STATUS_LENGTH = 140;
	private static final int REQUEST_CODE_CHOOSE_FRIENDS = 101;
	private static final int REQUEST_CODE_CHOOSE_LOCATION = 102;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 100;
	/**
	 * Opens the picture picker with the current paths, no count limit and no duplicates; the
	 * result comes back with code 2.
	 */
	@Override
	public void onAddPhotoClicked() {
		Intent intent = new Intent(this,LoadPictureActivity.class);
		intent.putExtra("title_id", R.string.select_picture_share);
		intent.putExtra("max_count", Integer.MAX_VALUE);
		intent.putExtra("image_paths", photoPaths);
		intent.putExtra("allow_duplicate", false);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		// The picture picker reports success with result code 2 rather than RESULT_OK; its result
		// replaces the photo list through applyIntent.
		case REQUEST_CODE_CHOOSE_PHOTO:
			if (resultCode == 2) {
				if (data != null) {
					applyIntent(data, true);
				}
			}
			break;
		case REQUEST_CODE_CHOOSE_FRIENDS:
			// Each selected network takes the list returned under its key, leaving other networks
			// untouched; any other result clears all mentions and the count.
			if (resultCode == Activity.RESULT_OK) {
				for (String sns : selectedSns) {
					ArrayList<String> mentions = data.getStringArrayListExtra(sns);
					if (mentions != null) {
						mentionsBySns.put(sns, mentions);
					}
				}
				updateMentionCount();
			} else {
				mentionsBySns.clear();
				mentionCountText.setText(String.valueOf(0));
			}
			break;
		case REQUEST_CODE_CHOOSE_LOCATION:
			// Any result other than RESULT_OK removes the chosen location.
			if (resultCode == Activity.RESULT_OK) {
				location = data.getParcelableExtra("location");
			} else {
				location = null;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
		// Keeps the "check_round" preference equal to the round check box.
		case R.id.check_round:
			if (isChecked) {
				PrefsUtil.putBoolean("check_round", true);
			} else {
				PrefsUtil.putBoolean("check_round", false);
			}
			break;
		case R.id.check:
			// The position tag set in getView gives the network key.
			int position = (Integer) buttonView.getTag();
			String sns = ShareLabels.labels[position];
			if (isChecked) {
				// A network that is not logged in stays unchecked and its logon starts;
				// onShareResult later sets its flag, after which the box can be checked.
				if (PrefsUtil.getBoolean(ShareLabels.labels[position],false)) {
					// Checking an already selected network changes nothing, which avoids duplicate
					// keys and duplicate tasks.
					if (!selectedSns.contains(sns)) {
						selectedSns.add(sns);
						ArrayList<String> mentions = savedMentionsBySns.get(sns);
						if (mentions != null) {
							mentionsBySns.put(sns, mentions);
							updateMentionCount();
						}
						
						PrefsUtil.putString("last_sns_selection", selectedSns.toString());
					}
				} else {
					buttonView.setChecked(false);
					SnsShareBase shareSite = ShareTargetFactory.getByName(this,ShareLabels.labels[position]);
					shareSite.onLogon(this, this);
				}
			} else {
				selectedSns.remove(sns);
				// Mentions of an unchecked network are moved to savedMentionsBySns so they come
				// back when it is checked again.
				ArrayList<String> mentions = mentionsBySns.remove(sns);
				if (mentions != null) {
					savedMentionsBySns.put(sns, mentions);
					updateMentionCount();
				}
				PrefsUtil.putString("last_sns_selection", selectedSns.toString());
			}
			updateMentionButton();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_capture:
			logSwitchView("CaptureActivity", "ShareActivity");
			ActivityHelper.launchActivity(this, CaptureActivity.class);
			finish();
			break;
		case R.id.back:
			finish();
			break;
		// Sharing needs a network, a photo and a connection, checked in that order, each with its
		// own toast.
		case R.id.share_button:
			if (selectedSns.size() == 0) {
				showToast(R.string.share_notify_choose_sns);
				return;
			}
			if (photoPaths.size() == 0) {
				showToast(R.string.share_notify_choose_photo);
				return;
			}
			
			// ShareTarget.CONN_TYPE_NONE means no connection was found.
			if (ShareUtils.getNetworkType(this) == ShareTarget.CONN_TYPE_NONE){
				showToast(R.string.share_notify_network_disconnected);
				return;
			}
			startShare();
			break;
		case R.id.friend_mention_button:
			pickMentions();
			break;
		case R.id.location_title:
			startActivityForResult(new Intent(this, LocationActivity.class), REQUEST_CODE_CHOOSE_LOCATION);
			break;
		case R.id.share_status_topic:
			showTopicPopup(v);
			break;
		case R.id.shareToOthers:
			if (photoPaths.size() == 0) {
				showToast(R.string.share_notify_choose_photo);
				return;
			}
			shareToOthers();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// initServices must run first because it sets resources and restores the selection;
		// bindViews then makes photosView, which applyIntent fills.
		initServices();
		bindViews();
		applyIntent(getIntent(), true);
		targetAdapter = new ShareTargetAdapter();
		snsListView.setAdapter(targetAdapter);
		// Saved state runs last, so after a restart its photo list and text replace those taken
		// from the intent.
		restoreState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photosView.clearPhotos();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent replaces the current photo list.
		applyIntent(intent, true);
	}

	@Override
	protected void onPause() {
		//防止退出应用时软键盘还在显示的显现
		inputManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Rebinds the rows so the checked icons and logon flags show changes made while the screen
		// was away.
		targetAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Photos and status text are saved here and read back by restoreState.
		outState.putStringArrayList("photos", photoPaths);
		outState.putString("status", statusEdit.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			adjustPhotoLayout();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 设置SNS是否被选中标志
	 * 
	 * @param sns SNS位置索引
	 * @param selected
	 */
	private void setSelectedMark(int sns, boolean selected) {
		// sns is a row position, matched with the position tag that getView sets on each row.
		View listItem = snsListView
				.findViewWithTag(sns);
		ImageView checkedImage = (ImageView) listItem
				.findViewById(R.id.checked_icon);
		if (selected) {
			checkedImage.setVisibility(View.VISIBLE);
		} else {
			checkedImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes each pair of '#' marks as one topic, both marks included; e.g. "a #cat# b #dog" gives
	 * only "#cat#", since an unmatched trailing '#' is dropped.
	 */
	private ArrayList<String> extractTopics(String status) {
		ArrayList<String> topics = new ArrayList<String>();
		char[] chars = status.toCharArray();
		int topicStart = -1;
		int i = 0;
		for (char ch : chars) {
			if (ch == '#') {
				if (topicStart == -1) {
					topicStart = i;
				} else {
					String topic = status.substring(topicStart, i + 1);
					topics.add(topic);
					topicStart = -1;
				}
			}
			++i;
		}
		return topics;
	}

	private void showTopicHints(String status) {
		ArrayList<String> topics = extractTopics(status);
		// Each share records the topics used in the status text in TopicStore.
		TopicStore topicStore = new TopicStore(this);
		topicStore.updateTopicCounts(topics);
	}

	

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			photoPaths.clear();
			// Restoring clears the photos taken from the intent first, so the saved list replaces
			// them.
			photoPaths.addAll(savedInstanceState.getStringArrayList("photos"));
			photosView.setPhotoPaths(photoPaths);
			String status = savedInstanceState.getString("status");
			if (status != null && !status.equals("")) {
				statusEdit.setText(status);
			}
		}
	}

	@Override
	public void onPhotoRemoved(String photoPath) {
		photoPaths.remove(photoPath);
	}

	/**
	 * With isExternalRequest true the photo list is cleared first. An intent with an action is an
	 * outside share: the text and one file path come from it. An intent without one gives
	 * "image_path", or else the "image_paths" list.
	 */
	private void applyIntent(Intent intent, boolean isExternalRequest) {
		if (isExternalRequest) {
			photoPaths.clear();
		}
		String text = null;
		String action = intent.getAction();
		if (action != null) {
			text = intent.getStringExtra(Intent.EXTRA_TEXT);
			photoPaths.add(ShareUtils.getSharedFilePath(intent, this));
		} else {
			String photoPath = intent.getStringExtra("image_path");
			if (photoPath != null) {
				photoPaths.add(photoPath);
			} else {
				if (intent.hasExtra("image_paths")) {
					ArrayList<String> extras = intent.getStringArrayListExtra("image_paths");
					photoPaths.addAll(extras);
				}
			}
		}
		// The strip is refreshed only when photos are present.
		if (photoPaths.size() != 0) {
			photosView.setPhotoPaths(photoPaths);
		}
		if (text != null) {
			statusEdit.setText(text);
		}
	}

	@Override
	public void onShareResult(int sns, boolean isSucceed) {
		final SnsShareBase shareSite = ShareTargetFactory.getById(getApplicationContext(),sns);
		if (isSucceed) {// 分享成功
			// Following runs on its own thread and is on unless the "follow_us" preference is
			// false.
			if (PrefsUtil.getBoolean("follow_us", true)) {
				new Thread() {
					public void run() {
						shareSite.followAuthor();
					}
				}.start();
			}
			// Setting the network's flag marks it as logged in for getView, onCheckedChanged and
			// restoreSelectedSns, and its row shows the checked icon; the network is not added to
			// the selection.
			PrefsUtil.putBoolean(shareSite.getName(), true);
			setSelectedMark(ShareUtils.indexOfSns(shareSite.getName()), true);
		} else { 																//分享失败
				showToast(R.string.share_failed);
		}
	}
	
	/**
	 * The topic popup needs at least one selected network; each call makes a new popup.
	 */
	private void showTopicPopup(View anchor) {
		if (selectedSns.size() == 0) {
			ToastUtil.showResId(this, R.string.share_notify_choose_sns, Toast.LENGTH_LONG);
			return;
		}
		
		topicPopup = new TopicPopup(anchor, new TopicPopup.TopicListener() {
			
			@Override
			public void onTopicSelected(String topic) {
				insertText(statusEdit, topic);
			}
			
			@Override
			public void onAddTopic() {
				// "##" is put at the cursor and the cursor placed between the two marks; e.g. a
				// cursor at 5 gives marks at 5 and 6 and the cursor at 6.
				Pair<Integer, Integer> indices = insertText(statusEdit, "##");
				statusEdit.setSelection(indices.first + 1);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
						InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});
		topicPopup.notifyAddTopic();
	}
	
	/**
	 * Inserts at the end of the selection without removing selected text, moves the cursor after
	 * the insert, and returns the start and end of the inserted range.
	 */
	private Pair<Integer, Integer> insertText(EditText editText, String text) {
		int index = editText.getSelectionEnd();
		StringBuilder builder = new StringBuilder(editText.getText());
		builder.insert(index, text);
		editText.setText(builder);
		editText.setSelection(index + text.length());
		return new Pair<Integer, Integer>(index, index + text.length());
	}
}

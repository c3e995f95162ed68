/*
 * Builds and runs a full-screen bottom sheet for sharing one photo. prepareView inflates the
 * layout and fills share_layout with platform buttons whose tags carry package-name strings, and
 * preparePopup wraps it in a SharePopupWindow that show() displays. onClick checks the chosen
 * target (network, installed app, mail client), records clickId and currentView, and starts the
 * exit animation. When that animation ends, myHandler closes the window and, for any click other
 * than the dim area or cancel, sends START_SAVE_IMAGE to the caller's Handler. switchClickEvent
 * reads the clickId and currentView stored by the last onClick, so it only acts on a click once
 * onClick has run.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talmetec.AnalyticsUtil;
import app.util.FileUriHelper;
import app.util.ToastUtil;
import com.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.AutoReviewActivity;
import milero.activity.EditActivity;
import milero.activity.R;
import milero.activity.share.ShareMultiActivity;
import milero.activity.wxapi.Wechat;
import milero.activity.wxapi.WechatUtil;
import milero.gallery.NewGalleryActivity;
import milero.share.ShareLinearLayout;
import milero.share.snsmanager.AbstractSns;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

import wshz.share.oauth.OAuthHelper;

public class PopupShareIntegration implements OnClickListener
{
	/**
	 * Value of SnsUtils.getNetworkInfo that onClick treats as offline; a platform tap then shows a
	 * network-error toast and leaves the popup open.
	 */
	public static final int NO_NETWORK = 0;
	/**
	 * Message sent to the caller's Handler once the exit animation has closed the popup after any
	 * click other than the dim area or cancel.
	 */
	public static final int START_SAVE_IMAGE = 9999;
	private Button moreBtn, cancelBtn;
	/**
	 * Every platform button gets this same id, so onClick and switchClickEvent tell them apart by
	 * the view's tag string, not by id; being a constant, it can serve as a case label.
	 */
	private final int itemId = 100000;
	/**
	 * Shared id of all social icons; switchClickEvent handles it like a tap on
	 * share_socail_layout.
	 */
	private final int socialItemId = 100001;
	/**
	 * Parallel to platforms: entry i is the icon for tag platforms[i]. Indices 0, 1, 2, 3 and 5 of
	 * platforms are compared by position in onClick and switchClickEvent, so reordering platforms
	 * changes which routine a button triggers.
	 */
	private int[] btnDrawable =
	{ R.drawable.sns_qq_btn_bg,
			R.drawable.sns_wechatf_btn_bg,
			R.drawable.sns_wechatg_btn_bg,
			R.drawable.sns_instagram_btn_bg,
			R.drawable.sns_whatsapp_btn_bg,
			R.drawable.sns_mail_btn_bg };

	private String[] platforms =
	{ "com.tencent.mobileqq",
			"com.tencent.mm.friends",
			"com.tencent.mm.group", "com.instagram.android",
			"com.whatsapp", "com.mail" };

	/**
	 * Same icons and tags as btnDrawable and platforms in another order. Routing still works
	 * because tags are compared by string value: "com.whatsapp" at index 1 here fails every
	 * platforms[1], [2] and [5] check and reaches startAppShare.
	 */
	private int[] foreignBtnDrawable =
	{ R.drawable.sns_instagram_btn_bg,
			R.drawable.sns_whatsapp_btn_bg,
			R.drawable.sns_mail_btn_bg, 
			R.drawable.sns_qq_btn_bg,
			R.drawable.sns_wechatf_btn_bg,
			R.drawable.sns_wechatg_btn_bg};
	
	
	private String[] foreignPlatforms =
	{ "com.instagram.android",
			"com.whatsapp",
			"com.mail",
			"com.tencent.mobileqq",
			"com.tencent.mm.friends",
			"com.tencent.mm.group"};
	

	/**
	 * Parallel to socialPlatforms; setData shows indices 0 and 1 in one language branch and 2 and
	 * 3 in the other.
	 */
	private int[] socialImg =
	{ R.drawable.popup_sina_bg,
			R.drawable.popup_tencent_bg,
			R.drawable.popup_facebook_bg,
			R.drawable.multi_twitter_bg,
			};

	private String[] socialPlatforms =
	{"sina","tencent","facebook","twitter"};
	/**
	 * 当前View的ID
	 */
	private int clickId = 0;

	/**
	 * Image to share, set through setPhotoPath; several share routines do nothing while it is
	 * null.
	 */
	private String mPhotoPath;
	private SharePopupWindow mPopup;
	/**
	 * View passed to showAtLocation in show().
	 */
	private View mAnchor;
	private ViewGroup mTopView;
	private Activity mActivity;
	/**
	 * Caller's Handler, notified with START_SAVE_IMAGE; cleared by Close.
	 */
	private Handler mHandler;
	/**
	 * True while the exit animation plays; the back-key listener ignores BACK then, so dismiss is
	 * not restarted mid-animation.
	 */
	private boolean mIsAnimation = false;
	private LinearLayout popup_bottom, popup_root, share_socail_layout;
	private ShareLinearLayout share_layout, share_social_layout;
	/**
	 * Inflated popup_share_integration layout used as the popup content; its background alpha is
	 * 160 while shown and 0 during exit.
	 */
	private View mRootView;

	/**
	 * 最近一次点击的View
	 */
	private View currentView;

	/**
	 * Logs which host screen opened sharing, then builds the views before the popup, because
	 * preparePopup attaches animations to popup_bottom and popup_root and sets mRootView as
	 * content, all of which prepareView creates.
	 */
	public PopupShareIntegration(View anchor, ViewGroup topView,
			Activity activity, Handler handler)
	{
		mHandler = handler;
		mAnchor = anchor;
		mTopView = topView;
		mActivity = activity;
		if (activity instanceof AlbumActivity)
		{
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "gallery");
		} else if (activity instanceof AutoReviewActivity)
		{
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "preview");
		} else if (activity instanceof EditActivity)
		{
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "edit");
		} else if (activity instanceof NewGalleryActivity)
		{
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "check");
		} else
		{
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "collage");
		}
		

		prepareView();
		preparePopup();
	}

	/**
	 * Drops the host references; afterwards myHandler sends nothing because mHandler is null, and
	 * SharePopupWindow no longer changes mTopView.
	 */
	public void Close()
	{
		mHandler = null;
		mAnchor = null;
		mTopView = null;
		mActivity = null;
	}

	public void setPhotoPath(String path)
	{
		mPhotoPath = path;
	}

	public void show()
	{
		mPopup.showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Does not close the window directly: it plays the exit animation, and myHandler closes the
	 * window when the animation ends.
	 */
	public void dismiss()
	{
		if (mPopup != null)
		{
			setAnimation();
		}
	}

	private void setAnimation()
	{
		// Removes the dim backdrop at once, while only popup_bottom slides out.
		mRootView.getBackground().setAlpha(0);
		Animation animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.dismiss_to_bottom);
		// popup_bottom goes GONE with the animation attached, so it animates out and stays hidden
		// afterwards.
		popup_bottom.setAnimation(animation);
		popup_bottom.setVisibility(View.GONE);
		animation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				mIsAnimation = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Posting to myHandler defers the close and the follow-up message to a later
				// handler message instead of running them inside the animation callback.
				myHandler.sendEmptyMessage(1);
				mIsAnimation = false;
			}
		});
		animation.start();
	}

	/**
	 * Handles message 1 from the exit animation: closes the window, then decides from currentView
	 * whether to notify the caller.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				if (mPopup != null)
				{
					mPopup.dismiss();
				}

				if (currentView != null)
				{
					// Taps on the dim area or cancel only close; any other stored view (platform
					// button, social icon or layout, more button) sends START_SAVE_IMAGE. onClick
					// sets currentView right after dismiss() and the animation ends later, so
					// currentView already holds the tapped view here.
					switch (currentView.getId())
					{
					case R.id.popup_root:
						break;
					case R.id.share_cancel:
						break;
					default:
						if (mHandler != null)
							mHandler.sendEmptyMessage(START_SAVE_IMAGE);
						break;
					}
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void preparePopup()
	{
		// Focusable so that mRootView's key listener receives BACK; fill-parent size lets the dim
		// root cover the whole window.
		mPopup = new SharePopupWindow(mAnchor.getContext());
		mPopup.setBackgroundDrawable(null);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setWidth(LayoutParams.FILL_PARENT);
		mPopup.setHeight(LayoutParams.FILL_PARENT);

		// Entry animations: the sheet slides up from the bottom while the dim root fades in.
		Animation showAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.show_from_bottom);
		popup_bottom.setAnimation(showAnimation);
		Animation fadeAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.fade_popup_in);
		popup_root.setAnimation(fadeAnimation);
		mPopup.setContentView(mRootView);
	}

	private void prepareView()
	{
		mRootView = View.inflate(mActivity, R.layout.popup_share_integration,
				null);
		mRootView.getBackground().setAlpha(160);
		popup_bottom = (LinearLayout) mRootView.findViewById(R.id.popup_bottom);
		// A listener on the sheet makes it consume its own taps, so they don't reach popup_root,
		// whose taps close the popup.
		popup_bottom.setOnClickListener(this);
		popup_root = (LinearLayout) mRootView.findViewById(R.id.popup_root);

		// 接收按键事件
		mRootView.setFocusableInTouchMode(true);
		mRootView.setFocusable(true);

		share_layout = (ShareLinearLayout) mRootView
				.findViewById(R.id.share_layout);
		share_layout.setListener(this);

		share_socail_layout=(LinearLayout)mRootView.findViewById(R.id.share_socail_layout);
		share_socail_layout.setOnClickListener(this);
		
		share_social_layout=(ShareLinearLayout)mRootView.findViewById(R.id.share_social_layout);

		popup_root.setOnClickListener(this);

		mRootView.setOnKeyListener(new OnKeyListener()
		{

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean isKey = false;
				// Back closes the popup through the animated dismiss unless the exit animation is
				// already running; returning true consumes the key.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && !mIsAnimation)
				{
					PopupShareIntegration.this.dismiss();
					isKey = true;
				}
				return isKey;
			}
		});

		// Must run after share_layout and share_social_layout are looked up, since it adds items
		// to both.
		setData();
		moreBtn = (Button) mRootView.findViewById(R.id.share_more);
		cancelBtn = (Button) mRootView.findViewById(R.id.share_cancel);
		moreBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	public void setData()
	{
		// Utils.isAcceptLanguage picks the layout: true uses btnDrawable/platforms and social
		// indices 0 and 1, false uses the foreign arrays and social indices 2 and 3.
		if(Utils.isAcceptLanguage()){
			for (int i = 0; i < btnDrawable.length; i++)
			{
				ImageView imageButton = new ImageView(mActivity);
				imageButton.setImageResource(btnDrawable[i]);
				imageButton.setId(itemId);
				imageButton.setTag(platforms[i]);

	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						app.util.SizeUtils.dpToPx(42),
						app.util.SizeUtils.dpToPx(42));
				params.weight = 1;
				imageButton.setLayoutParams(params);
				share_layout.addItem(imageButton, true);
			}
			
			// socialImg.length - 2 is 2, so this adds indices 0 and 1, each with an 8-pixel left
			// margin.
			for (int i = 0; i < socialImg.length-2; i++)
			{
				ImageView imageButton = new ImageView(mActivity);
				imageButton.setImageResource(socialImg[i]);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						app.util.SizeUtils.dpToPx(27),
						app.util.SizeUtils.dpToPx(27));
				params.leftMargin = 8;
				imageButton.setId(socialItemId);
				imageButton.setLayoutParams(params);
				
				String sns_name = socialPlatforms[i];
				AbstractSns sns = SnsFactory.getSns(mActivity, sns_name);
				// The icon is enabled only when that platform's OAuth state is STATE_OK.
				if (sns.getOAuthState() == OAuthHelper.STATE_OK)
					imageButton.setEnabled(true);
				else
					imageButton.setEnabled(false);

				share_social_layout.addItem(imageButton, false);
			}
			
		}else{
			for (int i = 0; i < foreignBtnDrawable.length; i++)
			{
				ImageView imageButton = new ImageView(mActivity);
				imageButton.setImageResource(foreignBtnDrawable[i]);
				imageButton.setId(itemId);
				imageButton.setTag(foreignPlatforms[i]);

	
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						app.util.SizeUtils.dpToPx(42),
						app.util.SizeUtils.dpToPx(42));
				params.weight = 1;
				imageButton.setLayoutParams(params);
				share_layout.addItem(imageButton, true);
			}

			// Starting at 2 adds indices 2 and 3, each with a 20-pixel left margin.
			for (int i = 2; i < socialImg.length; i++)
			{
				ImageView imageButton = new ImageView(mActivity);
				imageButton.setImageResource(socialImg[i]);
				imageButton.setId(socialItemId);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						app.util.SizeUtils.dpToPx(27),
						app.util.SizeUtils.dpToPx(27));
				params.leftMargin = 20;
				imageButton.setLayoutParams(params);
				
				String sns_name = socialPlatforms[i];
				AbstractSns sns = SnsFactory.getSns(mActivity, sns_name);
				if (sns.getOAuthState() == OAuthHelper.STATE_OK)
					imageButton.setEnabled(true);
				else
					imageButton.setEnabled(false);

				share_social_layout.addItem(imageButton, false);
			}
		}
		
	}

	/**
	 * Validates and records a click; the share actions themselves run later in switchClickEvent.
	 */
	@Override
	public void onClick(View view)
	{
		clickId = view.getId();
		// Taps on the sheet background still overwrite clickId, but they neither close the popup
		// nor change currentView.
		if (clickId != R.id.popup_bottom)
		{
			if (clickId == itemId)
			{
				// The offline check comes first, so without a network no other check runs and the
				// popup stays open.
				int networkState = SnsUtils.getNetworkInfo(mActivity);
				if (networkState == NO_NETWORK)
				{
					ToastUtil.showResId(mActivity, R.string.networkError,
							Toast.LENGTH_SHORT);
					return;
				}
				
				String tag = view.getTag().toString();
				// Compares against platforms by position whichever order setData used, since the
				// tag holds the same string either way.
				if(tag.equals(platforms[1])||tag.equals(platforms[2])){
					if(!WechatUtil.isWechatAvailable(mActivity)){
						ToastUtil.showResId(mActivity, R.string.app_not_install,
								Toast.LENGTH_LONG);
						return;
					}
				}else if(tag.equals(platforms[5])){
					// Built only to ask which apps can handle it; startMailShare later builds the
					// intent that is actually sent, with the attachment.
					Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
					email.setType("message/rfc822");
					// set the subject
					email.putExtra(Intent.EXTRA_SUBJECT,"MileRo For Android - Feedback");
					// set the email address 
					email.putExtra(Intent.EXTRA_EMAIL,new String[] {"support@feedback.example"});
					// set the email body text
					email.putExtra(Intent.EXTRA_TEXT,getEmailBody());
					List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(email,PackageManager.MATCH_DEFAULT_ONLY);
					ArrayList<Intent> targetIntents = new ArrayList<Intent>();
					for(ResolveInfo info: resInfos) 
					{
						String packageName = info.activityInfo.packageName;
						// Keeps resolvers whose package name contains "mail" or equals one fixed
						// package name.
						if(packageName.contains("mail")||
								packageName.equals("com.google.android.gm"))
						{
							targetIntents.add(new Intent(email).setPackage(packageName));
						}
					}
					if(targetIntents.size()==0)
					{
						  ToastUtil.showResId(mActivity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
						  return;
					}
				}else{
					// Any other tag is treated as a package name; NameNotFoundException leaves
					// packageInfo null, which leads to the not-installed toast.
					PackageInfo packageInfo = null;
					try {
						packageInfo = mActivity.getPackageManager().
								getPackageInfo(tag, 0);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					if(packageInfo == null){
						ToastUtil.showResId(mActivity, R.string.app_not_install,
								Toast.LENGTH_LONG);
						return;
					}
				}
				
			}
			// Setting mIsAnimation before dismiss blocks the back key at once; if the popup is not
			// showing, no animation runs and myHandler never fires.
			mIsAnimation = false;
			if (mPopup.isShowing())
			{
				mIsAnimation = true;
				dismiss();
			}
			// Stored after dismiss() but before the animation can end, so myHandler sees this
			// view.
			currentView = view;
		}
	}

	/**
	 * Runs the action for the last click that onClick recorded, using clickId and currentView;
	 * after any case, an AutoReviewActivity host is finished.
	 */
	public void switchClickEvent()
	{
		switch (clickId)
		{
		case itemId:
			clickId = itemId;
			if (currentView != null)
			{
				// Routes by tag string: platforms[1] and [2] go to the Wechat helper, [5] goes to
				// mail, and everything else goes to startAppShare with the tag as the target
				// package.
				if(platforms[1].equals(currentView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "wechat");
					shareToWechatFriends();
				}else if(platforms[2].equals(currentView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "friend");
					shareToWechatGroup();
				}else if(platforms[5].equals(currentView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "email");
					startMailShare();
					
				}
				else{
					if(platforms[0].equals(currentView.getTag().toString())){
						AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "qq");
					}else{
						if(currentView.getTag().toString().equals(platforms[3])){
							AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "instagram");
						}else{
							AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "whatsapp");
						}
					}
					if(currentView.getTag()!=null)
						startAppShare(currentView.getTag().toString());
				}
			}
			break;
			
		case socialItemId:
		// A social icon and the surrounding layout both open ShareMultiActivity with a one-element
		// "image_paths" list; nothing starts when mPhotoPath is null.
		case R.id.share_socail_layout:
			if (mPhotoPath != null)
			{
				Intent intent = new Intent(mActivity,ShareMultiActivity.class);
				ArrayList<String> photoPaths = new ArrayList<String>();
				photoPaths.add(mPhotoPath);
				  intent.putStringArrayListExtra("image_paths", photoPaths);
				  mActivity.startActivity(intent);
			}
			break;
			
		case R.id.share_more:
			shareToMore();
			AnalyticsUtil.logAnalyticsGroupEvent("MoreShare", null);
			break;
		// Also reached when clickId is popup_root, share_cancel or popup_bottom.
		default:
			break;
		}
		if (mActivity instanceof AutoReviewActivity)
		{
			mActivity.finish();
		}
	}

	/**
	 * Refuses files of 10*1024*1024 = 10,485,760 bytes or more, then an unsupported API; otherwise
	 * it closes the popup and shares with empty text.
	 */
	private void shareToWechatFriends(){
		if(mPhotoPath != null){
			Wechat weChat = Wechat.getInstance(mActivity);
			File file = new File(mPhotoPath);
			if(file.length() >= 10*1024*1024){
				ToastUtil.showResId(mActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			}else if(!weChat.isWXAppSupportAPI()){
				ToastUtil.showResId(mActivity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
			}else{
				this.dismiss();
				weChat.shareToFriend(mPhotoPath,"");
			}
		}
	}
	
	/**
	 * Same 10 MB cut-off as shareToWechatFriends; here getWXAppSupportAPI must reach the fixed
	 * minimum below, and the popup is not dismissed before sharing.
	 */
	private void shareToWechatGroup(){
		if(mPhotoPath != null){
			Wechat weChat = Wechat.getInstance(mActivity);
			File file = new File(mPhotoPath);
			if(file.length() >= 10*1024*1024){
				ToastUtil.showResId(mActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			}else if(weChat.getWXAppSupportAPI()<0x21020001){
				//微信朋友圈适配版本553779201
				ToastUtil.showResId(mActivity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
			}else{
				weChat.shareToGroup(mPhotoPath,"");
			}
		}
	}
	
	/**
	 * mPhotoPath must be non-null here; File rejects a null path.
	 */
	private void startMailShare(){
		// ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a list of Uris, so the single photo goes
		// into a one-element list.
		ArrayList<Uri> photoUris = new ArrayList<Uri>();
		photoUris.add(FileUriHelper.getFileUri(new File(mPhotoPath)));
		Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
		email.setType("message/rfc822");
		// set the subject
		email.putExtra(Intent.EXTRA_SUBJECT,"MileRo For Android - Feedback");
		// set the email attachment
		email.putParcelableArrayListExtra(Intent.EXTRA_STREAM,photoUris);
		// set the email address 
		email.putExtra(Intent.EXTRA_EMAIL,new String[] {"support@feedback.example"});
		// set the email body text
		email.putExtra(Intent.EXTRA_TEXT,getEmailBody());
		List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(email,PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<Intent> targetIntents = new ArrayList<Intent>();
		for(ResolveInfo info: resInfos) 
		{
			String packageName = info.activityInfo.packageName;
			// Same resolver filter as in onClick.
			if(packageName.contains("mail")||
					packageName.equals("com.google.android.gm"))
			{
				targetIntents.add(new Intent(email).setPackage(packageName));
			}
		}
		if(targetIntents.size()==0)
		{
			  ToastUtil.showResId(mActivity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
		}else{
			// The first matching intent becomes the chooser's main target and the rest go in
			// EXTRA_INITIAL_INTENTS, so only filtered apps are offered; with 3 matches, one is the
			// main target and two are extras.
			Intent chooseIntent = Intent.createChooser(targetIntents.remove(0),mActivity.getResources().getString(R.string.share_via_mail));
			chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetIntents.toArray(new Parcelable[] { }));
			mActivity.startActivity(chooseIntent);
		}
	}
	
	/**
	 * Builds these body lines: app version (skipped if the lookup of its own package fails),
	 * device model, a fixed prompt and a separator.
	 */
	private String getEmailBody(){
		StringBuffer emailbody = new StringBuffer();
		PackageManager manager = mActivity.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
			String version = info.versionName;
			emailbody.append("Version:"+ version + "\n");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		emailbody.append("Device Model:"+Build.MODEL+"\n");
		emailbody.append("Please enter your feedback regarding the MileRo Application for Andriod. Thank you!\n");
		emailbody.append("-------------------------------------------------------------------------------------------\n");
		return emailbody.toString();
	}
	
	
	/**
	 * Sends ACTION_SEND with the image, limited to packageName; an uninstalled package gives a
	 * toast instead. mPhotoPath must be non-null, since File rejects a null path.
	 */
	public void startAppShare(String packageName)
	{
		Uri imageUri = Uri.fromFile(new File(mPhotoPath));
		PackageInfo packageInfo = null;
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		try {
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			packageInfo = mActivity.getPackageManager().
					getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if(packageInfo!=null){
			shareIntent.setPackage(packageName);
			mActivity.startActivity(shareIntent);
		}else{
			ToastUtil.showResId(mActivity, R.string.app_not_install,
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Opens the system chooser titled with the host activity's title and no package restriction;
	 * does nothing when mPhotoPath is null.
	 */
	private void shareToMore()
	{
		if (mPhotoPath != null)
		{
			Uri uri = Uri.fromFile(new File(mPhotoPath));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getResources().getString(R.string.share));
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			mActivity.startActivity(Intent.createChooser(shareIntent,mActivity.getTitle()));
		}
	}

	/**
	 * PopupWindow that hides mTopView with a fade-out animation while shown and makes it visible
	 * again on every dismiss.
	 */
	@SuppressWarnings("deprecation")
	public class SharePopupWindow extends PopupWindow
	{
		public SharePopupWindow(Context context)
		{
			super(context);
		}

		@Override
		public void dismiss()
		{
			super.dismiss();
			if (mTopView != null)
			{
				mTopView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void showAtLocation(View parent, int gravity, int x, int y)
		{
			super.showAtLocation(parent, gravity, x, y);
			if (mTopView != null)
			{
				mTopView.setVisibility(View.INVISIBLE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(
						mActivity, R.anim.fade_out);
				mTopView.setAnimation(fadeOutAnimation);
			}
		}

		/**
		 * A call here closes the window instead of storing the listener.
		 */
		@Override
		public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener)
		{
			dismiss();
		}
	}

}

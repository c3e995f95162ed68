/*
 * Shows saved photos and videos one page at a time in a swipeable pager, with actions to capture,
 * delete, collage, edit, share and show file details for the item on screen. On each resume, the
 * stored "load_version_db" value is compared with the app version code. If they differ, a loading
 * view stays up while VersionLoadThread initialises the filter database and posts message 1. The
 * default branch of handleMessage then hides the loading view, clears isLoading and calls
 * refreshImages. refreshImages fills the adapter from the intent's path list or from database
 * items, then jumps to pendingPosition. Hiding the panels enters infoMode, and back or btn_back
 * returns from it before leaving.
 */
package milero.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.advertisement.AdManager2;
import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.exif.ExifHelper;
import app.exif.info.EffectInfoFormatter;
import app.exif.info.ExifInfo;
import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUriHelper;
import app.util.FileUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import com.talmetec.AnalyticsConstant;
import com.talmetec.AnalyticsUtil;
import com.alletro.ImageManager;
import com.database.FilterDbManager;
import com.database.GifContent;
import com.ui.MyScrollView;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import milero.activity.ActivityHelper;
import milero.activity.AlbumActivity;
import milero.activity.CaptureActivity;
import milero.activity.EditActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.PuzzleActivity;
import milero.activity.R;
import milero.activity.WSApplication;

import app.share.popup.ConfirmPopup;
import app.share.popup.SharePopup;

public class NewGalleryActivity extends BaseFragmentActivity implements View.OnClickListener,
		View.OnTouchListener, uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener, AnalyticsConstant, Handler.Callback {
    /**
     * Shows placeholderBitmap, which refreshImages sets and onPause clears before the bitmap is
     * recycled.
     */
    private ImageView backgroundImage;
    /**
     * Init decode view position use this variable.
     * User take a picture to GalleryActivity show this picture.
     */
    private int pendingPosition;

    private WsViewPager viewPager;
    /**
     * Serves both as the pager's adapter and as its page change listener; onDestroy detaches it
     * from the pager before destroying it.
     */
    private GalleryPagerAdapter pagerAdapter;
    private View loadingView;
    private Thread loadThread;

    private LinearLayout bottomBar;
    private View toolbar;
    private ViewGroup adContainer;

    private TextView counterView;

    /**
     * Decoded anew in every refreshImages and recycled in every onPause, so it is valid only
     * between a refresh and the next pause.
     */
    private Bitmap placeholderBitmap;
    /**
     * Rebuilt on every photo share; message 9999 in handleMessage acts on the most recent
     * instance.
     */
    private SharePopup shareDialog;
    /**
     * Built once on first use and reused; only its confirm text changes between photo and video.
     */
    private ConfirmPopup deleteDialog;
    private View infoButton;
    private RelativeLayout rootLayout;
    /**
     * Stays 0 until message 3259 reads a non-zero top from the window's visible frame.
     */
    private int statusBarHeight;
    private AdManager2 adManager;
    private Handler handler;
    private ImageView toggleButton;
    private LinearLayout videoInfoPanel;
    private LinearLayout photoInfoPanel;
    /**
     * Taken from the launching intent's "image_folder" extra and passed on unchanged to the
     * collage screen.
     */
    private String imageFolder ;

    private MyScrollView scrollView;
    /**
     * togglePanel sets this when it hides the panels; onViewTap only ever clears it.
     */
    private boolean infoMode = false;
    private View adView;
    private TextView resolutionText;
    private TextView dateText;
    private TextView durationText;
    private TextView flashText;
    private TextView sizeText;
    /**
     * Stays true until the database version check finishes. Until then onClick only handles
     * R.id.btn_back and onTouch does nothing.
     */
    private boolean isLoading = true;
    /**
     * One timestamp is shared by every throttled button, so a capture click also delays a share
     * click and the reverse.
     */
    private long lastClickTime = 0;

    /**
     * Runs database initialisation for the given version off the main thread and then posts
     * message 1.
     */
    class VersionLoadThread extends Thread{
        private int dbVersion;
        public VersionLoadThread(int version){
            dbVersion = version;
        }
        @Override
        public void run() {
            FilterDbManager.getInstance().initDatabase(NewGalleryActivity.this,dbVersion);
            // Message 1 matches neither 3259 nor 9999, so the default branch of handleMessage
            // finishes loading.
            handler.sendEmptyMessage(1);
        }

    }

    /**
     * Finishes any open LoadPictureActivity and PuzzleActivity through ActivityHelper, then opens
     * LoadPictureActivity with the current path, the folder from the intent and the intoMileRo
     * flag. Nothing happens when the current position has no path.
     */
    private void startCollage() {
    	
    	String path = pagerAdapter.getPath(viewPager.getCurrentItem());
        if(path != null) {
        	ActivityHelper.finishActivitiesOfClass(LoadPictureActivity.class);
        	ActivityHelper.finishActivitiesOfClass(PuzzleActivity.class);
        	Intent intent = new Intent(NewGalleryActivity.this, LoadPictureActivity.class);
        	intent.putExtra("newImage", path);
        	intent.putExtra("intoMileRo", true);
        	intent.putExtra("image_folder",imageFolder);
        	startActivity(intent);
        }
    	
	}

	/**
	 * The bounds check keeps the dialog from opening when the adapter is empty. On confirm,
	 * deleteCurrentImage reads the current item again, so it deletes whatever is showing at
	 * confirm time.
	 */
	private void showDeleteDialog() {
    	
    	int currentIndex = viewPager.getCurrentItem();
        if(currentIndex < 0 || currentIndex >= pagerAdapter.getCount()) return;
        
    	if(deleteDialog == null) {
    		deleteDialog = new ConfirmPopup(rootLayout, new ConfirmPopup.Listener() {

                @Override
				public void onConfirm() {
					deleteCurrentImage();
					logEventWithParams("GalleryDelete", null);
				}

				@Override
				public void onCanceled() {
					
				}
			});
        }
    	String path = pagerAdapter.getPath(viewPager.getCurrentItem());
    	// Takes the text after the last dot, for example "clip.mp4" gives "mp4". A path with no
    	// dot yields the whole path, because lastIndexOf returns -1. The match is case-sensitive,
    	// so "MP4" takes the photo text.
    	String ext = path.substring(path.lastIndexOf(".") + 1);
		if("mp4".equals(ext) || "3gp".equals(ext)) { // 视频的情况
			deleteDialog.setConfirmText(R.string.delete_video);
		} else {
			deleteDialog.setConfirmText(R.string.gallery_delete_photo);
		}
		deleteDialog.setAnimationStyle(R.style.PopupBottomAnimation);
		deleteDialog.show(Gravity.BOTTOM);
    }
    
	/**
	 * Request code 3258 pairs with onActivityResult, which turns the returned "image_position"
	 * into pendingPosition.
	 */
	private void startEdit() {
		String path = pagerAdapter.getPath(viewPager.getCurrentItem());
        if(path != null) {
        	ActivityHelper.finishActivitiesOfClass(EditActivity.class);
        	Intent intent = new Intent(NewGalleryActivity.this, EditActivity.class);
        	intent.putExtra("image_path", path);
        	startActivityForResult(intent, 3258);
        }
    }

    /**
     * Videos (mp4 or 3gp) skip the share popup and go straight to Instagram with ACTION_SEND.
     * Photos open a new SharePopup.
     */
    private void showShareDialog() {
        String path = pagerAdapter.getPath(viewPager.getCurrentItem());
        if(path == null) return;
        
        // 分享视频到instagram
        String ext = path.substring(path.lastIndexOf(".") + 1);
		if("mp4".equals(ext) || "3gp".equals(ext)) {
			// 使用instagram共享
			Uri uri = FileUriHelper.getFileUri(new File(path));
			PackageInfo info = null;
            Intent intent = new Intent(Intent.ACTION_SEND);
		    try {
		    	intent.setType("video/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
		        // getPackageInfo throws NameNotFoundException when the package is absent, which
		        // leaves info null and leads to the install toast.
		        info = getPackageManager().getPackageInfo("com.instagram.android", 0);
		    } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		    }
		    if(info != null) {
		    	// 已经是注册过的
			    intent.setPackage("com.instagram.android");
			    startActivity(intent);
		    } else { // 还没安装INSTAGRAM
		    	ToastUtil.showResId(this,R.string.install_instagram,Toast.LENGTH_LONG);
		    }
		    return;
		}
        
    	// The popup gets the activity handler. Message 9999 later gives it the current path and
    	// calls performAction.
    	shareDialog = new SharePopup(rootLayout, (ViewGroup) findViewById(R.id.top_bar), this, handler);
    	shareDialog.show();
	}
    
    /**
     * 切换照片操作面板
     */
    private void togglePanel() {
    	// Switches between full screen and panel mode by resizing the pager. For example, with a
    	// long side of 1920 px, a 72 px status bar and dpToPx(100) giving 300, the pager is 1848
    	// px tall in full screen and 1548 px with panels.
    	LinearLayout.LayoutParams lp;
		if(toolbar.getVisibility() == View.VISIBLE) {
			toolbar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			// 全屏模式
			lp = new LinearLayout.LayoutParams(
        			ApplicationUtils.getScreenShortSide(),
        			ApplicationUtils.getScreenLongSide() - statusBarHeight);
        	infoButton.setVisibility(View.GONE);
        	// While infoMode is true, back and R.id.btn_back restore the panels instead of leaving
        	// the screen.
        	infoMode = true;
		} else {
			// 非全屏模式
			 lp = new LinearLayout.LayoutParams(
	        			ApplicationUtils.getScreenShortSide(),
	        			ApplicationUtils.getScreenLongSide() - ApplicationUtils.dpToPx(100) -statusBarHeight);
			toolbar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
        	infoButton.setVisibility(View.VISIBLE);
        	// Scrolls the info area back to the top so the pager is in view again when the panels
        	// return.
        	scrollView.smoothScrollTo(0, 0);
        	infoMode = false;
		}
		viewPager.setLayoutParams(lp);
	}
    
    /**
     * The item is removed from the adapter before the file is deleted. When that leaves the
     * adapter empty, openAlbum finishes this screen.
     */
    private void deleteCurrentImage() {
    	int currentIndex = viewPager.getCurrentItem();
    	String path = pagerAdapter.getPath(currentIndex);
        if(path != null) {
        	pagerAdapter.removeItem(currentIndex);
        	pagerAdapter.notifyDataSetChanged();
        	ImageManager.deleteImage(getApplicationContext(), path, false);
        	if(pagerAdapter.getCount() == 0) {
        		openAlbum();
        	}
        }
	}

    /**
     * Prefers the "image_path_list" extra. Without it, builds a list from database items, keeping
     * only paths whose files exist and only the first copy of each path, in database order.
     * Returns null when neither source gives a list. The contains check makes this quadratic in
     * the item count.
     */
    private List<String> loadImagePaths() {
    	List<String> imagePaths = getIntent().getStringArrayListExtra("image_path_list");
    	if(imagePaths == null) {
    		FilterDbManager fdbm = FilterDbManager.getInstance();
    		List<GifContent> gifcontents = fdbm.getItems();
    		if(gifcontents != null) {
    			imagePaths = new ArrayList<String>(gifcontents.size());
    			for(GifContent gifc : gifcontents) {
					if(FileUtils.exists2(gifc.path) && !imagePaths.contains(gifc.path)) {
						imagePaths.add(gifc.path);
					}
				}
    			gifcontents.clear();
    		}
    	}
    	return imagePaths;
    }

    private void refreshImages() {
        List<String> uris = loadImagePaths();
        
        // The adapter is replaced only when the list is null or its size differs. A new list of
        // equal size with other paths leaves the old paths showing.
        if(uris == null || pagerAdapter.getCount() != uris.size()) {
        	pagerAdapter.setPaths(uris);
            pagerAdapter.notifyDataSetChanged();
        }
        	
        // When there is nothing to show, the album opens and this activity finishes, though the
        // rest of the method still runs.
        if(pagerAdapter.getCount() == 0) {
        	openAlbum();
        }
        
        // -1 means no jump is pending. onCreate and onNewIntent default it to 0, the first item,
        // and each refresh applies it once.
        if(pendingPosition != -1) {
        	viewPager.setCurrentItem(pendingPosition, false);
        	pendingPosition = -1;
        }
        
        // Decoded here rather than once, because onPause recycles the previous copy.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gallery_placeholder);
        if(backgroundImage != null) {
        	backgroundImage.setImageBitmap(placeholderBitmap);
        }
        
        pagerAdapter.refreshCurrent();
    }

    /**
     * In portrait, the buttons get their labels and zero top padding. In landscape, the labels are
     * removed and padding is left as it was. Other orientation values change nothing.
     */
    private void updateButtonLabels() {
        Button capture = (Button)findViewById(R.id.button_capture);
        Button delete = (Button)findViewById(R.id.button_delete);
        Button collage = (Button) findViewById(R.id.button_collage);
        Button edit = (Button)findViewById(R.id.edit);
        Button share = (Button)findViewById(R.id.share);
        View iv = findViewById(R.id.button_album);
        Configuration config = getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            capture.setText(R.string.home_capture);
            delete.setText(R.string.auto_review_bottom_delete);
            collage.setText(R.string.home_stitch);
            edit.setText(R.string.home_edit);
            share.setText(R.string.home_share);
            int padding = 0;
            capture.setPadding(capture.getPaddingLeft(), padding, capture.getPaddingRight(), capture.getPaddingBottom());
            delete.setPadding(delete.getPaddingLeft(), padding, delete.getPaddingRight(), delete.getPaddingBottom());
            collage.setPadding(collage.getPaddingLeft(), padding, collage.getPaddingRight(), collage.getPaddingBottom());
            edit.setPadding(edit.getPaddingLeft(), padding, edit.getPaddingRight(), edit.getPaddingBottom());
            share.setPadding(share.getPaddingLeft(), padding, share.getPaddingRight(), share.getPaddingBottom());
            iv.setPadding(0, 0, 0, 0);
        } else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            capture.setText(null);
            delete.setText(null);
            collage.setText(null);
            edit.setText(null);
            share.setText(null);
        }
    }

    private void openAlbum() {
    	Intent intent = new Intent(this, AlbumActivity.class);
    	// REORDER_TO_FRONT brings an existing AlbumActivity forward instead of stacking a new one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(intent);
    	finish();
    }
    
    /**
     * Always returns false. Message 3259 sizes the pager once the status bar height is known, 9999
     * runs the share action, and every other code ends database loading.
     */
    @Override
    public boolean handleMessage(Message msg) {
    	switch(msg.what) {
            case 3259:
            	Rect rect = new Rect();
            	getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				statusBarHeight = rect.top;
				// A top of 0 means the window is not laid out yet, so the message is posted again
				// every 100 ms until a height appears.
				if(statusBarHeight == 0) {
					handler.sendEmptyMessageDelayed(3259, 100);
				} else {
					scrollView.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        			ApplicationUtils.getScreenShortSide(),
		        			ApplicationUtils.getScreenLongSide() - ApplicationUtils.dpToPx(100) -statusBarHeight);
			        	viewPager.setLayoutParams(lp);
				}
                break;
            case 9999:
            	// Relies on showShareDialog having created shareDialog for a photo first.
            	shareDialog.setImagePath(pagerAdapter.getPath(viewPager.getCurrentItem()));
    			shareDialog.performAction();
            	break;
            default:
                // database loaded
                if(pagerAdapter != null) {
                	loadingView.setVisibility(View.GONE);
                	isLoading = false;
                	refreshImages();
                }
                break;
    	}
    	
    	return false;
    }
    /**
     * In info mode, scrolls as far as the view's own width and height to reach the details.
     * Otherwise it scrolls back to the top.
     */
    public void scrollToInfo(){
    	if(infoMode){
    		scrollView.smoothScrollTo(scrollView.getWidth(), scrollView.getHeight());
    	}else{
    		scrollView.smoothScrollTo(0, 0);
    	}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the edit request is handled here. The position is applied by refreshImages in the
    	// onResume that follows, since results arrive before onResume.
    	if(requestCode == 3258) {
    		if(resultCode == Activity.RESULT_OK) {
    			if(data != null) {
    				int pos = data.getIntExtra("image_position", -1);
    				if(pos != -1) {
    					pendingPosition = pos;
    				}
    			}
    		}
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public void onClick(View v) {
    	
    	// Cases that break instead of returning fall through to finish() below. These are
    	// R.id.btn_back, and R.id.button_album when not opened from Capture.
    	if(!isLoading) {
    		switch(v.getId()) {
    			case R.id.btn_back:
    				break;
    			case R.id.button_capture:
    				// Ignores a capture click that comes within 1000 ms of the last accepted
    				// throttled click.
    				if(!isClickAllowed(1000)) return;
    				AnalyticsUtil.logAnalyticsGroupEvent("Check", "capture");
    				logEventWithParams("GalleryCapture", null);
    				// When ActivityHelper reports CaptureActivity on top, finishing reveals it;
    				// otherwise it is launched first.
    				if(ActivityHelper.getTopActivity() instanceof CaptureActivity) {
    					finish();
    				} else {
    					ActivityHelper.launchActivity(this, CaptureActivity.class);
    					finish();
    				}
    				logSwitchView("CaptureActivity", "GalleryActivity");
    				return;
        		case R.id.button_camera:
        			ActivityHelper.launchActivity(this, CaptureActivity.class);
    				finish();
    				return;
        		case R.id.button_collage:
        			AnalyticsUtil.logAnalyticsGroupEvent("Check", "collage");
        			startCollage();
        			logEventWithParams("GalleryCollage", null);
        			return;
        		case R.id.button_delete:
        			AnalyticsUtil.logAnalyticsGroupEvent("Check", "delete");
        			showDeleteDialog();
        			return;
        		case R.id.edit:
        			AnalyticsUtil.logAnalyticsGroupEvent("Check", "edit");
        			startEdit();
        			logEventWithParams("GalleryEdit", null);
        			return;
                // togglePanel hides the panels and enters info mode, then the details of the
                // current item are filled in and scrolled into view.
                case R.id.photos_info:
                	AnalyticsUtil.logAnalyticsGroupEvent("PhotoMessage",null);
                	togglePanel();
                	showFileInfo(pagerAdapter.getPath(viewPager.getCurrentItem()));
                	scrollView.smoothScrollTo(scrollView.getWidth(), scrollView.getHeight());
                    return;
        		case R.id.button_album:
                    // Only when opened from capture does this start AlbumActivity at the current
                    // position. Otherwise the break leads to finish().
                    if("Capture".equals(getIntent().getStringExtra("comeMode"))) {
                    	AnalyticsUtil.logAnalyticsGroupEvent("Check", "gallery");
                    	Intent intent = new Intent(this, AlbumActivity.class);
                    	intent.putExtra("image_position", viewPager.getCurrentItem());
                    	startActivity(intent);   
                    	finish();
                    	return;
                    }
                    break;
        		case R.id.share:
                	// Share uses a shorter 200 ms window on the same shared timestamp.
                	if(!isClickAllowed(200)) return;
                	AnalyticsUtil.logAnalyticsGroupEvent("Check","share");
                	showShareDialog();
                	logEventWithParams("GalleryShare",null);
                	return;
        		case R.id.button_toggle:
        			togglePanel();
        			return;
                default:
                	return;
    		}
    		finish();
    		
    	} else {
    		if(v.getId() == R.id.btn_back) {
	    		if(infoMode)
					togglePanel();
				else
					finish();
    		}
    	}
	}

    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        updateButtonLabels();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(NewGalleryActivity.class.getSimpleName(), "create");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_gallery);
		adManager = new AdManager2(this, new AdManager2.AdCallback() {
			@Override
			public void onReady() {
				// An ad is shown only when config loads for this class's simple name. The banner
				// is then added, centred, to adContainer, and its close listener only hides it.
				if(adManager.loadConfig(NewGalleryActivity.class.getSimpleName()))
					adManager.showAd(true, AdManager2.AdTrigger.autoReview);
				adView = adManager.createBannerView(new AdManager2.CloseListener() {

					@Override
					public void close() {
						if(adView != null)
							adView.setVisibility(View.GONE);
					}
					
				});
				RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if(adView != null)
					adContainer.addView(adView, adParams);
			}
		});
		// rootLayout is the anchor view passed to both the delete and share popups.
		rootLayout = (RelativeLayout)findViewById(R.id.dlg_button_bar); 
		bottomBar = (LinearLayout) findViewById(R.id.layout_bottom_bar);
		toolbar = findViewById(R.id.top_bar);
		adContainer = (ViewGroup) findViewById(R.id.ad_container);
        infoButton = findViewById(R.id.photos_info);
		backgroundImage = (ImageView) findViewById(R.id.image_background);
        counterView = (TextView) findViewById(R.id.text_counter);
		scrollView = (MyScrollView)findViewById(R.id.scroll_view);
		// Within this class the scroll view moves only through smoothScrollTo calls.
		scrollView.setScroll(false);
        AnalyticsUtil.logAnalyticsGroupEvent("CheckAct",null);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.button_album).setOnClickListener(this);
        infoButton.setOnClickListener(this);
        
        toggleButton = (ImageView) findViewById(R.id.button_toggle);
        toggleButton.setOnClickListener(this);

        viewPager = (WsViewPager) findViewById(R.id.view_pager);
        viewPager.setPageMargin(10);

        pagerAdapter = new GalleryPagerAdapter(this, getSupportFragmentManager(),
                getMainLooper(), counterView, bottomBar);
        viewPager.setOnPageChangeListener(pagerAdapter);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        // A missing "image_position" extra means 0, the first item.
        pendingPosition = getIntent().getIntExtra("image_position", 0);
        imageFolder = getIntent().getStringExtra(
				"image_folder");
		
        // The handler is built on this activity, which implements Handler.Callback. Message 3259
        // starts the status bar measurement.
        handler = new ActivityHandler(this);
        handler.sendEmptyMessage(3259);
        
        updateButtonLabels();
        
        // loadingView must be set here, because onResume shows it whenever the database version
        // differs.
        loadingView = findViewById(R.id.layout_loading);
        findViews();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the pager and the share popup references before super.onDestroy, and releases the
		// ad manager after it.
		adContainer.removeAllViews();
		Log.v(NewGalleryActivity.class.getSimpleName(), "destroy");
		if(viewPager != null) {
			viewPager.removeAllViews();
			viewPager.setOnPageChangeListener(null);
			viewPager.setAdapter(null);
			viewPager = null;
		}
        pagerAdapter.destroy();
        pagerAdapter.notifyDataSetChanged();
        pagerAdapter = null;
        if(toggleButton != null) {
        	toggleButton.setOnClickListener(null);
        	toggleButton = null;
        }
        if(shareDialog != null) {
        	shareDialog.clearReferences();
        	shareDialog = null;
        }
        super.onDestroy();
        if(adManager != null) {
        	adManager.release();
        	adManager = null;
        }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	
            	// While in info mode, back restores the panels and is consumed instead of leaving
            	// the screen.
            	if(infoMode){
					togglePanel();
                	return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(NewGalleryActivity.class.getSimpleName(), "onNewIntent");
		super.onNewIntent(intent);
		// Only the position is stored; getIntent still returns the creating intent because
		// setIntent is not called. The following onResume refresh applies the position.
		if(intent != null)
			pendingPosition = intent.getIntExtra("image_position", 0);
	}

	@Override
	public void onPause() {
		Log.v(NewGalleryActivity.class.getSimpleName(), "pause");
		// Detaches the placeholder from the view before recycling it, so the view never draws a
		// recycled bitmap.
		if(adManager != null)
			adManager.pauseBanner();
		if(backgroundImage != null)
			backgroundImage.setImageBitmap(null);
		BitmapHelper.recycleBitmap(placeholderBitmap);
        placeholderBitmap = null;
		pagerAdapter.clearPrimaryBitmap();
		super.onPause();
	}

	@Override
    protected void onResume() {
		Log.v(NewGalleryActivity.class.getSimpleName(), "resume");
		if(adManager != null)
			adManager.resumeBanner();
		// With a threshold of 0, this almost always moves lastClickTime to now. A capture tap
		// within 1000 ms of resuming, or a share tap within 200 ms, is therefore ignored.
		isClickAllowed(0);
		int databaseVersion = ((WSApplication)getApplication()).getVersionCode();
		// A value never stored reads as 0, so a fresh install with a non-zero version code takes
		// the loading path.
		if(PrefsUtil.getInt("load_version_db", 0) != databaseVersion){
			loadingView.setVisibility(View.VISIBLE);
			loadThread = new VersionLoadThread(databaseVersion);
			loadThread.start();
		}else{
			isLoading  = false;
			refreshImages();
		}
        super.onResume();

    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!isLoading) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.getId();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					v.getId();
					break;
			}
		}
		// Returns false so touch events always carry on to the view's own handling.
		return false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
		
	/**
	 * Returns null for a null file. File.lastModified gives 0 for a missing file, which formats as
	 * the epoch in local time.
	 */
	private String formatDate(File f) {
		if(f != null) {
			Calendar c = Calendar.getInstance();
		    c.setTimeInMillis(f.lastModified());
		    return c.getTime().toLocaleString();
		}
		return null;
	}
	
	/**
	 * Gives "width * height" from BitmapHelper, for example "4000 * 3000". It gives "0 * 0" when
	 * the size can't be read, and null for a null path.
	 */
	private CharSequence formatResolution(String path) {
		if(path != null) {
			BitmapHelper.ImageSize size = BitmapHelper.getImageSize(path);
			if(size != null) {
				return size.width + " * " + size.height;
	    	}
			return "0 * 0";
		}
		return null;
	}

	// A tap on the photo shows or hides the panels.
	@Override
	public void onViewTap(View view, float x, float y) {
     	LinearLayout.LayoutParams lp;
		if(toolbar.getVisibility() == View.VISIBLE) {
			toolbar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			// 全屏模式
			lp = new LinearLayout.LayoutParams(
        			ApplicationUtils.getScreenShortSide(),
        			ApplicationUtils.getScreenLongSide() - statusBarHeight);
        	infoButton.setVisibility(View.GONE);
		} else {
			// 非全屏模式
			 lp = new LinearLayout.LayoutParams(
	        			ApplicationUtils.getScreenShortSide(),
	        			ApplicationUtils.getScreenLongSide() - ApplicationUtils.dpToPx(100) -statusBarHeight);
			toolbar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
        	infoButton.setVisibility(View.VISIBLE);
        	infoMode = false;
		}
		 scrollView.smoothScrollTo(0, 0);
		viewPager.setLayoutParams(lp);
	}
	
	/**
	 * RGB_565 stores 2 bytes per pixel without alpha. Any failure while opening or decoding
	 * returns null.
	 */
	protected Bitmap loadAssetBitmap(String path) {
        Bitmap image = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream is= getAssets().open(path);
            image = BitmapHelper.decodeStream(is, opt);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }
	
	/**
	 * Fills the detail panel for one file. It does nothing for a null path or a missing file.
	 * Videos show duration and resolution from MediaMetadataRetriever. Photos show EXIF flash and
	 * any effect names recorded for the file.
	 */
	public void showFileInfo(String path) {
    	if(path == null) return;
    	File f = new File(path);
    	if(!f.exists()) return;
    	dateText.setText(formatDate(f));
    	// The byte count is integer-divided before the float conversion. 5,242,880 bytes gives
    	// 5120 KB, which is at least 1024, so it prints "5.00M". 1536 bytes prints "1.0KB".
    	float sizeKb = f.length()/1024;
    	if(sizeKb<1024){
    		sizeText.setText(sizeKb + "KB");
    	}else{
    		DecimalFormat df = new DecimalFormat("#.00");
    		float size = sizeKb/1024F;
    		if(size<1024){
    			sizeText.setText(df.format(size) + "M");
    		} else{
    			sizeText.setText(df.format(size/1024F) + "G");
    		}
    	}
    	String type = path.substring(path.lastIndexOf(".") + 1);
    	
		if(type.equals("mp4")||type.equals("3gp")){// video
			videoInfoPanel.setVisibility(View.VISIBLE);
			photoInfoPanel.setVisibility(View.GONE);
			try {
				MediaMetadataRetriever retr = new MediaMetadataRetriever();
				retr.setDataSource(path);
				long videoDuration =Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				String videoWidth = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
				String videoHeight = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
				String orientation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				// For example, 3,725,000 ms is 3725 s, which gives hour 1, min 2 and sec 5, shown
				// as "1:02:05". Hours are not padded.
				int second = (int) (videoDuration / 1000);
				int hour = second / 3600;
				int min  = (second - hour * 3600) / 60;
				int sec = second % 60;				
				durationText.setText(hour + ":" + (min > 9?min:"0"+min) + ":"+(sec > 9 ? sec :"0"+sec));
				// A missing width shows the fixed text "640 * 480".
				if(videoWidth == null) {
					resolutionText.setText("640 * 480");
				} else {
					// A rotation of 90 or 270 swaps the sides, so a 1920 by 1080 stream recorded
					// at 90 shows "1080 * 1920".
					if("90".equals(orientation) || "270".equals(orientation)) {
						resolutionText.setText(videoHeight + " * " + videoWidth);
					} else {
						resolutionText.setText(videoWidth + " * " + videoHeight);
					}
				}
				

			} catch (Exception e) {
				durationText.setText("0:00:00");
				resolutionText.setText("0 * 0");
				e.printStackTrace();
			}
			findViewById(R.id.layout_adjust).setVisibility(View.GONE);
			return ;
		}
		
		ExifHelper eh = ExifHelper.create(path);
		// A missing flash tag gives "-1", which the switch below shows as "None".
		String flash = eh.getAttribute(ExifInterface.TAG_FLASH, "-1");
    	
    	String adjustValue = null;
		try {
			// Effect data is read only for files directly inside the photo directory. The file's
			// directory, including its trailing separator, must equal getPhotoPath exactly.
			if(MediaStorage.getPhotoPath().equals(path.subSequence(0, path.lastIndexOf(File.separator)+1))){			
				ExifInfo ei = ExifInfo.read(path);
				if(ei!=null){
					adjustValue = new EffectInfoFormatter(ei, this.getApplicationContext()).format();
				}
	        }} catch (Exception e) {
	        	flashText.setText("None");
				e.printStackTrace();
			}		
		if(adjustValue!=null){
			// even entries name the filter effect, odd entries the beauty effect
			String[] effects=adjustValue.split(",");
			String effectName =null,beautyName = null;
			// split drops trailing empty strings. For example, "Vivid,,,Smooth" gives [Vivid, "",
			// "", Smooth], so effectName is Vivid and beautyName is Smooth. Only the first
			// non-empty entry of each parity is kept.
			for(int i = 0; i < effects.length; i++){
				if (i%2==0){
					if(effectName==null&&!"".equals(effects[i])){
						effectName = effects[i];
					}	
				}else{
					if(beautyName==null&&!"".equals(effects[i])){
						beautyName = effects[i];
					}	
				}
			}
			EffectInfo effect1 = EffectManager.findEffectByName(effectName);
			EffectInfo effect2 = EffectPresets.findEffectByName(beautyName);
			if(effect1==null&&effect2==null){
				findViewById(R.id.layout_adjust).setVisibility(View.GONE);
			}else{
				findViewById(R.id.layout_adjust).setVisibility(View.VISIBLE);
			}
			if(effect1!=null){
					// An effect with id 0 hides only its own row; the check at the end hides the
					// whole section when both rows are gone.
					if(effect1.getId()==0){
						findViewById(R.id.layout_adjust1).setVisibility(View.GONE);
					}else {
						findViewById(R.id.layout_adjust1).setVisibility(View.VISIBLE);
					}
					ImageView adjustImg1 = (ImageView)findViewById(R.id.image_adjust1);
					TextView  adjustText1 = (TextView)findViewById(R.id.text_adjust1);	
					// A thumbnail name containing a separator is read as a file path. Otherwise it
					// is loaded from the assets folder "effect".
					if( effect1.getThumbnailFile().indexOf(File.separator) != -1) {
						Bitmap bm = BitmapFactory.decodeFile(effect1.getThumbnailFile());
						adjustImg1.setImageBitmap(bm);
					} else {
						adjustImg1.setImageBitmap(loadAssetBitmap("effect" + File.separator + effect1.getThumbnailFile()));
					}
					// A string resource, when present, takes priority over the effect's raw name.
					if(effect1.getNameResId()!= 0){
						String name =getResources().getString(effect1.getNameResId());
						adjustText1.setText(name);
					}else{
						adjustText1.setText(effect1.getName());
					}
				}else{
					findViewById(R.id.layout_adjust1).setVisibility(View.GONE);
				}
			if(effect2!=null){				 
					if(effect2.getId()==0){
						findViewById(R.id.layout_adjust2).setVisibility(View.GONE);
					}else {
						findViewById(R.id.layout_adjust2).setVisibility(View.VISIBLE);
					}
					ImageView adjustImg2 = (ImageView)findViewById(R.id.image_adjust2);
					TextView  adjustText2 = (TextView)findViewById(R.id.text_adjust2);			
					if( effect2.getThumbnailFile().indexOf(File.separator) != -1) {
						Bitmap bm = BitmapFactory.decodeFile(effect2.getThumbnailFile());
						adjustImg2.setImageBitmap(bm);
					} else {
						adjustImg2.setImageBitmap(loadAssetBitmap("effect" + File.separator + effect2.getThumbnailFile()));
					}
					if(effect2.getNameResId()!= 0){
						String name =getResources().getString(effect2.getNameResId());
						adjustText2.setText(name);
					}else{
						adjustText2.setText(effect2.getName());
					}
			}else{
				findViewById(R.id.layout_adjust2).setVisibility(View.GONE);
			}	
		}else{
			findViewById(R.id.layout_adjust).setVisibility(View.GONE);
		}
		
		try{
			// Maps 0 to Off, 1 to On, 2 to Auto and 3 to Torch. Every other number shows None.
			switch (Integer.parseInt(flash)) {
				case 0:{
					flashText.setText("Off");
					break;
				}
				case 1:{
					flashText.setText("On");
					break;
				}
				case 2:{
					flashText.setText("Auto");
					break;
				}
				case 3:{
					flashText.setText("Torch");
					break;
				}
				default:
					flashText.setText("None");
					break;
				}
				
				// Hides the effect section when neither row is visible.
				if(findViewById(R.id.layout_adjust1).getVisibility() == View.GONE&&findViewById(R.id.layout_adjust2).getVisibility() == View.GONE){
					findViewById(R.id.layout_adjust).setVisibility(View.GONE);			
				}
		}catch(NumberFormatException ne){
				ne.printStackTrace();
				flashText.setText("None");
				findViewById(R.id.layout_adjust).setVisibility(View.GONE);			
		}					
				
		photoInfoPanel.setVisibility(View.VISIBLE);
		videoInfoPanel.setVisibility(View.GONE);
		resolutionText.setText(formatResolution(path));

	}

	/**
	 * Runs at the end of onCreate; showFileInfo depends on these views being set.
	 */
	private void findViews() {
		sizeText = (TextView)findViewById(R.id.text_size);
		resolutionText = (TextView)findViewById(R.id.text_resolution);
		dateText = (TextView)findViewById(R.id.text_date);
		durationText = (TextView)findViewById(R.id.text_duration);
		flashText = (TextView)findViewById(R.id.text_flash);
		videoInfoPanel = (LinearLayout)findViewById(R.id.layout_video_info);
		photoInfoPanel = (LinearLayout)findViewById(R.id.layout_photo_info);
	}
	
	/**
	 * Accepts a click only when more than the threshold has passed since the last accepted one.
	 * With a threshold of 1000 and the last click at 5000 ms, a click at 5800 is refused and the
	 * time stays 5000; a click at 6001 is accepted.
	 */
	protected boolean isClickAllowed(long threshold) {
		long t = System.currentTimeMillis();
		if(t - lastClickTime > threshold) {
			lastClickTime = t;
			return true;
		}
		return false;
	}
}

/*
 * Runs the app's home screen. On a first launch a splash plays: an icon flies to the camera button
 * and the splash fades, then the tile grid is built. Otherwise the grid is built straight away in
 * onResume. Tiles are paged nine to a grid over two parallax background views that cycle through
 * town images. A tile tap records a capture mode, logs analytics and opens capture, edit, collage,
 * gallery or the store, after a runtime permission check where one is needed. One main-thread
 * Handler runs numbered messages for the splash retry, the back-press windows, background cycling,
 * the ad tile and a product page.
 */
package milero.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.advertisement.AdManager2;
import app.util.BitmapHelper;
import app.util.ImageLoader;
import app.util.PrefsUtil;
import app.util.ApplicationUtils;
import app.util.ToastUtil;

import com.talmetec.AnalyticsConstant;
import com.talmetec.AnalyticsUtil;
import com.alletro.gl.util.TextureLoader;
import com.ui.CirclePageIndicator;
import com.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.overlay.ShapeFactory;
import milero.activity.homepage.HomeItem;
import milero.activity.homepage.ParallaxView;
import milero.activity.setting.ProductIntroductionActivity;
import milero.mall.CameraFilterAdapter;
import milero.mall.MallActivity;
import milero.share.serial.StatusBarHelper;
import milero.update.UpdateService;

/**
 * Receives clicks from the header buttons and the privacy panel, and item clicks from every page's
 * GridView; setupPages registers itself on each grid.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener,
        AnalyticsConstant, AdapterView.OnItemClickListener {
    /**
     * Each permission request uses its own code, so onRequestPermissionsResult can reopen the
     * screen that asked once the permission is granted.
     */
    private static final int REQUEST_CODE_EDIT_EXTERNAL_STORAGE = 1001;
    private static final int REQUEST_CODE_COLLAGE_EXTERNAL_STORAGE = 1002;
    private static final int REQUEST_CODE_CAMERA = 1003;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 1004;

    /**
     * Holds one adapter per pager page, in page order, matching the keys of pageMap. initViews
     * creates it, setupPages refills it and onDestroy sets it to null. Message 5 refreshes the
     * tile through the last entry.
     */
    private ArrayList<GridItemAdapter> gridAdapterList;
    /**
     * Both parallax views follow the pager scroll. Message 4 cross-fades the town image: the
     * bottom view switches at once and the top view fades in, then takes the same image.
     */
    private ParallaxView topPageView;
    private ParallaxView bottomPageView;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private PageAdapter pageAdapter;
    private ImageView startImage;
    private ImageView targetFrame;
    /** 当前第几屏 */
    private int currentPageIndex = 0;
    /**
     * Compared with the stored "feedback_count" preference: message 0 shows the difference as an
     * unread badge, and the recommend button stores this value, so the badge count drops to zero.
     */
    private int feedbackCount;
    /**
     * Set in onPause and cleared again at the start of onResume.
     */
    private boolean paused = false;
    /**
     * Read from the "firstStartHome" intent extra. It turns on the splash animation and the first
     * page's layout animation. setupPages clears it, so later resumes skip the splash.
     */
    private boolean firstStart = false;

    /**
     * Background images for the parallax views. townIndex starts at 1, and message 4 picks a new
     * index with randomIndex(1, towns.length).
     */
    private int[] towns = new int[] { R.drawable.town1, R.drawable.town2,
            R.drawable.town3, R.drawable.town4, R.drawable.town5,
            R.drawable.town6, R.drawable.town7, R.drawable.town8 };
    /**
     * Makes the one-time parallax setup in setupPages run only once, although setupPages runs
     * again on every resume.
     */
    private boolean inited;
    private int townIndex = 1;

    /**
     * quitOnce opens a three-second window after the first back press, in which a second press
     * exits; message 3 closes it. quitPending opens the same kind of window when a quit ad is
     * ready, and message 2 closes it.
     */
    private boolean quitOnce;
    private boolean quitPending;
    /**
     * A product page URL from the launching intent; when present, message 6 opens it 100 ms after
     * onCreate.
     */
    private String marketurl;

    /**
     * Built with the no-argument constructor during activity construction, so it handles messages
     * on the main thread. Worker threads post message 5 here to update the UI safely.
     */
    private final Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the feedback badge with the unread count; for example, feedbackCount 5
                // with a stored 3 shows "2".
                case 0:
                    findViewById(R.id.feedback).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.feedback_readme))
                            .setText("" + (feedbackCount - PrefsUtil.getInt("feedback_count", 0)));
                    break;
                // Retry from breathe when the start icon had not been laid out yet.
                case 1:
                    breathe();
                    break;
                // Ends the window in which the next back press shows the quit ad.
                case 2:
                    quitPending = false;
                    break;
                // Ends the window in which a second back press exits the app.
                case 3:
                    quitOnce = false;
                    break;
                // Background cycle. If the random pick equals the current town, the message is
                // re-sent at once to pick again. Otherwise the next cycle is scheduled five
                // seconds later. onPause removes pending messages of this kind and setupPages
                // starts the chain again.
                case 4:
                    int random = TextureLoader.randomIndex(1, towns.length);
                    if (random != townIndex) {
                        townIndex = random;
                        if (bottomPageView != null) {
                            bottomPageView.setBackgroundResource(towns[townIndex]);
                            bottomPageView.postInvalidate();
                        }
                        Animation am = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.fade_in);
                        if (topPageView != null) {
                            topPageView.startAnimation(am);
                        }
                        // The listener is attached after startAnimation, but the animation only
                        // advances on later frames, so onAnimationEnd still fires.
                        am.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The top view adopts the new town only once its fade-in ends, so
                                // both views show the same image until the next cycle.
                                topPageView.setBackgroundResource(towns[townIndex]);
                                topPageView.postInvalidate();
                            }
                        });
                        mainHandler.sendEmptyMessageDelayed(4, 5000);
                    } else {
                        mainHandler.sendEmptyMessage(4);
                    }
                    break;
                // Ad info has arrived. buildHomeItems always appends the rate tile last, so the
                // last item of the last page is the tile that takes the ad title. updateLastItem
                // then redraws that tile.
                case 5:
                    if (gridAdapterList != null && gridAdapterList.size() > 0) {
                        // pageMap keys and gridAdapterList indexes are filled in the same loop, so
                        // the last adapter index is also the last page's key; for example, two
                        // adapters give page 1.
                        int pageNum = gridAdapterList.size() - 1;
                        List<HomeItem> itemlist = pageMap.get(pageNum);
                        if (itemlist != null) {
                            HomeItem item = itemlist.get(itemlist.size() - 1);
                            if (item != null) {
                                item.title = adspan;
                                gridAdapterList.get(gridAdapterList.size() - 1).updateLastItem();
                            }
                        }
                    }
                    break;

                // Opens the product page whose URL came in with the launching intent.
                case 6:
                    ProductIntroductionActivity.openProductPage(HomeActivity.this, marketurl);
                    break;

            }
        }

    };

    /**
     * Plays the splash hand-off. It measures where the start icon and the camera button sit on
     * screen. It moves fly_icon from the start position to the button over 500 ms while the splash
     * fades out after a 500 ms offset. When the fade ends, the splash is hidden and setupPages
     * builds the grid.
     */
    private void breathe() {
        // Drops any queued retry first, so a retry already posted does not run the animation a
        // second time.
        if (mainHandler != null) {
            mainHandler.removeMessages(1);
        }
        int[] startLocation = new int[2];
        int[] targetLocation = new int[2];
        targetFrame.getLocationOnScreen(targetLocation);
        startImage.getLocationOnScreen(startLocation);
        int fromX = startLocation[0];
        // An x of 0 is taken to mean the icon has no layout position yet. The method returns and
        // tries again two seconds later through message 1.
        if (fromX == 0) {
            // 图标尚未布局完成，稍后重试
            mainHandler.sendEmptyMessageDelayed(1, 2000);
            return;
        }
        mainHandler.removeMessages(1);
        int fromY = startLocation[1];
        int toX = targetLocation[0];
        // The status-bar height is taken off the button's screen y before it is used as the end
        // offset.
        int toY = targetLocation[1] - StatusBarHelper.getStatusBarHeight(this);
        TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY, toY);
        translate.setDuration(500);
        // Keeps fly_icon at the button after the move instead of snapping back.
        translate.setFillAfter(true);
        translate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                startImage.setVisibility(View.INVISIBLE);
                findViewById(R.id.fly_icon).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                findViewById(R.id.fly_icon).setVisibility(View.GONE);
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                // The privacy panel appears at the end of the flight only while the "agreement"
                // preference has not been stored as true.
                if (!PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).getBoolean("agreement", false)) {
                    showPrivacyDialog();
                }
            }
        });
        Animation scale = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fade_in);
        // Keeps the splash in its end state until it is hidden in onAnimationEnd.
        scale.setFillAfter(true);
        // Starts the fade as the 500 ms flight ends, so the grid is built only after both effects
        // have finished.
        scale.setStartOffset(500);
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                findViewById(R.id.splash).setVisibility(View.GONE);
                setupPages();
            }
        });
        findViewById(R.id.fly_icon).startAnimation(translate);
        findViewById(R.id.splash).startAnimation(scale);

    }

    /**
     * Handles the header buttons and the two privacy-panel buttons.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting:
                logEventMap("HomeSetting", null);
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "setting");
                ActivityHelper.launchActivity(this, SettingActivity.class);
                break;
            case R.id.btn_rate:
                logEventMap("HomeRate", null);
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "rate");
                ApplicationUtils.openMarketChooser(this);
                break;
            case R.id.btn_recommend:
                // Hides the badge and stores the current count, so message 0 would show zero. A
                // zero count is not written, so it does not overwrite a stored value.
                findViewById(R.id.feedback).setVisibility(View.GONE);
                if (feedbackCount != 0) {
                    PrefsUtil.putInt("feedback_count", feedbackCount);
                }
                logEventMap("HomePopularize", null);
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "feedback");
                AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(home)");
                ActivityHelper.launchActivity(this, PopularizeActivity.class);
                break;
            case R.id.btn_mall:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "store");
                Intent intent = new Intent(this, MallActivity.class);
                startActivity(intent);
                break;
            // Stores the privacy agreement, so breathe no longer shows the panel and onCreate
            // hides it on later launches. tv_exit only finishes the activity and stores nothing.
            case R.id.cancellation:
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("agreement", true).apply();
                setAgreementVisible(false);
                break;
            case R.id.tv_exit:
                finish();
                break;
        }
    }

    /**
     * position is relative to the visible grid, so the index into homeItems is currentPageIndex *
     * 9 + position; page 1, position 2 maps to item 11. Taps past the end of the list are ignored.
     * The rate tile (-100) opens the rating flow without touching the selection or the capture
     * mode.
     */
    @Override
    @SuppressWarnings("fallthrough")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (currentPageIndex * 9 + position >= homeItems.size()) {
            return;
        }
        HomeItem item = homeItems.get(position + currentPageIndex * 9);
        switch (item.id) {
            case -100:
                ActivityHelper.rateApp(this);
                return;
        }
        // The tile stays highlighted while the handler runs, and the selection is cleared at the
        // end.
        view.setSelected(true);
        Intent intent = null;
        // Edit, collage and gallery (12, 13, 14) keep the stored capture mode. Every other tile,
        // including the store tile, writes its id to "capture_mode" before launching.
        switch (item.id) {
            case 12:
            case 13:
            case 14:
                break;
            default:
                PrefsUtil.putInt("capture_mode", item.id);
        }
        switch (item.id) {
            case 5:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(depth)");
                checkCameraPermission();
                break;
            case 7:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(smile)");
                checkCameraPermission();
                break;
            case 9:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(grids)");
                checkCameraPermission();
                break;
            // On older Android versions a toast is shown and the method returns. By then the id is
            // already stored as the capture mode.
            case 10:

                if (ApplicationUtils.isOldAndroid()) {
                    ToastUtil.showResId(this, R.string.note_not_support_recording, Toast.LENGTH_LONG);
                    return;
                }
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "capture(video)");
                checkCameraPermission();
                break;

            case 1:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(pan)");
                checkCameraPermission();
                break;
            case 2:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "capture(color)");
                checkCameraPermission();
                break;
            case 15:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage", "more");
                intent = new Intent(this, MallActivity.class);
                startActivity(intent);
                break;
            case 0:
                logEventMap("HomeCapture", null);
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "capture");
                logSwitchView("CaptureActivity", "HomePageActivity");
                checkCameraPermission();
                break;
            // Clearing "capture_model_fragment" hides this tile's "new" badge, which getView shows
            // while the preference still has its default of true.
            case 16:
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "capture(fix)");
                PrefsUtil.putBoolean("capture_model_fragment", false);
                checkCameraPermission();
                break;
            // Finishes any open LoadPictureActivity before the edit picker starts.
            case 12:
                logEventMap("HomeEdit", null);
                logSwitchView("EditActivity", "HomePageActivity");
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "edit");
                ActivityHelper.finishActivitiesOfClass(LoadPictureActivity.class);
                checkEditPermission();
                break;
            case 13:
                logEventMap("HomeStitch", null);
                logSwitchView("PuzzleActivity", "HomePageActivity");
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "collage");
                checkCollagePermission();
                break;
            case 14:
                logEventMap("HomeGallery", null);
                AnalyticsUtil.logAnalyticsGroupEvent("HomePage",
                        "gallery");
                logSwitchView("GalleryActivity", "HomePageActivity");
                checkGalleryPermission();
                break;
        }
        view.setSelected(false);
    }

    /**
     * The same pattern is used by all four permission checks. On API 23 and up, a missing
     * permission triggers a request under this check's code, and the screen opens from
     * onRequestPermissionsResult once it is granted. Below API 23 permissions are granted at
     * install, so the screen opens directly.
     */
    private void checkGalleryPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0才用动态权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 需要请求对应权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_EXTERNAL_STORAGE);
            } else {
                openAlbum();
            }
        } else {
            openAlbum();
        }
    }

    private void openAlbum() {
        ActivityHelper.launchActivity(this, AlbumActivity.class);
    }

    /**
     * Camera permission gate for every capture tile; all of them go on to CaptureActivity.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0才用动态权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 需要请求对应权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CODE_CAMERA);
            } else {
                openCaptureActivity();
            }
        } else {
            openCaptureActivity();
        }
    }

    private void checkEditPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0才用动态权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 需要请求对应权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_EDIT_EXTERNAL_STORAGE);
            } else {
                openEditPicker();
            }
        } else {
            openEditPicker();
        }
    }

    private void checkCollagePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 6.0才用动态权限
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 需要请求对应权限
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_COLLAGE_EXTERNAL_STORAGE);
            } else {
                openCollagePicker();
            }
        } else {
            openCollagePicker();
        }
    }

    private void openCaptureActivity() {
        ActivityHelper.launchActivity(this, CaptureActivity.class);
    }

    /**
     * Opens the picker for editing: one image only, limited to EditActivity's supported MIME
     * types, going on to the editor after the pick.
     */
    private void openEditPicker() {
        Intent i = new Intent(this, LoadPictureActivity.class);
        i.putExtra("supported_mimes", EditActivity.SUPPORTED_MIMES);
        i.putExtra("title_id", R.string.gallery_title);
        i.putExtra("selectOne", true);
        i.putExtra("gotoEdit", true);
        startActivity(i);
    }

    /**
     * The collage path opens the same picker with no extras, so LoadPictureActivity uses its
     * defaults.
     */
    private void openCollagePicker() {
        ActivityHelper.launchActivity(this, LoadPictureActivity.class);
    }

    /**
     * Releases the ad manager and the parallax views and drops the adapters before exitApp runs.
     * The ad bitmap is recycled last, after no adapter refers to it any more.
     */
    @Override
    protected void onDestroy() {
        if (adManager != null) {
            adManager.release(); // 释放AdManager
            adManager = null;
        }
        if (topPageView != null) {
            topPageView.release();
            topPageView = null;
        }
        if (bottomPageView != null) {
            bottomPageView.release();
            bottomPageView = null;
        }
        if (gridAdapterList != null) {
            gridAdapterList.clear();
            gridAdapterList = null;
        }
        ActivityHelper.exitApp(this);
        BitmapHelper.recycleBitmap(adBitmap);
        adBitmap = null;
        super.onDestroy();
    }


    /**
     * Back-press flow. The first press shows a hint. If the "Quit" config loads and a quit ad is
     * ready, quitPending opens a three-second window in which the next press shows the ad.
     * Otherwise quitOnce opens a three-second window in which the next press resets ShapeFactory
     * and exits. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (quitOnce) {
                ShapeFactory.reset();
                ActivityHelper.exitApp(this);
            } else {
                if (!quitPending) {
                    showToast(R.string.fst_quit_hint);
                    if (adManager != null && adManager.loadConfig("Quit")) {
                        if (adManager.isAdReady(AdManager2.AdTrigger.quit)) {
                            mainHandler.sendEmptyMessageDelayed(2, 3000);
                            quitPending = true;
                            return false;
                        }
                    }
                    mainHandler.sendEmptyMessageDelayed(3, 3000);
                    quitOnce = true;
                } else {
                    // With no ad manager there is no ad to show, so the press goes to the default
                    // back handling.
                    if (adManager == null)
                        return super.onKeyDown(keyCode, event);
                    adManager.showAd(true, AdManager2.AdTrigger.quit);
                }
                return false;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the background cycle and the ad banner while the screen is hidden; onResume and
     * setupPages start them again.
     */
    @Override
    protected void onPause() {
        paused = true;
        if (adManager != null)
            adManager.pauseBanner();
        if (mainHandler != null) {
            mainHandler.removeMessages(4);
        }
        super.onPause();
    }

    /**
     * Each request asks for a single permission, so only the first result is checked. An
     * interrupted request can return an empty array, which counts as a denial. On a denial nothing
     * opens, and the user has to tap the tile again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被中断时 grantResults 可能为空
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == HomeActivity.REQUEST_CODE_EDIT_EXTERNAL_STORAGE && granted) {
            openEditPicker();
        } else if (requestCode == HomeActivity.REQUEST_CODE_COLLAGE_EXTERNAL_STORAGE && granted) {
            openCollagePicker();
        } else if (requestCode == HomeActivity.REQUEST_CODE_CAMERA && granted) {
            openCaptureActivity();
        } else if (requestCode == HomeActivity.REQUEST_CODE_EXTERNAL_STORAGE && granted) {
            openAlbum();
        }
    }

    /**
     * Full ordered tile list, split into pages of nine by setupPages. The grids hold subList views
     * of it, so setupPages must run after the list changes, before those views are read again.
     */
    private ArrayList<HomeItem> homeItems = new ArrayList<HomeItem>();

    /**
     * Adds the fixed tiles first, then each optional camera mode only when its resource is ready,
     * then the store tile and the rate tile last. The stored list is replaced only when the item
     * count differs, so a rebuild with the same count keeps the existing list and its sublists.
     */
    public void buildHomeItems() {
        ArrayList<HomeItem> items = new ArrayList<HomeItem>();
        items.add(new HomeItem(12, R.drawable.row10_column1_icon, R.drawable.row10_column1_selected_icon, R.string.gallery_edit_photo));
        items.add(new HomeItem(13, R.drawable.home_stitch_icon, R.drawable.home_stitch_selected_icon, R.string.gallery_stitch));
        items.add(new HomeItem(14, R.drawable.row9_column3_icon, R.drawable.row9_column3_selected_icon, R.string.gallery_home));
        items.add(new HomeItem(0, R.drawable.home_camera_icon, R.drawable.home_camera_selected_icon, R.string.capture));
        items.add(new HomeItem(9, R.drawable.row12_column6_fixed_icon, R.drawable.row12_column6_fixed_selected_icon, R.string.camera_mode_grid));
        items.add(new HomeItem(16, R.drawable.row10_column0_fixed_icon, R.drawable.row10_column0_fixed_selected_icon, R.string.camera_mode_more));
        if (ApplicationUtils.isResourceReady(CameraFilterAdapter.videoRecKey))
            items.add(new HomeItem(10, R.drawable.row15_column0_icon, R.drawable.row15_column0_selected_icon, R.string.camera_mode_vedio));
        if (ApplicationUtils.isResourceReady(CameraFilterAdapter.faceKey))
            items.add(new HomeItem(7, R.drawable.row13_column0_icon, R.drawable.row13_column0_selected_icon, R.string.camera_mode_smile));
        if (ApplicationUtils.isResourceReady(CameraFilterAdapter.panoramaKey))
            items.add(new HomeItem(1, R.drawable.row10_column2_icon, R.drawable.row10_column2_selected_icon, R.string.camera_mode_midu));

        if (ApplicationUtils.isResourceReady(CameraFilterAdapter.decolorKey))
            items.add(new HomeItem(2, R.drawable.row10_column0_icon, R.drawable.row10_column0_selected_icon, R.string.camera_mode_decolor));

        if (ApplicationUtils.isResourceReady(CameraFilterAdapter.tiltShiftKey))
            items.add(new HomeItem(5, R.drawable.row11_column6_icon, R.drawable.row11_column6_selected_icon, R.string.camera_mode_tiltshift));

        items.add(new HomeItem(15, R.drawable.row9_column4_icon, R.drawable.row9_column4_selected_icon, R.string.camera_mode_store));
        items.add(new HomeItem(-100, R.drawable.home_rank_icon, R.drawable.home_rank_icon, R.string.scoreit));
        if (items.size() != homeItems.size()) {
            homeItems.clear();
            homeItems.addAll(items);
        }
    }

    /**
     * Cached as the tag of each grid cell, so recycled cells skip their findViewById lookups.
     */
    class ViewHolder {
        TextView title;
        ImageView icon;
        ImageView badge;
    }

    /**
     * Adapter for one page of tiles. The constructor measures a reference state drawable and
     * writes the shared iconWidth and iconHeight, which every cell uses to size its icon.
     */
    private class GridItemAdapter extends BaseAdapter {
        List<HomeItem> items;
        Context context;
        GridView mGrid;

        public GridItemAdapter(Context ctx, List<HomeItem> sources, GridView grid) {
            items = sources;
            context = ctx;
            mGrid = grid;
            Drawable d = ViewUtils.createStateDrawable(context, R.drawable.row10_column1_icon, R.drawable.row10_column1_selected_icon);
            iconWidth = d.getMinimumWidth();
            iconHeight = d.getMinimumHeight();
        }

        /**
         * Redraws only the last cell. getChildAt returns null when that cell has not been laid out
         * yet; nothing happens then, and getView draws the ad later anyway because it reads the
         * same fields. The ad icon and title are used only when both the bitmap and the title are
         * present.
         */
        void updateLastItem() {
            View child = mGrid.getChildAt(items.size() - 1);
            if (child != null) {
                HomeItem item = items.get(items.size() - 1);
                ViewHolder holder = (ViewHolder) child.getTag();
                if (adBitmap != null && adspan != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), adBitmap);
                    drawable.setBounds(0, 0, iconWidth, iconHeight);
                    holder.title.setText(adspan);
                    holder.icon.setImageDrawable(drawable);
                } else {
                    Drawable d = ViewUtils.createStateDrawable(context, item.row, item.column);
                    d.setBounds(0, 0, iconWidth, iconHeight);
                    holder.title.setText(item.span);
                    holder.icon.setImageDrawable(d);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses the recycled cell and its holder when given; otherwise it inflates a new cell and
         * sizes its icon. Ordinary tiles get a state drawable built from the item's row and column
         * values, plus the "new" badge for tile 16. The rate tile shows the ad when the ad is
         * loaded, and its own icon otherwise.
         */
        @Override
        public View getView(int position, View recycledView, ViewGroup parent) {
            View convertView = null;
            ViewHolder holder = null;
            HomeItem item = items.get(position);
            if (recycledView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.badge = (ImageView) convertView.findViewById(R.id.img_new);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
                params.width = iconWidth;
                params.height = iconHeight;
                holder.icon.setLayoutParams(params);
                convertView.setTag(holder);

            } else {
                convertView = recycledView;
                holder = (ViewHolder) convertView.getTag();
            }
            if (item.id != -100) {
                Drawable d = ViewUtils.createStateDrawable(context, item.row, item.column);
                d.setBounds(0, 0, iconWidth, iconHeight);
                holder.title.setText(item.span);
                holder.icon.setImageDrawable(d);
                if (item.id == 16 && PrefsUtil.getBoolean("capture_model_fragment", true)) {
                    holder.badge.setVisibility(View.VISIBLE);
                } else holder.badge.setVisibility(View.GONE);
            } else if (adBitmap != null && adspan != null) {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), adBitmap);
                drawable.setBounds(0, 0, iconWidth, iconHeight);
                holder.title.setText(adspan);
                holder.icon.setImageDrawable(drawable);
            } else {
                Drawable d = ViewUtils.createStateDrawable(context, item.row, item.column);
                d.setBounds(0, 0, iconWidth, iconHeight);
                holder.title.setText(item.span);
                holder.icon.setImageDrawable(d);
            }


            return convertView;
        }
    }

    /**
     * Written by each GridItemAdapter constructor from the same reference drawable, so every page
     * ends up with the same values.
     */
    private int iconWidth, iconHeight;

    /**
     * Builds (n - 1) / 9 + 1 pages from n tiles. With 14 tiles that gives 13 / 9 + 1 = 2 pages,
     * holding items 0–8 and 9–13. With 9 tiles it gives one full page. An empty list still gives
     * one page, because -1 / 9 truncates to 0, and that page gets subList(0, 0).
     */
    public void setupPages() {
        if (!inited) {
            topPageView.setBackgroundResource(R.drawable.town1);
            topPageView.setOverlapPercentage(0.85f);
            topPageView.startParallax();
            bottomPageView.setBackgroundResource(R.drawable.town1);
            bottomPageView.setOverlapPercentage(0.85f);
            bottomPageView.startParallax();
            inited = true;
        }
        // Both collections are emptied before the rebuild, so page numbers, pageMap keys and
        // adapter indexes start from zero together.
        pageMap.clear();
        gridAdapterList.clear();
        List<View> pages = new ArrayList<View>();

        for (int i = 0; i <= (homeItems.size() - 1) / 9; i++) {
            GridView grid = (GridView) LayoutInflater.from(this).inflate(R.layout.home_grid, null);
            List<HomeItem> items;
            if (homeItems.size() > (i + 1) * 9) items = homeItems.subList(i * 9, (i + 1) * 9);
            else {
                items = homeItems.subList(i * 9, homeItems.size());
            }
            pageMap.put(i, items); //按页保存homeitem
            GridItemAdapter adapter = new GridItemAdapter(this, items, grid);
            gridAdapterList.add(adapter); //保存表格界面
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(this);
            // Only the first page gets the bottom-to-top entry animation, and only on a first
            // start; the delay of 0.2 staggers the cells.
            if (i == 0 && firstStart) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
                LayoutAnimationController controller = new LayoutAnimationController(anim);
                controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
                controller.setDelay(0.2f);
                grid.setLayoutAnimation(controller);
            }
            pages.add(grid);
        }
        pageAdapter = new PageAdapter(pages);
        // The new adapter starts at page 0, so the index is reset to match. Otherwise onItemClick
        // would offset into the wrong page.
        currentPageIndex = 0;
        viewPager.setAdapter(pageAdapter);
        pageIndicator.setViewPager(viewPager);
        if (pages.size() == 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        } else {
            pageIndicator.setVisibility(View.VISIBLE);
        }
        // onPageSelected keeps currentPageIndex in step for onItemClick. onPageScrolled feeds the
        // page and its fraction to both parallax views.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                topPageView.setScroll(position, positionOffset);
                bottomPageView.setScroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Tells both parallax views how many pages the scroll spans.
        bottomPageView.setCount(pages.size());
        topPageView.setCount(pages.size());
        // setupPages runs on every resume, so any pending cycle message is removed first to keep a
        // single five-second chain.
        if (mainHandler != null) {
            mainHandler.removeMessages(4);
        }
        mainHandler.sendEmptyMessageDelayed(4, 5000);
        firstStart = false;
        loadAdInfo(); //广告信息
    }


    /////////////////////////////////advertise
    private String adimage;
    private String adspan;
    private Bitmap adBitmap;
    private AdManager2 adManager;

    /**
     * Works only when the config JSON is present and no ad bitmap is loaded yet. If
     * "NativeAd_Home" or one of its keys is missing, a JSONException is caught and the fields not
     * yet read are left unset. The icon is downloaded and decoded on a worker thread, which then
     * posts message 5 to the main handler.
     */
    private void loadAdInfo() {
        if (UpdateService.configJson != null && adBitmap == null) {
            try {
                JSONObject homejson = new JSONObject(UpdateService.configJson).getJSONObject("NativeAd_Home");
                homejson.getString("URL");
                adimage = homejson.getString("Icon");
                if (isChineseLocale()) {
                    adspan = homejson.getString("TitleCN");
                } else
                    adspan = homejson.getString("TitleEN");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (adBitmap == null) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String path = ImageLoader.downloadImage(adimage);
                        adBitmap = BitmapFactory.decodeFile(path);
                        mainHandler.sendEmptyMessage(5);
                    }
                }).start();
            }else{
                mainHandler.sendEmptyMessage(5);
            }
        }
    }

    /**
     * Any region of Chinese counts, since only the language code is compared.
     */
    private boolean isChineseLocale() {
        boolean isChinese = false;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            // 所有中文地区都视为中文
            isChinese = true;
        }
        return isChinese;
    }


    /**
     * The tile list is rebuilt before any page setup, so the grids reflect resources that became
     * ready while the app was away. A first start goes through the splash, which calls setupPages
     * when it ends. Otherwise the splash views are hidden and the pages are built at once.
     */
    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        if (adManager != null)
            adManager.resumeBanner();
        buildHomeItems();
        if (firstStart && !paused) {
            breathe();
        } else {
            findViewById(R.id.fly_icon).setVisibility(View.GONE);
            findViewById(R.id.splash).setVisibility(View.GONE);
            setupPages();
        }
        ApplicationUtils.initColorFormat();
    }

    /**
     * The privacy panel is the view with id searchView; this helper only toggles its visibility.
     */
    private void setAgreementVisible(boolean visible) {
        final View agreementView = this.findViewById(R.id.searchView);
        agreementView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Serves prebuilt page views. Each view is its own key object, so isViewFromObject can compare
     * identity, and destroyItem removes the same view that instantiateItem added.
     */
    private class PageAdapter extends PagerAdapter {
        private List<View> viewList;

        public PageAdapter(List<View> lists) {
            super();
            viewList = lists;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewGroup) container).addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Maps a page index to that page's sublist of homeItems; filled by setupPages and read by
     * message 5.
     */
    private Map<Integer, List<HomeItem>> pageMap = new HashMap<Integer, List<HomeItem>>();


    /**
     * Hands the URL to whatever app handles ACTION_VIEW.
     */
    private void openUrl(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Shows the privacy panel and fills its text. The title is bold and 1.5 times larger, followed
     * by the message, then the agreement note in gray, then two gray links. Each span range is
     * computed right after its append, as the builder's length minus the part's length, so it
     * covers only that part.
     */
    private void showPrivacyDialog() {

        setAgreementVisible(true);
        TextView textView = (TextView) findViewById(R.id.htmlTextView3);
        String title = getString(R.string.privacy_title);
        SpannableStringBuilder spannable = new SpannableStringBuilder(title);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        spannable.setSpan(new RelativeSizeSpan(1.5f), 0, title.length(), 0);
        spannable.append('\n').append('\n');

        String bodyPart1 = getString(R.string.message_agree);
        spannable.append(bodyPart1).append('\n').append('\n');
        String remarks = getString(R.string.agreement);
        spannable.append(remarks);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_email)), spannable.length() - remarks.length(), spannable.length(), 0);
        spannable.append('\n');
        String privacy = getString(R.string.privacy);
        spannable.append('\n');
        // append returns the same builder, so setSpan here runs after the privacy text is in
        // place.
        spannable.append(privacy).setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.vendor.example/privacy.html");
            }
        }, spannable.length() - privacy.length(), spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_email)), spannable.length() - privacy.length(), spannable.length(), 0);
        spannable.append('\n');
        String eula = getString(R.string.eula);
        spannable.append(eula).setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://www.vendor.example/company/end-user-license-agreement.html");
            }
        }, spannable.length() - eula.length(), spannable.length(), 0);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_email)), spannable.length() - eula.length(), spannable.length(), 0);
        spannable.append('\n');


        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannable, TextView.BufferType.SPANNABLE);

    }

    /**
     * Binds the views and the click listeners and creates gridAdapterList. It must run before
     * setupPages or breathe, which use these fields.
     */
    private void initViews() {
        findViewById(R.id.title).setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.pager);
        topPageView = (ParallaxView) findViewById(R.id.content_top);
        bottomPageView = (ParallaxView) findViewById(R.id.content_bottom);

        findViewById(R.id.btn_setting).setOnClickListener(this);
        findViewById(R.id.btn_rate).setOnClickListener(this);
        findViewById(R.id.btn_mall).setOnClickListener(this);
        findViewById(R.id.btn_recommend).setOnClickListener(this);
        startImage = (ImageView) findViewById(R.id.start_icon);
        targetFrame = (ImageView) findViewById(R.id.btn_camera);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        gridAdapterList = new ArrayList<GridItemAdapter>();
        findViewById(R.id.cancellation).setOnClickListener(this);
        findViewById(R.id.tv_exit).setOnClickListener(this);

    }

    /**
     * Reads the launch extras and creates the ad manager before binding views. The product page is
     * posted 100 ms later, not opened inline. The privacy panel is hidden here once the agreement
     * is stored; otherwise it keeps its layout visibility until breathe shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        firstStart = getIntent().getBooleanExtra("firstStartHome", false);
        marketurl = getIntent().getStringExtra("marketurl");
        adManager = new AdManager2(this, null);
        AnalyticsUtil.logAnalyticsGroupEvent("HomeAct", "click");
        initViews();
        prefetchPages(0,20);
        if(marketurl != null){
            mainHandler.sendEmptyMessageDelayed(6,100);
        }
        ApplicationUtils.initialize();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        if (shared.getBoolean("agreement", false)) {
            setAgreementVisible(false);
        }

    }

    private void prefetchPages(final int num, final int amount) {
    }

}

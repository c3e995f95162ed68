/*
 * Shows the device's photos and videos on two pager pages: page 0 is a flat grid of every item and
 * page 1 is a browser of grouped albums, both filled when the AlbumLoader started in onResume
 * calls back onLoaded. A selection mode, entered through enterSelectMode and left through
 * restoreViews, brings in the top bar, locks paging and hides the tabs, and updateSelection then
 * enables share, collage and delete to fit what is chosen. The inOtherAlbum flag, kept current by
 * the page-change listener, decides whose adapter the selection, delete, share and collage actions
 * read. Work that must run later, or after a dialog or popup, is posted to an AlbumHandler, which
 * drops messages once the host is gone or destroyed is set.
 */
package milero.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.util.FileUriHelper;
import app.util.ImageLoader;
import app.util.SizeUtils;
import app.util.ToastUtil;

import com.talmetec.AnalyticsUtil;
import com.alletro.ImageManager;
import com.ui.TabLinePageIndicator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.activity.gallery.AlbumBrowserPage;
import milero.activity.gallery.AlbumLoader;
import milero.activity.gallery.AlbumViewPager;
import milero.activity.gallery.GalleryItem;
import milero.activity.gallery.GridPage;
import milero.activity.gallery.PhotoGridPage;
import milero.activity.gallery.ViewPageAdapter;
import milero.gallery.NewGalleryActivity;
import app.dialog.BaseDialog;
import app.dialog.BatchProgressDialog;
import app.dialog.MessageDialog;
import app.share.popup.ConfirmPopup;
import app.share.popup.SharePopup;

public class AlbumActivity extends BaseActivity implements View.OnClickListener, AlbumLoader.LoadListener {

    /**
     * First selected path, stored by shareSelected; the handler's share case reads it later, after
     * the popup has been shown.
     */
    private String currentPath;
    private ViewGroup rootView;
    /**
     * Runs UI work that was posted for later; the weak host reference and the destroyed check make
     * late messages do nothing once onDestroy has run.
     */
    private class AlbumHandler extends Handler {

        WeakReference<AlbumActivity> m_HostRef;

        AlbumHandler(AlbumActivity currActivity) {
            m_HostRef = new WeakReference<AlbumActivity>(currActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumActivity host = null;
            if (m_HostRef != null) {
                host = m_HostRef.get();
            }

            // onDestroy nulls viewPager, the pages and shareHelper, so running any case after that
            // point would touch released objects.
            if (host == null || host.destroyed) {
                return;
            }
            switch (msg.what) {
                // places the pager above the view given in arg1 (0 clears the rule)
                case 11402994:
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ABOVE, msg.arg1);
                    viewPager.setLayoutParams(layoutParams);
                    break;
                // albums loaded or changed
                case 11402993:
                    host.onLoaded();
                    break;
                // share target chosen
                case 9999:
                    // Sets the remembered path before performAction, so the popup acts on the
                    // first item that was selected when sharing started.
                    shareHelper.setImagePath(currentPath);
                    shareHelper.performAction();
                    break;
                default:
                    break;
            }
        }
    }

    private ImageView backView;
    private View maskView;
    private View toggleView;
    private TextView selectAllText;
    private TextView cancelText;
    private TextView titleText;
    private ViewGroup topBar;
    private View shareButton;
    private View collageButton;
    private View deleteButton;
    private ViewGroup bottomBar;
    private Button localTab;
    private Button otherTab;
    /**
     * Loaded data, which onLoaded hands to the grid page (allItems) and the album page
     * (albumGroups); onDestroy clears and nulls both.
     */
    public List<GalleryItem> allItems;
    public Map<String, List<GalleryItem>> albumGroups;
    /**
     * Number of selectable items, set from outside through setMaxCount; it is compared with the
     * selected count to choose between select-all and clear-all, and it is the denominator of the
     * "n/max" title; while it is 0, enterSelectMode does nothing.
     */
    private int maxCount;

    /**
     * Set first in onDestroy and checked by AlbumHandler before it handles any message.
     */
    public boolean destroyed;

    private AlbumViewPager viewPager;
    private PhotoGridPage mainAlbumPage;
    private AlbumBrowserPage otherAlbumPage;
    private TabLinePageIndicator tabIndicator;
    private ViewPageAdapter pagerAdapter;

    private ConfirmPopup deleteDialog;
    /**
     * True while pager position 1 is shown; onPageSelected switches it.
     */
    public boolean inOtherAlbum = false;
    private AlbumLoader loadTask;
    private SharePopup shareHelper;
    private Handler handler;
    /**
     * Non-null while a batch delete dialog is open; while it is set, a second batch delete is
     * ignored.
     */
    private BatchProgressDialog chooseDialog = null;
    public List<String> pathList;
    /**
     * Empty for page 0 and "otherAlbumKey" for page 1, set in onPageSelected; the setter lets
     * other code replace it.
     */
    private String albumKey = "";

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The toggle starts selection on the page that is showing; on page 1 it calls
            // otherAlbumPage without a null check.
            case R.id.toggle_button_id:
                if (inOtherAlbum) {
                    otherAlbumPage.enterSelectMode();
                } else {
                    if (mainAlbumPage != null) {
                        mainAlbumPage.enterSelectMode();
                    }
                }
                break;
            case R.id.tv_title_operation_id:
                if (inOtherAlbum) {
                    // Select-all toggles: when every item is already selected, the selection is
                    // cleared, otherwise all items are selected; e.g. maxCount 10 with 10 selected
                    // gives 0 selected and the title "0/10". The adapter refresh and
                    // updateSelection keep the grid, buttons and title in step.
                    if (otherAlbumPage.getPhotoAdapter().getSelectedCount() == maxCount) {
                        otherAlbumPage.getPhotoAdapter().clearSelection();
                    } else {
                        otherAlbumPage.getPhotoAdapter().selectAll();
                    }
                    otherAlbumPage.getPhotoAdapter().notifyDataSetChanged();
                    updateSelection(otherAlbumPage.getPhotoAdapter().getSelectedPaths());

                } else if (mainAlbumPage != null) {
                    if (mainAlbumPage.getPhotoAdapter().getSelectedCount() == maxCount) {
                        mainAlbumPage.getPhotoAdapter().clearSelection();
                    } else {
                        mainAlbumPage.getPhotoAdapter().selectAll();
                    }
                    mainAlbumPage.getPhotoAdapter().notifyDataSetChanged();
                    updateSelection(mainAlbumPage.getPhotoAdapter().getSelectedPaths());
                }
                break;
            case R.id.tv_title_cancel_id:
                // Cancel does anything only when mainAlbumPage still exists and one of the two
                // pages is selecting.
                if (mainAlbumPage != null && (mainAlbumPage.isSelectMode() || otherAlbumPage.isSelectMode())) {
                    restoreViews();
                }
                break;
            case R.id.btn_back_id:
                // Back undoes one level at a time: it leaves select mode first, then on page 1
                // goes from an album's photos back to the album list, and only otherwise finishes
                // the activity.
                if (inOtherAlbum) {
                    if (otherAlbumPage.isSelectMode()) {
                        restoreViews();
                    } else if (otherAlbumPage.isShowingPhotos()) {
                        clearOtherSelection();
                    } else {
                        finish();
                    }
                } else {
                    if (mainAlbumPage == null || !mainAlbumPage.isSelectMode()) {
                        finish();
                    } else {
                        restoreViews();
                    }
                }
                break;
            case R.id.btn_camera_id:
                // Opening the camera also finishes this screen, so returning from capture does not
                // come back here.
                ActivityHelper.launchActivity(this, CaptureActivity.class);
                finish();
                break;
            case R.id.ll_share_id:
                shareSelected();
                break;
            case R.id.ll_picture_deal_id:
                AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "collage");
                startPuzzle();
                break;
            case R.id.ll_picture_delete_id:
                AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "delete");
                int selectedCount = 0;
                if (inOtherAlbum) {
                    selectedCount = otherAlbumPage.getPhotoAdapter().getSelectedCount();
                } else {
                    selectedCount = mainAlbumPage.getPhotoAdapter().getSelectedCount();
                }
                // With nothing selected the button does nothing; the confirm popup is built once,
                // reused, and gets its message set again on each use.
                if (selectedCount > 0) {
                    if (deleteDialog == null) {
                        deleteDialog = new ConfirmPopup(rootView, new ConfirmPopup.Listener() {

                            @Override
                            public void onConfirm() {
                                deleteSelectedImages();
                            }

                            @Override
                            public void onCanceled() {
                            }
                        });
                    }

                    // For a single item the extension is the text after the last dot, e.g.
                    // "x/y.mp4" gives "mp4" and the video message. A path with no dot gives
                    // lastIndexOf -1, so the whole path is compared; "MP4" does not match. Both
                    // cases fall to the picture message.
                    if (selectedCount == 1) {
                        String pathSelected = "";
                        if (inOtherAlbum) {
                            pathSelected = otherAlbumPage.getPhotoAdapter().getSelectedPaths().get(0);
                        } else {
                            pathSelected = mainAlbumPage.getPhotoAdapter().getSelectedPaths().get(0);
                        }
                        String extensionStr = pathSelected.substring(pathSelected.lastIndexOf(".") + 1);
                        if ("mp4".equals(extensionStr) || "3gp".equals(extensionStr)) {
                            deleteDialog.setMessageText(R.string.mesage_delete_video);
                        } else {
                            deleteDialog.setMessageText(R.string.mesage_delete_picture);
                        }
                    } else {
                        deleteDialog.setMessageText(R.string.mesage_delete_pictures);
                    }

                    deleteDialog.setAnimationStyle(R.style.PopupBottom);
                    deleteDialog.show(Gravity.BOTTOM);
                }
                break;
            case R.id.local_album_tab:
                // The tab buttons only move the pager; the state that goes with each page is
                // changed by the listener set in onLoaded.
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.other_album_tab:
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        SizeUtils.setRepeatTileBackground(findViewById(R.id.album_panel_id));
        // The handler must exist before initViews and before the first onResume, because
        // select-mode changes post messages to it.
        handler = new AlbumHandler(this);
        maxCount = 0;
        destroyed = false;
        initViews();
        AnalyticsUtil.logAnalyticsGroupEvent("GalleryAct", null);
    }

    private void initViews() {
        rootView = (ViewGroup) findViewById(R.id.album_panel_id);
        maskView = findViewById(R.id.view_mask_id);
        backView = (ImageView) findViewById(R.id.btn_back_id);
        toggleView = findViewById(R.id.toggle_button_id);
        selectAllText = (TextView) findViewById(R.id.tv_title_operation_id);
        titleText = (TextView) findViewById(R.id.tv_albumTitle);
        cancelText = (TextView) findViewById(R.id.tv_title_cancel_id);
        topBar = (ViewGroup) findViewById(R.id.tb_album_title_bar_id);
        shareButton = findViewById(R.id.ll_share_id);
        collageButton = findViewById(R.id.ll_picture_deal_id);
        deleteButton = findViewById(R.id.ll_picture_delete_id);

        // While the mask is visible it consumes every touch, which blocks the UI during a load;
        // onResume shows it and hideTouchMask removes it.
        maskView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager = (AlbumViewPager) findViewById(R.id.album_pager);
        tabIndicator = (TabLinePageIndicator) findViewById(R.id.album_indicator);
        mainAlbumPage = new PhotoGridPage(this);
        otherAlbumPage = new AlbumBrowserPage(this);
        backView.setOnClickListener(this);
        toggleView.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        collageButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        bottomBar = (ViewGroup) findViewById(R.id.tb_album_bottom_bar_id);
        localTab = (Button) findViewById(R.id.local_album_tab);
        otherTab = (Button) findViewById(R.id.other_album_tab);
        localTab.setOnClickListener(this);
        otherTab.setOnClickListener(this);
        // These starting tab colours match what onPageSelected sets for position 0.
        localTab.setBackgroundResource(0);
        localTab.setTextColor(getResources().getColor(R.color.tab_unselected_text_color));
        otherTab.setBackgroundResource(0);
        otherTab.setTextColor(getResources().getColor(R.color.tab_selected_text_color));
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before the queued messages are removed, so a message still being
        // dispatched is ignored too; references are then dropped so that lists, views and pages
        // can be collected.
        destroyed = true;
        if (handler != null) {
            handler.removeMessages(11402992);
            handler.removeMessages(11402993);
            handler.removeMessages(11402994);
        }
        handler = null;
        ImageLoader.getInstance().cancelAll();
        System.gc();
        if (shareHelper != null) {
            shareHelper.clearReferences();
        }
        shareHelper = null;
        loadTask = null;
        if (albumGroups != null) {
            albumGroups.clear();
            albumGroups = null;
        }
        if (allItems != null) {
            allItems.clear();
            allItems = null;
        }
        if (pathList != null) {
            pathList.clear();
            pathList = null;
        }
        if (viewPager != null) {
            viewPager.removeAllViewsInLayout();
            viewPager = null;
        }
        if (pagerAdapter != null) {
            pagerAdapter.clear();
            pagerAdapter = null;
        }
        if (rootView != null) {
            rootView.removeAllViewsInLayout();
            rootView = null;
        }
        if (mainAlbumPage != null) {
            mainAlbumPage.release();
            mainAlbumPage = null;
        }
        if (otherAlbumPage != null) {
            otherAlbumPage.release();
            otherAlbumPage = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same back logic as the back button, except that it never calls finish itself: when there
        // is nothing to undo, it falls through to super for the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            if (inOtherAlbum) {
                if (otherAlbumPage != null && otherAlbumPage.isSelectMode()) {
                    restoreViews();
                    return true;
                } else if (otherAlbumPage.isShowingPhotos()) {
                    clearOtherSelection();
                    return true;
                }
            } else {
                if (mainAlbumPage != null && mainAlbumPage.isSelectMode()) {
                    restoreViews();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getAlbumKey() {
        return albumKey;
    }

    public void setAlbumKey(String key) {
        this.albumKey = key;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Albums are loaded again on every resume unless a page is in select mode, so an ongoing
        // selection is not reset; the touch mask stays up while loading.
        if (mainAlbumPage == null || otherAlbumPage == null || (!mainAlbumPage.isSelectMode() && !otherAlbumPage.isSelectMode())) {
            showTouchMask();
            loadTask = new AlbumLoader(this, this);
            loadTask.execute(true);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (loadTask != null) {
            // Cancels a load that is still running so it cannot report after the screen is
            // stopped; onResume starts a new one.
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onStop();
    }

    private void deleteSelectedImages() {
        List<GalleryItem> selectedItems = null;
        if (inOtherAlbum) {
            selectedItems = otherAlbumPage.getPhotoAdapter().getSelectedItems();
        } else {
            selectedItems = mainAlbumPage.getPhotoAdapter().getSelectedItems();
        }
        // onClick reaches this only through the confirm popup, with at least one item selected.
        // One item is deleted here directly and removed from its adapter. Message 11402993 then
        // runs onLoaded, which gives allItems and albumGroups to the pages again.
        if (selectedItems.size() == 1) {
            String deletePath = selectedItems.get(0).getImagePath();
            ImageManager.deleteImage(getApplicationContext(), deletePath,false);
            if (inOtherAlbum) {
                otherAlbumPage.getPhotoAdapter().removeItem(selectedItems.get(0));
            } else {
                mainAlbumPage.getPhotoAdapter().removeItem(selectedItems.get(0));
            }
            restoreViews();
            handler.sendMessage(handler.obtainMessage(11402993));
        } else if (chooseDialog == null) {
            if (inOtherAlbum) {
                chooseDialog = new BatchProgressDialog(this, selectedItems, otherAlbumPage.getPhotoAdapter());
            } else {
                chooseDialog = new BatchProgressDialog(this, selectedItems, mainAlbumPage.getPhotoAdapter());
            }
            chooseDialog.show();
            chooseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    restoreViews();
                    handler.sendMessage(handler.obtainMessage(11402993));
                    chooseDialog.release();
                    chooseDialog = null;
                }
            });
        }
    }

    private void startPuzzle() {
        int selectCount = 0;
        if (inOtherAlbum) {
            selectCount = otherAlbumPage.getPhotoAdapter().getSelectedCount();
        } else {
            selectCount = mainAlbumPage.getPhotoAdapter().getSelectedCount();
        }
        // More than 7 selected shows a warning; choosing button index 1 still opens the collage
        // screen with the full selection, and any other choice just dismisses it. With 7 or fewer,
        // the collage screen opens at once.
        if (selectCount > 7) {
            final MessageDialog warningDialog = new MessageDialog(this, R.style.custom_dialog);
            String warningFormat = getString(R.string.compose_warning);
            warningFormat = String.format(warningFormat, 1, 7);
            warningFormat = warningFormat.replace("/", "");
            warningFormat = warningFormat.replace("1", "");
            warningDialog.setMessage(warningFormat);
            warningDialog.setFirstButtonText(R.string.all_cancel);
            warningDialog.setSecondButtonText(R.string.cancel);
            warningDialog.setListener(new BaseDialog.BaseListener() {
                @Override
                public void onResult(int index, Dialog currDialog) {
                    switch (index) {
                        case 1:
                            openActivityWithSelection(PuzzleActivity.class);
                            break;
                    }
                    currDialog.dismiss();
                }
            });
            warningDialog.show();
            return;
        } else {
            openActivityWithSelection(PuzzleActivity.class);
        }
    }

    private void openActivityWithSelection(Class<?> cls) {
        ArrayList<String> selectedItems = null;
        if (inOtherAlbum) {
            selectedItems = otherAlbumPage.getPhotoAdapter().getSelectedPaths();
        } else {
            selectedItems = mainAlbumPage.getPhotoAdapter().getSelectedPaths();
        }
        // An empty or null selection starts nothing and leaves select mode as it is; otherwise the
        // paths go out under "image_paths" and the selection is reset.
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        Intent intent = new Intent(AlbumActivity.this, cls);
        intent.putStringArrayListExtra("image_paths", selectedItems);
        startActivity(intent);
        restoreViews();
    }

    private void shareSelected() {
        // Only the first selected path is shared; updateSelection enables the share button only
        // when exactly one item is selected.
        if (inOtherAlbum) {
            ArrayList<String> selectedPaths = otherAlbumPage.getPhotoAdapter().getSelectedPaths();
            if (selectedPaths != null && selectedPaths.size() > 0) {
                currentPath = selectedPaths.get(0);
            } else {
                return;
            }
        } else {
            ArrayList<String> selectedPaths = mainAlbumPage.getPhotoAdapter().getSelectedPaths();
            if (selectedPaths != null && selectedPaths.size() > 0) {
                currentPath = selectedPaths.get(0);
            } else {
                return;
            }
        }
        AnalyticsUtil.logAnalyticsGroupEvent("Gallery", "share");
        String extensionStr = currentPath.substring(currentPath.lastIndexOf(".") + 1);
        if ("mp4".equals(extensionStr) || "3gp".equals(extensionStr)) {
            Uri uri = FileUriHelper.getFileUri(new File(currentPath));
            Intent intent_ins = new Intent(Intent.ACTION_SEND);
            PackageInfo packageInfo = null;
            try {
                intent_ins.setType("video/*");
                intent_ins.putExtra(Intent.EXTRA_STREAM, uri);
                packageInfo = getPackageManager().getPackageInfo("com.instagram.android", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                intent_ins.setPackage("com.instagram.android");
                startActivity(intent_ins);
            } else {
                ToastUtil.showResId(this, R.string.toast_ins_notexist, 1);
            }
        } else {
            // Images get a new SharePopup each time, which is given the handler; the share action
            // itself runs later through the handler's 9999 case.
            shareHelper = new SharePopup(rootView, ((ViewGroup) findViewById(R.id.album_root_view_id)), this, handler);
            shareHelper.show();
        }
        // Runs for both branches, so the selection is cleared while the popup or the other app is
        // still open; currentPath still holds the path.
        restoreViews();
    }

    @Override
    public void onLoaded() {
        // The first call builds the adapter with the two pages in fixed order, main then other,
        // which are the positions 0 and 1 that onPageSelected handles. Later calls only hand over
        // fresh data. It returns early once the pages have been released.
        if (pagerAdapter == null) {
            List<GridPage> galleryPages = new ArrayList<GridPage>();
            if (mainAlbumPage == null) {
                return;
            }
            mainAlbumPage.setPhotos(allItems);
            otherAlbumPage.setAlbums(albumGroups);
            galleryPages.add(mainAlbumPage);
            galleryPages.add(otherAlbumPage);
            pagerAdapter = new ViewPageAdapter(galleryPages);
            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Changing page flips inOtherAlbum and albumKey, shows or hides the toggle,
                    // swaps the tab colours and clears the selection of the page being left.
                    switch (position) {
                        case 0:
                            inOtherAlbum = false;
                            albumKey = "";
                            toggleView.setVisibility(View.VISIBLE);
                            localTab.setTextColor(getResources().getColor(R.color.tab_unselected_text_color));
                            otherTab.setTextColor(getResources().getColor(R.color.tab_selected_text_color));
                            otherAlbumPage.getPhotoAdapter().clearSelection();
                            break;
                        case 1:
                            inOtherAlbum = true;
                            albumKey = "otherAlbumKey";
                            toggleView.setVisibility(View.GONE);
                            localTab.setTextColor(getResources().getColor(R.color.tab_selected_text_color));
                            otherTab.setTextColor(getResources().getColor(R.color.tab_unselected_text_color));
                            mainAlbumPage.getPhotoAdapter().clearSelection();
                            break;
                        default:
                            break;
                    }

                }
            });
        } else {
            mainAlbumPage.setPhotos(allItems);
            otherAlbumPage.setAlbums(albumGroups);
        }

    }

    public void enterSelectMode() {
        // Shows the select-all, cancel and title views, hides back and toggle, and slides the top
        // bar in. The action buttons stay disabled until updateSelection runs. The posted message
        // anchors the pager above the title bar after 120*1000/375 = 320 ms.
        if (maxCount > 0) {
            selectAllText.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.VISIBLE);
            toggleView.setVisibility(View.INVISIBLE);
            backView.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            topBar.clearAnimation();
            topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_menu_in_anim));
            topBar.setVisibility(View.VISIBLE);
            setCollageAndDeleteEnabled(false);
            setShareEnabled(false);
            handler.sendMessageDelayed(
                    handler.obtainMessage(11402994, R.id.tb_album_title_bar_id, 0),
                    120 * 1000 / 375);
            int selectedCount = 0;
            if (inOtherAlbum) {
                selectedCount = otherAlbumPage.getPhotoAdapter().getSelectedCount();
            } else {
                selectedCount = mainAlbumPage.getPhotoAdapter().getSelectedCount();
            }
            // Title reads selected/max, e.g. "0/12"; paging and tabs are turned off so the
            // selection stays on one page.
            titleText.setText(String.format("%d/%d", selectedCount, maxCount));
            if (selectedCount == maxCount) {
                selectAllText.setText(getString(R.string.all_cancel));
            } else {
                selectAllText.setText(getString(R.string.all_select));
            }
            tabIndicator.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        }
    }

    public void hideTouchMask() {
        if (maskView.getVisibility() == View.VISIBLE) {
            maskView.setVisibility(View.GONE);
        }
    }

    private void showTouchMask() {
        if (maskView.getVisibility() != View.VISIBLE) {
            maskView.setVisibility(View.VISIBLE);
        }
    }

    public void exitSelectMode() {
        // Returns early once onDestroy has nulled the pager. Unlike restoreViews, this leaves the
        // top bar and the back and cancel views untouched.
        if (viewPager == null) {

            return;
        }
        viewPager.setPagingEnabled(true);

        tabIndicator.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);

        if (inOtherAlbum) {
            toggleView.setVisibility(View.INVISIBLE);
        }

        titleText.setVisibility(View.GONE);
    }

    public void setMaxCount(int count) {
        maxCount = count;
    }

    private void setCollageAndDeleteEnabled(boolean flag) {
        collageButton.setEnabled(flag);
        deleteButton.setEnabled(flag);
    }

    private void setShareEnabled(boolean flag) {
        shareButton.setEnabled(flag);
    }

    public void openGallery(int position, ArrayList<String> imagePaths) {
        // Finishes any running NewGalleryActivity first and then starts a new one. The folder
        // extra is whatever titleText shows at the moment of the call.
        ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
        Intent intent = new Intent(this, NewGalleryActivity.class);
        intent.putExtra("comeMode", "Album");
        intent.putExtra("image_position", position);
        intent.putStringArrayListExtra("image_path_list", imagePaths);
        intent.putExtra("image_folder", titleText.getText().toString());
        startActivity(intent);
    }

    public void showAlbumTitle(GalleryItem firstItem) {
        // Used while page 1 shows one album's photos: it locks paging, hides the tabs and bottom
        // bar, and shows the album name of the first item, or an empty title when the item is
        // null.
        if (viewPager == null) {
            return;
        }
        viewPager.setPagingEnabled(false);
        tabIndicator.setVisibility(View.GONE);
        toggleView.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(firstItem == null ? "" : firstItem.getAlbumName());
        bottomBar.setVisibility(View.GONE);
    }

    private void restoreViews() {
        // Undoes enterSelectMode; the message with arg1 0 removes the ABOVE rule after the same
        // 320 ms.
        selectAllText.setVisibility(View.INVISIBLE);
        cancelText.setVisibility(View.INVISIBLE);
        toggleView.setVisibility(View.VISIBLE);
        backView.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        topBar.clearAnimation();
        topBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.top_menu_out_anim));
        topBar.setVisibility(View.GONE);
        handler.sendMessageDelayed(
                handler.obtainMessage(11402994, 0, 0),
                120 * 1000 / 375);
        tabIndicator.setVisibility(View.VISIBLE);
        viewPager.setPagingEnabled(true);
        // On page 1 the album title is shown again last, so paging ends up locked and the tabs
        // hidden again even though the lines above had enabled them.
        if (inOtherAlbum) {
            otherAlbumPage.clearSelection();
            GalleryItem firstItem = otherAlbumPage.getPhotoAdapter().getItemAt(0);
            showAlbumTitle(firstItem);
        } else {
            mainAlbumPage.clearSelection();
        }
    }

    private void clearOtherSelection() {
        // Goes back to the album list only if an album's photos are showing; otherwise it does
        // nothing.
        if (otherAlbumPage.isShowingPhotos()) {
            otherAlbumPage.showAlbumList();
        }
    }

    public void updateSelection(List<String> selectedPaths) {
        int num = 0;
        if (inOtherAlbum) {
            num = otherAlbumPage.getPhotoAdapter().getSelectedCount();
        } else {
            num = mainAlbumPage.getPhotoAdapter().getSelectedCount();
        }
        // The select-all label comes from the adapter's count, while the buttons and the title use
        // the size of the list passed in.
        if (num == maxCount) {
            selectAllText.setText(getString(R.string.all_cancel));
        } else {
            selectAllText.setText(getString(R.string.all_select));
        }
        // Collage and delete need at least one item, and share needs exactly one. Any mp4 or 3gp
        // item turns collage off, e.g. [a.jpg, b.mp4] leaves delete on and collage and share off,
        // with the title "2/max".
        int selectedCount = selectedPaths.size();
        setCollageAndDeleteEnabled(selectedCount > 0);
        setShareEnabled(selectedCount == 1);
        for (int i = 0; i < selectedCount; i++) {
            String currentPath = selectedPaths.get(i);
            String extensionStr = currentPath.substring(currentPath.lastIndexOf(".") + 1);
            if ("mp4".equals(extensionStr) || "3gp".equals(extensionStr)) {
                collageButton.setEnabled(false);
                deleteButton.setEnabled(true);
                break;
            }

        }
        titleText.setText(String.format("%d/%d", selectedCount, maxCount));
    }
}

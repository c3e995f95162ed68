/*
 * Shows the gallery as a scrolling list of date title rows and image rows, and lets the user
 * select images to delete, share or combine into a collage. On each resume, the database is either
 * rescanned on a worker thread (when the stored version differs from the app's version code) or
 * read as is; both paths end in a LOAD_PREVIOUS_IMAGE message that starts a
 * LoadGalleryListAsyncTask to fill the adapter. Thumbnails are queued into GalleryThumbnailCache
 * only for rows on screen, driven by the scroll listener through delayed handler messages. A
 * single MyHandler carries all these UI-thread messages and ignores them once the destroyed flag
 * is set.
 */
package milero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alletro.ImageManager;
import com.database.DBContent;
import com.database.DataBaseManager;
import com.utils.FileHelper;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import milero.activity.gallery.GalleryListAdapter;
import milero.activity.gallery.GalleryThumbnailCache;
import milero.activity.gallery.LoadGalleryListAsyncTask;
import milero.dialog.DialogAlert;
import milero.dialog.DialogBase;
import milero.gallery.NewGalleryActivity;
import milero.popup_dialog.PopupDelete;
import milero.popup_dialog.PopupMenu;
import milero.popup_dialog.PopupShareIntegration;

public class GalleryGridActivity extends BaseActivity implements View.OnClickListener {

    public ListView gallery_list ;
    private View gallery_progress_bar;
    private View button_back;
    private View button_select;
    private Button button_select_all;
    private TextView text_title;
    private View button_select_cancel;
    private ViewGroup layout_toolbar;
    private View button_share;
    private View button_collage;
    private View button_delete;

    public GalleryListAdapter listAdapter;
    PopupShareIntegration popupShareIntegration;
    private GalleryThumbnailCache thumbnailCache;
    private Handler handler;

    private LoadGalleryListAsyncTask loadGalleryListTask;
    private boolean sdCardExist;
    /**
     * Compared with the adapter's selected count to decide whether "select all" reads as cancel,
     * and shown as the denominator in the title; gotoSelectMode does nothing while it is 0.
     */
    public int totalImageCount;

    /**
     * Set in onDestroy and checked by MyHandler and by the delete thread's UI callback, so late
     * messages and callbacks do nothing after teardown.
     */
    public boolean destroyed;

    /**
     * Message ids for MyHandler; only their being distinct matters, since dispatch is by equality
     * in handleMessage.
     */
    public static final int WHAT_REFRESH_LIST = 11402992;
    public static final int WHAT_DELETE_FAILED = 11402993;
    public static final int WHAT_LOAD_THUMBNAIL = 11402994;
    public static final int WHAT_RESET_LIST_VIEW_ABOVE = 11402995;
    public static final int LOAD_PREVIOUS_IMAGE = 11402996;

    private PopupDelete mDeletePopupWindow;
    private PopupMenu mPopupMenu;
    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_grid);

        // The adapter only learns of the cache the first time, while it is not yet initialized,
        // and the progress bar stays up until the load finishes.
        Utils.fixBackgroundRepeat(findViewById(R.id.layout_root));

        initVariable();
        initView();

        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu(mRootView);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        sdCardExist = hasStorageSpace();

        if (!listAdapter.initialized()) {
            showProgessBar();
            listAdapter.setThumbnailCache(thumbnailCache);
        }

        // A mismatch between the stored "load_version_db" and the current version code triggers a
        // full rescan into the database on a worker thread; otherwise the stored content is loaded
        // straight away through the handler.
        int currentVersion = ((WSApplication) getApplication()).getVersionCode();
        if (SharedPrefsUtil.getInt("load_version_db", 0) != currentVersion) {
            loadImage(currentVersion);
        } else {
            if (null != handler) {
                handler.sendEmptyMessage(LOAD_PREVIOUS_IMAGE);
            }
        }

    }

    /**
     * findFileToDB runs off the UI thread; posting LOAD_PREVIOUS_IMAGE afterwards hands the result
     * back to the UI thread, where MyHandler reads the content and starts the list load.
     */
    private void loadImage(final int version) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                DataBaseManager.getInstance().findFileToDB(GalleryGridActivity.this, version);
                if (null != handler) {
                    handler.sendEmptyMessage(LOAD_PREVIOUS_IMAGE);
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list's child views are dropped and any running list load is cancelled, so the next
        // onResume rebuilds from a fresh task.
        gallery_list.removeAllViewsInLayout();

        if (loadGalleryListTask != null) {
            loadGalleryListTask.cancel(true);
        }

        if (thumbnailCache != null) {
            thumbnailCache.pause();
        }

    }

    @Override
    protected void onDestroy() {
        // Images the load task marked as dirty are checked against the file system; an ID is kept
        // for deletion only if its file is gone. For IDs [5, 6, 7] with only 6's file present,
        // cancelList ends as [5, 7] and those rows are removed from the database.
        if (sdCardExist && (loadGalleryListTask != null)) {
            List<Integer> dirtyImageIDList = loadGalleryListTask.getDirtyImageIDList();
            List<String> dirtyImagePathList = loadGalleryListTask.getDirtyImagePathList();

            if (dirtyImageIDList != null && !dirtyImageIDList.isEmpty() && dirtyImagePathList != null
                    && !dirtyImagePathList.isEmpty()) {
                List<Integer> cancelList = new ArrayList<Integer>(dirtyImageIDList);

                // Only pairs present in both lists are checked; IDs beyond the shorter list stay
                // in cancelList and are deleted.
                int minSize = Math.min(dirtyImagePathList.size(), dirtyImageIDList.size());
                for (int i = 0; i < minSize; i++) {
                    if (FileHelper.exists(dirtyImagePathList.get(i))) {
                        // get returns an Integer, so this is remove(Object) and removes the
                        // matching ID value rather than the element at that index.
                        cancelList.remove(dirtyImageIDList.get(i));
                    }
                }
                DataBaseManager.getInstance().deleteID(cancelList, true);
                dirtyImagePathList.clear();
                dirtyImageIDList.clear();
            }
        }
        destroyed = true;
        // LOAD_PREVIOUS_IMAGE is not removed here; MyHandler drops it anyway because destroyed is
        // already true.
        if (handler != null) {
            handler.removeMessages(WHAT_REFRESH_LIST);
            handler.removeMessages(WHAT_DELETE_FAILED);
            handler.removeMessages(WHAT_LOAD_THUMBNAIL);
            handler.removeMessages(WHAT_RESET_LIST_VIEW_ABOVE);
        }
        thumbnailCache.destroy();
        thumbnailCache = null;
        listAdapter.destroy();
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In select mode, back only leaves select mode and is consumed; otherwise the
                // default handling runs and normally finishes the activity.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (listAdapter.isSelectMode()) {
                        gotoNormalMode();
                        result = true;
                    }
                }
                break;
        }
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The handler must exist before the adapter and cache, since both are given it to post
     * messages back.
     */
    private void initVariable() {
        handler = new MyHandler(this);
        listAdapter = new GalleryListAdapter(this, handler);

        thumbnailCache = GalleryThumbnailCache.createInstance(handler);
        thumbnailCache.setDefaultLoadMode(false);

        sdCardExist = true;
        totalImageCount = 0;
        destroyed = false;
    }

    private void initView() {
        mRootView = findViewById(R.id.layout_root);
        gallery_list = (ListView) findViewById(R.id.gallery_list);
        gallery_progress_bar = findViewById(R.id.gallery_progress_bar);
        button_back = findViewById(R.id.button_back);
        button_select = findViewById(R.id.button_select);
        button_select_all = (Button) findViewById(R.id.button_select_all);
        text_title = (TextView) findViewById(R.id.text_title);
        button_select_cancel = findViewById(R.id.button_select_cancel);
        layout_toolbar = (ViewGroup) findViewById(R.id.layout_toolbar);
        button_share = findViewById(R.id.button_share);
        button_collage = findViewById(R.id.button_collage);
        button_delete = findViewById(R.id.button_delete);

        // A transparent selector hides the row highlight, because a row holds several images and
        // taps are resolved per image through the adapter's recorded touch position.
        gallery_list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gallery_list.setAdapter(listAdapter);
        gallery_list.setOnScrollListener(new ListViewScrollListener());
        // A long press enters select mode and then treats the same touch as a selection, so the
        // pressed image or group starts selected.
        gallery_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!listAdapter.isSelectMode()) {
                    gotoSelectMode();
                    GalleryListAdapter.OnTouchPosition value = listAdapter.getOnTouchPostion();
                    if (value != null) {
                        onGridItemClick(value.value, value.isImg, position);
                    }
                }
                return true;
            }
        });
        gallery_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryListAdapter.OnTouchPosition value = listAdapter.getOnTouchPostion();
                if (value != null) {
                    onGridItemClick(value.value, value.isImg, position);
                }
            }
        });

        // Consuming every touch on the progress bar keeps the list underneath from reacting while
        // a load or delete is in progress.
        gallery_progress_bar.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        button_back.setOnClickListener(this);
        button_select.setOnClickListener(this);
        button_select_all.setOnClickListener(this);
        button_select_cancel.setOnClickListener(this);
        findViewById(R.id.button_capture).setOnClickListener(this);
    }

    /**
     * touchPostion is the adapter's recorded position: a global image index when isimg is true,
     * otherwise a group index. The touch position is cleared first so a stale value is not reused
     * by the next click.
     */
    private void onGridItemClick(int touchPostion, boolean isimg, int listViewPosition) {
        listAdapter.clearOnTouchPostion();

        if (isimg) {
            if (listViewPosition < 0 || touchPostion < 0) {
                return;
            }
            Object object = listAdapter.getItem(listViewPosition);
            if (object instanceof GalleryListImageItem) {
                GalleryListImageItem item = (GalleryListImageItem) object;
                // The image index must fall inside this row; for a row with firstImagePosition 8
                // and four images, indices 8 to 11 are accepted and anything else is ignored.
                if (touchPostion >= item.firstImagePosition
                        && touchPostion < item.firstImagePosition + item.imgIDs.length) {
                    if (!listAdapter.isSelectMode()) {
                        gotoGallery(touchPostion);
                    } else {
                        listAdapter.selectChange(touchPostion);
                        listAdapter.notifyDataSetChanged();
                        itemSelectedStatusChange();
                    }
                }
            }
        } else {
            if (touchPostion < 0) {
                return;
            }
            // Tapping a title row only has an effect in select mode, where it toggles the whole
            // group.
            if (listAdapter.isSelectMode()) {
                listAdapter.groupSelectChange(touchPostion);
                listAdapter.notifyDataSetChanged();
                itemSelectedStatusChange();
            }
        }

    }

    /**
     * Keeps the select-all label, the bottom toolbar buttons and the "selected/total" title in
     * step with the adapter's selection; for example, 3 of 10 selected shows "3/10" with share,
     * collage and delete enabled.
     */
    private void itemSelectedStatusChange() {
        if (listAdapter.getSelectedCount() == totalImageCount) {
            button_select_all.setText(getString(R.string.common_cancel));
        } else {
            button_select_all.setText(getString(R.string.gallery_select_all));
        }

        int currentSelectCount = listAdapter.getSelectedCount();
        setBottomButtonEnabled(currentSelectCount > 0);

        text_title.setText(String.format("%d/%d", currentSelectCount, totalImageCount));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_select:
                if (!listAdapter.isSelectMode()) {
                    gotoSelectMode();
                }
                break;
            case R.id.button_select_all:
                // The same button toggles: when every image is already selected it clears the
                // selection, otherwise it selects all.
                if (listAdapter.getSelectedCount() == totalImageCount) {
                    listAdapter.clearAllSelect();
                } else {
                    listAdapter.selectAll();

                }
                listAdapter.notifyDataSetChanged();
                itemSelectedStatusChange();
                break;
            case R.id.button_select_cancel:
                if (listAdapter.isSelectMode()) {
                    gotoNormalMode();
                }
                break;
            case R.id.button_delete:
                final int size = listAdapter.getSelectedCount();
                if (size > 0) {
                    // The delete popup is created once and reused; only its label changes between
                    // the single and multiple image wording.
                    if (mDeletePopupWindow == null) {
                        mDeletePopupWindow = new PopupDelete(mRootView, new PopupDelete.PopupDeleteListener() {
                            @Override
                            public void onConfirmed() {
                                doDelete();
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                    }
                    if (size == 1) {
                        mDeletePopupWindow.setDeleteLabel(R.string.gallery_delete_photo);
                    } else {
                        mDeletePopupWindow.setDeleteLabel(R.string.gallery_delete_selected);
                    }
                    mDeletePopupWindow.setAnimationStyle(R.style.popup_bottom_anim);
                    mDeletePopupWindow.show(Gravity.BOTTOM);
                }
                break;
            case R.id.button_collage:
                goCollage();
                break;

            case R.id.button_share:
                goShare();
                break;
            // The capture screen is opened and this activity finishes, so back from capture does
            // not return here.
            case R.id.button_capture:
                ActivityHelper.launchActivity(GalleryGridActivity.this, CaptureActivity.class);
                finish();
                break;
        }
    }

    /**
     * A running task is cancelled and a new one is always created, because an AsyncTask instance
     * can be executed only once. dirty is true for loads from the database and false after a
     * delete.
     */
    private void loadData(List<DBContent> dbContents, boolean dirty) {
        if ((loadGalleryListTask != null) && (!loadGalleryListTask.isCancelled())) {
            loadGalleryListTask.cancel(true);
            loadGalleryListTask = null;
        }
        loadGalleryListTask = new LoadGalleryListAsyncTask(this);
        loadGalleryListTask.execute(dbContents, dirty);

    }

    /**
     * Enters select mode by swapping the title buttons, sliding in the bottom toolbar with its
     * buttons disabled, and switching the adapter to select mode.
     */
    private void gotoSelectMode() {
        if (totalImageCount > 0) {
            button_select_cancel.setVisibility(View.VISIBLE);
            button_select_all.setVisibility(View.VISIBLE);
            button_select.setVisibility(View.INVISIBLE);
            button_back.setVisibility(View.INVISIBLE);

            layout_toolbar.clearAnimation();
            layout_toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
            layout_toolbar.setVisibility(View.VISIBLE);

            setBottomButtonEnabled(false);

            listAdapter.setSelectMode(true);

            listAdapter.notifyDataSetChanged();
            // The list is re-anchored above the toolbar through a message sent 320 ms later rather
            // than at once; arg1 carries the toolbar's id as the anchor.
            handler.sendMessageDelayed(handler.obtainMessage(WHAT_RESET_LIST_VIEW_ABOVE, R.id.layout_toolbar, 0),
                    320);

            int currentSelectCount = listAdapter.getSelectedCount();
            text_title.setText(String.format("%d/%d", currentSelectCount, totalImageCount));
            if (currentSelectCount == totalImageCount) {
                button_select_all.setText(getString(R.string.common_cancel));
            } else {
                button_select_all.setText(getString(R.string.gallery_select_all));
            }
        }
    }

    /**
     * Leaving select mode also clears every selection, so the next entry starts with none
     * selected.
     */
    private void gotoNormalMode() {
        button_select_cancel.setVisibility(View.INVISIBLE);
        button_select_all.setVisibility(View.INVISIBLE);

        button_select.setVisibility(View.VISIBLE);
        button_back.setVisibility(View.VISIBLE);

        layout_toolbar.clearAnimation();
        layout_toolbar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
        layout_toolbar.setVisibility(View.GONE);

        listAdapter.clearAllSelect();
        listAdapter.setSelectMode(false);
        listAdapter.notifyDataSetChanged();
        // An anchor of 0 clears the ABOVE rule, so the list extends down again once the toolbar is
        // gone.
        handler.sendMessageDelayed(handler.obtainMessage(WHAT_RESET_LIST_VIEW_ABOVE, 0, 0), 320);
        text_title.setText(R.string.gallery);
    }

    private void doDelete() {
        final List<Integer> imgIDs = new LinkedList<Integer>();
        final List<String> imgNames = new LinkedList<String>();

        // getSelected fills both lists, the image IDs and the file names used for deleting files.
        listAdapter.getSelected(imgIDs, imgNames);

        if (imgIDs == null || imgIDs.isEmpty()) {
            return;
        }

        // The UI leaves select mode and shows the progress bar before the worker starts; the bar
        // stays up until the reload finishes.
        gotoNormalMode();
        showProgessBar();
        new Thread() {
            public void run() {
                // Files are deleted first, then the database rows; the reloaded content is handed
                // to the UI thread and is used only if the activity still exists.
                for (String name : imgNames) {
                    ImageManager.deleteImage(getApplicationContext(), name, false);
                }

                int size = imgIDs.size();
                if (size > 0) {
                    DataBaseManager.getInstance().deleteID(imgIDs, true);
                    final List<DBContent> dbContents = DataBaseManager.getInstance().getContent();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!destroyed) {
                                loadData(dbContents, false);
                            }
                        }
                    });
                } else {
                    handler.sendMessage(handler.obtainMessage(WHAT_DELETE_FAILED, size, 0));
                }
            }
        }.start();
    }

    /**
     * Up to puzzle_image_max images go straight to the collage screen; beyond that an alert is
     * shown first, and the dialog's button id 1 still opens the collage screen with the full
     * selection.
     */
    private void goCollage() {
        int puzzle_image_min = 1;
        int puzzle_image_max = 7;

        int size = listAdapter.getSelectedCount();

        if (size > puzzle_image_max) {
            final DialogAlert dialog = new DialogAlert(GalleryGridActivity.this, R.style.DialogStyle);
            String description = String.format(getString(R.string.puzzle_chosen_max_tips), puzzle_image_min, puzzle_image_max);
            dialog.setMessageText(description.replace("/", "").replace("1", ""));
            dialog.setPositiveText(R.string.common_cancel);
            dialog.setNegativeText(R.string.common_ok);
            dialog.setOnDialogListener(new DialogBase.OnDialogListener() {
                @Override
                public void onClick(int buttonId, Dialog dlg) {
                    switch (buttonId) {
                        case 1:
                            gotoActivity(PuzzleActivity.class);
                            break;
                        default:
                            break;
                    }
                    dlg.dismiss();
                }
            });
            dialog.show();
        } else {
            gotoActivity(PuzzleActivity.class);
        }
    }

    private void goShare() {
        // A new popup each time: one that was dismissed keeps its panel hidden. It only records the
        // touched target; its START_SAVE_IMAGE runs the share.
        popupShareIntegration = new PopupShareIntegration(mRootView, (ViewGroup) findViewById(R.id.layout_title), GalleryGridActivity.this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                popupShareIntegration.switchClickEvent();
                return true;
            }
        }));
        // Only the first selected image's path is given to the share popup.
        popupShareIntegration.setPhotoPath(listAdapter.getSelectedName().get(0));
        popupShareIntegration.show();
    }

    /**
     * Selected paths go to the target activity under the "image_paths" extra; with nothing
     * selected nothing is launched and select mode is kept.
     */
    private void gotoActivity(Class<?> cls) {
        ArrayList<String> selectImgs = listAdapter.getSelectedName();
        if (selectImgs == null || selectImgs.isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, cls);
        intent.putStringArrayListExtra("image_paths", selectImgs);
        startActivity(intent);
        gotoNormalMode();
    }

    /**
     * Existing viewer activities are finished first so only one is open, and the global image
     * index tells the viewer which image to show.
     */
    private void gotoGallery(int group_position) {
        ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
        Intent intent = new Intent(GalleryGridActivity.this, NewGalleryActivity.class);
        intent.putExtra("image_position", group_position);
        intent.putExtra("comeMode", "Album");
        startActivity(intent);
    }

    /**
     * Queues thumbnail loads for list rows start to start+getCount-1, clipped to the adapter's
     * count, and skips title rows. Any pending delayed load is removed first so the same range is
     * not queued again when that message fires. For start 4, count 5 and an adapter with 7 rows,
     * rows 4 to 6 are queued.
     */
    public void loadThumbnail(int start, int getCount) {
        if (handler.hasMessages(WHAT_LOAD_THUMBNAIL)) {
            handler.removeMessages(WHAT_LOAD_THUMBNAIL);
        }

        int size = listAdapter.getCount();
        int end = Math.min(size, start + getCount);
        for (int i = start; i < end; i++) {
            Object object = listAdapter.getItem(i);
            if (object instanceof GalleryListImageItem) {
                GalleryListImageItem item = (GalleryListImageItem) object;
                String[] imgNames = item.imgPaths;
                if (imgNames != null) {
                    for (int j = 0; j < imgNames.length; j++) {
                        if (imgNames[j] != null) {
                            // Each image is queued with its own load mode bit taken from the row.
                            thumbnailCache.addTask(imgNames[j], item.getLoadMode(j));
                        }
                    }
                }
            }
        }
    }

    private void setBottomButtonEnabled(boolean enabled) {
        button_share.setEnabled(enabled);
        button_collage.setEnabled(enabled);
        button_delete.setEnabled(enabled);
    }

    private void showProgessBar() {
        if (gallery_progress_bar.getVisibility() != View.VISIBLE) {
            gallery_progress_bar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgessBar() {
        if (gallery_progress_bar.getVisibility() == View.VISIBLE) {
            gallery_progress_bar.setVisibility(View.GONE);
        }
    }

    /**
     * The empty-list tip string is split around its %s into two text views. For "No photos yet,
     * tap %s to start" the first view gets "No photos yet, tap " and the second " to start";
     * without %s the whole string goes to the first view and the second is cleared.
     */
    public void setNoneText() {

        TextView none_tip_1 = (TextView) findViewById(R.id.none_tip_1);
        TextView none_tip_2 = (TextView) findViewById(R.id.none_tip_2);

        String none_tip = getResources().getString(R.string.gallery_no_files_tip);
        int index = none_tip.indexOf("%s");
        if (index > -1) {
            none_tip_1.setText(none_tip.substring(0, index));
            // index + 2 skips the two characters of "%s".
            none_tip_2.setText(none_tip.substring(index + 2));
        } else {
            none_tip_1.setText(none_tip);
            none_tip_2.setText(null);
        }

    }

    /**
     * Loads thumbnails only when scrolling settles and stops cache work while the list is moving.
     * The fields keep the last values from onScroll for use in onScrollStateChanged.
     */
    private class ListViewScrollListener implements AbsListView.OnScrollListener {

        int firstVisible;
        int visibleCount;
        int totalCount;
        int lastFirstVisible;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A finger drag stops all queued thumbnail work. Idle, or any state while at the top
            // or showing the last row, loads the visible rows at once.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                thumbnailCache.stopAll();
            } else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) ||
                    (firstVisible == 0) || (firstVisible + visibleCount == totalCount)) {
                loadThumbnail(firstVisible, visibleCount);
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstVisible = firstVisibleItem;
            visibleCount = visibleItemCount;
            totalCount = totalItemCount;
            // onScroll with an unchanged first row is read as settled: one load is scheduled 200
            // ms later unless one is already pending. A changed first row cancels the pending load
            // and stops the cache, so only the final position gets loaded.
            if (firstVisible == lastFirstVisible) {
                if (!handler.hasMessages(WHAT_LOAD_THUMBNAIL)) {
                    handler.sendMessageDelayed(handler.obtainMessage(WHAT_LOAD_THUMBNAIL, firstVisible, visibleCount),
                            200);
                }
            } else {
                if (handler.hasMessages(WHAT_LOAD_THUMBNAIL)) {
                    handler.removeMessages(WHAT_LOAD_THUMBNAIL);
                }
                thumbnailCache.stopAll();
            }
            lastFirstVisible = firstVisible;
        }
    }

    /**
     * One date header in the list: its time, how many images fall under it and its index among the
     * titles.
     */
    public static class GalleryListTitleItem {
        public long time;
        public int imageCount;
        public int titleIndex;

        public GalleryListTitleItem(long time, int imageCount, int titleIndex) {
            this.time = time;
            this.imageCount = imageCount;
            this.titleIndex = titleIndex;
        }
    }

    /**
     * One list row of images. imgIDs and imgPaths are parallel arrays, and firstImagePosition is
     * the global index of the row's first image, which onGridItemClick uses to map a touch to the
     * row.
     */
    public static class GalleryListImageItem {
        public int titleItemID;
        public Integer[] imgIDs;
        public String[] imgPaths;
        public int firstImagePosition;
        // one bit per image, set when that image uses the alternate load mode
        private int imageLoadModes;

        public GalleryListImageItem(int titleItemID, Integer[] imgIDs, String[] imgNames, List<Boolean> loadModes,
                                    int totalCount) {
            this.titleItemID = titleItemID;
            this.imgIDs = imgIDs;
            this.imgPaths = imgNames;
            // totalCount is the number of images in earlier rows, so it becomes this row's first
            // global index.
            this.firstImagePosition = totalCount;
            imageLoadModes = 0;

            if (loadModes != null) {
                for (int i = 0; i < loadModes.size(); i++) {
                    setLoadMode(i, loadModes.get(i));
                }
            }
        }

        /**
         * Sets or clears the bit for one image; for example, setLoadMode(2, true) on 0 gives
         * 0b100, and getLoadMode(2) then returns true.
         */
        void setLoadMode(int position, boolean mode) {
            if (mode) {
                imageLoadModes |= (1 << position);
            } else {
                imageLoadModes &= ~(1 << position);
            }
        }

        boolean getLoadMode(int position) {
            int loadMode = imageLoadModes & (1 << position);
            return loadMode > 0;
        }

    }

    /**
     * Static, and holding the activity only through a WeakReference, so queued or delayed messages
     * do not keep a finished activity alive; messages arriving after the activity is collected or
     * destroyed are dropped.
     */
    static private class MyHandler extends Handler {

        WeakReference<GalleryGridActivity> galleryGridActivityRef;

        MyHandler(GalleryGridActivity activity) {
            galleryGridActivityRef = new WeakReference<GalleryGridActivity>(activity);
        }

        public void handleMessage(Message msg) {
            GalleryGridActivity activity = null;
            if (galleryGridActivityRef != null) {
                activity = galleryGridActivityRef.get();
            }
            if ((activity != null) && (!activity.destroyed)) {
                switch (msg.what) {
                    case WHAT_REFRESH_LIST:
                        activity.listAdapter.notifyDataSetChanged();
                        break;
                    case WHAT_DELETE_FAILED:
                        activity.hideProgessBar();
                        break;
                    case WHAT_LOAD_THUMBNAIL:
                        activity.loadThumbnail(msg.arg1, msg.arg2);
                        break;
                    case WHAT_RESET_LIST_VIEW_ABOVE:
                        // arg1 is the anchor view id: the toolbar's id in select mode, or 0 to
                        // remove the ABOVE rule.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.gallery_list.getLayoutParams();
                        lp.addRule(RelativeLayout.ABOVE, msg.arg1);
                        activity.gallery_list.setLayoutParams(lp);
                        break;
                    case LOAD_PREVIOUS_IMAGE:
                        // Reads the current database content on the UI thread and starts a dirty
                        // list load from it.
                        activity.loadData(DataBaseManager.getInstance().getContent(), true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}

/*
 * Lets the user browse the device's images by folder and pick some of them into a selection strip,
 * then sends the chosen paths back to the caller or on to PuzzleActivity. onResume either starts a
 * background database setup that later posts MSG_REFRESH_DATA, or calls refresh directly. refresh
 * rebuilds the folder list from MediaStore buckets plus "recent" and "Original" entries from
 * FilterDbManager, and handleMessage turns the posted MSG_ codes into adapter refreshes, thumbnail
 * preloads and the initial folder choice. A ThumbnailLoader on a low-priority thread decodes
 * thumbnails into a path-keyed map of soft references that the three adapters read, then posts a
 * refresh message back. onPause pauses the loader and empties the folder, path and bitmap data,
 * and the next refresh rebuilds them.
 */
package milero.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AnimationHelper;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.CameraConstants;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import app.handler.ActivityHandler;
import app.core.BitmapPool;

import com.database.FilterDbManager;
import com.database.GifContent;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class LoadPictureActivity extends BaseActivity implements View.OnClickListener, Handler.Callback{
    private static final String TAG = "LoadPictureActivity";

    private GridView gridView;
    private Gallery gallery;
    private LinearLayout emptyView;
    private ListView folderList;

    private FolderListAdapter folderAdapter;
    private ThumbnailGridAdapter gridAdapter;
    private GalleryAdapter galleryAdapter;
    private LayoutInflater inflater;
    private TextView titleView, countView;
    /**
     * Folders in display order: MediaStore buckets sorted by name, then the recent entry, then the
     * Original entry. FolderListAdapter reads it directly and selectedFolder indexes into it.
     */
    private ArrayList<FolderInfo> folders;
    /**
     * Paths of the folder open in the grid, newest first, with at most one already-selected path
     * moved to the front. ThumbnailGridAdapter reads this list directly.
     */
    private ArrayList<String> currentPaths;
    /**
     * Index into folders of the folder shown in the grid. The confirm button and single-select
     * taps use it to report the folder name.
     */
    private int selectedFolder;
    private View cancelView;
    /**
     * Read from the intent in onCreate. The next refresh posts MSG_SELECT_INITIAL_FOLDER and then
     * clears this flag, so the automatic folder choice happens once.
     */
    private boolean intoMileRo;
    /**
     * Message codes dispatched by handleMessage, all offset from 1500. Grid, folder-list and
     * gallery refresh codes are also posted by the loader thread through LoadTask.messageId.
     */
    private static final int MSG_REFRESH_FOLDERLIST = 1500 + 1;
    private static final int MSG_REFRESH_GIRDVIEW = 1500 + 2;
    private static final int MSG_REFRESH_GALLERY = 1500 + 3;
    private static final int MSG_UPDATE_GALLERY = 1500+4;
    private static final int MSG_SELECT_ANIMATION = 1500+5;
    private static final int MSG_ADJUST_GALLERY = 1500+6;
    private static final int MSG_PRELOAD_IMAGE = 1500 + 7;
    private static final int MSG_SELECT_INITIAL_FOLDER = 1500 + 8;
    private static final int MSG_REFRESH_DATA = 1500 + 9;
    private Handler handler;
    private View loadingView;

    /**
     * Thumbnails keyed by file path. The VM can clear soft references under memory pressure, so
     * every reader checks both for a missing entry and for a reference whose get() is null.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache;
    /**
     * Every bitmap the loader thread decodes is added here. It is released in onPause and
     * onDestroy.
     */
    private BitmapPool bitmapRecycler;
    /**
     * Upper limit on selected images, replaced in onCreate by the "max_count" extra (default
     * DEFAULT_NUM). Integer.MAX_VALUE means unbounded, and updateCount then leaves the counter
     * text unchanged.
     */
    private int maxCount = 7;

    /**
     * In single-select mode a grid tap hands the image on at once, and the bottom menu with the
     * confirm button is hidden.
     */
    private boolean selectOne;
    private Button confirmButton;

    private int titleId;
    private ThumbnailLoader loader;

    private boolean fromPuzzle;
    private boolean gotoEdit;
    private boolean allowDuplicate;

    /**
     * MIME types used for mimeFilter when the intent carries no "supported_mimes" array.
     */
    private static final String[] DEFAULT_MIME_TYPES = new String[]{
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
            MimeTypeMap.getSingleton().getMimeTypeFromExtension("png") };

    /**
     * SQL selection over the MIME type column, built once in onCreate. loadFolders uses it as is,
     * and loadFolderImages wraps it in parentheses after a bucket_id condition.
     */
    private String mimeFilter;
    /**
     * Drawn in grid and folder cells whose thumbnail is not in bitmapCache yet. It is decoded
     * again on each refresh.
     */
    private Bitmap placeholderBitmap;

    private int thumbWidth = 120;
    private int thumbHeight = 120;

    private int cellWidth = 120;
    private int cellHeight = 120;

    private int numColumns = 4;
    private int gridPadding;




    /**
     * Fixes the grid at 3 columns and 0 dp padding, then sizes square cells from the screen's
     * short side: cell = (short side - (padding + 5) * 2) / columns. For example, a 1080 px short
     * side gives (1080 - 10) / 3 = 356 px. Thumbnails are decoded at the same size. This must run
     * before onCreate applies the column width and the gallery height.
     */
    private void initState()
    {
        folders = new ArrayList<>();
        currentPaths = new ArrayList<>();
        bitmapCache = new ConcurrentHashMap<>();
        bitmapRecycler = new BitmapPool();

        getResources().getDimension(R.dimen.loadpicture_grid_spacing);
        int n = 3;
        int i = 0;
        this.numColumns = n;
        gridPadding = ApplicationUtils.dpToPx(i);

        cellWidth = (ApplicationUtils.getScreenShortSide() - (gridPadding + 5) * 2) / numColumns;
        cellHeight = cellWidth;

        thumbWidth = cellWidth;
        thumbHeight = cellHeight;

        ApplicationUtils.dpToPx(1);
        Logger.debug(TAG, "thumbSize = " + thumbWidth+"x"+cellHeight);
        Logger.debug(TAG, "numColumns = " + numColumns);
    }

    /**
     * Thumbnail loading waits while the folder and image lists are rebuilt; refresh resumes it.
     */
    private void prepareRefresh()
    {
        loader.pause();
    }

    /**
     * Rebuilds the folder data and, when the grid is showing, the open folder's paths, then drops
     * selected paths whose files are gone and updates the counter. The loader is paused first,
     * which also discards its queued tasks, and it resumes only at the end, so new work targets
     * the rebuilt lists. Called directly from onResume or via MSG_REFRESH_DATA once the database
     * setup finishes.
     */
    private void refresh()
    {
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_loading);
        prepareRefresh();
        loadFolders();
        handler.sendEmptyMessage(MSG_REFRESH_FOLDERLIST);

        if(gridView.getVisibility() == View.VISIBLE) {
            loadFolderImages(selectedFolder);
            gridAdapter.notifyDataSetChanged();
        }
        galleryAdapter.removeInvalidPaths();
        updateCount(galleryAdapter.getCount());
        // A preload is posted only when none is already pending, so repeated refreshes do not
        // stack requests.
        if(!handler.hasMessages(MSG_PRELOAD_IMAGE))
            handler.sendEmptyMessage(MSG_PRELOAD_IMAGE);

        if (intoMileRo) {
            // selectInitialFolder runs on a later handler pass, at least 100 ms after this refresh
            // has completed.
            handler.sendEmptyMessageDelayed(MSG_SELECT_INITIAL_FOLDER,100);
            intoMileRo = false;
        }

        loader.resume();
    }

    /**
     * Opens one folder in the grid without a tap and scrolls the selection strip to its last item.
     * The folder's position in the rebuilt folders list is found by name.
     */
    private void selectInitialFolder()
    {
        String name = getIntent().getStringExtra("image_folder");
        int position = 0;
        FolderInfo folder;
        for( int i = 0; i < folders.size(); ++i ) {
            folder = folders.get(i);
            // With no "image_folder" extra, the folder named MileRo is chosen. If nothing
            // matches, the first folder is used.
            if(name != null ? folder.folderName.equals(name) : folder.folderName.equals("MileRo")) {
                position = i;
                break;
            }
        }
        selectedFolder = position;
        loadFolderImages(selectedFolder);
        handler.sendEmptyMessage(MSG_REFRESH_GIRDVIEW);

        // With zero or one selected item there is nothing to scroll.
        if(galleryAdapter.getCount() > 1) {
            gallery.setSelection(galleryAdapter.getCount()-1);
        }
    }

    /**
     * Rebuilds folders from scratch. MediaStore rows are walked from last to first and grouped by
     * bucket_id: the first row seen for a bucket creates a FolderInfo with count 1 and that row's
     * path as cover, and later rows only raise the count. For example, rows A1, B1, A2 are visited
     * as A2, B1, A1, giving folder A (count 2, cover A2) and folder B (count 1).
     */
    private void loadFolders()
    {
        Map<String, FolderInfo> folderMap = new HashMap<>();

        ArrayList<FolderInfo> topList = new ArrayList<>();
        ArrayList<FolderInfo> bottomList = new ArrayList<>();

        folders.clear();

        Cursor cursor = null;
        ContentResolver resolver = getContentResolver();

        try {

            // Only rows matching mimeFilter are returned. With no sort order the provider decides
            // the row order, and the walk below reverses it.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { "_data", "bucket_id", "bucket_display_name" }, mimeFilter, null,
                    null);

            // A null or empty cursor leaves folders without any bucket entries.
            if (cursor != null && cursor.moveToLast())
            {
                int idxPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idxId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int idxName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                do {
                    String path = cursor.getString(idxPath);
                    String id = cursor.getString(idxId);
                    if (folderMap.containsKey(id)) {
                        FolderInfo folderInfo = folderMap.get(id);
                        folderInfo.setPicCount(folderInfo.getPicCount() + 1);
                    } else {
                        String name = cursor.getString(idxName);
                        // A row with a null bucket name or path creates no map entry, so a later
                        // row of the same bucket can still create the folder. A cover path that
                        // fails isValidImage is not stored and stays null.
                        if (name != null && path != null) {
                            FolderInfo folderInfo = new FolderInfo();
                            folderInfo.setPicCount(1);
                            folderInfo.setBucketId(id);
                            folderInfo.setLogoSourcePath(path);
                            folderInfo.setFolderName(name);
                            folderMap.put(id, folderInfo);
                            // Buckets named in CameraConstants.appNames go into topList, which is
                            // cleared right after sorting, so such buckets do not reach folders.
                            // Buckets named "Original" are left out here because an Original entry
                            // is built from the database below.
                            if(CameraConstants.appNames.contains(name))
                                topList.add( folderInfo);
                            else if (!"Original".equals(name)) {
                                folders.add(folderInfo);
                            }
                        }
                    }
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            // folders that could not be read are skipped
        } finally {
            folderMap.clear();
            closeCursor(cursor);
        }

        // Sorted case-insensitively by name through FolderInfo.compareTo, before the recent and
        // Original entries are appended, so those two stay at the end.
        Collections.sort(folders);
        topList.clear();
        bottomList.clear();

        // Rebuilds the recent list from FilterDbManager items. Empty paths are skipped, and so are
        // paths whose text after the last dot is "mp4" or "3gp". A path with no dot is compared as
        // a whole and kept.
        recentPaths.clear();
        originalPaths.clear();
        List<GifContent> items = FilterDbManager.getInstance().getItems();
        if (items != null && items.size() > 0) {
            FolderInfo f = new FolderInfo();
            for(GifContent bean : items) {
                String p = bean.getPath();
                if(p != null && !"".equals(p)) {
                    try {
                        String s = p.substring(p.lastIndexOf(".") + 1);
                        if("mp4".equals(s) || "3gp".equals(s)) {
                            continue;
                        }
                        recentPaths.add(bean.getPath());
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The recent entry has no bucket id. It takes the name appNames.get(1), its first path
            // as cover and the list size as count. loadFolderImages recognizes it by that name.
            if(recentPaths != null && recentPaths.size() > 0) {
                f.setFolderName(CameraConstants.appNames.get(1));
                f.setLogoSourcePath(recentPaths.get(0));
                f.setPicCount(recentPaths.size());
                topList.add(f);

                String a = Environment.getExternalStorageDirectory().getPath() +
                        File.separator;
                File file = new File(a+CameraConstants.appNames.get(1));
                if(file.exists()) {
                    File[] dirs = file.listFiles(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String filename) {
                            if(filename.endsWith("jpg") || filename.endsWith("png") || filename.endsWith("bmp")) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    
                    if (dirs != null) {
                        int count = dirs.length;
                    }
                }
            }
        }

        // The Original entry is built from loadOriginalItems in database order. Like the recent
        // entry it has no bucket id, and it is placed last.
        List<GifContent> originalItems = FilterDbManager.getInstance().loadOriginalItems();
        if (originalItems != null && originalItems.size() > 0) {
            FolderInfo fi = new FolderInfo();
            fi.setFolderName("Original");
            fi.setLogoSourcePath(originalItems.get(0).getPath());
            fi.setPicCount(originalItems.size());
            bottomList.add(fi);
            for(GifContent bean : originalItems) {
                originalPaths.add(bean.getPath());
            }
        }
        // Final order: sorted buckets, then the recent entry, then the Original entry.
        folders.addAll(topList);
        folders.addAll(bottomList);
        topList.clear();
    }

    /**
     * Filled by loadFolders and read by loadFolderImages for the two folders that have no bucket
     * id.
     */
    private final List<String> recentPaths = new ArrayList<>();
    private final List<String> originalPaths = new ArrayList<>();
    /**
     * Switches to the grid and fills currentPaths for folder i, newest first. It then queues a
     * thumbnail preload and a delayed gallery margin adjustment. If i is past the end, the grid is
     * still shown but currentPaths and the title are left as they were.
     */
    private void loadFolderImages(int i) {

        folderList.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        if(i >= folders.size())
            return;

        FolderInfo folder = folders.get(i);
        String bucketId = folder.getBucketId();
        titleView.setText(folder.getFolderName());

        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = null;
        ContentResolver resolver = getContentResolver();
        // Folders without a bucket id take their paths from the lists cached by loadFolders. Any
        // other name with a null bucket id gives an empty grid.
        if(bucketId == null ) {
            if(CameraConstants.appNames.get(1).equals(folder.getFolderName())){
                paths.addAll(recentPaths);
            } else if("Original".equals(folder.getFolderName())){
                paths.addAll(originalPaths);
            }

        } else {
            String[] projection = new String[] { "_data" };
            // The bucket id is bound as an argument, and mimeFilter is parenthesized so its ORs
            // stay inside the AND. Example: bucket_id=? AND (mime_type='image/jpeg' OR
            // mime_type='image/png').
            String selection = "bucket_id=? AND (" + mimeFilter + ")";
            String[] args = new String[] { String.valueOf(bucketId) };
            try {
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                        args, null);
                // A null cursor throws here; the catch below handles it and the folder shows
                // empty.
                if (cursor.moveToLast()) {
                    int idxPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path;
                    do {
                        path = cursor.getString(idxPath);
                        paths.add(path);
                    } while (cursor.moveToPrevious());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }

        currentPaths.clear();
        currentPaths.addAll(paths);
        // Moves the first selected path, in gallery order, that belongs to this folder to the
        // front of the grid; the break stops after one move. Example: selected [x, y] and folder
        // [a, y, x]: x matches at j = 0, giving [x, a, y].
        for (int j = 0; j < galleryAdapter.getCount(); ++j) {
            if (currentPaths.contains(galleryAdapter.getItem(j))) {
                currentPaths.remove(galleryAdapter.getItem(j));
                currentPaths.add(0, (String) galleryAdapter.getItem(j));
                break;
            }
        }
        paths.clear();

        // The shown count is replaced by the number of paths actually loaded, which may differ
        // from the tally made in loadFolders.
        folder.setPicCount(currentPaths.size());

        // The folder click handler detaches the adapter before calling here, so it is attached
        // again.
        if(gridView.getAdapter() == null )
            gridView.setAdapter(gridAdapter);

        if(!handler.hasMessages(MSG_PRELOAD_IMAGE))
            handler.sendEmptyMessage(MSG_PRELOAD_IMAGE);

        // The margin is computed from the grid's measured width, 100 ms later.
        handler.sendEmptyMessageDelayed(MSG_ADJUST_GALLERY, 100);
    }

    /**
     * Extends the gallery past its right edge by the grid width minus one column, using a negative
     * right margin. Example: grid 1080 px wide with 3 columns gives item 360, margin 720 and
     * rightMargin -720. A grid not yet measured has width 0, which gives margin 0.
     */
    private void adjustGalleryMargin( View gridView, Gallery gallery)
    {
        int containerWidth = gridView.getWidth();
        int itemWidth = gridView.getWidth() / numColumns;
        // Width no larger than one column happens with a single column or width 0. Halving both
        // values then still yields margin 0.
        if(containerWidth <= itemWidth) {
            containerWidth /= 2;
            itemWidth /= 2;
        }
        int margin = 0;
        margin = containerWidth -itemWidth + margin;
        // Copies the gallery's current layout params so that only the right margin changes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gallery.getLayoutParams());

        params.rightMargin = -margin;
        gallery.setLayoutParams(params);
    }

    /**
     * Shows "i of maxCount" through the select_photo_notice format string, unless maxCount is
     * unbounded or not positive. It hides the empty view once i is nonzero; MSG_UPDATE_GALLERY
     * shows it again at zero. The confirm button is enabled exactly when the gallery holds at
     * least one path, judged from the adapter rather than from i.
     */
    private void updateCount(int i)
    {
        // countView is looked up on every call; this is the only place it is assigned.
        countView = (TextView) findViewById(R.id.tv_photoNum);
        if(maxCount > 0 && maxCount != Integer.MAX_VALUE)
            countView.setText(Html.fromHtml(String.format(getText(R.string.select_photo_notice).toString(),
                    Integer.valueOf(i), Integer.valueOf(maxCount))));

        if(i != 0)
            emptyView.setVisibility(View.GONE);

        if(galleryAdapter.getCount() == 0)
            confirmButton.setEnabled(false);
        else
            confirmButton.setEnabled(true);
    }

    /**
     * On each onResume, clears out the directory from MediaStorage.getOriginalDir(), if it is set
     * and exists. Deletion is recursive and runs on the calling thread.
     */
    private void cleanCache() {
        String cacheDir = MediaStorage.getOriginalDir();
        if(cacheDir == null) {
            return;
        }
        File file = new File(cacheDir);
        if(!file.exists()) {
            return;
        }
        deleteStaleFiles(file);
    }

    /**
     * Deletes every file below the given path that is empty or whose name does not start with
     * "IMG". Directories themselves are kept, and a directory that cannot be listed (null from
     * listFiles) ends that branch.
     */
    private void deleteStaleFiles(File file){
        String name;
        if(file != null && file.exists()){
            if(file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles == null){
                    return;
                }
                for (int i = 0; i < subFiles.length; i++) {
                    deleteStaleFiles(subFiles[i]);
                }
            } else {
                name = file.getName();
                if(file.length() == 0){
                    file.delete();
                }else if(!name.startsWith("IMG")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empties the thumbnail map. During the walk, entries with a missing or cleared reference are
     * skipped.
     */
    private void clearBitmapCache()
    {
        if(bitmapCache != null) {
            SoftReference<Bitmap> reference;
            Bitmap bitmap;
            for (String keys : bitmapCache.keySet()){
                reference = bitmapCache.get(keys);
                if(reference == null){
                    continue;
                }
                bitmap = reference.get();
                if(bitmap == null) {
                    continue;
                }
                if(bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Returns from the grid to the folder list and restores the title from titleId. When the
     * intent carries intoMileRo, a preload is also queued. Both callers then call onResume so the
     * folder data is reloaded.
     */
    private void showFolders() {
        boolean intoMileRo = getIntent().getBooleanExtra("intoMileRo", false);
        if(intoMileRo) {
            if(!handler.hasMessages(MSG_PRELOAD_IMAGE))
                handler.sendEmptyMessage(MSG_PRELOAD_IMAGE);
        }
        titleView.setText(titleId);
        gridView.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        folderList.invalidate();
    }

    /**
     * Queues decoding for uncached paths in currentPaths[beginFrom, endAt). endAt 0 comes from
     * getLastVisiblePosition() returning -1 before any cell is laid out, and is widened to 20 so
     * the first screen still preloads. Example: visible cells 6..17 give the window [6, 18).
     */
    private void preloadGridThumbnails(int beginFrom, int endAt) {
        if(endAt == 0) {
            endAt = 20;
        }
        List<String> pendingLoads = new ArrayList<>(endAt - beginFrom);
        int end = Math.min(endAt, currentPaths.size());
        for (int i = beginFrom; i < end && i < currentPaths.size(); ++i) {
            String path = currentPaths.get(i);
            SoftReference<Bitmap> r = null;
            if (bitmapCache != null && path != null)
                r = bitmapCache.get(path);
            if (r == null || r.get() == null){
                pendingLoads.add(path);
            }
        }
        // recycleQueue cancels earlier pending loads, so only the current window is decoded. Each
        // decode posts MSG_REFRESH_GIRDVIEW back.
        if (pendingLoads.isEmpty() == false) {
            loader.recycleQueue();
            loader.enqueue(pendingLoads, MSG_REFRESH_GIRDVIEW);
        }
    }

    /**
     * Dispatches the MSG_ codes posted by this activity and by the loader thread. The refresh
     * cases touch an adapter only while its view is visible, because hidden views are rebuilt when
     * shown. Every code returns true.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_REFRESH_FOLDERLIST:
                if ((folderAdapter != null) && (folderList != null) && (folderList.getVisibility() == View.VISIBLE))
                {
                    folderAdapter.notifyDataSetChanged();
                }
                break;
            case MSG_REFRESH_GIRDVIEW:
                if ((gridAdapter != null) && (gridView != null) && (gridView.getVisibility() == View.VISIBLE))
                {
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            case MSG_REFRESH_GALLERY:
                    if (gallery.getVisibility() == View.VISIBLE){
                        galleryAdapter.notifyDataSetChanged();
                    }
                break;
            // Posted 200 ms after a removal, so the delete animation on the old cell runs before
            // the strip is rebuilt. An empty strip shows emptyView; otherwise it scrolls to the
            // last item.
            case MSG_UPDATE_GALLERY:
            {
                galleryAdapter.notifyDataSetChanged();
                if(galleryAdapter.getCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    gallery.setSelection(galleryAdapter.getCount()-1);
                break;
            }
            // Animates the last pendingRemoveCount strip items, found through the Integer position
            // tag that GalleryAdapter.getView puts on each thumbnail. addImage sets the count to
            // 1, so with 3 items index 3 - 1 = 2, the newest, is animated.
            case MSG_SELECT_ANIMATION:
                while (galleryAdapter.pendingRemoveCount > 0)
                {
                    int index = galleryAdapter.getCount() - galleryAdapter.pendingRemoveCount;
                    View view = gallery.findViewWithTag(Integer.valueOf(index));
                    AnimationHelper.animateView(LoadPictureActivity.this, view, false);
                    galleryAdapter.pendingRemoveCount -= 1;
                }
                break;
            case MSG_ADJUST_GALLERY:
            {
                adjustGalleryMargin(gridView, gallery);
                break;
            }
            // The preload window is the visible range of whichever list is currently shown.
            case MSG_PRELOAD_IMAGE:
                if (gridView.getVisibility() == View.VISIBLE)
                {
                    preloadGridThumbnails(gridView.getFirstVisiblePosition(), gridView.getLastVisiblePosition() + 1);
                }
                else if (folderList.getVisibility() == View.VISIBLE)
                {
                    int first = folderList.getFirstVisiblePosition();
                    int last = folderList.getLastVisiblePosition() + 1;
                    preloadFolderThumbnails(first, last);
                }
                break;
            case MSG_SELECT_INITIAL_FOLDER:
                selectInitialFolder();
                break;
            // Sent by CacheVersionThread once the database setup is done. It hides the spinner and
            // loads the data.
            case MSG_REFRESH_DATA:
                loadingView.setVisibility(View.GONE);
                refresh();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Back finishes the activity from the folder list; from the grid it returns to the folder list
     * and reloads through onResume. Confirm needs at least one selection and a valid
     * selectedFolder. If started for a result, it returns the paths and folder name with result
     * code 2; otherwise it starts PuzzleActivity with the same extras.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;
        Map<String, String> params;
        int id = view.getId();
        if (id == R.id.btn_back){
            if (folderList.getVisibility() == View.VISIBLE){
                finish();
            } else {
                showFolders();
                onResume();
            }
        } else if (id == R.id.btn_bottommenu_right) {
            if (galleryAdapter.getCount() > 0) {
                if (folders.size() > selectedFolder) {
                    if(getCallingActivity() != null) {
                        intent = new Intent();
                        intent.putExtra("image_paths", galleryAdapter.selectedPaths);
                        intent.putExtra("image_folder", folders.get(selectedFolder).getFolderName());
                        setResult(2, intent);
                        finish();
                    } else {
                        intent = new Intent(this, PuzzleActivity.class);
                        intent.putExtra("image_folder", folders.get(selectedFolder).getFolderName());
                        intent.putExtra("image_paths", galleryAdapter.selectedPaths);
                        startActivity(intent);
                    }
                    // Drops all pending messages and callbacks so no refresh or preload runs while
                    // the activity is being left.
                    handler.removeCallbacksAndMessages(null);

                    params = new HashMap<>();
                    params.put("PreviewPicCount", String.valueOf(galleryAdapter.getCount()));
                    logEventMap("LoadPicturePreview", params);
                    params.clear();
                }
            }
        }
    }

    /**
     * Runs FilterDbManager.initDatabase with the app version code off the main thread, then posts
     * MSG_REFRESH_DATA. The null check covers onDestroy having already cleared the handler.
     */
    class CacheVersionThread extends Thread {
        private int version;
        public CacheVersionThread(int version) {
            this.version = version;
        }

        @Override
        public void run() {

            FilterDbManager.getInstance().initDatabase(LoadPictureActivity.this, version);
            if(handler != null) {
                handler.sendEmptyMessage(MSG_REFRESH_DATA);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: initState must come before the grid column width and gallery height
        // are set, and the handler and adapters must exist before updateCount and the addImage
        // calls below use them. The loader must also exist before onResume, whose refresh pauses
        // it.
        super.onCreate(savedInstanceState);

        initState();

        setContentView(R.layout.activity_loadpicture);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.layout_background));

        confirmButton = (Button)findViewById(R.id.btn_bottommenu_right);

        View back = findViewById(R.id.btn_back);

        confirmButton.setOnClickListener(this);
        back.setOnClickListener(this);

        folderList = (ListView)findViewById(R.id.view_folder_list);
        gridView = (GridView)findViewById(R.id.view_image_grid);
        gridView.setVisibility( View.GONE);
        folderList.setVisibility( View.VISIBLE);
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler = new ActivityHandler(this);
        titleView = (TextView)this.findViewById(R.id.tv_title);
        emptyView = (LinearLayout)findViewById(R.id.confirm_empty_layout);
        gallery = (Gallery)findViewById(R.id.gallery);
        cancelView = findViewById(R.id.btn_goRecall);

        gridView.setColumnWidth(cellWidth);
        gridView.setVerticalSpacing(5);
        gridView.setPadding(gridPadding, gridView.getPaddingTop(), gridPadding, gridView.getPaddingBottom());



        gallery.setPadding(gridPadding, gallery.getPaddingTop(), gridPadding, gallery.getPaddingBottom());

        ViewGroup.LayoutParams galleryLayout = gallery.getLayoutParams();
        if (galleryLayout != null)
        {
            galleryLayout.height = (cellHeight + gallery.getPaddingTop() + gallery.getPaddingBottom());
            gallery.setLayoutParams(galleryLayout);
        }

        ItemClickListener itemListener = new ItemClickListener();
        folderAdapter = new FolderListAdapter();
        gridAdapter= new ThumbnailGridAdapter();
        galleryAdapter = new GalleryAdapter();

        Intent intent = getIntent();
        // maxCount comes from the intent, defaulting to DEFAULT_NUM (7).
        maxCount = intent.getIntExtra("max_count", DEFAULT_NUM);

        // Sets the initial counter; with an empty strip the confirm button is disabled.
        updateCount(0);
        if(maxCount != Integer.MAX_VALUE){
            confirmButton.setText(R.string.btn_confirm);
        }

        selectOne = intent.getBooleanExtra("selectOne", false);
        if(selectOne){
            findViewById(R.id.layout_bottommenu).setVisibility(View.GONE);
        }

        fromPuzzle = intent.getBooleanExtra("fromPuzzle", false);
        if(fromPuzzle){
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // In single-select mode this chooses between opening EditActivity and returning the path
        // to the caller.
        gotoEdit = intent.getBooleanExtra("gotoEdit", false);
        titleId = intent.getIntExtra("title_id", R.string.select_photo);
        titleView.setText(titleId);

        folderList.setAdapter(folderAdapter);
        gridView.setAdapter(gridAdapter);
        gallery.setAdapter(galleryAdapter);

        folderList.setOnScrollListener(new ListScrollListener());
        gridView.setOnScrollListener(new GridScrollListener());
        folderList.setOnItemClickListener(itemListener);
        gridView.setOnItemClickListener(itemListener);

        // Paths passed in by the caller are preselected. Each goes through addImage, so paths that
        // fail isValidImage are skipped.
        String newImage = intent.getStringExtra("newImage");
        if (newImage != null){
            addImage(newImage);
        }
        intoMileRo = intent.getBooleanExtra("intoMileRo", false);
        // With intoMileRo the folder list starts hidden, so the first visible screen is the grid
        // chosen after refresh.
        if (intoMileRo) {
            folderList.setVisibility(View.GONE);
        }
        List<String> imagePaths = intent.getStringArrayListExtra("image_paths");
        if (imagePaths != null)
        {
            for(String path : imagePaths)
            {
    	        addImage( path);
            }
        }

        // When false, a path already in the strip cannot be added again.
        allowDuplicate = intent.getBooleanExtra("allow_duplicate", true);
        String[] mimes = intent.getStringArrayExtra("supported_mimes");
        mimeFilter = buildMimeSelection(MediaStore.Files.FileColumns.MIME_TYPE, mimes == null ? DEFAULT_MIME_TYPES : mimes);

        // consume taps on the gallery so they do not act as item clicks
        gallery.setOnTouchListener( new View.OnTouchListener() {
            private float x;
            private float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if( action == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX();
                    y = event.getRawY();
                } else if( action == MotionEvent.ACTION_UP) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float dx = 10;
                    float dy = 10;
                    // An up event within 10 px of the down point on both axes is consumed. Larger
                    // movements fall through to the Gallery's own scrolling.
                    if( rawX < x + dx && rawX > x - dx
                    && rawY < y + dy && rawY > y - dy) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The loader thread runs until stop() is called in onDestroy. Its priority is lowered
        // after start.
        loader = new ThumbnailLoader();
        Thread loaderThread = new Thread(loader, "BitmapThread");
        loaderThread.start();
        loaderThread.setPriority(Thread.MIN_PRIORITY);

        loadingView = findViewById(R.id.loading_progress_bar);
    }

    @Override
    public void onDestroy()
    {
        if (handler != null)
        {
            for (int msg = 1; msg < MSG_REFRESH_DATA + 1; ++msg)
                handler.removeMessages(msg + 1500);
            handler = null;
        }
        if (loader != null)
        {
            loader.stop();
            loader.recycleQueue();
            loader = null;
        }
        if (cancelView != null) {
            cancelView.setOnClickListener(null);
        }
        cancelView = null;
        gridAdapter = null;
        if (folders != null)
        {
            folders.clear();
            folders = null;
        }
        if (currentPaths != null)
        {
            currentPaths.clear();
            currentPaths = null;
        }
        if(bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }

        if (galleryAdapter != null) {
            galleryAdapter.release();
            galleryAdapter = null;
        }
        if(gridView !=null) {
            gridView.setOnScrollListener(null);
            gridView.setOnItemClickListener(null);
            gridView.setAdapter(null);
            gridView.removeAllViewsInLayout();
            gridView = null;
        }
        if(folderList != null) {
            folderList.setOnScrollListener(null);
            folderList.setOnItemClickListener(null);
            folderList.setAdapter(null);
            folderList.removeAllViewsInLayout();
            folderList = null;
        }
        if(gallery != null) {
            gallery.setOnTouchListener(null);
            gallery.setOnItemClickListener(null);
            gallery.setAdapter(null);
            gallery.removeAllViewsInLayout();
            gallery = null;
        }

        if(bitmapRecycler != null){
            bitmapRecycler.release();
            bitmapRecycler = null;
        }
        emptyView = null;
        if(placeholderBitmap != null) {
            placeholderBitmap.recycle();
        }
        placeholderBitmap = null;
        loadingView = null;
        if(recentPaths != null) {
            recentPaths.clear();
        }
        if(originalPaths != null) {
            originalPaths.clear();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK && gridView.getVisibility() == View.VISIBLE){
            showFolders();
            onResume();
            return false;
        }
        return super.onKeyDown( keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp( keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        loader.pause();
        currentPaths.clear();
        folders.clear();
        this.folderAdapter.notifyDataSetChanged();
        this.gridAdapter.notifyDataSetChanged();

        clearBitmapCache();
        for (int i = 0; i < this.gallery.getCount(); i++)
        {
            if (gallery.getChildAt(i) != null)
            {
                GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) gallery.getChildAt(i).getTag();
                holder.imageView.setImageBitmap(null);
                ((LinearLayout)holder.deleteButton).removeAllViews();
            }
        }
        this.bitmapRecycler.release();
        System.gc();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.cleanCache();
        WSApplication app = (WSApplication)getApplication();
        int version = app.getVersionCode();
        if(PrefsUtil.getInt("load_version_db", 0) != version) {
            loadingView.setVisibility(View.VISIBLE);
            CacheVersionThread thread = new CacheVersionThread(version);
            thread.start();
        } else {
            refresh();
        }
    }

    /**
     * Backs the selection strip. selectedPaths keeps paths in the order they were added and may
     * hold duplicates when allowDuplicate is true; the confirm button sends this list on.
     */
    private final class GalleryAdapter extends BaseAdapter implements View.OnClickListener
    {
        private ArrayList<String> selectedPaths;
        /**
         * Number of trailing strip items that MSG_SELECT_ANIMATION still has to animate. Its
         * handler counts it down to zero.
         */
        private int pendingRemoveCount;

        public GalleryAdapter()
        {
            selectedPaths = new ArrayList<>();
        }

        @Override
        public int getCount()
        {
            return selectedPaths.size();
        }

        @Override
        public Object getItem(int i)
        {
            return selectedPaths.get( i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewgroup)
        {
            ViewHolder holder;
            View view;
            if(contentView == null){
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.cell_selected_photo, null);
                holder.imageView = (ImageView)view.findViewById(R.id.imageViewThumbnail);
                holder.deleteButton = view.findViewById(R.id.btn_selectPhotoDel);
                holder.deleteButton.setOnClickListener(this);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)contentView.getTag();
                view = contentView;
            }

            if( i >= selectedPaths.size())
                return view;

            Bitmap bitmap = loadThumbnail(selectedPaths.get( i));
            holder.imageView.setImageBitmap( bitmap);
            holder.imageView.setTag(Integer.valueOf(i));
            holder.deleteButton.setTag(Integer.valueOf(i));
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            if (params != null)
            {
                params.width = cellWidth;
                params.height = cellHeight;
                holder.imageView.setLayoutParams(params);
            }
            else
            {
                holder.imageView.setLayoutParams(new Gallery.LayoutParams(cellWidth, cellHeight));
            }

            // The delete button is sized to half a cell on each axis, e.g. 178 px for a 356 px
            // cell.
            params = holder.deleteButton.getLayoutParams();
            params.width = (cellWidth / 2);
            params.height = (cellHeight / 2);
            holder.deleteButton.setLayoutParams(params);
            view.setId( i);

            return view;
        }

        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.btn_selectPhotoDel)
            {
                int index = (Integer) view.getTag();
                if (index < galleryAdapter.getCount())
                {
                    View canvas = gallery.findViewById(index);
                    AnimationHelper.animateViewFilled(LoadPictureActivity.this, canvas);
                    selectedPaths.remove(index);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_GALLERY, 200L);
                    updateCount(galleryAdapter.getCount());
                }
            }

        }
        /**
         * Returns the cached thumbnail if the reference is still live. Otherwise it decodes the
         * file at thumbnail size and caches the result, whatever loadScaledBitmap returned. A
         * cached reference to null reads as missing, so the next call tries the decode again.
         */
        private Bitmap loadThumbnail(String path)
        {
            SoftReference<Bitmap> bitmapReference = null;

            if (bitmapCache != null && path != null)
            {
                bitmapReference = bitmapCache.get(path);
            }
            if (bitmapReference == null || bitmapReference.get() == null)
            {
                Bitmap bitmap = BitmapHelper.loadScaledBitmap(path, thumbWidth, thumbHeight);
                bitmapReference = new SoftReference<>( bitmap);
                if( bitmapCache != null) {

                    bitmapCache.put( path, bitmapReference);
                }
            }

            return bitmapReference.get();
        }

        final class ViewHolder
        {
            ImageView imageView;
            View deleteButton;
        }

        /**
         * Exact string match against the selected paths; null is reported as not selected.
         */
        public boolean isSelected(String path)
        {
            if (path == null) {
                return false;
            }
            return selectedPaths.contains(path);
        }

        /**
         * No limit check happens here; callers enforce maxCount.
         */
        public void addPath(String path)
        {
            selectedPaths.add(path);
            notifyDataSetChanged();
        }

        /**
         * Drops every selected path for which FileUtils.exists2 reports false. removeAll removes
         * each occurrence, duplicates included.
         */
        public void removeInvalidPaths() {
            List<String> removedItems = new ArrayList<>();
            for(int i = 0; i < selectedPaths.size(); ++i ) {
                if( FileUtils.exists2(selectedPaths.get(i)) == false) {
                    removedItems.add(selectedPaths.get(i));
                }
            }
            if(removedItems.size() != 0) {
                selectedPaths.removeAll(removedItems);
            }
            notifyDataSetChanged();
        }

        public void release(){
            if(selectedPaths != null) {
                selectedPaths.clear();
                selectedPaths = null;
            }
        }
    }

    /**
     * Shows one row per entry in folders. Nothing is decoded here: the cover comes from the cache
     * or falls back to the placeholder, and the loader fills the cache and posts
     * MSG_REFRESH_FOLDERLIST.
     */
    private final class FolderListAdapter extends BaseAdapter{
        public FolderListAdapter(){
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewgroup) {
            FolderViewHolder holder;
            View view;

            if(contentView == null){
                holder = new FolderViewHolder();
                view = inflater.inflate(R.layout.cell_folder_select, null);
                holder.nameView = (TextView)view.findViewById(R.id.folder_name_tv);
                holder.countView = (TextView)view.findViewById(R.id.folder_count_tv);
                holder.coverView = (ImageView)view.findViewById(R.id.folder_logo_iv);

                view.setTag(holder);

                // On first inflation the cover is set to 75% of a cell, without going below its
                // size from the layout. Example: a 356 px cell gives (int)(356 * 0.75) = 267,
                // which is kept over a smaller original.
                ViewGroup.LayoutParams params = holder.coverView.getLayoutParams();
                int origWidth = params.width;
                int origHeight = params.height;
                params.width = (int)(cellWidth * 0.75d);
                params.height = (int)(cellHeight * 0.75d);
                params.width = (params.width >= origWidth ? params.width : origWidth);
                params.height = (params.height < origHeight ? origHeight : params.height);
                holder.coverView.setLayoutParams(params);
            }else
            {
                holder = (FolderViewHolder)contentView.getTag();
                view = contentView;
            }
            if(i >= folders.size()){
                return view;
            }
            FolderInfo folder = folders.get(i);
            String folderName = folder.getFolderName();

            holder.nameView.setText(folderName);
            // The count is shown in parentheses, e.g. "(12)".
            holder.countView.setText("(" + String.valueOf(folder.getPicCount()) + ")");

            Bitmap bitmap;
            String path = folder.getLogoSourcePath();
            SoftReference<Bitmap> bitmapReference = null;
            if(bitmapCache != null && path != null) {
                bitmapReference = bitmapCache.get(path);
            }
            if(bitmapReference == null || bitmapReference.get() == null) {
                holder.coverView.setImageBitmap(placeholderBitmap);
            } else {
                bitmap = bitmapReference.get();
                holder.coverView.setImageBitmap(bitmap);
            }
            return view;
        }

        final class FolderViewHolder{
            TextView nameView;
            TextView countView;
            ImageView coverView;
        }
    }

    /**
     * Remembers the latest onScroll values so onScrollStateChanged can tell whether the grid sits
     * at either end. Touch scrolling never preloads, idle always does, and a fling preloads only
     * at the top or bottom.
     */
    private final class GridScrollListener implements AbsListView.OnScrollListener
    {
        int firstVisible;
        int visibleCount;
        int totalCount;

        @Override
        public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount)
        {
            this.firstVisible = firstVisible;
            this.visibleCount = visibleCount;
            this.totalCount = totalCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state)
        {
            if(state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                return;
            }
            // while flinging, preload only once either end of the list is reached
            if(state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && firstVisible != 0 && firstVisible + visibleCount != totalCount) {
                return;
            }

            if(!handler.hasMessages(MSG_PRELOAD_IMAGE)) {
                handler.sendEmptyMessage(MSG_PRELOAD_IMAGE);
            }
        }
    }

    /**
     * Same preload rule as GridScrollListener, applied to the folder list; MSG_PRELOAD_IMAGE picks
     * the folder branch while that list is visible.
     */
    private final class ListScrollListener implements AbsListView.OnScrollListener
    {
        int firstVisible;
        int visibleCount;
        int totalCount;

        @Override
        public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount)
        {
            this.firstVisible = firstVisible;
            this.visibleCount = visibleCount;
            this.totalCount = totalCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state)
        {
            if(state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                return;
            }
            // while flinging, preload only once either end of the list is reached
            if(state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
            && firstVisible != 0 && firstVisible + visibleCount != totalCount) {
                return;
            }

            if(!handler.hasMessages(MSG_PRELOAD_IMAGE)) {
                handler.sendEmptyMessage(MSG_PRELOAD_IMAGE);
            }
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            Intent intent;
            String path;
            SoftReference<Bitmap> bitmapReference = null;
            if(adapterView == folderList) {
                selectedFolder = position;
                gridView.setAdapter(null);
                loadFolderImages(selectedFolder);
            } else if(adapterView == gridView) {
                path = (String)gridAdapter.getItem(position);
                BitmapHelper.ImageSize imageSize = BitmapHelper.getImageSize(path);

                if(imageSize == null) {

                    showToast(R.string.file_not_exist);
                    return;
                }
                if(bitmapCache != null && path != null ) {
                    bitmapReference = bitmapCache.get(path);
                }
                // && binds tighter than ||, so the tap is accepted if the cached thumbnail is
                // live, or if the image has at most 5242880 pixels. For example, 2560 x 2048 =
                // 5242880 is accepted, while 4000 x 3000 is accepted only when its thumbnail is
                // cached.
                if(bitmapReference != null && bitmapReference.get() != null
                        && !bitmapReference.get().isRecycled() || (imageSize != null && (imageSize.width * imageSize.height) <= 5242880)) {
                    // Single-select sets RESULT_FIRST_USER with the path and folder name. With
                    // gotoEdit it starts EditActivity and stays open; otherwise it finishes back
                    // to the caller, and the intent's PuzzleActivity target is not started.
                    if(selectOne) {
                        if(imageSize != null) {
                            intent = new Intent(LoadPictureActivity.this, gotoEdit ? EditActivity.class : PuzzleActivity.class);
                            intent.putExtra("newImage", path);
                            intent.putExtra("from_home", true);
                            intent.putExtra("image_folder", folders.get(selectedFolder).getFolderName());
                            setResult(RESULT_FIRST_USER, intent);
                            if(gotoEdit) {
                                startActivity( intent);
                            } else {
                                finish();
                            }
                        }
                    } else {
                        // At maxCount the tap adds nothing. When duplicates are disallowed, a
                        // repeat path returns before the button state is touched.
                        if (galleryAdapter.getCount() < maxCount) {
                            if (allowDuplicate || galleryAdapter.isSelected(path) == false) {
                                addImage(path);
                            } else {
                                return;
                            }
                        }
                        if (galleryAdapter.getCount() == 0) {
                            confirmButton.setEnabled(false);
                        } else {
                            confirmButton.setEnabled(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Worker for thumbnail decoding: the main thread enqueues paths and run takes them one at a
     * time. doneTasks is a pool of LoadTask objects reused by enqueue. waiting tells callers that
     * the worker is blocked in wait(), so they notify it. loadingSize holds the pixel count of the
     * image being decoded, or 0 between decodes.
     */
    private final class ThumbnailLoader implements Runnable {
        class LoadTask {
            String path;
            int messageId;
        }
        ConcurrentLinkedQueue<LoadTask> pendingTasks = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<LoadTask> doneTasks = new ConcurrentLinkedQueue<>();
        AtomicBoolean running = new AtomicBoolean(true);
        AtomicBoolean paused = new AtomicBoolean(false);
        AtomicBoolean waiting = new AtomicBoolean(false);
        AtomicLong loadingSize = new AtomicLong(0);

        protected ThumbnailLoader()
        {
        }

        /**
         * Drains the given list into pendingTasks, reusing pooled tasks where it can, then wakes
         * the worker if it is waiting. The caller's list is left empty.
         */
        protected void enqueue(List<String> paths, int messageId) {
            while (paths.isEmpty() ==false) {
                LoadTask task = null;
                if (doneTasks.isEmpty() == false) {
                    task = doneTasks.remove();
                }
                if (task == null) {
                    task = new LoadTask();
                }
                task.path = paths.remove(0);
                task.messageId = messageId;
                pendingTasks.add(task);
            }
            if(waiting.get()) {
                synchronized(this) {
                    this.notify();
                }
            }
        }

        /**
         * Discards queued tasks; the worker waits from its next check until resume clears the
         * flag.
         */
        protected void pause() {
            pendingTasks.clear();
            paused.set(true);
        }

        protected void resume() {
            paused.set(false);
            if(waiting.get()) {
                synchronized(this) {
                    this.notify();
                }
            }
        }

        /**
         * Clears both queues and ends the run loop, waking the worker if it is blocked.
         */
        protected void stop()
        {
            doneTasks.clear();
            pendingTasks.clear();
            running.set(false);
            if(waiting.get()){
                synchronized(this) {
                    this.notify();
                }
            }
        }

        @Override
        public void run()
        {
            while (true) {
                LoadTask task = null;
                while(true) {
                    if(!running.get()) {
                        doneTasks.clear();
                        boolean dead = handler != null ? false : true;
                        if(bitmapCache != null && dead == false) {
                            bitmapCache.clear();
                        }
                        return;
                    }
                    if(pendingTasks.isEmpty() || paused.get()) {
                        waiting.set(true);
                        try {
                            synchronized(this) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waiting.set(false);
                    } else {
                        try {
                            task = pendingTasks.remove();
                        } catch (NoSuchElementException e){
                            // queue was emptied by another thread
                        }
                    }
                    if( task != null && paused.get() == false) {
                        loadBitmap(task);
                        doneTasks.add(task);
                        break;
                    }
                }
            }
        }

        /**
         * Cancels pending loads by moving them into the reusable pool.
         */
        protected void recycleQueue() {
            doneTasks.addAll(pendingTasks);
            pendingTasks.clear();
        }

        /**
         * Skips paths whose thumbnail is still cached. Otherwise it decodes, caches, records the
         * bitmap in the pool and posts the task's refresh message after 100 ms, unless one with
         * that id is already pending. Many decodes close together therefore share one refresh.
         */
        private void loadBitmap(LoadTask task)
        {
            if (task == null){
                return;
            }
            SoftReference<Bitmap> bitmapReference = null;
            if (bitmapCache != null && task.path != null){
                bitmapReference = bitmapCache.get(task.path);
            }

            if (bitmapReference == null || bitmapReference.get() == null) {
                loadingSize.set(BitmapHelper.getImagePixelCount(task.path));
                Bitmap bitmap = BitmapHelper.loadScaledBitmap(task.path, thumbWidth, thumbHeight);
                loadingSize.set(0);
                bitmapReference = new SoftReference<>( bitmap);
                if( bitmapCache != null && task != null) {

                    bitmapCache.put( task.path, bitmapReference);
                }
                if(bitmapRecycler != null) {
                    bitmapRecycler.add(bitmap);
                }
                if( task.messageId !=0 ) {
                    if(handler != null
                    && !handler.hasMessages(task.messageId)) {
                        handler.sendEmptyMessageDelayed(task.messageId,100);
                    }
                }
            }
        }
    }

    /**
     * One folder row. bucketId is null for the recent and Original entries, and loadFolderImages
     * relies on that. Ordering is case-insensitive by name; a null name compares equal to
     * anything.
     */
    class FolderInfo implements Comparable<FolderInfo>{
        private String logoSourcePath;
        private String folderName;
        private int picCount;
        private String bucketId;

        public FolderInfo()
        {
        }

        public String getLogoSourcePath() {
            return logoSourcePath;
        }
        public int getPicCount() {
            return picCount;
        }

        @Override
        public String toString() {
            return "PicFolderInfo [logoSourcePath=" + logoSourcePath + ", folderName=" + folderName
                    + ", picCount=" + picCount + ", bucket_id=" + bucketId + "]";
        }

        public void setPicCount(int picCount) {
            this.picCount = picCount;
        }

        public String getFolderName() {
            return folderName;
        }

        /**
         * A path that fails isValidImage is ignored, leaving the previous value (null on a new
         * object). Such a folder shows the placeholder and is skipped by preloadFolderThumbnails.
         */
        public void setLogoSourcePath(String logoSourcePath) {
            if(BitmapHelper.isValidImage(logoSourcePath)){
                this.logoSourcePath = logoSourcePath;
            }
        }
        public String getBucketId() {
            return bucketId;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public void setBucketId(String bucket) {
            this.bucketId = bucket;
        }
        @Override
        public int compareTo(FolderInfo another) {
            if(this.folderName == null || another.folderName == null) {
                return 0;
            }
            return this.folderName.compareToIgnoreCase(another.folderName);
        }
    }

    /**
     * Grid cells for currentPaths: each shows the cached thumbnail or the placeholder, and nothing
     * is decoded here. Empty views are reused as is.
     */
    private class ThumbnailGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(currentPaths != null) {
                return currentPaths.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return (currentPaths != null) ? currentPaths.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bitmap bitmap;
            ImageView imageView;
            SoftReference<Bitmap> bitmapReference;
            String path;

            if(convertView != null) {
                imageView = (ImageView)convertView;
            } else {
                imageView = new ImageView(LoadPictureActivity.this);
            }
            // FIT_XY stretches each thumbnail to fill the square cell.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            path = currentPaths.get(position);
            bitmapReference = null;
            if(bitmapCache != null && path != null) {
                bitmapReference = bitmapCache.get(path);
            }

            if(bitmapReference != null && bitmapReference.get() != null) {
                bitmap = bitmapReference.get();
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageBitmap(placeholderBitmap);
            }
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if(params != null) {
                params.width = cellWidth;
                params.height = cellHeight;
                imageView.setLayoutParams(params);
            } else {
                imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
            }
            return imageView;
        }

    }

    /**
     * Adds a path only if isValidImage accepts it; maxCount is checked by callers. The strip
     * scrolls to the new last item, and pendingRemoveCount = 1 makes the animation posted 10 ms
     * later target that item.
     */
    private void addImage(String path) {
        if(BitmapHelper.isValidImage(path)) {
            galleryAdapter.addPath(path);
            gallery.setSelection(galleryAdapter.getCount()-1);
            handler.sendEmptyMessageDelayed(MSG_SELECT_ANIMATION, 10);
            galleryAdapter.pendingRemoveCount = 1;
            updateCount(galleryAdapter.getCount());
        }
    }

    /**
     * Queues decoding of uncached folder covers in folders[beginFrom, endAt), with the same endAt
     * 0 to 20 rule as the grid. Folders with a null cover are skipped. Each decode posts
     * MSG_REFRESH_FOLDERLIST.
     */
    private void preloadFolderThumbnails(int beginFrom, int endAt) {
        List<String> pendingLoads;
        if(endAt == 0) {
            endAt = 20;
        }
        pendingLoads = new ArrayList<>(endAt - beginFrom);
        for (int i = beginFrom; i < endAt && i < folders.size(); ++i) {
            FolderInfo folder = folders.get(i);
            String path = folder.getLogoSourcePath();
            if(bitmapCache != null && path != null) {
                SoftReference<Bitmap> b = bitmapCache.get(path);
                if(b == null || b.get() == null) {
                    pendingLoads.add(path);
                }
            }
        }
        if (pendingLoads.isEmpty() == false) {
            loader.recycleQueue();
            loader.enqueue(pendingLoads, MSG_REFRESH_FOLDERLIST);
        }

    }

    private static final int DEFAULT_NUM = 7;

    /**
     * Joins one equality test per value with OR. Example: column mime_type with values image/jpeg
     * and image/png gives mime_type='image/jpeg' OR mime_type='image/png'. A null column or array,
     * or an empty array, yields "1=1", which matches every row; a null value becomes the text
     * 'null'.
     */
    private String buildMimeSelection(String mime, String[] mimeValues) {
        if (mime != null && mimeValues != null) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String value : mimeValues) {
                if (builder.length() == 0) {
                    first = true;
                }else {
                    first = false;
                }
                if (!first) {
                    builder.append(" OR ");
                }
                // quotes are doubled so a value cannot break out of the SQL literal
                builder.append(mime).append("=").append("'").append(String.valueOf(value).replace("'", "''")).append("'");
            }
            if (builder.length() > 0) {
                return builder.toString();
            }
        }
        return "1=1";
    }

    /**
     * Closes an open cursor and ignores any exception from close; null or already closed cursors
     * are left alone.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Shows the stored pictures one at a time in a swipeable gallery, with bars for capture, delete,
 * collage, edit, share and a switch to the grid view. Most work runs through one handler: resuming
 * posts a content load that reads database entries and splits them by whether their file exists, a
 * selection change with missing thumbnails nearby schedules a background thread that decodes them,
 * and binding an item that has a thumbnail schedules a full-size decode of the selected picture.
 * The contents list is indexed by adapter position and read by both the main code and that loader
 * thread, which is cancelled through the thread_id counter. Pausing stops the loader, frees
 * bitmaps and posts a clear that releases entries and purges database rows whose files are gone.
 */
package milero.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.AnalyticsConstant;
import com.alletro.ImageManager;
import com.database.DBContent;
import com.database.DataBaseManager;
import com.rensabex.EditEngine;
import com.tools.WeakHandler;
import com.ui.FrameGallery;
import com.ui.FrameView;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.Log;
import com.utils.ThumbnailManager;

import java.util.ArrayList;
import java.util.List;

import milero.popup_dialog.PopupDelete;
import milero.popup_dialog.PopupMenu;
import milero.popup_dialog.PopupShare;

/**
 * Acts as its own touch, click and handler callback, so every button and every queued message is
 * dispatched through the switch statements below.
 */
@Deprecated
public class GalleryActivity extends BaseActivity
    implements View.OnTouchListener, View.OnClickListener, Handler.Callback, AnalyticsConstant {
    private static final String TAG = "GalleryActivity";
    /**
     * Message codes handled by handleMessage; they share one handler, and removeMessages on one
     * code leaves the others pending.
     */
    private static final int KMessageContentLoad = 1900;
    private static final int KMessageContentClear = 1901;
    private static final int KMessageContentUpdate = 1902;
    private static final int KMessageThreadCreate = 1903;
    private static final int KMessagePictureLoad = 1904;
    /**
     * Items on each side of the selection whose thumbnails the loader keeps; 2 gives a window of
     * five items.
     */
    private static final int KImageThumbLoadRadius = 2;

    /**
     * Bar and back-button sizes read from drawable intrinsic sizes by initValue and kept for later
     * relayouts; zero means not yet measured.
     */
    private int toolBarW;
    private int toolBarH;
    private int bottomBarH;
    private int backW;
    private int backH;

    /**
     * Entries whose file existed at load time, in adapter order; the adapter, the loader thread
     * and the delete flow all index into it.
     */
    private ArrayList<DBContent> contents;
    /**
     * Entries whose file was missing or unreadable; clearContent removes from the database those
     * still missing.
     */
    private ArrayList<DBContent> dirtyContents;
    /**
     * Views built by the adapter; getView looks them up by item position when the gallery passes
     * no convertView.
     */
    private ArrayList<FrameView> childs;
    private Handler handler;
    private Gallery gallery;
    private GalleryAdapter galleryAdapter;
    private int select_position;
    /**
     * Placeholder for items without a thumbnail; decoded once in onCreate and recycled in
     * onDestroy.
     */
    private Bitmap bitmap_icon;
    /**
     * Full-size decode of the item at select_position, shown in place of its thumbnail; null until
     * KMessagePictureLoad has run for the current selection.
     */
    private Bitmap bitmap_curr;

    private View mRootView;
    private View layout_title;
    private View layout_tool;
    private ViewGroup layout_none;
    private ViewGroup layout_images;
    private ViewGroup layout_gallery;
    private ImageView view_touch;
    private View button_info;
    /**
     * Glow image for the info button's touch effect; decoded in onResume and recycled in onPause.
     */
    private Bitmap bitmap_light;
    private TextView text_count;
    private PopupShare mSharePopupWindow;
    private PopupDelete mDeletePopup;
    private PopupMenu mPopupMenu;
    /**
     * True between onPause and onResume; the update, thread and picture messages skip their work
     * while it is set.
     */
    private boolean isPause;
    /**
     * Budget passed to decodeFile for the full-size picture, one thirty-second of the maximum
     * heap; a 256 MiB heap gives 268435456 / 32 = 8388608.
     */
    private final long maxPixels = Runtime.getRuntime().maxMemory() / 32;
    /**
     * Request code for EditActivity; its result may move the selection.
     */
    private static final int GOTO_EDIT_REQUEST_CODE = 13345059;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        mRootView = findViewById(R.id.layout_root);
        layout_none = (ViewGroup)findViewById(R.id.layout_none);
        layout_images = (ViewGroup)findViewById(R.id.layout_images);
        layout_gallery = (ViewGroup)findViewById(R.id.layout_gallery);
        view_touch = (ImageView)findViewById(R.id.touch_effect);
        layout_title = findViewById(R.id.layout_title);
        layout_tool = findViewById(R.id.layout_tool);

        View button_capture = findViewById(R.id.button_capture);
        View button_back = findViewById(R.id.button_back);
        View button_camera = findViewById(R.id.button_camera);
        View button_delete = findViewById(R.id.button_delete);
        View button_collage = findViewById(R.id.button_collage);
        View button_edit = findViewById(R.id.button_edit);
        View button_share = findViewById(R.id.button_share);
        View button_mode = findViewById(R.id.button_mode);
        button_info = findViewById(R.id.button_info);

        text_count = (TextView)findViewById(R.id.image_count);

        // Only these three get touch listeners, for the pressed background or glow; onTouch
        // returns false, so the click listeners below still fire.
        button_back.setOnTouchListener(this);
        button_mode.setOnTouchListener(this);
        button_info.setOnTouchListener(this);

        button_camera.setOnClickListener(this);
        button_delete.setOnClickListener(this);
        button_collage.setOnClickListener(this);
        button_edit.setOnClickListener(this);
        button_share.setOnClickListener(this);
        button_capture.setOnClickListener(this);
        button_back.setOnClickListener(this);
        button_mode.setOnClickListener(this);
        button_info.setOnClickListener(this);

        bitmap_icon = BitmapFactory.decodeResource(getResources(), R.drawable.gallery_pictures);
        contents = new ArrayList<DBContent>();
        dirtyContents = new ArrayList<DBContent>();
        childs = new ArrayList<FrameView>();
        // Every message code posted in this class arrives at handleMessage through this handler.
        handler = new WeakHandler(this);
        gallery = new FrameGallery(this);
        // The gallery is created in code and fills layout_gallery; setGallery wires its selection
        // and click listeners before any item is shown.
        layout_gallery.addView(gallery, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        galleryAdapter = new GalleryAdapter();
        gallery.setAdapter(galleryAdapter);
        gallery.setSpacing(1);
        setGallery(gallery);
        setNoneText();

        Intent intent = getIntent();
        if (intent != null) {
            // The starting selection comes from the launching intent, default 0, and takes effect
            // when the content load runs after onResume.
            select_position = intent.getIntExtra("image_position", 0);
        }

        // Sizes depend on orientation, so the same routine runs again from onConfigurationChanged.
        reLayoutViews();

        // An alpha of 172 out of 255 makes the bars partly transparent over the picture; onPause
        // sets the tool bar back to 255 and onResume to 172 again.
        layout_title.getBackground().setAlpha(172);
        layout_tool.getBackground().setAlpha(172);
        findViewById(R.id.button_back).getBackground().setAlpha(172);
        findViewById(R.id.button_mode).getBackground().setAlpha(172);

        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu(mRootView);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (null != intent) {
            // -1 marks a missing extra, so an intent without image_position keeps the current
            // selection instead of resetting it to 0.
            int pos = intent.getIntExtra("image_position", -1);
            if (-1 != pos) {
                select_position = pos;
            }
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        // A clear still queued from onPause is dropped because clearContent runs directly below,
        // after childs is emptied.
        handler.removeMessages(KMessageContentClear);
        childs.clear();
        clearContent();
        BitmapHelper.recycle(bitmap_icon);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.layout_tool.getBackground().setAlpha(172);
        this.isClickIntervalPassed(0);

        // Decoded again on each resume because onPause recycles it.
        bitmap_light = BitmapFactory.decodeResource(getResources(), R.drawable.light);
        view_touch.setImageBitmap(bitmap_light);
        isPause = false;

        hasStorageSpace();

        // The picture layout is shown at once; loadContent swaps in the empty-state layout if no
        // file is found.
        layout_images.setVisibility(View.VISIBLE);
        layout_none.setVisibility(View.GONE);
        // Loading waits 100 ms on the handler and then runs in handleMessage with isPause already
        // false.
        handler.sendEmptyMessageDelayed(KMessageContentLoad, 100);
    }

    @Override
    public void onPause() {
        this.layout_tool.getBackground().setAlpha(255);

        isPause = true;
        // Views drop their bitmaps before those bitmaps are recycled, so none of them draws a
        // recycled bitmap.
        for (int i = 0; i < childs.size(); i++) {
            FrameView view = childs.get(i);
            if (null != view) {
                view.setImageBitmap(null);
            }
        }
        view_touch.setImageBitmap(null);
        BitmapHelper.recycle(bitmap_curr);
        BitmapHelper.recycle(bitmap_light);
        bitmap_curr = bitmap_light = null;
        // Invalidates any loader thread so it stops decoding thumbnails and posting updates.
        stopThread();

        // The clear has its own code, so the removals that follow leave it queued; the other
        // pending work is cancelled because it would load into a paused screen.
        handler.sendEmptyMessageDelayed(KMessageContentClear, 100);
        handler.removeMessages(KMessagePictureLoad);
        handler.removeMessages(KMessageThreadCreate);
        handler.removeMessages(KMessageContentLoad);
        handler.removeMessages(KMessageContentUpdate);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case GOTO_EDIT_REQUEST_CODE:
            if (resultCode == Activity.RESULT_OK) {
                if (null != data) {
                    // Only a successful result carrying image_position changes the selection; the
                    // new value is applied by the content load that follows onResume.
                    int position = data.getIntExtra("image_position", -1);
                    if (-1 != position)
                        select_position = position;
                }
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Press and release swap the back and mode backgrounds or show and hide the glow;
        // returning false lets the click still be delivered.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            switch (v.getId()) {
            case R.id.button_back:
            case R.id.button_mode:
                v.setBackgroundResource(R.drawable.gallery_back_touch);
                break;
            case R.id.button_info:
                // With a null parent the glow is centred using the button's own left and top, with
                // no extra offset.
                setTouchEffect(v, null);
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            switch (v.getId()) {
            case R.id.button_back:
            case R.id.button_mode:
                v.setBackgroundResource(R.drawable.gallery_back_normal);
                break;
            case R.id.button_info:
                view_touch.setVisibility(View.GONE);
                break;
            }
            break;
        }
        return false;
    }

    /**
     * Sizes the glow so its longer side is twice the view's shorter side, keeping its aspect
     * ratio, and centres it on the view. For a 60 x 40 view and a 100 x 50 glow the longer side
     * becomes 80 and the other 80 * 50 / 100 = 40, giving margins cY - 20 and cX - 40. A parent's
     * left and top shift the centre when the view sits inside another layout.
     */
    private void setTouchEffect(View view, View parent) {
        int l, t;
        t = l = 0;
        if (null != parent) {
            t = parent.getTop();
            l = parent.getLeft();
        }
        int cX = (view.getLeft() + view.getRight()) / 2 + l;
        int cY = (view.getTop() + view.getBottom()) / 2 + t;
        int vW = view.getWidth();
        int vH = view.getHeight();
        // Relies on bitmap_light, which is only set between onResume and onPause.
        int lW = bitmap_light.getWidth();
        int lH = bitmap_light.getHeight();
        int _l = Math.min(vW, vH) * 2;
        if (lW > lH) {
            lH = _l * lH / lW;
            lW = _l;
        } else {
            lW = _l * lW / lH;
            lH = _l;
        }
        view_touch.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        if (null != params) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.width = lW;
            params.height = lH;
            params.topMargin = cY - lH / 2;
            params.leftMargin = cX - lW / 2;
            view_touch.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_back:
            finish();
            break;
        case R.id.button_delete:
            buttonDelete();
            break;
        case R.id.button_collage:
            buttonCollage();
            break;
        case R.id.button_share:
            if (isClickIntervalPassed(200)) {
                buttonShare();
                logEventMap("GalleryShare", null);
            }
            break;
        case R.id.button_mode:
            // Hands the current selection to the grid; REORDER_TO_FRONT brings an existing grid
            // activity forward instead of stacking a new one, and this screen then finishes.
            Intent intent = new Intent(GalleryActivity.this, GalleryGridActivity.class);
            intent.putExtra("image_position", select_position);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            break;
        case R.id.button_info:
            buttonInfo();
            break;
        case R.id.button_camera:
            if (isClickIntervalPassed(500)) {
                ActivityHelper.launchActivity(this, CaptureActivity.class);
                finish();
                logSwitchView("CaptureActivity", "GalleryActivity");
            }
            break;
        case R.id.button_edit:
            buttonEdit();
            break;
        case R.id.button_capture:
            ActivityHelper.launchActivity(this, CaptureActivity.class);
            finish();
            break;
        }
    }

    private void buttonInfo() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reLayoutViews();
        // The picture message rebinds the views at their new size; the full bitmap is decoded
        // again only if the selection changed or none is held.
        handler.sendEmptyMessage(KMessagePictureLoad);
    }

    private void loadContent() {
        // Both lists are rebuilt from the database on every load; dirtyContents is not reset here,
        // and clearContent later empties it.
        childs.clear();
        contents.clear();
        List<DBContent> tempContents = DataBaseManager.getInstance().getContent();
        if (null != tempContents) {
            for (DBContent content : tempContents) {
                // Entries whose file no longer exists go to dirtyContents and never reach the
                // adapter.
                if (false == FileHelper.exists(content.path)) {
                    dirtyContents.add(content);
                } else {
                    contents.add(content);
                }
            }
            tempContents.clear();
        }

        if (this.contents.size() != 0) {
            layout_images.setVisibility(View.VISIBLE);
            layout_none.setVisibility(View.GONE);
            // Only the selected item's thumbnail is decoded here on the main thread; neighbours
            // are left to the loader thread, which the selection listener schedules.
            loadContentThumb(this.select_position);
            gallery.setSelection(this.select_position);
        } else {
            layout_images.setVisibility(View.GONE);
            layout_none.setVisibility(View.VISIBLE);
            // With no pictures left, any open grid activity is finished too.
            Activity activity = ActivityHelper.findActivity(GalleryGridActivity.class);
            if (null != activity) {
                activity.finish();
            }
        }
        // With no content the counter text stays unchanged, because the index is not below a size
        // of 0.
        updateImageInfo(select_position, contents.size());
    }

    private void clearContent() {
        // Copies let the live lists be emptied before the slower release and database work.
        ArrayList<DBContent> ctemp = new ArrayList<DBContent>(contents);
        ArrayList<DBContent> dtemp = new ArrayList<DBContent>(dirtyContents);
        contents.clear();
        dirtyContents.clear();
        for (DBContent content : ctemp) {
            content.release();
        }
        ctemp.clear();
        // Dirty entries are purged only when getAvailableStorage returns a non-negative value;
        // otherwise they are dropped from memory and stay in the database.
        long space = ActivityHelper.getAvailableStorage();
        if (space >= 0) {
            // keep only entries whose files are really gone
            for (int i = dtemp.size() - 1; i >= 0; i--) {
                DBContent content = dtemp.get(i);
                if (FileHelper.exists(content.path)) {
                    dtemp.remove(i);
                }
            }
            if (false == dtemp.isEmpty()) {
                DataBaseManager.getInstance().deleteContent(dtemp, true);
                dtemp.clear();
            }
        } else {
            dtemp.clear();
        }
    }

    private void buttonDelete() {
        int sposition = gallery.getSelectedItemPosition();
        // The popup is created once and reused; its listener reads the selected position again at
        // confirmation, since the selection may have moved.
        if (sposition >= 0 && gallery.getCount() != 0) {
            if (null == mDeletePopup) {
                mDeletePopup = new PopupDelete(mRootView, new PopupDelete.PopupDeleteListener() {

                    @Override
                    public void onConfirmed() {
                        // Stops the loader first so it does not index into contents while items
                        // shift.
                        stopThread();
                        int position = gallery.getSelectedItemPosition();
                        DBContent content = contents.get(position);
                        contents.remove(position);
                        // getView looks up childs by position, so the view at the deleted index is
                        // removed along with its entry.
                        if (childs.size() > position) {
                            childs.remove(position);
                        }

                        // Both the image file and its database row are removed.
                        ImageManager.deleteImage(GalleryActivity.this, content.path, false);
                        DataBaseManager.getInstance().deleteContent(content, true);
                        galleryAdapter.notifyDataSetChanged();
                        // The full bitmap belonged to the deleted item, so it is freed and the
                        // next bind falls back to the thumbnail.
                        BitmapHelper.recycle(bitmap_curr);
                        bitmap_curr = null;
                        // Deleting the last picture switches to the grid with the old selection;
                        // otherwise thumbnail loading restarts around the new selection and the
                        // counter is refreshed.
                        if (contents.size() == 0) {
                            Intent intent = new Intent(GalleryActivity.this, GalleryGridActivity.class);
                            intent.putExtra("image_position", select_position);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                        } else {
                            handler.sendEmptyMessage(KMessageThreadCreate);
                            updateImageInfo(gallery.getSelectedItemPosition(), contents.size());
                        }
                        logEventMap("GalleryDelete", null);
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
            }
            mDeletePopup.setAnimationStyle(R.style.popup_bottom_anim);
            mDeletePopup.show(Gravity.BOTTOM);
        }
    }

    private void buttonCollage() {
        int sposition = gallery.getSelectedItemPosition();
        // A negative position means nothing is selected, so nothing is launched.
        if (sposition > -1) {
            DBContent content = contents.get(sposition);
            if (null != content) {
                logSwitchView("PuzzleActivity", "GalleryActivity");
                logEventMap("GalleryCollage", null);
                // Any open PuzzleActivity is closed first; if a LoadPictureActivity already
                // exists, NO_HISTORY keeps the new one off the back stack.
                ActivityHelper.finishActivitiesOfClass(PuzzleActivity.class);
                Intent intent = new Intent(GalleryActivity.this, LoadPictureActivity.class);
                Activity activity = ActivityHelper.findActivity(LoadPictureActivity.class);
                if (null != activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                intent.putExtra("newImage", content.path);
                intent.putExtra("intoMileRo", true);
                startActivity(intent);
            }
        }
    }

    private void buttonEdit() {
        int sposition = gallery.getSelectedItemPosition();
        if (sposition > -1) {
            DBContent content = contents.get(sposition);
            if (null != content) {
                logEventMap("GalleryEdit", null);
                logSwitchView("EditActivity", "GalleryActivity");
                // Open edit screens are closed and the editor is started for a result, which
                // onActivityResult reads back as image_position.
                ActivityHelper.finishActivitiesOfClass(EditActivity.class);
                Intent intent = new Intent(GalleryActivity.this, EditActivity.class);
                intent.putExtra("image_path", content.path);
                startActivityForResult(intent, GOTO_EDIT_REQUEST_CODE);
            }
        }
    }

    private void buttonShare() {
        int sposition = gallery.getSelectedItemPosition();
        // The popup is created once; each show points it at the selected picture's path.
        if (sposition > -1 && null != contents && contents.size() > 0) {
            DBContent content = contents.get(sposition);
            if (null != content) {
                logSwitchView("ShareActivity", "GalleryActivity");
                if (null == mSharePopupWindow) {
                    mSharePopupWindow = new PopupShare(mRootView, this);
                }
                mSharePopupWindow.setAnimationStyle(R.style.popup_bottom_anim);
                mSharePopupWindow.setPhotoPath(content.path);
                mSharePopupWindow.show(Gravity.BOTTOM);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every code, known or not, returns true, so no message falls through to another callback.
        switch (msg.what) {
        case KMessageContentLoad:
            // After a load the adapter rebinds, and each bind with a thumbnail schedules the
            // full-size picture load.
            loadContent();
            galleryAdapter.notifyDataSetChanged();
            break;
        case KMessageContentClear:
            // Releases the entries and purges missing files from the database, then rebinds the
            // gallery.
            clearContent();
            galleryAdapter.notifyDataSetChanged();
            break;
        case KMessageContentUpdate:
            if (!isPause) galleryAdapter.notifyDataSetChanged();
            break;
        case KMessageThreadCreate:
            // Nothing starts while paused or when every thumbnail in the window is loaded;
            // checkPosition returns the first missing index or -1.
            if (!isPause) {
                int position = gallery.getSelectedItemPosition();
                if (checkPosition(position, 2) != -1) {
                    startThread(position, KImageThumbLoadRadius);
                }
            }
            break;
        case KMessagePictureLoad:
            // Decodes the full picture only when the selection moved or no full bitmap is held,
            // then rebinds so the selected view swaps its thumbnail for it. The rebind posts this
            // message again, and the same condition stops a second decode.
            if (!isPause) {
                int position = gallery.getSelectedItemPosition();
                if (position >= 0 && position < contents.size()) {
                    if (select_position != position || null == bitmap_curr) {
                        // The old full bitmap is recycled before the new one is decoded, so two
                        // are never held at once.
                        BitmapHelper.recycle(bitmap_curr);
                        select_position = position;
                        DBContent content = contents.get(select_position);
                        Bitmap bitmap = getSuitBitmap(content.path);
                        bitmap_curr = bitmap;
                    }
                    galleryAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
        return true;
    }

    /**
     * Resizes the bars and buttons for the current orientation from sizes cached by initValue.
     * Portrait uses full sizes with text labels and no top padding; landscape uses three quarters,
     * drops the labels and pads the top by bottomH / 5, so a 120-pixel bar becomes 90 high with 24
     * of padding. Orientations other than portrait and landscape leave the views as they are.
     */
    private void reLayoutViews() {
        this.initValue();
        int titleH = this.toolBarH;
        int backW = this.backW;
        int backH = this.backH;
        int bottomH = this.bottomBarH;

        Button button_camera = (Button)findViewById(R.id.button_camera);
        Button button_delete = (Button)findViewById(R.id.button_delete);
        Button button_collage = (Button)findViewById(R.id.button_collage);
        Button button_edit = (Button)findViewById(R.id.button_edit);
        Button button_share = (Button)findViewById(R.id.button_share);
        View button_mode = findViewById(R.id.button_mode);
        View button_back = findViewById(R.id.button_back);

        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setViewSize(layout_title, ViewGroup.LayoutParams.MATCH_PARENT, titleH);
            this.setViewSize(layout_tool, ViewGroup.LayoutParams.MATCH_PARENT, bottomH);
            int pad = 0;
            button_camera.setText(R.string.home_capture);
            button_delete.setText(R.string.auto_review_bottom_delete);
            button_collage.setText(R.string.home_stitch);
            button_edit.setText(R.string.home_edit);
            button_share.setText(R.string.home_share);

            button_camera.setPadding(button_camera.getPaddingLeft(), pad, button_camera.getPaddingRight(), button_camera.getPaddingBottom());
            button_delete.setPadding(button_delete.getPaddingLeft(), pad, button_delete.getPaddingRight(), button_delete.getPaddingBottom());
            button_collage.setPadding(button_collage.getPaddingLeft(), pad, button_collage.getPaddingRight(), button_collage.getPaddingBottom());
            button_edit.setPadding(button_edit.getPaddingLeft(), pad, button_edit.getPaddingRight(), button_edit.getPaddingBottom());
            button_share.setPadding(button_share.getPaddingLeft(), pad, button_share.getPaddingRight(), button_share.getPaddingBottom());

            this.setViewSize(button_back, backW, backH);
            this.setViewSize(button_mode, backW, backH);
            // The mode button's padding is a quarter of the back height in portrait and a fifth in
            // landscape; with backH 80 that is 20 or 16.
            pad = backH / 4;
            button_mode.setPadding(pad, pad, pad, pad);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setViewSize(layout_title, ViewGroup.LayoutParams.MATCH_PARENT, titleH * 3 / 4);
            this.setViewSize(layout_tool, ViewGroup.LayoutParams.MATCH_PARENT, bottomH * 3 / 4);
            int pad = bottomH / 5;
            button_camera.setText(null);
            button_delete.setText(null);
            button_collage.setText(null);
            button_edit.setText(null);
            button_share.setText(null);

            button_camera.setPadding(button_camera.getPaddingLeft(), pad, button_camera.getPaddingRight(), button_camera.getPaddingBottom());
            button_delete.setPadding(button_delete.getPaddingLeft(), pad, button_delete.getPaddingRight(), button_delete.getPaddingBottom());
            button_collage.setPadding(button_collage.getPaddingLeft(), pad, button_collage.getPaddingRight(), button_collage.getPaddingBottom());
            button_edit.setPadding(button_edit.getPaddingLeft(), pad, button_edit.getPaddingRight(), button_edit.getPaddingBottom());
            button_share.setPadding(button_share.getPaddingLeft(), pad, button_share.getPaddingRight(), button_share.getPaddingBottom());
            this.setViewSize(button_back, backW * 3 / 4, backH * 3 / 4);
            this.setViewSize(button_mode, backW * 3 / 4, backH * 3 / 4);
            pad = backH / 5;
            button_mode.setPadding(pad, pad, pad, pad);
        }
    }

    /**
     * Reads sizes from the bar and back drawables only while the cached values are zero, so later
     * relayouts reuse the first result; a zero size is logged and read again on the next call.
     */
    private void initValue() {
        if (toolBarW * toolBarH == 0) {
            Drawable drawable = this.getResources().getDrawable(R.drawable.title_bg);
            this.toolBarW = drawable.getIntrinsicWidth();
            this.toolBarH = drawable.getIntrinsicHeight();
            if (toolBarW * toolBarH == 0) {
                Log.v(TAG, "toolbar size error");
            }
        }
        if (bottomBarH <= 0) {
            Drawable drawable = this.getResources().getDrawable(R.drawable.bottom_bar_bg);
            this.bottomBarH = drawable.getIntrinsicHeight();
        }
        if (this.backW * this.backH == 0) {
            Drawable drawable = this.getResources().getDrawable(R.drawable.back_normal);
            backW = drawable.getIntrinsicWidth();
            backH = drawable.getIntrinsicHeight();
            if (backW * backH == 0) {
                Log.v(TAG, "back button size error");
            }
        }
    }

    /**
     * Changes only views that already have layout params; a view without them keeps its size.
     */
    private void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    private void setGallery(Gallery gallery) {
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new thread is scheduled only when a thumbnail near the selection is missing;
                // removing the pending message first means fast swiping starts one thread once the
                // selection has held for 100 ms.
                if (checkPosition(position, 2) != -1) {
                    handler.removeMessages(KMessageThreadCreate);
                    handler.sendEmptyMessageDelayed(KMessageThreadCreate, 100);
                }
                updateImageInfo(position, contents.size());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter ids equal positions, so only a click that reports INVALID_ROW_ID toggles
                // the title and tool bars.
                if (id == Gallery.INVALID_ROW_ID) {
                    transformTitleToolVisiable();
                }
            }

        });
    }

    /**
     * Splits the tip string at its %s into two text views: "Tap %s to start" becomes "Tap " and "
     * to start". Without %s the whole tip goes to the first view and the second keeps its layout
     * text.
     */
    private void setNoneText() {
        final TextView none_tip_1 = (TextView)findViewById(R.id.none_tip_1);
        final TextView none_tip_2 = (TextView)findViewById(R.id.none_tip_2);
        String none_tip = this.getResources().getString(R.string.gallery_no_files_tip);
        int index = none_tip.indexOf("%s");
        if (index > -1) {
            none_tip_1.setText(none_tip.substring(0, index));
            none_tip_2.setText(none_tip.substring(index + 2));
        } else {
            none_tip_1.setText(none_tip);
        }
    }

    /**
     * Binds contents to FrameViews, taking views from childs by position when the gallery passes
     * no convertView.
     */
    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return contents.size();
        }

        @Override
        public Object getItem(int position) {
            return contents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions at or beyond the current size return no view.
            if (position >= contents.size()) {
                return null;
            }

            DBContent content = contents.get(position);
            if (null == convertView) {
                if (position < childs.size()) {
                    convertView = childs.get(position);
                } else {
                    convertView = new FrameView(GalleryActivity.this);
                    convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    childs.add((FrameView)convertView);
                }
            }
            FrameView view = (FrameView)convertView;
            view.setPosition(position);
            view.setFrameSize(parent.getWidth(), parent.getHeight());
            if (content.thumb != null) {
                // The selected item shows its full-size bitmap once decoded; every other item
                // shows its thumbnail.
                if (select_position == position && null != bitmap_curr) {
                    view.setImageBitmap(bitmap_curr);
                } else {
                    view.setImageBitmap(content.thumb);
                }
                view.setZoomable(true);
                view.fitParent();

                // Each bind with a thumbnail pushes the full-size load 500 ms later, so during
                // scrolling it runs only after binding stops.
                handler.removeMessages(KMessagePictureLoad);
                handler.sendEmptyMessageDelayed(KMessagePictureLoad, 500);
            } else {
                // Without a thumbnail the placeholder icon is shown centred and cannot be zoomed.
                view.setZoomable(false);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageBitmap(bitmap_icon);
            }
            return convertView;
        }
    }

    /**
     * Shows a 1-based counter: index 0 of 5 gives "1 / 5"; an index not below size leaves the text
     * unchanged.
     */
    private void updateImageInfo(int index, int size) {
        if (index < size) {
            text_count.setText(String.format("%d / %d", index + 1, size));
        }
    }

    /**
     * Scans from position - radius to position + radius, clipped to the list, and returns the
     * first index whose entry lacks a thumbnail, or -1. With position 1, radius 2 and three items,
     * the window -1..3 becomes indexes 0 to 2.
     */
    private int checkPosition(int position, int radius) {
        int start = position - radius;
        int end = position + radius + 1;
        if (start < 0) {
            start = 0;
        }
        if (end > contents.size()) {
            end = contents.size();
        }
        for (int i = start; i < end; i++) {
            DBContent content = contents.get(i);
            if (content != null && content.thumb == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called from the main thread and the loader thread; out-of-range positions are ignored, so
     * the loader can step past either end. An entry that already has a thumbnail is left alone,
     * and its size is read only while width times height is zero.
     */
    private void loadContentThumb(int position) {
        if (position >= 0 && position < contents.size()) {
            DBContent content = contents.get(position);
            if (content != null && content.thumb == null) {
                content.thumb = getThumbBitmap(content.path);
                if (content.width * content.height == 0) {
                    getImageSize(content);
                }
            }
        }
    }

    /**
     * Returns null when the image size cannot be read; KMessagePictureLoad then holds null, the
     * thumbnail stays visible and the next such message tries again.
     */
    private Bitmap getSuitBitmap(String imgPath) {
        Log.v(TAG, "getSuitBitmap imgPath" + imgPath);

        final BitmapHelper.Size size = BitmapHelper.getImageSize(imgPath);
        return (null == size) ? null
                              : BitmapHelper.decodeFile(imgPath,
                                                        maxPixels,
                                                        Bitmap.Config.ARGB_8888);
    }

    /**
     * Falls back to decoding the file when ThumbnailManager has none, passing one eighth of the
     * picture area's width and height rounded up: 1080 x 1920 gives 135 x 240, and 1081 gives
     * (1081 + 7) >> 3 = 136. Files for which nativeGetType reports 1 use RGB_565, all others
     * ARGB_8888.
     */
    private Bitmap getThumbBitmap(String imgPath) {
        Bitmap bitmap = ThumbnailManager.getThumbnailBitmap(imgPath, true);
        if (bitmap == null) {
            int vW = layout_images.getWidth();
            int vH = layout_images.getHeight();
            vW = (vW + 7) >> 3;
            vH = (vH + 7) >> 3;
            int type = EditEngine.nativeGetType(imgPath);
            if (type == 1) {
                bitmap = BitmapHelper.decodeFile(imgPath, vW, vH, Bitmap.Config.RGB_565);
            } else {
                bitmap = BitmapHelper.decodeFile(imgPath, vW, vH, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }

    /**
     * Stores the width and height that BitmapHelper.getImageSize reads from the file; a null entry
     * is ignored.
     */
    private void getImageSize(DBContent content) {
        if (content != null) {
            BitmapHelper.Size size = BitmapHelper.getImageSize(content.path);
            if (size != null) {
                content.width = size.width;
                content.height = size.height;
            } else {
                // An unreadable file moves its entry to dirtyContents, on the UI thread that reads
                // both lists. Removing it from contents shifts every later index down by one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dirtyContents.add(content);
                        contents.remove(content);
                        galleryAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void transformTitleToolVisiable() {
        // The title bar's visibility decides the new state for all three views; INVISIBLE counts
        // as shown, so it toggles to GONE.
        int show = (layout_title.getVisibility() == View.GONE) ? View.VISIBLE
                                                               : View.GONE;
        layout_title.setVisibility(show);
        layout_tool.setVisibility(show);
        button_info.setVisibility(show);
    }

    /**
     * Sets the same visibility on all three views without checking the current state.
     */
    public void setTitleAndToolVisiable(int visiable) {
        layout_title.setVisibility(visiable);
        layout_tool.setVisibility(visiable);
        button_info.setVisibility(visiable);
    }

    /**
     * Generation counter: each new LoadPicture takes the next value and stopThread also bumps it,
     * so only the most recently started loader matches and older ones stop at their next check;
     * volatile lets the loader see bumps made from other threads.
     */
    private volatile int thread_id = 0;

    /**
     * Starts a fresh thread on each call; its constructor invalidates any earlier loader.
     */
    private void startThread(int position, int radius) {
        LoadPicture thread = new LoadPicture(position, radius);
        thread.start();
    }

    // Bumping the id makes any running LoadPicture thread stop at its next check.
    private void stopThread() {
        ++thread_id;
    }

    private class LoadPicture extends Thread {
        /**
         * Value of thread_id taken at construction; the loader keeps working only while the two
         * match.
         */
        private int id = 0;
        private final int position;
        private final int radius;

        public LoadPicture(int position, int radius) {
            this.position = position;
            this.radius = radius;
            this.id = ++thread_id;
        }

        @Override
        public void run() {
            // Loads the selected item first, then steps outward one item at a time, the higher
            // neighbour before the lower: for position 5 and radius 2 the order is 5, 6, 4, 7, 3,
            // and the loop ends once the id no longer matches.
            if (thread_id == this.id) {
                loadContentThumb(position);
            }
            for (int i = 1; i < radius + 1 && thread_id == id; i++) {
                loadContentThumb(position + i);
                loadContentThumb(position - i);
            }
            if (thread_id == this.id) {
                // The refresh is posted only by a loader that is still current, so a cancelled one
                // never rebinds the views.
                handler.sendEmptyMessageDelayed(KMessageContentUpdate, 10);
            }
            // Thumbs outside the kept window are released on the UI thread, and the views are
            // rebound before they can draw a released one. For example, with position 5 and radius
            // 2, items 3..7 stay loaded while 0..2 and 8 to the end are released.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each release step checks the id again, so a newer loader or stopThread halts
                    // the sweep part way.
                    for (int i = 0; i < position - radius && thread_id == id; i++) {
                        contents.get(i).release();
                    }
                    for (int i = position + radius + 1; i < contents.size() && thread_id == id; i++) {
                        contents.get(i).release();
                    }
                    if (thread_id == id) {
                        galleryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}

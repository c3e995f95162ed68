/*
 * Shows a captured picture full screen, with a strip of four rotatable icon buttons laid over it.
 * Holding the picture for 200 ms loads the image at the capture's file path, and releasing it
 * loads the temp-path image instead. A click on an icon, or a short tap on the picture, reports an
 * index to the PreviewListener. Pressing an icon also shows a highlight three times the icon's
 * size around it. createView loads the bitmaps and computes the layout for the current
 * orientation, and hide recycles the bitmaps. onRotationChanged recomputes the icon rectangles,
 * and the paused flag stops touches and delayed messages once hidden.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alletro.CaptureInfo;
import com.ui.RotateView;

import java.io.InputStream;

import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.Logger;

import milero.R;
import milero.activity.CaptureActivity;

public class PreviewLayout extends PanelCaptureModel implements View.OnClickListener, View.OnTouchListener {

    /**
     * One icon for each of the four strip cells. layoutRects divides the strip into 4 cells,
     * matching this length.
     */
    private static final int[] ICON_RES_IDS = {R.drawable.smyc_btn_sz,
            R.drawable.smyc_btn_fx,
            R.drawable.smyc_btn_pz,
            R.drawable.smyc_btn_fx_lsdb,};
    /**
     * Thickness-to-length ratio of the icon strip, applied as side1 = 73 * side2 / 433 in
     * layoutRects.
     */
    private static int BACK_RATIO_NUM = 73;
    private static int BACK_RATIO_DEN = 433;

    private CaptureActivity activity2;
    private CapturePanel controller;
    private Rect backRect;
    private Rect[] iconRects;
    private Rect touchRect;
    private RotateView[] iconViews;
    private RotateView previewView;
    private RotateView zoomView;
    private RotateView previewImageView;
    private Bitmap[] iconBitmaps;
    private Bitmap previewBackground;
    private Bitmap zoomBackground;
    private Bitmap previewBitmap;
    private int rotation;
    private CaptureInfo captureInfo;
    /**
     * True after the delayed message 0 has shown the file image. It blocks the click that ends a
     * long press.
     */
    private boolean longPressed;
    private PreviewListener listener;
    /**
     * Set in hide and cleared in show2. Touches, clicks and delayed loads are ignored while it is
     * set.
     */
    private boolean paused;

    private Bitmap loadBitmap(int id) {
        Bitmap bitmap = null;
        // Returns null if opening or decoding throws; the view then gets a null bitmap.
        try {
            InputStream inputStream = activity2.getResources().openRawResource(id);
            bitmap = BitmapHelper.decodeStream(inputStream, null);
            inputStream.close();
        } catch (Exception e) {

        }
        return bitmap;
    }

    @Override
    protected ViewGroup createView(CaptureActivity activity, int layoutId) {
        this.activity2 = activity;
        this.controller = activity2.getModeController();

        this.iconBitmaps = new Bitmap[ICON_RES_IDS.length];
        this.iconRects = new Rect[ICON_RES_IDS.length];
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            this.iconRects[i] = new Rect();
        }
        this.iconViews = new RotateView[ICON_RES_IDS.length];
        this.backRect = new Rect();
        this.touchRect = new Rect();

        FrameLayout rootView = new FrameLayout(activity);
        rootView.setBackgroundResource(R.drawable.smyc_btn_fx_c_bg);
        previewImageView = new RotateView(activity);

        // In a FrameLayout, children added later draw on top. The picture is lowest, then the
        // strip, the icons, and last the highlight.
        rootView.addView(previewImageView);
        FrameLayout.LayoutParams layoutParams0 = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
        if (layoutParams0 != null) {
            layoutParams0.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams0.height = FrameLayout.LayoutParams.MATCH_PARENT;
            previewImageView.setLayoutParams(layoutParams0);
        }
        previewView = new RotateView(activity);
        ViewGroup container = rootView;
        container.addView(previewView);
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            iconViews[i] = new RotateView(activity);
            ViewGroup viewGroup2 = container;
            viewGroup2.addView(iconViews[i]);
        }
        zoomView = new RotateView(activity);
        container.addView(zoomView);
        zoomView.setVisibility(View.GONE);

        // The picture gets both listeners. onTouch returns false, so the click listener still
        // receives the press.
        previewImageView.setOnTouchListener(this);
        previewImageView.setOnClickListener(this);
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            iconViews[i].setOnClickListener(this);
            iconViews[i].setOnTouchListener(this);
        }
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            if (iconBitmaps[i] == null || iconBitmaps[i].isRecycled()) {
                iconBitmaps[i] = loadBitmap(ICON_RES_IDS[i]);
            }
            iconViews[i].setImageBitmap(iconBitmaps[i]);
        }
        if (previewBackground == null || previewBackground.isRecycled()) {
            previewBackground = loadBitmap(R.drawable.smyc_btn_fx_c);
            previewView.setBackgroundBitmap(previewBackground);
        }
        if (zoomBackground == null || zoomBackground.isRecycled()) {
            zoomBackground = loadBitmap(R.drawable.smyc_btn_fx_xxk);
            zoomView.setBackgroundBitmap(zoomBackground);
        }
        // Remembers the orientation, so that onRotationChanged recomputes the layout only when the
        // orientation actually changes.
        this.rotation = orientationSource.getOrientation();
        layoutRects(this.rotation);
        return rootView;
    }

    @Override
    public void hide() {
        // Set first, so any message or touch already queued finds the panel paused.
        this.paused = true;
        this.controller.setControlsEnabled(true);

        this.handler.removeMessages(0);
        this.handler.removeMessages(1);

        this.previewImageView.setOnTouchListener(null);
        this.previewImageView.setOnClickListener(null);
        // Views are cleared before the bitmaps are recycled, so none of them draws a recycled
        // bitmap.
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            iconViews[i].setImageBitmap(null);
        }
        this.previewView.setBackgroundBitmap(null);
        this.zoomView.setBackgroundBitmap(null);
        this.previewImageView.setImageBitmap(null);
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            BitmapHelper.recycleBitmap(iconBitmaps[i]);
            iconBitmaps[i] = null;
        }
        BitmapHelper.recycleBitmap(previewBackground);
        BitmapHelper.recycleBitmap(zoomBackground);
        BitmapHelper.recycleBitmap(previewBitmap);
        this.previewBackground = null;
        this.zoomBackground = null;
        this.previewBitmap = null;
        super.hide();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Posted 200 ms after a press on the picture. The file image is shown only if the
                // panel is still active and the file exists.
                if (!this.paused && FileUtils.exists2(captureInfo.getFilePath())) {
                    // Rotation that undoes rotationDegrees, 90 giving 270 and 0 giving 0. Until copyDone
                    // it is a fixed 90.
                    int degree = captureInfo.copyDone ? ((360 - captureInfo.rotationDegrees) % 360) : 90;
                    loadPreview(captureInfo.getFilePath(), degree);
                    this.longPressed = true;
                }
                break;
            case 1:
                if (!this.paused && FileUtils.exists2(captureInfo.getTempPath())) {
                    // Same undoing rotation as for the file image: 270 gives 90.
                    int degree = (360 - captureInfo.rotationDegrees) % 360;
                    loadPreview(captureInfo.getTempPath(), degree);
                    // Cleared so that later short taps count as clicks again.
                    this.longPressed = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void show2() {
        super.show2();
        this.paused = false;
        // The mode controller is locked while this panel shows, and hide unlocks it.
        this.controller.setControlsEnabled(false);
    }

    @Override
    public boolean isDismissable() {
        // Dismissing reports index 0 to the listener before saying yes.
        if (this.listener != null) {
            this.listener.onSelect(0, this);
        }
        return true;
    }

    @Override
    public void onPanelShown() {
        // Puts back the picture listeners that hide removed.
        this.previewImageView.setOnTouchListener(this);
        this.previewImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if ( this.paused) {
            return;
        }
        // The click that ends a long press comes before the 200 ms release message, so longPressed
        // is still true and the click is dropped.
        if ( this.longPressed) {
            return;
        }
        this.handler.removeMessages(1);
        this.handler.removeMessages(0);

        // A view that is not an icon, such as the picture, keeps index 0, the same as the first
        // icon.
        int id = 0;
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            if (iconViews[i] == v) {
                id = i;
                break;
            }
        }
        if ( this.listener != null) {
            this.listener.onSelect(id, this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ( this.paused) {
            return false;
        }
        if (v == this.previewImageView) {
            // Action codes are the MotionEvent constants: 0 is DOWN; 1, 3 and 4 are UP, CANCEL and
            // OUTSIDE.
            switch (event.getAction()) {
                case 0:
                    // A press cancels a pending release load and sets up the long-press load. If
                    // the finger lifts within 200 ms, the load is removed before it runs.
                    this.handler.removeMessages(1);
                    if (FileUtils.exists2(captureInfo.getFilePath())) {
                        this.handler.sendEmptyMessageDelayed(0, 200);
                        break;
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    this.handler.removeMessages(0);
                    if (FileUtils.exists2(captureInfo.getTempPath())) {
                        this.handler.sendEmptyMessageDelayed(1, 200);
                        break;
                    }
                    break;
            }
        } else {
            switch (event.getAction()) {
                case 0:
                    for (int i = 0; i < ICON_RES_IDS.length; i++) {
                        if (this.iconViews[i] == v) {
                            this.touchRect.set(this.iconRects[i]);
                            // The highlight is the icon rectangle tripled around its centre. A
                            // 40x40 icon at (10,20,50,60) becomes (-30,-20,90,100).
                            scaleRect(this.touchRect, 3.0f, 3.0f);
                            applyRect(this.zoomView, this.touchRect);
                            this.zoomView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    this.zoomView.setVisibility(View.GONE);
                    break;
            }
        }


        return false;
    }

    private void layoutRects(int degree) {
        int viewHeight;
        int viewWidth;
        // Falls back to the container's measured size when either given dimension is 0.
        if (this.width * this.height == 0) {
            viewWidth = this.container.getWidth();
            viewHeight = this.container.getHeight();
        } else {
            viewWidth = this.width;
            viewHeight = this.height;
        }
        int smallest = Math.min(viewWidth, viewHeight);
        int side2 = smallest * 3 / 4;
        int side1 = (BACK_RATIO_NUM * side2) / BACK_RATIO_DEN;
        // With a shortest side of 1080: side2 = 810, side1 = 73*810/433 = 136, and margin = 90.
        int margin = smallest / 12;
        int backSize;
        int cellSize;
        int iconSize;
        int slot;
        switch (degree) {
            case 0:
                this.backRect.left = 0;
                this.backRect.top = 0;
                this.backRect.right = side2;
                this.backRect.bottom = side1;
                // 0 degrees puts the strip horizontally along the bottom, centred, with its bottom
                // edge a margin above the view's bottom.
                this.backRect.offset((viewWidth - side2) / 2, (viewHeight - margin) - side1);
                cellSize = this.backRect.width() / 4;
                backSize = this.backRect.height();
                iconSize = cellSize / 2;
                for (int i = 0; i < ICON_RES_IDS.length; i++) {
                    // Each icon is half a cell wide, centred in its cell. With an 810x136 strip, a
                    // cell is 202, the icon 101, and icon 0 spans (50,17,151,118) before the
                    // offset.
                    this.iconRects[i].left = (cellSize - iconSize) / 2;
                    this.iconRects[i].right = (cellSize + iconSize) / 2;
                    this.iconRects[i].top = (backSize - iconSize) / 2;
                    this.iconRects[i].bottom = (backSize + iconSize) / 2;
                    this.iconRects[i].offset(this.backRect.left + (i * cellSize), this.backRect.top);
                }
                break;
            case 90:
                this.backRect.left = 0;
                this.backRect.top = 0;
                this.backRect.right = side1;
                this.backRect.bottom = side2;
                // 90 degrees stands the strip upright a margin from the left edge, with icons from
                // top to bottom.
                this.backRect.offset(margin, (viewHeight - side2) / 2);
                backSize = this.backRect.width();
                cellSize = this.backRect.height() / 4;
                iconSize = cellSize / 2;
                for (int i = 0; i < ICON_RES_IDS.length; i++) {
                    this.iconRects[i].left = (backSize - iconSize) / 2;
                    this.iconRects[i].right = (backSize + iconSize) / 2;
                    this.iconRects[i].top = (cellSize - iconSize) / 2;
                    this.iconRects[i].bottom = (cellSize + iconSize) / 2;
                    this.iconRects[i].offset(this.backRect.left, this.backRect.top + (i * cellSize));
                }
                break;
            case 180:
                this.backRect.left = 0;
                this.backRect.top = 0;
                this.backRect.right = side2;
                this.backRect.bottom = side1;
                this.backRect.offset((viewWidth - side2) / 2, margin);
                cellSize = this.backRect.width() / 4;
                backSize = this.backRect.height();
                iconSize = cellSize / 2;
                // 180 puts the strip at the top and fills the cells from right to left, so icon 0
                // takes the last cell.
                slot = ICON_RES_IDS.length - 1;
                for (int i = 0; i < ICON_RES_IDS.length; i++) {
                    this.iconRects[i].left = (cellSize - iconSize) / 2;
                    this.iconRects[i].right = (cellSize + iconSize) / 2;
                    this.iconRects[i].top = (backSize - iconSize) / 2;
                    this.iconRects[i].bottom = (backSize + iconSize) / 2;
                    this.iconRects[i].offset(this.backRect.left + (slot * cellSize), this.backRect.top);
                    slot--;
                }
                break;
            case 270:
                this.backRect.left = 0;
                this.backRect.top = 0;
                this.backRect.right = side1;
                this.backRect.bottom = side2;
                // 270 stands the strip a margin from the right edge and fills the cells from
                // bottom to top.
                this.backRect.offset((viewWidth - margin) - side1, (viewHeight - side2) / 2);
                backSize = this.backRect.width();
                cellSize = this.backRect.height() / 4;
                iconSize = cellSize / 2;
                slot = ICON_RES_IDS.length - 1;
                for (int i = 0; i < ICON_RES_IDS.length; i++) {
                    this.iconRects[i].left = (backSize - iconSize) / 2;
                    this.iconRects[i].right = (backSize + iconSize) / 2;
                    this.iconRects[i].top = (cellSize - iconSize) / 2;
                    this.iconRects[i].bottom = (cellSize + iconSize) / 2;
                    this.iconRects[i].offset(this.backRect.left, this.backRect.top + (slot * cellSize));
                    slot--;
                }
                break;
        }
        // Any other degree leaves the rectangles as they were but still sets the angles.
        this.previewView.setImageAngle(degree);
        applyRect(this.previewView, this.backRect);
        Logger.verbose("PreviewLayout", String.format("backRect = (%d, %d, %d, %d)", new Object[]{Integer.valueOf(this.backRect.left),
                Integer.valueOf(this.backRect.top),
                Integer.valueOf(this.backRect.right),
                Integer.valueOf(this.backRect.bottom)}));
        for (int i = 0; i < ICON_RES_IDS.length; i++) {
            this.iconViews[i].setImageAngle(degree);
            applyRect(this.iconViews[i], this.iconRects[i]);
        }
        this.zoomView.setImageAngle(degree);
    }

    private void loadPreview(String path, int degree) {
        BitmapHelper.ImageSize pictureSize = BitmapHelper.getImageSize(path);
        if (pictureSize == null) {
            return;
        }
        int containerWidth;
        int containerHeight;
        if (this.width <= 0 || this.height <= 0) {
            containerWidth = this.container.getWidth();
            containerHeight = this.container.getHeight();
        } else {
            containerWidth = this.width;
            containerHeight = this.height;
        }
        int pictureWidth;
        int pictureHeight;
        // 90 and 270 swap width and height, so the fit uses the image as it will be shown.
        if (degree == 0 || degree == 180) {
            pictureWidth = pictureSize.width;
            pictureHeight = pictureSize.height;
        } else {
            pictureWidth = pictureSize.height;
            pictureHeight = pictureSize.width;
        }
        int previewWidth;
        int previewHeight;
        // Compares aspect ratios by cross-multiplying. A 3000x4000 picture in a 1080x1920
        // container gives 5760000 > 4320000, so the width fills: previewHeight = 4000*1080/3000 =
        // 1440, and paddingY = (1920-1440)/2 = 240.
        if (pictureWidth * containerHeight < pictureHeight * containerWidth) {
            previewWidth = (pictureWidth * containerHeight) / pictureHeight;
            previewHeight = containerHeight;
        } else {
            previewHeight = (pictureHeight * containerWidth) / pictureWidth;
            previewWidth = containerWidth;
        }
        int paddingX = (containerWidth - previewWidth) / 2;
        int paddingY = (containerHeight - previewHeight) / 2;
        BitmapHelper.recycleBitmap(this.previewBitmap);
        // The limit is width * height * 4 bytes for ARGB_8888. 4L makes the final product a long,
        // and 1080*1440 gives 6220800.
        this.previewBitmap = BitmapHelper.decodeWithMemoryLimit(path, previewWidth * previewHeight * 4L, Bitmap.Config.ARGB_8888);
        this.previewImageView.setImageBitmap(this.previewBitmap);
        this.previewImageView.setImageAngle(degree);
        this.previewImageView.setPadding(paddingX, paddingY, paddingX, paddingY);
    }

    @Override
    public void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
        // Brings negative angles into range, so -90 becomes 270 before the comparison.
        toDegrees = (toDegrees + 360) % 360;
        if (toDegrees != this.rotation) {
            this.rotation = toDegrees;
            layoutRects(this.rotation);
        }
    }

    private void applyRect(View v, Rect r) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Views without layout params are left untouched. Otherwise the view is positioned by its
        // left and top margins from the top-left corner.
        if (layoutParams != null) {
            layoutParams.width = r.width();
            layoutParams.height = r.height();
            layoutParams.leftMargin = r.left;
            layoutParams.topMargin = r.top;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            v.setLayoutParams(layoutParams);
        }
    }

    private void scaleRect(Rect r, float wratio, float hratio) {
        float cx = r.exactCenterX();
        float cy = r.exactCenterY();
        float w = ((float) r.width()) * wratio;
        float h = ((float) r.height()) * hratio;
        // Scales the width and height about the exact centre, then casts each edge to an int,
        // which truncates toward zero.
        r.set((int) (cx - (w / 2.0f)), (int) (cy - (h / 2.0f)), (int) (cx + (w / 2.0f)), (int) (cy + (h / 2.0f)));
    }

    public interface PreviewListener {
        void onSelect(int i, BaseCaptureModel captureModel);
    }

    protected PreviewLayout() {
        // The super constructor receives null references and a zero.
        super(null, null, null, 0);
    }
}

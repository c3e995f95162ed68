/*
 * Shows up to three captured images in one of three layouts: a two-slot grid, a three-slot grid,
 * or a FragmentView3 that gets the raw paths (type 3). setType inflates the layout for the chosen
 * type, so it must run before setBackground, setDeleteImage, showImage and setViewEnable, which
 * look up views in contentView. setBackground decodes the paths into the three slot bitmaps and
 * puts a placeholder in empty slots. setDeleteImage swaps one slot for a copy with a white border,
 * and showImage puts the plain bitmap back. Slot taps go to OnViewItemClickListener, and camera
 * frames reach the fragment view only in type 3 with the front camera.
 */
package com.alletro;

import milero.activity.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.BitmapHelper;
import app.util.SizeUtils;
import com.alletro.gl.FrameRenderer;

import java.util.ArrayList;
import java.util.List;

public class CaptureLayout extends RelativeLayout implements View.OnClickListener, FrameRenderer.FrameListener {

    private Context context;

    /**
     * Mutable copy of one slot bitmap with a white border, shown in place of that slot while it is
     * marked; recycled on every new mark and by showImage.
     */
    private Bitmap highlightBitmap;
    /**
     * Slot currently showing highlightBitmap, or -1 when none; tracked only for types 1 and 2.
     */
    private int highlightIndex = -1;

    private View contentView;
    private LayoutInflater inflater;

    private String firstPath;
    private String secondPath;
    private String thirdPath;

    private Bitmap firstBitmap;
    private Bitmap secondBitmap;
    private Bitmap thirdBitmap;

    /**
     * 1 selects the two-slot layout, 2 the three-slot layout, 3 the FragmentView3 layout; set by
     * setType.
     */
    private int viewType = 1;
    /**
     * Assigned only when setType(3) runs and not cleared by a later switch to type 1 or 2, so the
     * getters and setters that delegate to it keep reaching the last fragment view until release.
     */
    private FragmentView3 fragmentView;

    private FragmentView3.CropListener fragmentItemClickListener;
    private OnViewItemClickListener itemClickListener;

    private CameraCapture cameraCapture;

    /**
     * Decoded once in the constructor and shared by every empty slot; recycled only in release.
     */
    private Bitmap placeholderBitmap;

    /**
     * When true, setBackground leaves most empty slots blank instead of showing the placeholder;
     * see the cases there.
     */
    private boolean previewStartEnd = false;

    /**
     * Horizontal travel in pixels, measured from the down point, that a move may cover before it
     * stops counting as a tap.
     */
    private int swipeThreshold = 30;
    private float touchDownX = 0;
    /**
     * Scratch list used by recycleBitmaps to walk the three slot bitmaps; null after release,
     * which makes recycleBitmaps do nothing.
     */
    private List<Bitmap> bitmapList;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    // Returning true on down is what lets this listener receive the move and up
                    // events that follow.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // A horizontal move beyond the threshold is turned into a new down event
                    if (Math.abs(event.getX() - touchDownX) > swipeThreshold) {
                        event.setAction(MotionEvent.ACTION_DOWN);
                        return false;
                    }
                    return true;

                // A release that never passed the swipe threshold reports slot 0, the same index a
                // click on the first slot reports.
                case MotionEvent.ACTION_UP:
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick2(0);
                    }
                    break;
            }
            return false;
        }
    };

    public CaptureLayout(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        placeholderBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.bg_img);
        // The three adds store the current field values, which are all null here; recycleBitmaps
        // refills the list before using it.
        bitmapList = new ArrayList<>();
        bitmapList.add(firstBitmap);
        bitmapList.add(secondBitmap);
        bitmapList.add(thirdBitmap);
    }

    /**
     * Paths are compared by reference, so an equal string held in a different object still reloads
     * and recycles that slot. A non-empty list must hold at least two entries. With exactly two,
     * the third bitmap and path keep their earlier values: after ["a","b","c"] then ["x","y"],
     * slot 3 still holds "c".
     */
    private void setBitmapList(List<String> paths) {
        // Null or empty input recycles and clears all three slots together with their paths.
        if (paths == null || paths.size() <= 0) {
            BitmapHelper.recycleBitmap(firstBitmap);
            BitmapHelper.recycleBitmap(secondBitmap);
            BitmapHelper.recycleBitmap(thirdBitmap);
            firstPath = null;
            secondPath = null;
            thirdPath = null;
            firstBitmap = null;
            secondBitmap = null;
            thirdBitmap = null;
        } else {

            if (firstPath != paths.get(0)) {
                Bitmap bitmap = loadBitmap(paths.get(0));
                if (bitmap != firstBitmap) {
                    // The old bitmap is recycled before being replaced, so no view may still be
                    // drawing it after this call.
                    BitmapHelper.recycleBitmap(firstBitmap);
                    firstBitmap = bitmap;
                }
                firstPath = paths.get(0);
            }

            if (secondPath != paths.get(1)) {
                Bitmap bitmap = loadBitmap(paths.get(1));
                if (bitmap != secondBitmap) {
                    BitmapHelper.recycleBitmap(secondBitmap);
                    secondBitmap = bitmap;
                }
                secondPath = paths.get(1);
            }

            if (paths.size() > 2) {
                if (thirdPath != paths.get(2)) {
                    Bitmap bitmap = loadBitmap(paths.get(2));
                    if (bitmap != thirdBitmap) {
                        BitmapHelper.recycleBitmap(thirdBitmap);
                        thirdBitmap = bitmap;
                    }
                    thirdPath = paths.get(2);
                }
            }
        }
    }

    /**
     * Falls back to false, and the position getters below to 0, while no fragment view exists.
     */
    public boolean getCameraDirection() {
        if (fragmentView != null) {
            return fragmentView.getCameraDirection();
        }
        return false;
    }

    public int getFragmentLeft() {
        if (fragmentView != null) {
            return fragmentView.getCircleLeft();
        }
        return 0;
    }

    public int getFragmentTop() {
        if (fragmentView != null) {
            return fragmentView.getCircleTop();
        }
        return 0;
    }

    public boolean getPreviewStartEnd() {
        return previewStartEnd;
    }

    /**
     * Both grid layouts map their views to the same indices 0, 1 and 2, so the listener sees slot
     * numbers, not layout-specific ids.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivv1:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(0);
                }
                break;
            case R.id.ivv2:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(1);
                }
                break;
            case R.id.ivv1_3:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(0);
                }
                break;
            case R.id.ivv2_3:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(1);
                }
                break;
            case R.id.ivv3_3:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick2(2);
                }
                break;
        }
    }

    /**
     * 設置背景
     */
    public void setBackground(List<String> paths) {
        // Reloading bitmaps resets the highlight index, so a border drawn earlier is not restored
        // by a later setDeleteImage.
        setBitmapList(paths);
        highlightIndex = -1;
        switch (viewType) {
            case 1:
                ImageView iv1 = (ImageView) contentView.findViewById(R.id.ivv1);
                ImageView iv2 = (ImageView) contentView.findViewById(R.id.ivv2);
                iv1.setImageBitmap(firstBitmap);
                iv2.setImageBitmap(secondBitmap);
                if (firstBitmap == null) {
                    // Android's setOnClickListener also makes a view clickable, so each call to
                    // setBackground sets the clickable state afresh for both cases.
                    iv1.setClickable(false);
                } else {
                    iv1.setOnClickListener(this);
                }
                if (secondBitmap == null) {
                    iv2.setClickable(false);
                } else {
                    iv2.setOnClickListener(this);
                }
                // This step runs whatever previewStartEnd is: with both slots empty, the second
                // view shows the placeholder. With previewStartEnd true and both empty, the first
                // view stays blank and only the second shows the placeholder.
                if (firstBitmap == null) {
                    if (secondBitmap == null) {
                        iv2.setImageBitmap(placeholderBitmap);
                    }
                } else {
                    iv2.setImageBitmap(secondBitmap);
                }
                // With previewStartEnd false, every empty slot ends up with the placeholder,
                // whatever the earlier steps set.
                if (!previewStartEnd) {
                    if (firstBitmap == null) {
                        iv1.setImageBitmap(placeholderBitmap);
                    }
                    if (secondBitmap == null) {
                        iv2.setImageBitmap(placeholderBitmap);
                    }
                }
                break;
            case 2:
                ImageView iv1_3 = (ImageView) contentView.findViewById(R.id.ivv1_3);
                ImageView iv2_3 = (ImageView) contentView.findViewById(R.id.ivv2_3);
                ImageView iv3_3 = (ImageView) contentView.findViewById(R.id.ivv3_3);
                iv1_3.setImageBitmap(firstBitmap);
                iv2_3.setImageBitmap(secondBitmap);
                iv3_3.setImageBitmap(thirdBitmap);
                if (firstBitmap == null) {
                    iv1_3.setClickable(false);
                } else {
                    iv1_3.setOnClickListener(this);
                }
                if (secondBitmap == null) {
                    iv2_3.setClickable(false);
                } else {
                    iv2_3.setOnClickListener(this);
                }
                if (thirdBitmap == null) {
                    iv3_3.setClickable(false);
                } else {
                    iv3_3.setOnClickListener(this);
                }
                // Before the previewStartEnd check, the placeholder appears only in trailing empty
                // slots. If the first is empty, every empty later slot gets it. If the first is
                // present but the second and third are both empty, only the third does. So [a,
                // null, null] with previewStartEnd true shows a, a blank view, then the
                // placeholder.
                if (firstBitmap == null) {
                    if (secondBitmap == null) {
                        iv2_3.setImageBitmap(placeholderBitmap);
                    }
                    if (thirdBitmap == null) {
                        iv3_3.setImageBitmap(placeholderBitmap);
                    }
                } else {
                    if (secondBitmap == null && thirdBitmap == null) {
                        iv3_3.setImageBitmap(placeholderBitmap);
                    }
                }
                if (!previewStartEnd) {
                    if (firstBitmap == null) {
                        iv1_3.setImageBitmap(placeholderBitmap);
                    }
                    if (secondBitmap == null) {
                        iv2_3.setImageBitmap(placeholderBitmap);
                    }
                    if (thirdBitmap == null) {
                        iv3_3.setImageBitmap(placeholderBitmap);
                    }
                }
                break;
            case 3:
                if (fragmentView != null) {
                    // The fragment view gets the raw path list; setBitmapList above has already
                    // decoded the same paths into the slot fields.
                    fragmentView.setImages(paths, previewStartEnd);
                }
                break;
        }
    }

    public void setCameraBtnDirection(boolean direction) {
        if (fragmentView != null) {
            fragmentView.setCameraDirection(direction);
        }
    }

    public void setCameraCapture(CameraCapture cameraCapture) {
        this.cameraCapture = cameraCapture;
    }

    public void setDeleteImage(int index) {
        // Any slot still marked is first given its plain bitmap back, so at most one slot shows a
        // border at a time.
        if (highlightIndex >= 0) {
            showImage(highlightIndex);
        }
        switch (viewType) {
            case 1:
                if (index == 0) {
                    // In type 1 any index other than 0 means the second slot, and in type 2 any
                    // index above 1 means the third. If the slot bitmap is null, no copy is drawn
                    // and the view gets whatever highlightBitmap already holds.
                    drawSelectionBorder(firstBitmap);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv1);
                    iv.setImageBitmap(highlightBitmap);
                } else {
                    drawSelectionBorder(secondBitmap);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv2);
                    iv.setImageBitmap(highlightBitmap);
                }
                highlightIndex = index;
                break;
            case 2:
                if (index == 0) {
                    drawSelectionBorder(firstBitmap);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv1_3);
                    iv.setImageBitmap(highlightBitmap);
                } else if (index == 1) {
                    drawSelectionBorder(secondBitmap);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv2_3);
                    iv.setImageBitmap(highlightBitmap);
                } else {
                    drawSelectionBorder(thirdBitmap);
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv3_3);
                    iv.setImageBitmap(highlightBitmap);
                }
                highlightIndex = index;
                break;
            case 3:
                if (fragmentView != null) {
                    fragmentView.setDeleteImage(index);
                }
                break;
        }
    }

    /**
     * The listener is stored so that a fragment view inflated by a later setType(3) also receives
     * it, which makes the call order of this setter and setType irrelevant.
     */
    public void setOnFragmentItemClickListener(FragmentView3.CropListener fragmentItemClickListener) {
        this.fragmentItemClickListener = fragmentItemClickListener;
        if (fragmentView != null) {
            fragmentView.setOnFragmentItemClickListener(this.fragmentItemClickListener);
        }
    }

    public void setOnViewItemClickListener(OnViewItemClickListener onViewItemClickListener) {
        this.itemClickListener = onViewItemClickListener;
    }

    public void setPreviewStartEnd(boolean previewStartEnd) {
        this.previewStartEnd = previewStartEnd;
    }

    /**
     * Replaces the current content view with a freshly inflated one and drops the highlight state.
     * A type outside 1 to 3 leaves no content view at all, so later calls that read views from
     * contentView fail.
     */
    public void setType(int type) {

        viewType = type;
        highlightIndex = -1;
        removeView(contentView);
        contentView = null;

        switch (viewType) {
            case 1:
                contentView = inflater.inflate(R.layout.fragment_view1, null);
                RelativeLayout.LayoutParams paramsV1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                contentView.setLayoutParams(paramsV1);
                // The frame listener is cleared here so frames stop reaching the fragment view
                // while a grid layout is shown.
                if (cameraCapture != null) {
                    cameraCapture.setRendererListener(null);
                }
                break;
            case 2:
                contentView = inflater.inflate(R.layout.fragment_view2, null);
                RelativeLayout.LayoutParams paramsV2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                contentView.setLayoutParams(paramsV2);
                if (cameraCapture != null) {
                    cameraCapture.setRendererListener(null);
                }
                break;
            case 3:
                contentView = inflater.inflate(R.layout.fragment_view3, null);
                RelativeLayout.LayoutParams paramsF1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                contentView.setLayoutParams(paramsF1);
                fragmentView = (FragmentView3) contentView.findViewById(R.id.fragment_view3);
                if (fragmentView != null) {
                    fragmentView.setOnFragmentItemClickListener(this.fragmentItemClickListener);
                }
                // Frames are wired up only if setCameraCapture ran before this call and the front
                // camera is active; setting the capture object later does not register the
                // listener.
                if (cameraCapture != null) {
                    if (cameraCapture.isFrontCamera()) {
                        cameraCapture.setRendererListener(this);
                    } else {
                        cameraCapture.setRendererListener(null);
                    }
                }
                break;
        }
        if (contentView != null) {
            addView(contentView);
        }
    }

    /**
     * contentView must exist for every type, because the last line dereferences it even in type 3.
     */
    public void setViewEnable(boolean enable) {
        switch (viewType) {
            case 1:
                contentView.findViewById(R.id.ivv1).setEnabled(enable);
                contentView.findViewById(R.id.ivv2).setEnabled(enable);
                break;
            case 2:
                contentView.findViewById(R.id.ivv1_3).setEnabled(enable);
                contentView.findViewById(R.id.ivv2_3).setEnabled(enable);
                contentView.findViewById(R.id.ivv3_3).setEnabled(enable);
                break;
            case 3:
                if (fragmentView != null) {
                    fragmentView.setEnabled(enable);
                }
                break;
        }
        contentView.setEnabled(enable);
    }

    /**
     * After release, bitmapList is null, so recycleBitmaps becomes a no-op, and the placeholder is
     * gone for any later setBackground.
     */
    public void release() {
        cameraCapture = null;

        recycleBitmaps();
        bitmapList = null;

        BitmapHelper.recycleBitmap(highlightBitmap);
        highlightBitmap = null;

        BitmapHelper.recycleBitmap(placeholderBitmap);
        placeholderBitmap = null;

        if (fragmentView != null) {
            fragmentView.release();
            fragmentView = null;
        }
    }

    /**
     * The source is copied as mutable ARGB_8888 because a Canvas can only draw into a mutable
     * bitmap. The previous highlight copy is recycled first.
     */
    private void drawSelectionBorder(Bitmap sourceBitmap) {
        if (sourceBitmap != null) {
            BitmapHelper.recycleBitmap(highlightBitmap);
            highlightBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(highlightBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            // The stroke is centred on the rectangle edges, which lie on the bitmap bounds, so
            // only the inner half lands inside the bitmap: a 10 dp stroke shows as about 5 dp of
            // white border.
            paint.setStrokeWidth(SizeUtils.dpToPx(10));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(highlightBitmap, 0, 0, null);
            canvas.drawRect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), paint);
        }
    }

    /**
     * Always recycles the highlight copy and resets the index, even in type 3 or when index names
     * a slot that was not marked.
     */
    public void showImage(int index) {
        BitmapHelper.recycleBitmap(highlightBitmap);
        highlightBitmap = null;
        highlightIndex = -1;
        switch (viewType) {
            case 1:
                if (index == 0) {
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv1);
                    iv.setImageBitmap(firstBitmap);
                } else {
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv2);
                    iv.setImageBitmap(secondBitmap);
                }
                break;
            case 2:
                if (index == 0) {
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv1_3);
                    iv.setImageBitmap(firstBitmap);
                } else if (index == 1) {
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv2_3);
                    iv.setImageBitmap(secondBitmap);
                } else {
                    ImageView iv = (ImageView) contentView.findViewById(R.id.ivv3_3);
                    iv.setImageBitmap(thirdBitmap);
                }
                break;
            case 3:
                if (fragmentView != null) {
                    fragmentView.restoreImage(index);
                }
                break;
        }
    }

    /**
     * Decodes the file at full size with no downsampling. Returns null for a null path, and
     * BitmapFactory.decodeFile also returns null when the file cannot be decoded.
     */
    public Bitmap loadBitmap(String imgPath) {
        Bitmap addbmp = null;
        if (imgPath != null) {
            addbmp = BitmapFactory.decodeFile(imgPath);
        }
        return addbmp;
    }

    public void recycleBitmaps() {

        if (bitmapList != null) {
            // The list is rebuilt from the current fields because it holds bitmap references taken
            // when they were added, not live links to the fields.
            bitmapList.clear();
            bitmapList.add(firstBitmap);
            bitmapList.add(secondBitmap);
            bitmapList.add(thirdBitmap);
            for (int i = 0; i < bitmapList.size(); i++) {
                Bitmap bitmap = bitmapList.get(i);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            bitmapList.clear();
            firstBitmap = null;
            secondBitmap = null;
            thirdBitmap = null;
            firstPath = null;
            secondPath = null;
            thirdPath = null;
        }
    }

    /**
     * Receives width by height frame pixels from the renderer; it is registered only by setType(3)
     * with the front camera active.
     */
    @Override
    public void onFrame(int[] data, int width, int height) {
        if (fragmentView != null) {
            fragmentView.setEffect(data, width, height);
        }
    }

    /**
     * The int passed is a slot index: 0 to 2 from clicks on the grid views, and 0 from a tap
     * released by the touch listener.
     */
    public interface OnViewItemClickListener {
        void onItemClick2(int type);
    }
}

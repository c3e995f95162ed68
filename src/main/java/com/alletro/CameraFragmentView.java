/*
 * Draws a camera-screen overlay in one of three layouts and shows up to three background images in
 * its slots, using a default image for empty ones. setType inflates the chosen layout and connects
 * or clears the camera's frame callback. setBackground decodes image paths into mB1 to mB3 and
 * fills the slots. setDeleteImage and resetDeleteImage swap a slot between its plain picture and a
 * white-bordered copy. Layout 3 is handed entirely to FragmentView3, which also gets preview
 * frames and the camera direction, and setType must run before any method that reads mRootLayout.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alletro.render.PreviewRenderer;
import com.utils.BitmapHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

public class CameraFragmentView extends RelativeLayout implements View.OnClickListener, PreviewRenderer.FragmentFrameListen {
    private Context mContext;
    private LayoutInflater mInflater;

    private View mRootLayout;

    private OnViewItemClickListener mViewItemClickListener;
    private FragmentView3.OnFragmentItemClickListener mFragmentItemClickListener;
    private CameraCapture mCameraCapture;
    private FragmentView3 mFragmentView3;

    /**
     * Selects the live layout: 1 has two ImageView slots, 2 has three, and 3 hands everything to
     * FragmentView3; any other value leaves mRootLayout null after setType.
     */
    private int mType = 1;
    private Bitmap mDefault; //默认背景
    private String mPath1;  //显示的背景图片_1
    private String mPath2;  //显示的背景图片_2
    private String mPath3;  //显示的背景图片_3

    private Bitmap mB1; //显示的背景图片对应Bitmap_1
    private Bitmap mB2; //显示的背景图片对应Bitmap_2
    private Bitmap mB3; //显示的背景图片对应Bitmap_3

    /**
     * Mutable copy of one slot's bitmap with a white border drawn on it; mStrokePosition holds
     * that slot's index, or -1 when no slot is bordered.
     */
    private Bitmap strokeBitmap;
    private int mStrokePosition = -1;

    /**
     * Filled at construction with the then-current values of mB1 to mB3, which are null; later
     * assignments to those fields do not change the list entries.
     */
    private List<Bitmap> mBackgroundList;
    /**
     * Read by setBackground's fallback logic: when false every empty slot shows mDefault, when
     * true only the slots chosen by the per-layout rules do.
     */
    private boolean mIsPreviewStartEnd = false;

    public CameraFragmentView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Decoded once here and shared by every empty slot; recycled only in release.
        mDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.camera_fragment_background);

        mBackgroundList = new ArrayList<>();
        mBackgroundList.add(mB1);
        mBackgroundList.add(mB2);
        mBackgroundList.add(mB3);
    }

    public void setOnViewItemClickListener(OnViewItemClickListener viewItemClickListener) {
        mViewItemClickListener = viewItemClickListener;
    }

    public void setOnFragmentItemClickListener(FragmentView3.OnFragmentItemClickListener fragmentItemClickListener) {
        mFragmentItemClickListener = fragmentItemClickListener;
        // Either call order works: if layout 3 already exists it gets the listener now, otherwise
        // setType hands it over when it inflates layout 3.
        if (mFragmentView3 != null) {
            mFragmentView3.setOnFragmentItemClickListener(mFragmentItemClickListener);
        }
    }

    public void setViewEnable(boolean isEnable) {
        // Needs setType to have run, since mRootLayout is only created there; for layout 3 only
        // the FragmentView3 itself is toggled, and the root is toggled in every case.
        switch (mType) {
            case 1:
                mRootLayout.findViewById(R.id.fragment_type_1_1).setEnabled(isEnable);
                mRootLayout.findViewById(R.id.fragment_type_1_2).setEnabled(isEnable);
                break;
            case 2:
                mRootLayout.findViewById(R.id.fragment_type_2_1).setEnabled(isEnable);
                mRootLayout.findViewById(R.id.fragment_type_2_2).setEnabled(isEnable);
                mRootLayout.findViewById(R.id.fragment_type_2_3).setEnabled(isEnable);
                break;
            case 3:
                if (mFragmentView3 != null) {
                    mFragmentView3.setEnabled(isEnable);
                }
                break;
        }
        mRootLayout.setEnabled(isEnable);
    }

    public void setCameraCapture(CameraCapture cameraCapture) {
        mCameraCapture = cameraCapture;
    }

    public boolean getCameraDirection() {
        // Reports false when no layout-3 view has been inflated.
        return mFragmentView3 != null ? mFragmentView3.getCameraDirection() : false;
    }

    public void setCameraBtnDirection(boolean isFront) {
        if (mFragmentView3 != null) {
            mFragmentView3.setCameraDirection(isFront);
        }
    }

    public void setPreviewStartEnd(boolean isPreviewStartEnd) {
        mIsPreviewStartEnd = isPreviewStartEnd;
    }

    public boolean getPreviewStartEnd() {
        return mIsPreviewStartEnd;
    }

    public void setBackground(List<String> pathList) {
        // Decodes the new paths first so mB1 to mB3 are current, and clears the border index
        // because every slot image is replaced below.
        setBitmapList(pathList);
        mStrokePosition = -1;
        switch (mType) {
            case 1:
                ImageView v1_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_1);
                ImageView v1_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_2);
                v1_1.setImageBitmap(mB1);
                // setOnClickListener also makes a view clickable, so a slot that later becomes
                // empty keeps its listener but stops taking clicks through setClickable(false).
                if (mB1 == null) {
                    v1_1.setClickable(false);
                } else {
                    v1_1.setOnClickListener(this);
                }
                if (mB2 == null) {
                    v1_2.setClickable(false);
                } else {
                    v1_2.setOnClickListener(this);
                }
                // With the flag true, the second slot shows mDefault only when both images are
                // missing; e.g. mB1 = null and mB2 = null leaves the first slot blank and the
                // second showing the default.
                if (mB1 == null) {
                    if (mB2 == null) {
                        v1_2.setImageBitmap(mDefault);
                    } else {
                        v1_2.setImageBitmap(mB2);
                    }
                } else {
                    v1_2.setImageBitmap(mB2);
                }
                // With the flag false, any missing image is replaced by mDefault, overriding the
                // null set above.
                if (!mIsPreviewStartEnd) {
                    if (mB1 == null) {
                        v1_1.setImageBitmap(mDefault);
                    }
                    if (mB2 == null) {
                        v1_2.setImageBitmap(mDefault);
                    }
                }
                break;
            case 2:
                ImageView v2_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_1);
                ImageView v2_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_2);
                ImageView v2_3 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_3);
                v2_1.setImageBitmap(mB1);
                v2_2.setImageBitmap(mB2);
                v2_3.setImageBitmap(mB3);
                if (mB1 == null) {
                    v2_1.setClickable(false);
                } else {
                    v2_1.setOnClickListener(this);
                }
                if (mB2 == null) {
                    v2_2.setClickable(false);
                } else {
                    v2_2.setOnClickListener(this);
                }
                if (mB3 == null) {
                    v2_3.setClickable(false);
                } else {
                    v2_3.setOnClickListener(this);
                }
                // Fallback with the flag true: if the first image is missing, each missing later
                // slot shows mDefault; if the first exists but both others are missing, only the
                // third shows it. E.g. mB1 set with mB2 and mB3 null leaves slot two blank and
                // slot three on the default.
                if (mB1 == null) {
                    if (mB2 == null) {
                        v2_2.setImageBitmap(mDefault);
                    }
                    if (mB3 == null) {
                        v2_3.setImageBitmap(mDefault);
                    }
                } else {
                    if (mB2 != null || mB3 != null) {
                        // do nothing.
                    } else {
                        v2_3.setImageBitmap(mDefault);
                    }
                }
                if (!mIsPreviewStartEnd) {
                    if (mB1 == null) {
                        v2_1.setImageBitmap(mDefault);
                    }
                    if (mB2 == null) {
                        v2_2.setImageBitmap(mDefault);
                    }
                    if (mB3 == null) {
                        v2_3.setImageBitmap(mDefault);
                    }
                }
                break;
            case 3:
                if (mFragmentView3 != null) {
                    // Layout 3 receives the raw path list rather than the decoded bitmaps,
                    // although mB1 to mB3 were still updated above.
                    mFragmentView3.setImageBitmap(pathList, mIsPreviewStartEnd);
                }
                break;
        }
    }

    public void setDeleteImage(int position) {
        // Layouts 1 and 2 show one bordered slot at a time, so a different previously bordered
        // slot is first restored to its plain bitmap; layout 3 keeps this state inside
        // FragmentView3.
        if (mType != 3 && mStrokePosition >= 0 && mStrokePosition != position) {
            resetDeleteImage(mStrokePosition);
        }
        mStrokePosition = position;
        switch (mType) {
            case 1:
                // Any position other than 0 maps to the second slot here.
                if (position == 0) {
                    addBitmapStroke(mB1);
                    ImageView v1_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_1);
                    v1_1.setImageBitmap(strokeBitmap);
                } else {
                    addBitmapStroke(mB2);
                    ImageView v1_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_2);
                    v1_2.setImageBitmap(strokeBitmap);
                }
                break;
            case 2:
                if (position == 0) {
                    addBitmapStroke(mB1);
                    ImageView v2_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_1);
                    v2_1.setImageBitmap(strokeBitmap);
                } else if (position == 1) {
                    addBitmapStroke(mB2);
                    ImageView v2_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_2);
                    v2_2.setImageBitmap(strokeBitmap);
                } else {
                    addBitmapStroke(mB3);
                    ImageView v2_3 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_3);
                    v2_3.setImageBitmap(strokeBitmap);
                }
                break;
            case 3:
                if (mFragmentView3 != null) {
                    mFragmentView3.setDeleteImage(position);
                }
                break;
        }
    }

    private void addBitmapStroke(Bitmap b) {
        // A null source leaves strokeBitmap as it was.
        if (b != null) {
            BitmapHelper.recycle(strokeBitmap);
            // The copy must be mutable for Canvas to draw on it, and copying leaves the slot's own
            // bitmap unchanged so resetDeleteImage can put it back.
            strokeBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(strokeBitmap);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            // The stroke is centred on the rectangle edge, so about half of the 10 dp width falls
            // outside the bitmap and the visible border is roughly 5 dp thick.
            p.setStrokeWidth(Utils.dpToPixel(10));
            p.setStyle(Paint.Style.STROKE);
            canvas.drawBitmap(strokeBitmap, 0, 0, null);
            canvas.drawRect(0, 0, b.getWidth(), b.getHeight(), p);
        }
    }

    public void resetDeleteImage(int position) {
        // Clears the border state before restoring the plain bitmap at the given position, using
        // the same position mapping as setDeleteImage.
        BitmapHelper.recycle(strokeBitmap);
        mStrokePosition = -1;
        switch (mType) {
            case 1:
                if (position == 0) {
                    ImageView v1_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_1);
                    v1_1.setImageBitmap(mB1);
                } else {
                    ImageView v1_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_1_2);
                    v1_2.setImageBitmap(mB2);
                }
                break;
            case 2:
                if (position == 0) {
                    ImageView v2_1 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_1);
                    v2_1.setImageBitmap(mB1);
                } else if (position == 1) {
                    ImageView v2_2 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_2);
                    v2_2.setImageBitmap(mB2);
                } else {
                    ImageView v2_3 = (ImageView) mRootLayout.findViewById(R.id.fragment_type_2_3);
                    v2_3.setImageBitmap(mB3);
                }
                break;
            case 3:
                if (mFragmentView3 != null) {
                    mFragmentView3.resetDeleteImage(position);
                }
                break;
        }
    }

    private void setBitmapList(List<String> pathList) {
        // A non-empty list needs at least two entries, since the second is read unconditionally; a
        // third is optional.
        if (pathList != null && pathList.size() > 0) {
            // The comparison is by reference, so decoding is skipped only when the identical
            // String object is passed again; equal text in a new String is decoded anew.
            if (mPath1 != pathList.get(0)) {
                Bitmap temp1 = getBitmap(pathList.get(0));
                // The old bitmap is recycled only when the decoded one is a different object, and
                // the path is recorded either way.
                if (temp1 != mB1) {
                    BitmapHelper.recycle(mB1);
                    mB1 = temp1;
                }
                mPath1 = pathList.get(0);
            }
            if (mPath2 != pathList.get(1)) {
                Bitmap temp2 = getBitmap(pathList.get(1));
                if (temp2 != mB2) {
                    BitmapHelper.recycle(mB2);
                    mB2 = temp2;
                }
                mPath2 = pathList.get(1);
            }
            if (pathList.size() > 2) {
                if (mPath3 != pathList.get(2)) {
                    Bitmap temp3 = getBitmap(pathList.get(2));
                    if (temp3 != mB3) {
                        BitmapHelper.recycle(mB3);
                        mB3 = temp3;
                    }
                    mPath3 = pathList.get(2);
                }
            }
        } else {
            // A null or empty list drops all three images and paths, so the next list is decoded
            // from scratch.
            BitmapHelper.recycle(mB1);
            BitmapHelper.recycle(mB2);
            BitmapHelper.recycle(mB3);
            mPath1 = null;
            mPath2 = null;
            mPath3 = null;
            mB1 = null;
            mB2 = null;
            mB3 = null;
        }
    }

    public Bitmap getBitmap(String path) {
        // Decodes at full size; a null path gives null, as does a file BitmapFactory cannot
        // decode.
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    public void setType(int type) {
        mType = type;
        // The previous layout is detached before the new one is inflated, so at most one inflated
        // root is attached at a time.
        removeView(mRootLayout);
        mRootLayout = null;
        switch (type) {
            case 1:
                // Inflated without a parent, so the MATCH_PARENT params set next decide its size
                // once it is added.
                mRootLayout = mInflater.inflate(R.layout.camera_fragment_1, null);
                RelativeLayout.LayoutParams lp_1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRootLayout.setLayoutParams(lp_1);
                if (mCameraCapture != null) {
                    // Layouts 1 and 2 show no preview frames, so the camera's frame callback is
                    // cleared.
                    mCameraCapture.setFragmentFrameListener(null);
                }
                break;
            case 2:
                mRootLayout = mInflater.inflate(R.layout.camera_fragment_2, null);
                RelativeLayout.LayoutParams lp_2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRootLayout.setLayoutParams(lp_2);
                if (mCameraCapture != null) {
                    mCameraCapture.setFragmentFrameListener(null);
                }
                break;
            case 3:
                mRootLayout = mInflater.inflate(R.layout.camera_fragment_3, null);
                RelativeLayout.LayoutParams lp_3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRootLayout.setLayoutParams(lp_3);
                // The listener stored earlier is handed over here, which is why
                // setOnFragmentItemClickListener may be called before setType.
                mFragmentView3 = (FragmentView3) mRootLayout.findViewById(R.id.fragment_type_3);
                if (mFragmentView3 != null) {
                    mFragmentView3.setOnFragmentItemClickListener(mFragmentItemClickListener);
                }
                if (mCameraCapture != null) {
                    // Frames are routed to this view only for the front camera; setCameraCapture
                    // must already have been called, or no listener is set.
                    if (mCameraCapture.isFront()) {
                        mCameraCapture.setFragmentFrameListener(this);
                    } else {
                        mCameraCapture.setFragmentFrameListener(null);
                    }
                }
                break;
        }
        // An unknown type leaves no root attached.
        if (mRootLayout != null) {
            addView(mRootLayout);
        }
    }

    public int getFragmentLeft() {
        // This and getFragmentTop return 0 when no layout-3 view exists, otherwise FragmentView3's
        // circle position.
        return mFragmentView3 != null ? mFragmentView3.getCircleLeft() : 0;
    }

    public int getFragmentTop() {
        return mFragmentView3 != null ? mFragmentView3.getCircleTop() : 0;
    }

    public void clearBackgroundList() {
        // Recycles each non-null entry directly, then empties the list, so calling it again finds
        // nothing to recycle.
        if (mBackgroundList != null) {
            Bitmap temp;
            for (int i = 0; i < mBackgroundList.size(); i++) {
                temp = mBackgroundList.get(i);
                if (temp != null) {
                    temp.recycle();
                }
            }
            mBackgroundList.clear();
        }
    }

    public void release() {
        // Frees the bitmaps held in mBackgroundList, strokeBitmap and mDefault and releases
        // FragmentView3; afterwards mDefault and mBackgroundList are null.
        mCameraCapture = null;
        clearBackgroundList();
        mBackgroundList = null;
        BitmapHelper.recycle(strokeBitmap);
        strokeBitmap = null;
        BitmapHelper.recycle(mDefault);
        mDefault = null;
        if (mFragmentView3 != null) {
            mFragmentView3.release();
            mFragmentView3 = null;
        }
    }

    /**
     * Horizontal slop in pixels, compared with the absolute X offset from the last down event,
     * which is stored in x.
     */
    private int distance = 30;
    private float x = 0;
    // Consumes down and small moves; a horizontal drag beyond distance is turned back into a down event
    OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            switch (event.getAction()) {
                // Lifting the finger reports position 0 and returns false, so the view's own touch
                // handling also sees the event.
                case MotionEvent.ACTION_UP:
                    if (mViewItemClickListener != null) {
                        mViewItemClickListener.onItemClick(0);
                    }
                    result = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - x) > distance) {
                        // Rewriting the action makes the view's own handling see this event as a
                        // fresh press; e.g. a down at x = 100 and a move to x = 140 differ by 40,
                        // which exceeds 30, so the move is converted.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        result = false;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    @Override
    public void onClick(View v) {
        // Both slot layouts use the same numbering, from 0 for the first slot to 2 for the third;
        // clicks on other ids are ignored.
        switch (v.getId()) {
            case R.id.fragment_type_1_1:
                if (mViewItemClickListener != null) {
                    mViewItemClickListener.onItemClick(0);
                }
                break;
            case R.id.fragment_type_1_2:
                if (mViewItemClickListener != null) {
                    mViewItemClickListener.onItemClick(1);
                }
                break;
            case R.id.fragment_type_2_1:
                if (mViewItemClickListener != null) {
                    mViewItemClickListener.onItemClick(0);
                }
                break;
            case R.id.fragment_type_2_2:
                if (mViewItemClickListener != null) {
                    mViewItemClickListener.onItemClick(1);
                }
                break;
            case R.id.fragment_type_2_3:
                if (mViewItemClickListener != null) {
                    mViewItemClickListener.onItemClick(2);
                }
                break;
        }
    }

    @Override
    public void onFragmentFrameCallback(int[] frame, int w, int h) {
        // setType registers this view as the frame listener only for layout 3 with the front
        // camera; frames pass straight to FragmentView3 with their width and height.
        if (mFragmentView3 != null) {
            mFragmentView3.setFragmentFrame(frame, w, h);
        }
    }

    /**
     * Receives slot positions 0 to 2 from onClick, and 0 from the touch listener's up event.
     */
    public interface OnViewItemClickListener {
        public void onItemClick(int position);
    }
}

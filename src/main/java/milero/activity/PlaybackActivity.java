/*
 * Shows one image from the file path passed in the intent and lets the user drag it, double-tap to
 * switch between fit and fill sizing, and share it. The image is positioned only through
 * FrameLayout margins: moveImage shifts the current center, fitImage resizes around the root
 * layout's center, and both go through layoutImage. Touches on the four wired views are forwarded
 * to onTouchEvent, which drags by raw-coordinate deltas and, on release, sets needsRecenter and
 * posts message 1401 to a PlaybackHandler. recenterImage clears that flag once no shift is left,
 * and onCreate and onConfigurationChanged post message 1400 to the same handler.
 */
package milero.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.FileUtils;
import com.utils.MenuHelper;
import com.utils.SharedPrefsUtil;
import milero.activity.share.ShareActivity;
import milero.upload.share.ShareHelper;

public class PlaybackActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	private MenuHelper optionsMenu;
	FrameLayout rootLayout;
	private ImageView imageView;
	private Handler handler;
	/**
	 * Read from the "image_path" intent extra and handed unchanged to the sharing paths.
	 */
	private String imagePath;
	private Bitmap bitmap;
	/**
	 * Last raw pointer position, moved forward after each applied drag step.
	 */
	private float touchDownX;
	private float touchDownY;

	/**
	 * Toggled between 0 and 1 by double taps and passed to fitImage.
	 */
	int fitMode = 0;
	/**
	 * Time of the first tap of a possible double tap.
	 */
	private long lastClickTime = 0;
	
    /** Moves the image halfway back when it has been dragged out of the root layout. */
    final void recenterImage() {
        final int viewWidth = rootLayout.getWidth();
        final int viewHeight = rootLayout.getHeight();
        final int left = imageView.getLeft();
        final int right = imageView.getRight();
        final int top = imageView.getTop();
        final int bottom = imageView.getBottom();
        int dx = 0;
        // The image is shifted right and overflows the right edge, so both candidates are negative
        // and max picks the smaller shift, halved: with root width 100, left 20 and right 140,
        // max(-20, -40) / 2 = -10 moves it 10 pixels left.
        if (left > 0 && right > viewWidth) {
            dx = Math.max(-left, viewWidth - right) / 2;
        } else if (right < viewWidth && left < 0) {
            dx = Math.min(-left, viewWidth - right) / 2;
        }
        int dy = 0;
        // The same two rules applied vertically.
        if (top > 0 && bottom > viewHeight) {
            dy = Math.max(-top, viewHeight - bottom) / 2;
        } else if (bottom < viewHeight && top < 0) {
            dy = Math.min(-top, viewHeight - bottom) / 2;
        }
        // Integer halving turns a one-pixel offset into 0 (-1 / 2 == 0), so repeated calls stop
        // there; an image overflowing both edges, or inside both, also gets 0.
        if (dx == 0 && dy == 0) {
            needsRecenter = false;
        } else {
            moveImage(dx, dy);
        }
    }
    /**
     * Set on ACTION_UP; cleared on ACTION_DOWN, on a double tap, and when recenterImage finds
     * nothing left to shift.
     */
    boolean needsRecenter = false;
    
    private void moveImage(int dx, int dy) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // The size is kept and only the center moves by dx, dy.
        final int centerX = (imageView.getLeft() + imageView.getRight()) / 2 + dx;
        final int centerY = (imageView.getTop() + imageView.getBottom()) / 2 + dy ;
        layoutImage(centerX, centerY, width, height);
    }
    
    /**
     * Positions by margins from the root's top-left corner, so a center off-screen gives negative
     * margins; right and bottom margins make margin + size + margin equal the root size. Without
     * layout params the call does nothing.
     */
    private void layoutImage(final int centerX, final int centerY, final int width, final int height) {
        int viewWidth = rootLayout.getWidth();
        int viewHeight = rootLayout.getHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        if(lp==null)return;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = centerX - width / 2;
        lp.rightMargin = viewWidth - lp.leftMargin - width;
        lp.topMargin = centerY - height / 2;
        lp.bottomMargin = viewHeight - lp.topMargin - height;
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);
    }
    
    /** Mode 0 fits the image inside the root layout, mode 1 fills it. */
    final void fitImage(int mode) {
        final int viewWidth = rootLayout.getWidth();
        final int viewHeight = rootLayout.getHeight();
        int imageWidth = imageView.getWidth();
        int imageHeight = imageView.getHeight();
        int newWidth;
        int newHeight;
        if(mode == 0){
            // Compares aspect ratios by cross-multiplying: true when the image is relatively wider
            // than the root, so width limits it; root 1000x2000 and image 400x300 give 300000 <
            // 800000, hence 1000x750.
            if (viewWidth * imageHeight < viewHeight * imageWidth) {
                newWidth = viewWidth;
                newHeight = viewWidth * imageHeight / imageWidth;
            } else {
                newHeight = viewHeight;
                newWidth = viewHeight * imageWidth / imageHeight;
            }
        }else if(mode == 1){
            // Same test with the opposite choice so the image covers the root: that 400x300 image
            // becomes 2666x2000.
            if (viewWidth * imageHeight < viewHeight * imageWidth) {
                
                newWidth = viewHeight * imageWidth / imageHeight;
                newHeight = viewHeight;
            } else {
               
                newWidth = viewWidth;
                newHeight = newWidth*imageHeight/imageWidth;
            }
        }else{
            // Any other mode keeps the current size and only recenters.
            newWidth = imageWidth;
            newHeight = imageHeight;
        }
        layoutImage(viewWidth / 2, viewHeight / 2, newWidth, newHeight);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_share:
			// 是否开启一键分享
			boolean swit = SharedPrefsUtil.getBoolean("oneshot_share_swit", false);

			if (swit) {// 一键分享
				ShareHelper.share(imagePath, this);
			} else {
				// Otherwise the path goes to ShareActivity and this screen closes.
				Intent intent = new Intent(this, ShareActivity.class);
				intent.putExtra("image_path", imagePath);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.view_image:
			// A tap within 300 ms of the stored one is a double tap and leaves the stored time
			// unchanged: taps at 1000 and 1200 ms toggle, while a tap at 1400 ms becomes the new
			// first tap.
			long currentTime = System.currentTimeMillis();
			if (currentTime < lastClickTime + 300) {
				// onCreate shows the bitmap at its own size, so the first double tap switches to
				// mode 1, the fill.
				fitMode++;
				if (fitMode > 1) {
					fitMode = 0;
				}
				needsRecenter = false;
				fitImage(fitMode);
			}else{
				lastClickTime = currentTime;
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Posts message 1400 one second after the change.
		handler.sendEmptyMessageDelayed(1400,1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		imageView = (ImageView) findViewById(R.id.view_image);
		View backBtn = findViewById(R.id.button_back);
		View shareBtn = findViewById(R.id.button_share);
		rootLayout.setOnClickListener(this);
		imageView.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		rootLayout.setOnTouchListener(this);
		imageView.setOnTouchListener(this);
		backBtn.setOnTouchListener(this);
		shareBtn.setOnTouchListener(this);
		imageView.setOnLongClickListener(this);
		// This placeholder stays if the file is missing or cannot be decoded.
		imageView.setImageResource(R.drawable.icon);
		imagePath = getIntent().getStringExtra("image_path");
		if (FileUtils.exists(imagePath)) {
			bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
                // Centered at (0,0): a 200x100 bitmap gets margins -100 and -50, leaving only its
                // bottom-right quarter inside the root.
                layoutImage(0,0,bitmap.getWidth(),bitmap.getHeight());
				
			}
		}
		handler = new PlaybackHandler(this);
		handler.sendEmptyMessageDelayed(1400, 100);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		optionsMenu = new MenuHelper(this);
		optionsMenu.createMenu(menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		 if (bitmap != null) {
             // Frees the pixel memory before the activity goes away; nothing may draw this bitmap
             // afterwards.
             bitmap.recycle();
             bitmap = null;
         }
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View v) {

		switch (v.getId()) {

		}

		// The long press is not marked as handled.
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// Uses optionsMenu, so onCreateOptionsMenu must have run first.
		return optionsMenu.showMenu(featureId, menu, findViewById(R.id.layout_root));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the share button reacts here, swapping its background; every path ends in
		// onTouchEvent, so a drag starting on any wired view moves the image.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.button_share:
				v.setBackgroundResource(R.drawable.puzzle_share_touch);
				return onTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			switch (v.getId()) {
			case R.id.button_share:
				v.setBackgroundResource(R.drawable.puzzle_share_normal);
				return onTouchEvent(event);
			}
			break;
		}
		// onTouchEvent returns false, so each view still runs its own click handling.
		return onTouchEvent(event);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen coordinates, so the delta does not change as the image moves under the
		// finger.
		float x = event.getRawX();
		float y = event.getRawY();
		try {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				needsRecenter = false;
				touchDownX = x;
				touchDownY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				int dx = (int) (x - touchDownX);
				int dy = (int) (y - touchDownY);
				// The int cast truncates, so a move under one pixel is 0 and the anchor is kept;
				// slow moves add up until a whole pixel is reached.
				if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
					return false;
				}
				moveImage(dx, dy);
				// The anchor advances so the next move applies only its new increment.
				touchDownX = x;
				touchDownY = y;
				break;
			case MotionEvent.ACTION_UP:
				needsRecenter = true;
				handler.sendEmptyMessage(1401);

				break;
			}

		} catch (Exception e) {
			// Errors are printed and swallowed; the method always returns false.
			e.printStackTrace();
		}
		return false;
	}
}

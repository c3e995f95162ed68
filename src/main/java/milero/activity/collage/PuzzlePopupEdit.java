/*
 * Shows a fan of round edit buttons over a collage cell and reports which one was tapped.
 * setTouchView stacks all six buttons on one touch point derived from the cell's margins. show
 * then pushes five of them out along a quarter circle, choosing the quadrant so the fan opens
 * toward the middle of the parent, and startShowAnim slides them out from that point.
 * startDismissAnim pulls them back and, once the last one ends, notifies the listener through a
 * main-looper handler. Call order: setParentView, setEditListener and the dismiss flags, then
 * setTouchView, then show; taps arrive as action codes through OnEditListener.
 */
package milero.activity.collage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.utils.Utils;

import milero.activity.R;

public class PuzzlePopupEdit extends FrameLayout {

	/**
	 * Quadrant codes returned by getPlace for where the touch point sits; the fan opens toward the
	 * opposite side.
	 */
	private static final int PLACE_IN_LEFT_TOP = 0;
	private static final int PLACE_IN_RIGHT_TOP = 1;
	private static final int PLACE_IN_LEFT_BOTTOM = 2;
	private static final int PLACE_IN_RIGHT_BOTTOM = 3;

	private OnEditListener editListener;
	private ImageView delete;
	private ImageView repick;
	private ImageView rotate;
	private ImageView turn, turnV;
	private ImageView add;
	/**
	 * Touch point in this layout's coordinates: every button starts here, and both the spread and
	 * the two animations measure from it.
	 */
	private int marginLeft;
	private int marginTop;
	/**
	 * Vertical scroll of the content, subtracted in getPlace so the quadrant test uses the
	 * on-screen position rather than the content offset.
	 */
	private int scrollY;
	/**
	 * Fan radius and button side in dp; show and addView multiply them in place by the pixel
	 * density.
	 */
	private int radius = 80;
	private int width = 40;
	private View parentView;
	/**
	 * Visible area size; when both are set, getPlace uses them to cap the parent's size.
	 */
	private int showWidth;
	private int showHeight;
	private boolean showRotate = true;
	private boolean showDelete = true;
	/**
	 * Set on a tap and cleared 400 ms later by clickHandler, so a second tap on any button within
	 * that window is dropped.
	 */
	private boolean clicked ;
	// Clears the click lock so buttons can be tapped again
	private Handler clickHandler = new Handler(new Handler.Callback() { 
		@Override
		public boolean handleMessage(Message msg) {
			clicked = false;
			return true;
		}
	});
	private Context context;
	private Handler handler;
	public PuzzlePopupEdit(Context context) {
		super(context);

		// Runs endAnimation on the main thread; startDismissAnim sends it 50 ms after the last
		// button finishes, and editListener must be set by then because it is called directly
		// here.
		handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				editListener.endAnimation();
				super.handleMessage(msg);
			}
		};
		this.context = context;
	}

	/**
	 * Sizes of zero leave getPlace using the parent's full size.
	 */
	public PuzzlePopupEdit(Context context, int showWidth, int showHeight, int scollY) {
		this(context);
		this.showWidth = showWidth;
		this.showHeight = showHeight;
		this.scrollY = scollY;
	}
	
	/**
	 * Anchors the popup on the cell's top-left margin plus the given offsets and builds the
	 * buttons there; this must run before show or either animation, which read the buttons it
	 * creates. Example: cell margins (100, 250) with addX and addY of 20 give a touch point of
	 * (120, 270).
	 */
	public void setTouchView(CollageCellBase view, float addX, float addY) {
		// The cast needs the cell to carry FrameLayout.LayoutParams or a subclass; any other
		// params type throws ClassCastException.
		LayoutParams params = (LayoutParams) view.getLayoutParams();
		marginLeft = (int) (params.leftMargin + addX);
		marginTop = (int) (params.topMargin + addY);
		addView();
	}

	public void setParentView(View view) {
		parentView = view;
	}

	public void setEditListener(OnEditListener editListener) {
		this.editListener = editListener;
	}

	/**
	 * Takes effect only if called before show, which reads the flag to choose the layout;
	 * startDismissAnim reads showDelete as well.
	 */
	public void dismissDelete(boolean dismiss) {
		showDelete = !dismiss;
	}

	public void dismissRotate(boolean dismiss) {
		showRotate = !dismiss;
	}

	public void show() {
		// Scales the dp radius to pixels; for example, 80 at a density of 2.0 becomes 160.
		radius *= Utils.getPixelDensity();

		// Default layout with both delete and rotate shown: offsets from the touch point on a
		// quarter circle, delete at (radius, 0), repick at 30 degrees and rotate at 60 degrees
		// from horizontal. With radius 160, repick lands about (138, 80) and rotate about (80,
		// 138).
		int deleteLeftMarginKind = radius, repickLeftMarginKind = (int) (radius * Math.cos(Math.PI/6)), rotateLeftMarginKind = (int) (radius * Math.sin(Math.PI/6)), turnLeftMarginKind = 0, turnVLeftMarginKind = 0;
		int deleteTopMarginKond = 0, repickTopMarginKond = (int) (radius * Math.sin(Math.PI/6)), rotateTopMarginKond = (int) (radius * Math
				.cos(Math.PI/6)), turnTopMarginKond = radius, turnVTopMarginKond = radius;

		// With rotate shown but delete hidden, delete and repick share (radius,0), rotate takes
		// the 30° slot, turn the 60° slot and turnV sits at (0,radius).
		if (showRotate) {
			if (!showDelete) {
				deleteLeftMarginKind = radius;
				repickLeftMarginKind =  radius;
				rotateLeftMarginKind =  (int) (radius * Math.cos(Math.PI / 6));
				turnLeftMarginKind = (int) (radius * Math.sin(Math.PI / 6));
				turnVLeftMarginKind = 0;

				deleteTopMarginKond = 0;
				repickTopMarginKond = 0;
				rotateTopMarginKond = (int) (radius * Math.sin(Math.PI / 6));
				turnTopMarginKond = (int) (radius * Math.cos(Math.PI / 6));
				turnVTopMarginKond = radius;

			}
		} else {
			// Without rotate, rotate keeps a zero offset and so stays at the touch point under
			// add, which was added last and is drawn on top; delete, repick, turn and turnV take
			// 0, 30, 60 and 90 degrees.
			if (showDelete) {
				deleteLeftMarginKind = radius;
				repickLeftMarginKind = (int) (radius * Math.cos(Math.PI/6));
				rotateLeftMarginKind = 0;
				turnLeftMarginKind = (int) (radius * Math.sin(Math.PI/6));
				turnVLeftMarginKind = 0;

				deleteTopMarginKond = (int) 0;
				repickTopMarginKond = (int) (radius * Math.sin(Math.PI/6));
				rotateTopMarginKond = 0;
				turnTopMarginKond = (int) (radius * Math.cos(Math.PI/6));
				turnVTopMarginKond = radius;
			} else {
				// With neither shown, repick goes straight down, turnV straight across and turn at
				// 45 degrees; delete, which startShowAnim hides, and rotate stay at the touch
				// point.
				deleteLeftMarginKind = 0;
				repickLeftMarginKind = 0;
				rotateLeftMarginKind =  0;
				turnLeftMarginKind = (int) (radius * Math.sin(Math.PI / 4));
				turnVLeftMarginKind = radius;

				deleteTopMarginKond = 0;
				repickTopMarginKond = radius;
				rotateTopMarginKond = 0;
				turnTopMarginKond = (int) (radius * Math.sin(Math.PI / 4));
				turnVTopMarginKond = 0;

			}
		}

		// The quadrant sets the sign of each offset so the fan opens away from the nearest edges:
		// left quadrants add x and right ones subtract it; top quadrants add y and bottom ones
		// subtract it.
		int place = getPlace();

		// These are the params addView created, so the offsets are added to the touch point in
		// place; setLayoutParams below then requests a new layout.
		LayoutParams deleteParams = (LayoutParams) delete.getLayoutParams();
		LayoutParams repickParams = (LayoutParams) repick.getLayoutParams();
		LayoutParams rotateParams = (LayoutParams) rotate.getLayoutParams();
		LayoutParams turnParams = (LayoutParams) turn.getLayoutParams();
		LayoutParams turnVParams = (LayoutParams) turnV.getLayoutParams();

		switch (place) {
		case PLACE_IN_LEFT_TOP:
			deleteParams.leftMargin += deleteLeftMarginKind;
			repickParams.leftMargin += repickLeftMarginKind;
			rotateParams.leftMargin += rotateLeftMarginKind;
			turnParams.leftMargin += turnLeftMarginKind;
			turnVParams.leftMargin += turnVLeftMarginKind;

			deleteParams.topMargin += deleteTopMarginKond;
			repickParams.topMargin += repickTopMarginKond;
			rotateParams.topMargin += rotateTopMarginKond;
			turnParams.topMargin += turnTopMarginKond;
			turnVParams.topMargin += turnVTopMarginKond;
			break;
		case PLACE_IN_RIGHT_TOP:
			deleteParams.leftMargin -= deleteLeftMarginKind;
			repickParams.leftMargin -= repickLeftMarginKind;
			rotateParams.leftMargin -= rotateLeftMarginKind;
			turnParams.leftMargin -= turnLeftMarginKind;
			turnVParams.leftMargin -= turnVLeftMarginKind;

			deleteParams.topMargin += deleteTopMarginKond;
			repickParams.topMargin += repickTopMarginKond;
			rotateParams.topMargin += rotateTopMarginKond;
			turnParams.topMargin += turnTopMarginKond;
			turnVParams.topMargin += turnVTopMarginKond;
			break;
		case PLACE_IN_LEFT_BOTTOM:
			deleteParams.leftMargin += deleteLeftMarginKind;
			repickParams.leftMargin += repickLeftMarginKind;
			rotateParams.leftMargin += rotateLeftMarginKind;
			turnParams.leftMargin += turnLeftMarginKind;
			turnVParams.leftMargin += turnVLeftMarginKind;

			deleteParams.topMargin += deleteTopMarginKond;
			repickParams.topMargin -= repickTopMarginKond;
			rotateParams.topMargin -= rotateTopMarginKond;
			turnParams.topMargin -= turnTopMarginKond;
			turnVParams.topMargin -= turnVTopMarginKond;
			break;
		case PLACE_IN_RIGHT_BOTTOM:
			deleteParams.leftMargin -= deleteLeftMarginKind;
			repickParams.leftMargin -= repickLeftMarginKind;
			rotateParams.leftMargin -= rotateLeftMarginKind;
			turnParams.leftMargin -= turnLeftMarginKind;
			turnVParams.leftMargin -= turnVLeftMarginKind;

			// Delete's vertical offset is zero in every branch above, so adding it here rather
			// than subtracting changes nothing.
			deleteParams.topMargin += deleteTopMarginKond;
			repickParams.topMargin -= repickTopMarginKond;
			rotateParams.topMargin -= rotateTopMarginKond;
			turnParams.topMargin -= turnTopMarginKond;
			turnVParams.topMargin -= turnVTopMarginKond;
			break;
		}
		delete.setLayoutParams(deleteParams);
		repick.setLayoutParams(repickParams);
		rotate.setLayoutParams(rotateParams);
		turn.setLayoutParams(turnParams);
		turnV.setLayoutParams(turnVParams);

		// The final positions are already set, so the animation only has to supply the offset back
		// to the touch point.
		startShowAnim(300);
	}

	/**
	 * Slides each button from the touch point to its laid-out spot. TranslateAnimation deltas are
	 * relative to where the view is laid out, so starting at marginLeft minus the final leftMargin
	 * puts the button on the touch point; for example, delete at marginLeft + 160 starts at -160
	 * and ends at 0. Start offsets of 0, 30, 60 and 120 ms stagger the buttons, with turn and
	 * turnV leaving together, and OvershootInterpolator carries each past its spot before it
	 * settles back.
	 */
	public void startShowAnim(long duration) {
		LayoutParams deleteParams = (LayoutParams) delete.getLayoutParams();
		LayoutParams repickParams = (LayoutParams) repick.getLayoutParams();
		LayoutParams rotateParams = (LayoutParams) rotate.getLayoutParams();
		LayoutParams turnParams = (LayoutParams) turn.getLayoutParams();
		LayoutParams turnVParams = (LayoutParams) turnV.getLayoutParams();

		Animation addAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_90);
		add.startAnimation(addAnim);

		int delay = 0;

		if (showDelete) {
			Animation deleteTranAnim = getTranslateAnim(marginLeft - deleteParams.leftMargin, 0,
					marginTop - deleteParams.topMargin, 0, duration, new OvershootInterpolator());
			Animation deleteRotateAnim = getRotateAnim(180, duration);

			// false lets the rotation and the translation each keep their own interpolator instead
			// of one shared by the set.
			AnimationSet deleteAnimSet = new AnimationSet(false);
			deleteAnimSet.addAnimation(deleteRotateAnim);
			deleteAnimSet.addAnimation(deleteTranAnim);
			deleteAnimSet.setStartOffset(delay);
			delete.startAnimation(deleteAnimSet);
		} else {
			// A hidden delete gets no animation; it is taken out of layout instead.
			delete.setVisibility(View.GONE);
		}

		{
			Animation repickTranAnim = getTranslateAnim(marginLeft - repickParams.leftMargin, 0, marginTop
					- repickParams.topMargin, 0, duration, new OvershootInterpolator());
			Animation repickRotateAnim = getRotateAnim(180, duration);

			AnimationSet repickAnimSet = new AnimationSet(false);
			repickAnimSet.addAnimation(repickRotateAnim);
			repickAnimSet.addAnimation(repickTranAnim);
			repickAnimSet.setStartOffset(30 + delay);
			repick.startAnimation(repickAnimSet);
		}

		{
			Animation rotateTranAnim = getTranslateAnim(marginLeft - rotateParams.leftMargin, 0, marginTop
					- rotateParams.topMargin, 0, duration, new OvershootInterpolator());
			Animation rotateRotateAnim = getRotateAnim(180, duration);

			AnimationSet rotateAnimSet = new AnimationSet(false);
			rotateAnimSet.addAnimation(rotateRotateAnim);
			rotateAnimSet.addAnimation(rotateTranAnim);
			rotateAnimSet.setStartOffset(60 + delay);
			rotate.startAnimation(rotateAnimSet);
		}

		{
			Animation turnTranAnim = getTranslateAnim(marginLeft - turnParams.leftMargin, 0, marginTop
					- turnParams.topMargin, 0, duration, new OvershootInterpolator());
			Animation turnRotateAnim = getRotateAnim(90, duration);

			AnimationSet turnAnimSet = new AnimationSet(false);
			turnAnimSet.addAnimation(turnRotateAnim);
			turnAnimSet.addAnimation(turnTranAnim);
			turnAnimSet.setStartOffset(120 + delay);
			turn.startAnimation(turnAnimSet);
		}

		{
			Animation turnVTranAnim = getTranslateAnim(marginLeft - turnVParams.leftMargin, 0, marginTop
					- turnVParams.topMargin, 0, duration, new OvershootInterpolator());
			Animation turnVRotateAnim = getRotateAnim(90, duration);

			AnimationSet turnVAnimSet = new AnimationSet(false);
			turnVAnimSet.addAnimation(turnVRotateAnim);
			turnVAnimSet.addAnimation(turnVTranAnim);
			turnVAnimSet.setStartOffset(120 + delay);
			turnV.startAnimation(turnVAnimSet);
		}

	}

	/**
	 * Reverses startShowAnim: each button slides from its spot back to the touch point with
	 * AnticipateInterpolator, which first pulls slightly outward, while spinning to rest. Offsets
	 * of 0, 30, 60, 120 and 180 ms make turnV finish last, so its end listener is where the
	 * dismiss is reported. With a duration of 300, the report comes about 180 + 300 + 50 = 530 ms
	 * after the call.
	 */
	public void startDismissAnim(long duration) {
		LayoutParams deleteParams = (LayoutParams) delete.getLayoutParams();
		LayoutParams repickParams = (LayoutParams) repick.getLayoutParams();
		LayoutParams rotateParams = (LayoutParams) rotate.getLayoutParams();
		LayoutParams turnParams = (LayoutParams) turn.getLayoutParams();
		LayoutParams turnVParams = (LayoutParams) turnV.getLayoutParams();

		Animation addAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_90);
		add.startAnimation(addAnim);

		int delay = 0;

		if (showDelete) {
			Animation deleteTranAnim = getTranslateAnim(0, marginLeft - deleteParams.leftMargin, 0, marginTop
					- deleteParams.topMargin, duration, new AnticipateInterpolator());
			Animation deleteRotateAnim = getRotateAnim(180, duration);

			AnimationSet deleteAnimSet = new AnimationSet(false);
			deleteAnimSet.addAnimation(deleteRotateAnim);
			deleteAnimSet.addAnimation(deleteTranAnim);
			deleteAnimSet.setStartOffset(delay);
			// Hiding the button when its animation ends keeps it from showing again at its
			// spread-out spot, since the translation only shifts it while running.
			deleteAnimSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					delete.setVisibility(View.GONE);
				}
			});
			delete.startAnimation(deleteAnimSet);
		} else {
			delete.setVisibility(View.GONE);
		}

		{
			Animation repickTranAnim = getTranslateAnim(0, marginLeft - repickParams.leftMargin, 0,
					marginTop - repickParams.topMargin, duration, new AnticipateInterpolator());
			Animation repickRotateAnim = getRotateAnim(180, duration);

			AnimationSet repickAnimSet = new AnimationSet(false);
			repickAnimSet.addAnimation(repickRotateAnim);
			repickAnimSet.addAnimation(repickTranAnim);
			repickAnimSet.setStartOffset(30 + delay);
			repickAnimSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					repick.setVisibility(View.GONE);
				}
			});
			repick.startAnimation(repickAnimSet);

		}

		{
			Animation rotateTranAnim = getTranslateAnim(0, marginLeft - rotateParams.leftMargin, 0,
					marginTop - rotateParams.topMargin, duration, new AnticipateInterpolator());
			Animation rotateRotateAnim = getRotateAnim(180, duration);

			AnimationSet rotateAnimSet = new AnimationSet(false);
			rotateAnimSet.addAnimation(rotateRotateAnim);
			rotateAnimSet.addAnimation(rotateTranAnim);
			rotateAnimSet.setStartOffset(60 + delay);
			rotateAnimSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					rotate.setVisibility(View.GONE);
				}
			});
			rotate.startAnimation(rotateAnimSet);

		}

		{
			Animation turnTranAnim = getTranslateAnim(0, marginLeft - turnParams.leftMargin, 0, marginTop
					- turnParams.topMargin, duration, new AnticipateInterpolator());
			Animation turnRotateAnim = getRotateAnim(180, duration);

			AnimationSet turnAnimSet = new AnimationSet(false);
			turnAnimSet.addAnimation(turnRotateAnim);
			turnAnimSet.addAnimation(turnTranAnim);
			turnAnimSet.setStartOffset(120 + delay);
			turnAnimSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					turn.setVisibility(View.GONE);
				}
			});
			turn.startAnimation(turnAnimSet);

		}

		{
			Animation turnVTranAnim = getTranslateAnim(0, marginLeft - turnVParams.leftMargin, 0, marginTop
					- turnVParams.topMargin, duration, new AnticipateInterpolator());
			Animation turnVRotateAnim = getRotateAnim(180, duration);

			AnimationSet turnVAnimSet = new AnimationSet(false);
			turnVAnimSet.addAnimation(turnVRotateAnim);
			turnVAnimSet.addAnimation(turnVTranAnim);
			turnVAnimSet.setStartOffset(180 + delay);
			turnVAnimSet.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					turnV.setVisibility(View.GONE);
					// This is the last button to finish; the delayed message makes handler call
					// editListener.endAnimation on the main thread.
					handler.sendEmptyMessageDelayed(0, 50);
				}
			});
			turnV.startAnimation(turnVAnimSet);
		}
	}

	/**
	 * Builds a translation in pixel deltas from the view's laid-out position; a null interpolator
	 * leaves the animation's default.
	 */
	private Animation getTranslateAnim(float fromX, float toX, float fromY, float toY, long duration,
			Interpolator interpolator) {
		Animation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		if (interpolator != null) {
			anim.setInterpolator(interpolator);
		}
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * Spins from fromDegress back to 0 around the view's own centre, at half its width and half
	 * its height.
	 */
	private Animation getRotateAnim(float fromDegress, long duration) {
		Animation anim = new RotateAnimation(fromDegress, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * Creates the six buttons, each width pixels square and all placed on the touch point, and
	 * wires them to one shared click listener. Each button's id is set to its icon's drawable id,
	 * which the listener switches on to pick the action. add is added last, so it draws over the
	 * other five while they are stacked.
	 */
	private void addView() {

		// For example, 40 dp at a density of 2.0 becomes 80 px.
		width *= Utils.getPixelDensity();

		delete = new ImageView(context);
		delete.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		delete.setImageResource(R.drawable.puzzle_edit_delete);
		delete.setId(R.drawable.puzzle_edit_delete);
		LayoutParams deleteParams = new LayoutParams(width, width);
		deleteParams.gravity = Gravity.TOP;
		deleteParams.leftMargin = marginLeft;
		deleteParams.topMargin = marginTop;
		addView(delete, deleteParams);

		repick = new ImageView(context);
		repick.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		repick.setImageResource(R.drawable.puzzle_edit_repick);
		repick.setId(R.drawable.puzzle_edit_repick);
		LayoutParams repickParams = new LayoutParams(width, width);
		repickParams.gravity = Gravity.TOP;
		repickParams.leftMargin = marginLeft;
		repickParams.topMargin = marginTop;
		addView(repick, repickParams);

		rotate = new ImageView(context);
		rotate.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		rotate.setImageResource(R.drawable.puzzle_edit_rotate_anticlockwise_90);
		rotate.setId(R.drawable.puzzle_edit_rotate_anticlockwise_90);
		LayoutParams rotateParams = new LayoutParams(width, width);
		rotateParams.gravity = Gravity.TOP;
		rotateParams.leftMargin = marginLeft;
		rotateParams.topMargin = marginTop;
		addView(rotate, rotateParams);

		turnV = new ImageView(context);
		turnV.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		turnV.setImageResource(R.drawable.puzzle_edit_trun_vertical);
		turnV.setId(R.drawable.puzzle_edit_trun_vertical);
		LayoutParams turnVParams = new LayoutParams(width, width);
		turnVParams.gravity = Gravity.TOP;
		turnVParams.leftMargin = marginLeft;
		turnVParams.topMargin = marginTop;
		addView(turnV, turnVParams);

		turn = new ImageView(context);
		turn.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_black);
		turn.setImageResource(R.drawable.puzzle_edit_trun_horizontal);
		turn.setId(R.drawable.puzzle_edit_trun_horizontal);
		LayoutParams turnParams = new LayoutParams(width, width);
		turnParams.gravity = Gravity.TOP;
		turnParams.leftMargin = marginLeft;
		turnParams.topMargin = marginTop;
		addView(turn, turnParams);

		add = new ImageView(context);
		add.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_red);
		add.setImageResource(R.drawable.puzzle_edit_add);
		add.setId(R.drawable.puzzle_edit_add);
		LayoutParams addParams = new LayoutParams(width, width);
		addParams.gravity = Gravity.TOP;
		addParams.leftMargin = marginLeft;
		addParams.topMargin = marginTop;
		addView(add, addParams);

		// Shared by all six buttons: the first tap sets clicked and schedules its reset 400 ms
		// later, so taps within that window are ignored; the lock is taken even when no listener
		// is set.
		OnClickListener clickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clicked == false) {
					clicked = true;
					clickHandler.sendEmptyMessageDelayed(0, 400);
					// Ids were set to drawable ids in the blocks above, so each case maps one
					// button to its action code.
					int id = v.getId();
					if (editListener != null) {
						switch (id) {
						case R.drawable.puzzle_edit_add:
							editListener.editCallback(OnEditListener.EDIT_ACTION_ADD);
							break;
						case R.drawable.puzzle_edit_delete:
							editListener.editCallback(OnEditListener.EDIT_ACTION_DELETE);
							break;
						case R.drawable.puzzle_edit_repick:
							editListener.editCallback(OnEditListener.EDIT_ACTION_REPICK);
							break;
						case R.drawable.puzzle_edit_rotate_anticlockwise_90:
							editListener.editCallback(OnEditListener.EDIT_ACTION_ROTATE);
							break;
						case R.drawable.puzzle_edit_trun_horizontal:
							editListener.editCallback(OnEditListener.EDIT_ACTION_TURN_H);
							break;
						case R.drawable.puzzle_edit_trun_vertical:
							editListener.editCallback(OnEditListener.EDIT_ACTION_TURN_V);
							break;
						}
					}
				}
			}
		};
		add.setOnClickListener(clickListener);
		delete.setOnClickListener(clickListener);
		repick.setOnClickListener(clickListener);
		rotate.setOnClickListener(clickListener);
		turn.setOnClickListener(clickListener);
		turnV.setOnClickListener(clickListener);
	}

	/**
	 * Picks the quadrant of the touch point within the visible area. The parent's size is capped
	 * by showWidth and showHeight when both are set, and marginTop is reduced by scrollY so the
	 * test uses the visible position. Example: a 1080 by 1600 area with the touch at (700, 900)
	 * and scrollY 0 has x past 540 and y past 800, giving PLACE_IN_RIGHT_BOTTOM. A point exactly
	 * on a half line matches no branch and falls back to 0, PLACE_IN_LEFT_TOP.
	 */
	private int getPlace() {
		int place = 0;
		// parentView must be set through setParentView before show, and already laid out, for
		// these sizes to mean anything.
		int parentWidht = parentView.getWidth();
		int parentHeight = parentView.getHeight();
		// A positive product needs both sizes nonzero and of the same sign, as when the
		// four-argument constructor was given real sizes.
		if (showWidth * showHeight > 0) {
			if(parentWidht >= showWidth){
				parentWidht = showWidth;
			}
			if(parentHeight >= showHeight){
				parentHeight = showHeight;
			}
		} 

		if (marginLeft < parentWidht / 2 && marginTop - scrollY < parentHeight / 2) {
			place = PLACE_IN_LEFT_TOP;
		} else if (marginLeft > parentWidht / 2 && marginTop - scrollY < parentHeight / 2) {
			place = PLACE_IN_RIGHT_TOP;
		} else if (marginLeft < parentWidht / 2 && marginTop - scrollY > parentHeight / 2) {
			place = PLACE_IN_LEFT_BOTTOM;
		} else if (marginLeft > parentWidht / 2 && marginTop - scrollY > parentHeight / 2) {
			place = PLACE_IN_RIGHT_BOTTOM;
		}
		return place;
	}

	/**
	 * No-op adapter so the dismiss listeners need override only onAnimationEnd.
	 */
	private class SimpleAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Receives the tapped button's action code through editCallback, and endAnimation once the
	 * dismiss animation has finished.
	 */
	public static interface OnEditListener {
		public static int EDIT_ACTION_ADD = 0;
		public static int EDIT_ACTION_DELETE = 1;
		public static int EDIT_ACTION_REPICK = 2;
		public static int EDIT_ACTION_ROTATE = 3;
		public static int EDIT_ACTION_TURN_H = 4;
		public static int EDIT_ACTION_TURN_V = 5;
		public static int EDIT_ACTION_TOUCH = 6;

		public void editCallback(int action);

		public void endAnimation();
	}

}

/*
 * Shows a pop-up menu of a center button and up to five item buttons that fly out along an arc
 * from a point on an image cell and later fly back in. The host sets the parent view, the listener
 * and the direction flags. It then calls updateStartPosition, which stacks all six buttons on the
 * start point, and then arrangeButtons, which moves five of them outward by arc offsets signed by
 * the start point's quadrant and plays the expand animation. Taps become item numbers for the
 * listener, with a short lock against repeated taps. animateCollapse plays the reverse motion,
 * hides each button and finally tells the listener it is done.
 */
package milero.activity.puzzle;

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
import app.util.ApplicationUtils;
import milero.R;

public class RadialMenuView extends FrameLayout {

	/**
	 * Its width and height decide which quadrant the start point is in, so it must be set and laid
	 * out before arrangeButtons runs.
	 */
	private View parentView;
	/**
	 * Start point in this layout's pixels, set by updateStartPosition; every button is created
	 * here, and both animations move buttons to or from it.
	 */
	private int startX;
	private int startY;
	/**
	 * Used to build the buttons and to load the center button's scale animation.
	 */
	private Context context; 
	
	// 为false时第一个按钮不显示
	private boolean expandUp = true;
	
	/**
	 * Together with expandUp, picks one of four offset tables in arrangeButtons.
	 */
	private boolean expandToRight = true;
	
	/**
	 * Arc radius before scaling; arrangeButtons replaces the stored value with the scaled one, so
	 * each call scales the current value again.
	 */
	private int radius = 80; 
	
	/**
	 * Subtracted from startY before the vertical half test in getPlace; it is zero unless given to
	 * the four-argument constructor.
	 */
	private int verticalOffset;
	
	/**
	 * Stays on the start point, reports item 0 and only plays the scale animation.
	 */
	private ImageView centerButton;
	
	/**
	 * Item buttons reporting 1 to 5; created on the start point and moved outward by
	 * arrangeButtons.
	 */
	private ImageView firstButton;
	private ImageView secondButton;
	private ImageView thirdButton;
	private ImageView fourthButton;
	private ImageView fifthButton;
	
	/**
	 * Taps are dropped while this is null, but the collapse end callback calls it without a check,
	 * so it must be set before animateCollapse finishes.
	 */
	private MenuActionListener editListener;
	
	/**
	 * Side of each square button; createButtons replaces it with the scaled value.
	 */
	private int buttonSize = 40;
	
	/**
	 * Set by a tap and cleared by unlockHandler 400 ms later; while set, taps on every button are
	 * ignored.
	 */
	private boolean clickLocked;
	
	/**
	 * A Handler built this way uses the looper of the thread constructing the view; any message it
	 * gets clears the lock.
	 */
	private Handler unlockHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			clickLocked = false;
			return true;
		}
	});
	
	/**
	 * Sends the end-of-collapse callback to the listener, posted 50 ms after the last button is
	 * hidden.
	 */
	private Handler finishHandler;
	
	/**
	 * Caps on the parent size used by getPlace; they apply only when their product is positive, so
	 * the one-argument constructor's zeros leave the parent size unchanged.
	 */
	private int maxWidth;
	private int maxHeight;

	/**
	 * Runs the one-argument constructor first, so the finish handler exists before the caps and
	 * offset are stored.
	 */
	public RadialMenuView(Context context, int width, int height, int verticalOffset) {
		this(context);
		this.maxWidth = width;
		this.maxHeight = height;
		this.verticalOffset = verticalOffset;
	}
	
	public RadialMenuView(Context context) {
		super(context);
		this.context = context;
		
		// Bound to the context's main looper, so onAnimationFinished is delivered on the main
		// thread.
		finishHandler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				editListener.onAnimationFinished();
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 返回起点在可视区域中所处的位置
	 */
	private int getPlace() {
		int parentWidth = parentView.getWidth();
		int parentHeight = parentView.getHeight();
		// Example: a 1080x1920 parent with caps 720x1280 is treated as 720x1280; with caps 0x0 the
		// product is 0 and 1080x1920 is kept.
		if(maxWidth*maxHeight > 0) {
			if(parentWidth >= maxWidth) {
				parentWidth = maxWidth;
			}
			if(parentHeight >= maxHeight) {
				parentHeight = maxHeight;
			}
		}
		
		
		// The tests below use strict comparisons, so a start point lying exactly on either midline
		// matches no branch and keeps result 0, the upper-left layout.
		int firstRet = 0;
		int secondRet = 1;
		int thirdRet = 2;
		int fourthRet = 3;
		int result = 0;
		// result值的意义
		// 0 可视区域的左上
		// 1 右上
		// 2 左下
		// 3 右下
		if(startX < parentWidth/2 && startY - verticalOffset < parentHeight/2) {
			// 左上
			result = firstRet;
		} else if(startX > parentWidth/2 && startY - verticalOffset < parentHeight/2) {
			// 右上
			result = secondRet;
		} else if(startX < parentWidth/2 && startY - verticalOffset > parentHeight/2) {
			// 左下
			result = thirdRet;
		} else if(startX > parentWidth/2 && startY - verticalOffset > parentHeight/2) { 
			result = fourthRet;
		}
		// Example: size 720x1280, verticalOffset 100, start (500, 600): 500 > 360 and 600 - 100 =
		// 500 < 640, so the result is 1, upper right.
		return result;
	}
	
	public void setEditListener(MenuActionListener listener) {
		this.editListener = listener;
	}
	
	/**
	 * arrangeButtons reads this view's size through getPlace.
	 */
	public void setParentView(View parentView) {
		this.parentView = parentView;
	}
	
	/**
	 * 保存传入值的反值
	 */
	public void setExpandToRight(boolean right){
		// Read only by arrangeButtons, so it must be set before that call.
		this.expandToRight = !right;
	}
	
	/**
	 * 起点位置
	 */
	public void updateStartPosition(CropImageView cellView, float renderX, float renderY) {
		// cellView must carry FrameLayout.LayoutParams or this cast throws. The start point is
		// its top and left margin plus the render offset, truncated to whole pixels.
		FrameLayout.LayoutParams tempParams = (FrameLayout.LayoutParams) cellView
				.getLayoutParams();
		this.startX = (int) (tempParams.leftMargin + renderX);
		this.startY = (int) (tempParams.topMargin + renderY);
		
		// Adds six new child views on every call, all placed on the new start point.
		createButtons();
	}
	
	/**
	 * 保存传入值的反值
	 */
	public void setExpandUp(boolean expandUp){
		// Read by arrangeButtons and by both animations, so it must be set before arrangeButtons.
		this.expandUp = !expandUp;
	}
	
	/**
	 * 安排按钮
	 */
	public void arrangeButtons(){
		// Example: radius 80 with a scale factor of 1.5 becomes 120; cos 30° ≈ 0.866 gives
		// offset30X = 103 and cos 45° ≈ 0.707 gives 84 for both 45° offsets, each cast truncating
		// toward zero.
		radius = (int) (radius * ApplicationUtils.getScaleFactor());
		int offset30X = (int) (radius * Math.cos(Math.PI / 6D));
		int offset30Y = (int) (radius * Math.sin((Math.PI / 6D)));

		// The 60° offsets are the 30° ones with the axes swapped.
		int offset60X = (int) (radius * Math.sin((Math.PI / 6D)));
		int offset60Y = (int) (radius * Math.cos((Math.PI / 6D)));

		int offset45Cos = (int) (radius * Math.cos((Math.PI / 4D)));
		int offset45Sin = (int) (radius * Math.sin((Math.PI / 4D)));
		
		// Non-negative distances of each button from the start point; the quadrant switch below
		// supplies the signs.
		int xPlus1 = 0;
		int yPlus1 = 0;
		
		int xPlus2 = 0;
		int yPlus2 = 0;
		
		int xPlus3 = 0;
		int yPlus3 = 0;
		
		//第二组
		int xPlus4 = 0;
		int yPlus4 = 0;
		
		int xPlus5 = 0;
		int yPlus5 = 0;

		// With both flags true, buttons 1 to 3 sit at 0°, 30° and 60° from the horizontal axis,
		// and buttons 4 and 5 both sit at 90°.
		if(expandToRight) {
			if(expandUp) {
				xPlus1 = radius;
				xPlus2 = offset30X;
				xPlus3 = offset60X;
				xPlus4 = 0;
				xPlus5 = 0;

				yPlus1 = 0;
				yPlus2 = offset30Y;
				yPlus3 = offset60Y;
				yPlus4 = radius;
				yPlus5 = radius;
			} else {
				// Button 1 is hidden in this case; 2 lies on the horizontal axis, 3 at 45°, 4 on
				// the vertical axis, and 5 stays on the start point.
				xPlus1 = radius;
				xPlus2 = radius;
				xPlus3 = offset45Sin;
				xPlus4 = 0;
				xPlus5 = 0;
				
				yPlus1 = 0;
				yPlus2 = 0;
				yPlus3 = offset45Cos;
				yPlus4 = radius;
				yPlus5 = 0;
			}
		} else {
			if(expandUp) {
				// Here 1 lies at 0°, 2 at 30°, 4 at 60° and 5 at 90°, while 3 stays on the start
				// point.
				xPlus1 = radius;
				xPlus2 = offset30X;
				xPlus3 = 0;
				xPlus4 = offset60X;
				xPlus5 = 0;

				yPlus1 = 0;
				yPlus2 = offset30Y;
				yPlus3 = 0;
				yPlus4 = offset60Y;
				yPlus5 = radius;
			} else {
				// Button 1 is hidden; 2 lies on the vertical axis, 4 at 45°, 5 on the horizontal
				// axis, and 3 stays on the start point.
				xPlus1 = 0;
				xPlus2 = 0;
				xPlus3 = 0;
				xPlus4 = offset45Sin;
				xPlus5 = radius;
				
				yPlus1 = 0;
				yPlus2 = radius;
				yPlus3 = 0;
				yPlus4 = offset45Sin;
				yPlus5 = 0;
			}
		}
		
		// The quadrant sets the signs: a start point in the right half subtracts x and one in the
		// lower half subtracts y, so the arc opens toward the parent's center. Example: in
		// quadrant 1 with radius 120, button 1 moves to (startX - 120, startY).
		int layoutPosition = getPlace();
		// Offsets are added to the current margins, so the buttons must still sit on the start
		// point, as createButtons leaves them.
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) firstButton
				.getLayoutParams();
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) secondButton
				.getLayoutParams();
		FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) thirdButton
				.getLayoutParams();
		FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) fourthButton
				.getLayoutParams();
		FrameLayout.LayoutParams params5 = (FrameLayout.LayoutParams) fifthButton
				.getLayoutParams();
		
		switch (layoutPosition) {
		case 0:
			params1.leftMargin += xPlus1;
			params2.leftMargin += xPlus2;
			params3.leftMargin += xPlus3;
			params4.leftMargin += xPlus4;
			params5.leftMargin += xPlus5;
			
			
			params1.topMargin += yPlus1;
			params2.topMargin += yPlus2;
			params3.topMargin += yPlus3;
			params4.topMargin += yPlus4;
			params5.topMargin += yPlus5;
			
			break;
		case 1: 
			params1.leftMargin -= xPlus1;
			params2.leftMargin -= xPlus2;
			params3.leftMargin -= xPlus3;
			params4.leftMargin -= xPlus4;
			params5.leftMargin -= xPlus5;
			
			
			params1.topMargin += yPlus1;
			params2.topMargin += yPlus2;
			params3.topMargin += yPlus3;
			params4.topMargin += yPlus4;
			params5.topMargin += yPlus5;
			
			break;
			
		case 2: 
			params1.leftMargin += xPlus1;
			params2.leftMargin += xPlus2;
			params3.leftMargin += xPlus3;
			params4.leftMargin += xPlus4;
			params5.leftMargin += xPlus5;
			
			
			params1.topMargin -= yPlus1;
			params2.topMargin -= yPlus2;
			params3.topMargin -= yPlus3;
			params4.topMargin -= yPlus4;
			params5.topMargin -= yPlus5;
			
			break;
			
		case 3: 
			params1.leftMargin -= xPlus1;
			params2.leftMargin -= xPlus2;
			params3.leftMargin -= xPlus3;
			params4.leftMargin -= xPlus4;
			params5.leftMargin -= xPlus5;
			
			
			params1.topMargin -= yPlus1;
			params2.topMargin -= yPlus2;
			params3.topMargin -= yPlus3;
			params4.topMargin -= yPlus4;
			params5.topMargin -= yPlus5;
			
			break;

		// getPlace returns only 0 to 3, so this case is not reached.
		default:
			break;
		}
		// Setting the params again requests a new layout with the moved margins.
		firstButton.setLayoutParams(params1);
		secondButton.setLayoutParams(params2);
		thirdButton.setLayoutParams(params3);
		fourthButton.setLayoutParams(params4);
		fifthButton.setLayoutParams(params5);
		
		// The buttons already sit at their final places; the expand animation draws them starting
		// back at the start point.
		animateExpand(300);

	}
	
	/**
	 * 在起点创建中心按钮和五个菜单按钮
	 */
	private void createButtons(){
		// Example: 40 with a scale factor of 1.5 gives 60-pixel buttons.
		buttonSize = (int) (buttonSize * ApplicationUtils.getScaleFactor());
		// Children are added as first, second, third, fifth, fourth, then center; FrameLayout
		// draws later children on top, so the center covers the stack on the start point.
		firstButton = new ImageView(context);
		firstButton.setBackgroundResource(R.drawable.image_edit_menu_button);
		firstButton.setImageResource(R.drawable.image_edit_menu_portrait);
		firstButton.setId(R.id.first_button);
		// TOP gravity with these margins puts each button's top-left corner on the start point.
		LayoutParams params1 = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		params1.gravity = Gravity.TOP;
		params1.leftMargin = startX;
		params1.topMargin = startY;
		
		addView(firstButton, params1);
		
		secondButton = new ImageView(context);
		secondButton.setBackgroundResource(R.drawable.image_edit_menu_button);
		secondButton.setImageResource(R.drawable.image_edit_menu_exposure);
		secondButton.setId(R.id.second_button);
		LayoutParams params2 = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		params2.gravity = Gravity.TOP;
		params2.leftMargin = startX;
		params2.topMargin = startY;
		
		addView(secondButton, params2);
		
		thirdButton = new ImageView(context);
		thirdButton.setBackgroundResource(R.drawable.image_edit_menu_button);
		thirdButton.setImageResource(R.drawable.image_edit_menu_saturation);
		thirdButton.setId(R.id.third_button);
		LayoutParams params3 = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		params3.gravity = Gravity.TOP;
		params3.leftMargin = startX;
		params3.topMargin = startY;
		addView(thirdButton, params3);
		
		fifthButton = new ImageView(context);
		fifthButton.setBackgroundResource(R.drawable.image_edit_menu_button);
		fifthButton.setImageResource(R.drawable.image_edit_menu_vignette);
		fifthButton.setId(R.id.fifth_button);
		LayoutParams params5 = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		params5.gravity = Gravity.TOP;
		params5.leftMargin = startX;
		params5.topMargin = startY;
		
		addView(fifthButton, params5);
		
		fourthButton = new ImageView(context);
		fourthButton.setBackgroundResource(R.drawable.image_edit_menu_button);
		fourthButton.setImageResource(R.drawable.image_edit_menu_warmth);
		fourthButton.setId(R.id.fourth_button);
		LayoutParams params4 = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		params4.gravity = Gravity.TOP;
		params4.leftMargin = startX;
		params4.topMargin = startY;
		
		addView(fourthButton, params4);
		
		
		
		
		centerButton = new ImageView(context);
		centerButton.setBackgroundResource(R.drawable.image_edit_menu_center);
		centerButton.setImageResource(R.drawable.image_edit_menu_cancel);
		centerButton.setId(R.id.center_button);
		LayoutParams paramsCenter = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		paramsCenter.gravity = Gravity.TOP;
		paramsCenter.leftMargin = startX;
		paramsCenter.topMargin = startY;
		
		addView(centerButton, paramsCenter);
		
		
		
		// One listener shared by all six buttons, told apart by view id.
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The lock is taken before the listener check, so even with no listener a tap
				// blocks further taps for 400 ms.
				if(clickLocked) {
					return;
				}
				clickLocked = true;
				unlockHandler.sendEmptyMessageDelayed(0, 400);
				
				// Item numbers: center 0, then first to fifth as 1 to 5.
				int viewID = v.getId();
				if(editListener == null) {
					return;
				}
				switch (viewID) {
				case R.id.center_button:
					editListener.onItemSelected(0);
					
					break;
				case R.id.first_button:
					editListener.onItemSelected(1);
	
					break;
					
				case R.id.second_button:
					editListener.onItemSelected(2);
					break;
					
				case R.id.third_button:
					editListener.onItemSelected(3);
					
					break;
					
				case R.id.fourth_button:
					editListener.onItemSelected(4);
					
					break;
					
				case R.id.fifth_button:
					editListener.onItemSelected(5);

                break;
					
				default:
					break;
				}
				
			}
		};
		
		centerButton.setOnClickListener(listener);
		firstButton.setOnClickListener(listener);
		secondButton.setOnClickListener(listener);
		thirdButton.setOnClickListener(listener);
		fourthButton.setOnClickListener(listener);
		fifthButton.setOnClickListener(listener);
		
	}
	
	/**
	 * Each button's translation starts at the start point minus its margin and ends at 0,
	 * overshooting before it settles, while it turns back to 0° about its center. Example: a
	 * button at leftMargin startX + 120 starts 120 pixels to its left. Needs arrangeButtons first
	 * for the margins.
	 */
	public void animateExpand(long durationMillis){
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) firstButton
				.getLayoutParams();
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) secondButton
				.getLayoutParams();
		FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) thirdButton
				.getLayoutParams();
		FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) fourthButton
				.getLayoutParams();
		FrameLayout.LayoutParams params5 = (FrameLayout.LayoutParams) fifthButton
				.getLayoutParams();
		// The center button is scaled only and never moved.
		Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_buttons);
		centerButton.startAnimation(scaleAnimation);
		
		if(expandUp) {
			// 第一个按钮
			
			Animation first1 = createTranslation(startX - params1.leftMargin, 0, startY - params1.topMargin, 0, durationMillis, new OvershootInterpolator());
			
			Animation rotationAnimation = createRotation(180, durationMillis);
			
			AnimationSet animationSet1 = new AnimationSet(false);
			animationSet1.addAnimation(rotationAnimation);
			animationSet1.addAnimation(first1);
			animationSet1.setStartOffset(0);
			firstButton.startAnimation(animationSet1);
			
		} else {
			// With expandUp false, the first button is hidden and never animated.
			firstButton.setVisibility(View.GONE);
		}
		
		
		// 第二个按钮
		Animation first2 = createTranslation(startX - params2.leftMargin, 0, startY - params2.topMargin, 0, durationMillis, new OvershootInterpolator());
		
		Animation rotationAnimation2 = createRotation(180, durationMillis);
		
		AnimationSet animationSet2 = new AnimationSet(false);
		animationSet2.addAnimation(rotationAnimation2);
		animationSet2.addAnimation(first2);
		// Start offsets stagger the buttons by 0, 30, 60, then 120 ms for both the fourth and
		// fifth, which also turn 90° instead of 180°.
		animationSet2.setStartOffset(30);
		secondButton.startAnimation(animationSet2);
		
		// 第三个按钮
		Animation first3 = createTranslation(startX - params3.leftMargin, 0, startY - params3.topMargin, 0, durationMillis, new OvershootInterpolator());
		
		Animation rotationAnimation3 = createRotation(180, durationMillis);
		
		AnimationSet animationSet3 = new AnimationSet(false);
		animationSet3.addAnimation(rotationAnimation3);
		animationSet3.addAnimation(first3);
		animationSet3.setStartOffset(60);
		thirdButton.startAnimation(animationSet3);
		
		// 第四个按钮
		Animation first4 = createTranslation(startX - params4.leftMargin, 0, startY - params4.topMargin, 0, durationMillis, new OvershootInterpolator());
		
		Animation rotationAnimation4 = createRotation(90, durationMillis);
		
		AnimationSet animationSet4 = new AnimationSet(false);
		animationSet4.addAnimation(rotationAnimation4);
		animationSet4.addAnimation(first4);
		animationSet4.setStartOffset(120);
		fourthButton.startAnimation(animationSet4);

        // 第五个按钮
        Animation first5 = createTranslation(startX - params5.leftMargin, 0, startY - params5.topMargin, 0, durationMillis, new OvershootInterpolator());

        Animation rotationAnimation5 = createRotation(90, durationMillis);

        AnimationSet animationSet5 = new AnimationSet(false);
        animationSet5.addAnimation(rotationAnimation5);
        animationSet5.addAnimation(first5);
        animationSet5.setStartOffset(120);
        fifthButton.startAnimation(animationSet5);

    }
	
	/**
	 * Mirrors animateExpand: each translation runs from 0 to the offset back to the start point
	 * with an anticipate curve that first pulls away before moving in, and each button is hidden
	 * when its set ends.
	 */
	public void animateCollapse(long durationMillis){
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) firstButton
				.getLayoutParams();
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) secondButton
				.getLayoutParams();
		FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) thirdButton
				.getLayoutParams();
		FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) fourthButton
				.getLayoutParams();
		FrameLayout.LayoutParams params5 = (FrameLayout.LayoutParams) fifthButton
				.getLayoutParams();
		
		Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_buttons);
		centerButton.startAnimation(scaleAnimation);
		
		if(expandUp) {
			// 第一个按钮
			
			Animation first1 = createTranslation(0, startX - params1.leftMargin, 0, startY - params1.topMargin,  durationMillis, new AnticipateInterpolator());
			
			Animation rotationAnimation = createRotation(180, durationMillis);
			
			AnimationSet animationSet1 = new AnimationSet(false);
			animationSet1.addAnimation(rotationAnimation);
			animationSet1.addAnimation(first1);
			animationSet1.setStartOffset(0);
			// Hiding the view in onAnimationEnd keeps it from being drawn again at its laid-out
			// place once the motion ends.
			animationSet1.setAnimationListener(new NoOpAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					firstButton.setVisibility(View.GONE);
				}
			});
			firstButton.startAnimation(animationSet1);
			
		} else {
			// The first button is hidden at once, with no animation.
			firstButton.setVisibility(View.GONE);
		}
		
		
		// 第二个按钮
		Animation first2 = createTranslation(0, startX - params2.leftMargin, 0, startY - params2.topMargin,  durationMillis, new AnticipateInterpolator());
		
		Animation rotationAnimation2 = createRotation(180, durationMillis);
		
		AnimationSet animationSet2 = new AnimationSet(false);
		animationSet2.addAnimation(rotationAnimation2);
		animationSet2.addAnimation(first2);
		animationSet2.setStartOffset(30);
		animationSet2.setAnimationListener(new NoOpAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				secondButton.setVisibility(View.GONE);
			}
		});
		secondButton.startAnimation(animationSet2);
		
		// 第三个按钮
		Animation first3 = createTranslation(0, startX - params3.leftMargin, 0, startY - params3.topMargin,  durationMillis, new AnticipateInterpolator());
		
		Animation rotationAnimation3 = createRotation(180, durationMillis);
		
		AnimationSet animationSet3 = new AnimationSet(false);
		animationSet3.addAnimation(rotationAnimation3);
		animationSet3.addAnimation(first3);
		animationSet3.setStartOffset(60);
		animationSet3.setAnimationListener(new NoOpAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				thirdButton.setVisibility(View.GONE);
			}
		});
		thirdButton.startAnimation(animationSet3);
		
		// 第四个按钮
		Animation first4 = createTranslation(0, startX - params4.leftMargin, 0, startY - params4.topMargin,  durationMillis, new AnticipateInterpolator());
		
		Animation rotationAnimation4 = createRotation(180, durationMillis);
		
		AnimationSet animationSet4 = new AnimationSet(false);
		animationSet4.addAnimation(rotationAnimation4);
		animationSet4.addAnimation(first4);
		animationSet4.setStartOffset(120);
		animationSet4.setAnimationListener(new NoOpAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				fourthButton.setVisibility(View.GONE);
			}
		});
		fourthButton.startAnimation(animationSet4);
		
		
		// 第五个按钮
		Animation first5 = createTranslation(0, startX - params5.leftMargin, 0, startY - params5.topMargin,  durationMillis, new AnticipateInterpolator());
		
		Animation rotationAnimation5 = createRotation(180, durationMillis);
		
		AnimationSet animationSet5 = new AnimationSet(false);
		animationSet5.addAnimation(rotationAnimation5);
		animationSet5.addAnimation(first5);
		// The fifth starts last, at 180 ms, so with equal durations it ends after the other four;
		// only it triggers the finish message.
		animationSet5.setStartOffset(180);
		animationSet5.setAnimationListener(new NoOpAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				fifthButton.setVisibility(View.GONE);
				finishHandler.sendEmptyMessageDelayed(0, 50);
			}
		});
		fifthButton.startAnimation(animationSet5);
		
		
	}
	
	/**
	 * Empty base so each collapse set overrides only onAnimationEnd.
	 */
	private class NoOpAnimationListener implements Animation.AnimationListener {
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
	 * The four deltas are pixel offsets from the view's laid-out position; a null interpolator
	 * keeps the animation's default.
	 */
	private Animation createTranslation(float fromXDelta, float toXDelta, float fromYDelta, float  toYDelta, long durationMillis, Interpolator interpolator) {  
		Animation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		if(interpolator!=null) {
			animation.setInterpolator(interpolator);
		}
		animation.setDuration(durationMillis);
		return animation;
	}
	
	/**
	 * Turns from the given angle back to 0 around the view's own center, the pivot being half its
	 * width and height.
	 */
	private Animation createRotation(float degrees, long durationMillis) {  
		Animation animation = new RotateAnimation(degrees, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(durationMillis);
		return animation;
	}
	
	
	/**
	 * onItemSelected gets 0 for the center and 1 to 5 for the item buttons; onAnimationFinished
	 * arrives once per animateCollapse, after the fifth button's set ends.
	 */
	public interface MenuActionListener {
		public void onItemSelected(int item);
		
		public void onAnimationFinished();
	}

}

/*
 * Shows a non-focusable drop-down panel of shake, sound, level, settings, home and feedback
 * buttons, where each button and its surrounding layout both report clicks. The constructor
 * inflates the layout, finds and wires the views, then reads saved preferences to pick icons and
 * enabled states. onClick passes the tapped view to one registered listener. show records the
 * anchor's screen bounds and rotates the item layouts; onTouch checks outside touches against
 * those bounds to set a flag on the shared capture model. dismiss unhooks and nulls the views, and
 * show finds them again from the kept root.
 */
package milero.popup_dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alletro.RotateImageView;
import com.ui.ViewHelper;
import com.utils.SharedPrefsUtil;

import milero.activity.R;
import milero.activity.capture.EffectCaptureModel;
import com.utils.Utils;

public class PowerPopup extends PopupWindow implements View.OnClickListener, View.OnTouchListener{

	protected final int LIST_PADDING = 10;

	private Rect mRect = new Rect();

	private final int[] mLocation = new int[2];
	
	private Context mContext;

	private LayoutInflater inflater;
	
	private View root;

	private int srcAngle;
	private int dstAngle=0;
	private RotateImageView shakeBtn,soundBtn,levelBtn,setBtn,homeBtn,feedbackBtn;
	
	private LinearLayout shakeTextLayout,soundTextLayout,levelTextLayout,setTextLayout,homeTextLayout,feedbackLayout;
	private TextView shakeText,soundText,levelText,setText;
	private OnPopupItemClickListener mItemOnClickListener;
	private int mScreenWidth;
	private int mScreenHeight;
	public PowerPopup(Context context, EffectCaptureModel mCaptureModel) {
		// The -2 values are ViewGroup.LayoutParams.WRAP_CONTENT, so the popup sizes itself to the
		// inflated layout.
		this(context, -2, -2, mCaptureModel);
		mContext = context;
	}

	public PowerPopup(Context context, int width, int height, EffectCaptureModel mCaptureModel) {
		super(context);
		mContext = context;
		// This must be assigned before initUI and initStatus run, because both read the capture
		// model.
		this.mCaptureModel = mCaptureModel;
		setFocusable(false);
		setTouchable(true);
		// Outside touches plus the interceptor are what deliver ACTION_OUTSIDE events to onTouch.
		setOutsideTouchable(true);
		setTouchInterceptor(this);
		mScreenWidth = Utils.getScreenWidth();
		mScreenHeight = Utils.getScreenHeight();
		setWidth(width);
		setHeight(height);
		setBackgroundDrawable(new BitmapDrawable());
		inflater = LayoutInflater.from(mContext);
		root = inflater.inflate(R.layout.power_popup, null);
		setContentView(root);
		initUI();
		initStatus();
	}
	
	private void initUI() {
		shakeBtn=(RotateImageView)root.findViewById(R.id.shake_btn);
		soundBtn=(RotateImageView)root.findViewById(R.id.sound_btn);
		levelBtn=(RotateImageView)root.findViewById(R.id.level_btn);
		setBtn=(RotateImageView)root.findViewById(R.id.set_btn);
		homeBtn=(RotateImageView)root.findViewById(R.id.home_btn);
		feedbackBtn=(RotateImageView)root.findViewById(R.id.feedback_btn);
		
		shakeText=(TextView)root.findViewById(R.id.shake_text);
		soundText=(TextView)root.findViewById(R.id.sound_text);
		levelText=(TextView)root.findViewById(R.id.level_text);
		setText=(TextView)root.findViewById(R.id.set_text);
		
		// When the capture model reports 10, the top row and its divider are hidden.
		if(mCaptureModel.getModel() == 10){
			root.findViewById(R.id.top_line).setVisibility(View.GONE);
			root.findViewById(R.id.top_layout).setVisibility(View.GONE);
		}
		
		shakeTextLayout = (LinearLayout)root.findViewById(R.id.shake_btn_layout);
		soundTextLayout = (LinearLayout)root.findViewById(R.id.sound_btn_layout);
		levelTextLayout = (LinearLayout)root.findViewById(R.id.level_btn_layout);
		setTextLayout = (LinearLayout)root.findViewById(R.id.set_btn_layout);
		homeTextLayout = (LinearLayout)root.findViewById(R.id.home_btn_layout);
		feedbackLayout=(LinearLayout)root.findViewById(R.id.feedback_btn_layout);
		
		shakeBtn.setOnClickListener(this);
		soundBtn.setOnClickListener(this);
		levelBtn.setOnClickListener(this);
		setBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		
		shakeTextLayout.setOnClickListener(this);
		soundTextLayout.setOnClickListener(this);
		levelTextLayout.setOnClickListener(this);
		setTextLayout.setOnClickListener(this);
		homeTextLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
	}
	
	public void initStatus(){
		initLevelStatus();
		initShakeStatus();
		initSoundStatus();
	}
	
	
	
	public void initLevelStatus(){
		// A missing key reads as 0 and shows the plain icon; any nonzero value shows the selected
		// one.
		int curLevelState=SharedPrefsUtil.getInt("camera_level_switch", 0);
		if(curLevelState!=0){
			levelBtn.setImageResource(R.drawable.top_level_s_bg);
		}else{
			levelBtn.setImageResource(R.drawable.top_level_bg);
		}
	}
	
	public void initShakeStatus(){
		// A missing key reads as -1 and falls to the last branch. A value of 3 shows the selected
		// icon and then applies the model check. A value of 2 disables the item without changing
		// its icon. Any other value shows the plain icon and applies the model check.
		int shake=SharedPrefsUtil.getInt("time_smile_steady", -1);
		if(shake==3){
			shakeBtn.setImageResource(R.drawable.top_shake_s_bg);
			setShakeEnabled();
		}else if(shake==2){
			shakeBtn.setEnabled(false);
			shakeTextLayout.setEnabled(false);
			shakeText.setTextColor(mContext.getResources().getColor(R.color.popup_item_text_false_color));
		}else {
			setShakeEnabled();
			shakeBtn.setImageResource(R.drawable.top_shake_bg);
		}
		
	}
	
	public void setShakeEnabled(){
		// Models 7 and 1 always grey out and disable shake; a null model leaves it enabled.
		if(mCaptureModel!=null&&(mCaptureModel.getModel() == 7 ||mCaptureModel.getModel() == 1)){
			shakeBtn.setEnabled(false);
			shakeText.setTextColor(mContext.getResources().getColor(R.color.popup_item_text_false_color));
			shakeTextLayout.setEnabled(false);
		}else{
			shakeBtn.setEnabled(true);
			shakeTextLayout.setEnabled(true);
			shakeText.setTextColor(mContext.getResources().getColor(R.color.popup_item_text_color));
		}
	}
	public void initSoundStatus(){
		// A stored true shows the sound-off drawable; a missing key counts as false and shows
		// sound-on.
		if(SharedPrefsUtil.getBoolean("sound", false)){
			soundBtn.setImageResource(R.drawable.top_sound_off_bg);
		}else{
			soundBtn.setImageResource(R.drawable.top_sound_on_bg);
		}
	}
	
	/**
	 * Only the six item layouts turn, not the popup window. The angles are stored so that show can
	 * replay them.
	 */
	public void rotate(int srcAngle, int dstAngle, int degree, long time){
		this.srcAngle = srcAngle;
		this.dstAngle = dstAngle;
		ViewHelper.rotateView(shakeTextLayout, srcAngle, dstAngle, time);
		ViewHelper.rotateView(soundTextLayout, srcAngle, dstAngle, time);
		ViewHelper.rotateView(levelTextLayout, srcAngle, dstAngle, time);
		ViewHelper.rotateView(setTextLayout, srcAngle, dstAngle, time);
		ViewHelper.rotateView(homeTextLayout, srcAngle, dstAngle, time);
		ViewHelper.rotateView(feedbackLayout, srcAngle, dstAngle, time);
	}
  
	public void show(View view) {
		// 首次进入，控件没初始化不知道什么原因，重新初始化下
		if (shakeTextLayout == null) {
			// initUI finds the views again and rewires the clicks, but it does not reapply the
			// saved icon states; initStatus does that.
			initUI();
		}
	    view.getLocationOnScreen(mLocation);
	  
	    // These are the anchor's bounds in screen pixels, comparable with the raw touch
	    // coordinates. For example, an anchor at (100,50) sized 40x40 gives (100,50,140,90).
	    mRect.set(
	        mLocation[0],
	        mLocation[1],
	        mLocation[0] + view.getWidth(),
	        mLocation[1] + view.getHeight()
	    );
	    showAsDropDown(view);
	    // After a dismiss, srcAngle is 0, so the layouts turn from 0 to the last destination angle
	    // over 100 ms.
	    rotate(srcAngle, dstAngle, 0, 100);
	  }
	@Override
	public void onClick(View v) {
		// With no listener registered, clicks are ignored.
		if(mItemOnClickListener != null){
			mItemOnClickListener.onPopupitemClick(v);
		}
	}

	public void setItemOnClickListener(OnPopupItemClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	public interface OnPopupItemClickListener {
		public void onPopupitemClick(View v);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Resetting only the source angle makes the next show animate from upright to the kept
		// destination.
		srcAngle = 0;
		if(shakeBtn != null){
			shakeBtn.setOnClickListener(null);
			soundBtn.setOnClickListener(null);
			levelBtn.setOnClickListener(null);
			setBtn.setOnClickListener(null);
			homeBtn.setOnClickListener(null);
			feedbackBtn.setOnClickListener(null);
			
			shakeTextLayout.setOnClickListener(null);
			soundTextLayout.setOnClickListener(null);
			levelTextLayout.setOnClickListener(null);
			setTextLayout.setOnClickListener(null);
			homeTextLayout.setOnClickListener(null);
			feedbackLayout.setOnClickListener(null);
		}
		// Nulling shakeTextLayout is the signal show checks before finding the views again.
		shakeTextLayout=null;
		soundTextLayout=null;
		levelTextLayout=null;
		setTextLayout=null;
		homeTextLayout=null;
		feedbackLayout=null;
		
		shakeBtn=null;
		soundBtn=null;
		levelBtn=null;
		setBtn=null;
		homeBtn=null;
		feedbackBtn=null;
		
		shakeText=null;
		soundText=null;
		levelText=null;
		setText=null;
	}

	/**
	 * Cleared on every intercepted touch and set only through setMoreClick.
	 */
	private boolean isMoreClick = false;
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// An outside touch within the anchor's bounds, edges included, sets the flag true, as when
		// the anchor itself is tapped. An outside touch elsewhere sets it false, and other actions
		// leave it unchanged. Returning false lets the popup's normal touch handling continue.
		if ((event.getAction() == MotionEvent.ACTION_OUTSIDE) && event.getRawX() <= mRect.right
				&& (mRect.left <= event.getRawX()) && event.getRawY() >= mRect.top
				&& event.getRawY() <= mRect.bottom){
			mCaptureModel.setPopupFlag(true);
		} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			mCaptureModel.setPopupFlag(false);
		}
		setMoreClick(false);
		return false;
	}

	public boolean isMoreClick() {
		return isMoreClick;
	}

	public void setMoreClick(boolean isMoreClick) {
		this.isMoreClick = isMoreClick;
	}

	/**
	 * Declared last, but it is assigned in the constructor before any method reads it.
	 */
	private EffectCaptureModel mCaptureModel;
	
}

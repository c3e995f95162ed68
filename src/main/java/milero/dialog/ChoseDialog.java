/*
 * A two-row radio dialog with two modes. When isSdcard is set, it chooses between internal storage
 * and an external SD card folder. Otherwise it chooses the photo aspect ratio, either the screen's
 * full ratio or 4:3. DialogBase's constructor calls initLayout, which binds the rows and buttons,
 * before this constructor stores its arguments and calls initDialog. initDialog then reads both,
 * sets which rows show and restores the saved choice from SharedPrefsUtil. Taps on a row report 0
 * or 1 through OnItemCheckedListener. The window is resized each time it gains focus.
 */
package milero.dialog;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.Dev_MountInfo;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import milero.activity.R;

public class ChoseDialog extends DialogBase implements android.view.View.OnClickListener{
	private Context context;
	private TextView title;
	private RadioButton first_button;
	private RadioButton last_button;
	private RelativeLayout first_layout;
	private RelativeLayout last_layout;
	private View text_split;
	private OnItemCheckedListener itemCheckedListener;
	/**
	 * Selects the mode: storage choice when true, aspect-ratio choice when false.
	 */
	private boolean isSdcard ;
	/**
	 * Used both as the SharedPrefsUtil key for the ratio choice and to tell front from back camera
	 * by comparing it with "is_front_full_screen_aspect_ratio".
	 */
	private String screenAspect;
	/**
	 * In ratio mode, hides the full-screen row when false and is the default for the saved choice.
	 */
	private boolean isSupported;
	
	public interface OnItemCheckedListener{
		public void onCheckedChanged(int position);
	}
	
	
	/**
	 * By the time this body runs, initLayout has already run inside super, so the view fields
	 * initDialog uses are set.
	 */
	public ChoseDialog(Context context , boolean isSdcard , String screenAspect , boolean isSupported,OnItemCheckedListener itemCheckedListener) {
		super(context, R.style.DialogStyle);
		this.context = context;
		this.isSdcard = isSdcard;
		this.screenAspect = screenAspect;
		this.isSupported = isSupported;
		this.itemCheckedListener = itemCheckedListener;
		this.setCanceledOnTouchOutside(true); 
		initDialog();
	}
	
	private void initDialog(){
		TextView first_text = (TextView) findViewById(R.id.first_text);
		TextView last_text = (TextView) findViewById(R.id.last_text); 
		title = (TextView) findViewById(R.id.title);
		// Storage mode: decides whether the external row is shown and stores or clears the card
		// path in preferences.
		if(isSdcard){
			String externalPath = Dev_MountInfo.getInstance().getExternalSDPath(context);
			if(externalPath != null){
				// The stored path ends with a separator, e.g. "<card>/MileRo/".
				externalPath = externalPath+File.separator+"MileRo"+File.separator;
				File file = new  File(externalPath);
				
				// The external row stays visible only if the MileRo folder already exists or
				// mkdir creates it. mkdir makes just the last level, so the card root must already
				// exist.
				if (file != null && !file.exists()) {
					if (file.mkdir()) {
						last_layout.setVisibility(View.VISIBLE);
						text_split.setVisibility(View.VISIBLE);
						SharedPrefsUtil.saveString("extenrnal_sdcard_path", externalPath);
					} else {
						text_split.setVisibility(View.GONE);
						last_layout.setVisibility(View.GONE);
						SharedPrefsUtil.saveBoolean("extenrnal_sdcard", false);
					}
				}else{
					SharedPrefsUtil.saveString("extenrnal_sdcard_path", externalPath);
					last_layout.setVisibility(View.VISIBLE);
					text_split.setVisibility(View.VISIBLE);
				}
			}else{
				last_layout.setVisibility(View.GONE);
				text_split.setVisibility(View.GONE);
				SharedPrefsUtil.saveBoolean("extenrnal_sdcard", false);
			}
			
			// The external row is visible only on paths that set a non-null externalPath, so the
			// probe never builds a path from null.
			if(last_layout.getVisibility() == View.VISIBLE){
				// Probe whether the external card is actually writable
				FileOutputStream outStream = null;
				try {
					File fileTemp = new File(externalPath + File.separator+"temp.jpg");
					outStream = new FileOutputStream(fileTemp);
					outStream.close();
				} catch (Exception e) {
					// On a failed write the row stays visible with a notice, but its radio button
					// is hidden, which onClick uses to ignore taps on it. The flag and the path
					// are cleared.
					last_text.setText(R.string.extsdcard_notice);
					last_button.setVisibility(View.GONE);
					SharedPrefsUtil.saveBoolean("extenrnal_sdcard", false);
					SharedPrefsUtil.saveString("extenrnal_sdcard_path", "");
					e.printStackTrace();
				}
			}
			
			// Because every failure above saves false, the internal row ends up checked whenever
			// the card is unusable.
			if(SharedPrefsUtil.getBoolean("extenrnal_sdcard", false)){
				last_button.setChecked(true);
				first_button.setChecked(false);				
			}else{
				last_button.setChecked(false);
				first_button.setChecked(true);
			}
		}else{
			
			// Ratio mode: both row images are hidden and the rows are relabelled with ratios.
			if(!isSupported){
				first_layout.setVisibility(View.GONE);
			}else{
				first_layout.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.first_img).setVisibility(View.GONE);
			findViewById(R.id.last_img).setVisibility(View.GONE);
			// The full-screen label uses the reduced screen ratio, e.g. "16:9", through the same
			// format string as the fixed 4:3 row.
			first_text.setText(getFullScreenRatioString(getContext(), R.string.photo_scale));//全屏  
			last_text.setText(String.format(getContext().getString(R.string.photo_scale), 4,3));
			
			if("is_front_full_screen_aspect_ratio".equals(screenAspect)){
				String resolution = context.getString(R.string.front_photo_resolution);
				// The resolution string must contain "(", because indexOf would return -1 and
				// substring(0, -1) throws.
				title.setText(resolution.substring(0, resolution.indexOf("(")));
			}
			else{
				String resolution = context.getString(R.string.back_photo_resolution);
				title.setText(resolution.substring(0, resolution.indexOf("(")));
			}
			
			// A missing preference falls back to isSupported, so unsupported devices default to
			// 4:3.
			if(SharedPrefsUtil.getBoolean(screenAspect, isSupported)){
				first_button.setChecked(true);
				last_button.setChecked(false);
			}else{
				first_button.setChecked(false);
				last_button.setChecked(true);
			}
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.dialog_sdcard);
		
		first_button = (RadioButton) findViewById(R.id.first_button);
		last_button = (RadioButton) findViewById(R.id.last_button);
		
		first_layout = (RelativeLayout) findViewById(R.id.first_layout);
		last_layout = (RelativeLayout) findViewById(R.id.last_layout);
		
		text_split = findViewById(R.id.dialog_split2);
		first_layout.setOnClickListener(this);
		last_layout.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.first_layout:
			first_button.setChecked(true);
			last_button.setChecked(false);
			if (itemCheckedListener != null){
				itemCheckedListener.onCheckedChanged(0);
			}
			break;
		// A hidden last_button marks a card that failed the write probe, so the tap changes
		// nothing and no callback fires.
		case R.id.last_layout:
			if (last_button.getVisibility() != View.GONE) {
				first_button.setChecked(false);
				last_button.setChecked(true);
				if (itemCheckedListener != null)
					itemCheckedListener.onCheckedChanged(1);
			}
			break;
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			resizeWindow();
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Width is 60% of the display in landscape and 80% in portrait, e.g. 864 px on a 1080-wide
	 * portrait screen. Height is the title's height times its line count plus the root layout's
	 * measured height.
	 */
	private void resizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int otherSpaceHeight = findViewById(R.id.layout_root).getHeight();
		int w = display.getWidth(), h = display.getHeight();
		if (w > h) {
			lp.width = (int) (display.getWidth()  * 0.6);
		} else {
			lp.width = (int) (display.getWidth()  * 0.8);
		}
		lp.height = (title.getHeight() * title.getLineCount() + otherSpaceHeight);
		window.setAttributes(lp);
	}
	
	/**
	 * Takes the long side as the width, so rotation does not matter. Both sides are divided by
	 * Utils.calcGCD, e.g. 1920x1080 with a divisor of 120 formats as 16 and 9. The resource must
	 * take two integer arguments.
	 */
	public static String getFullScreenRatioString(Context context, int res) {
		String fullScreenText = context.getString(res);
		
		Point screenResolution = Utils.getScreenResolution(context);
	    int display_w = Math.max(screenResolution.x, screenResolution.y);
	    int display_h = Math.min(screenResolution.x, screenResolution.y);
	    int gcd = Utils.calcGCD(display_w, display_h);
	    
	    return String.format(fullScreenText, display_w / gcd, display_h / gcd);
	}
}

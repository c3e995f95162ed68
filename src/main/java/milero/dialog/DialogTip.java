/*
 * Shows a single-button tip dialog whose message text sets its window size. The constructor lays
 * out the content and gives the window a provisional size based on the display's orientation. Once
 * the window gains focus, resizeWindow recomputes the height from the measured message and picks
 * centring or scrolling by line count. The OK button either calls the registered DialogTipListener
 * or dismisses the dialog. A static list of file ids, shared by every instance, records which
 * files have already had a failure reported.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import milero.activity.R;

public class DialogTip extends Dialog implements View.OnClickListener{
    private DialogTipListener mListener;
    private Button mButnOk;
    private TextView mTvMessage;
    /**
     * Static, so recorded ids outlive any one dialog; it is created on the first init and never
     * set back to null here.
     */
    static ArrayList<Long> failedFiles = null;

    public DialogTip(Context context, int theme){
        super(context, theme);
        init();
        setCanceledOnTouchOutside(true);
    }

    private void init(){
        setContentView(R.layout.dialog_tip);
        mButnOk = (Button)findViewById(R.id.dialog_butn_ok);
        mButnOk.setOnClickListener(this);
        mTvMessage = (TextView)findViewById(R.id.dialog_message);
        if(failedFiles==null)
        	failedFiles = new ArrayList<Long>();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int w = display.getWidth();
		int h = display.getHeight();
		// Provisional size before the message is measured: landscape takes 70% of the width and
		// 90% of the height, portrait the reverse, so a 1920x1080 display gives 1344x972.
		if(w > h){
			lp.width = (int) (display.getWidth() * 0.7);
			lp.height = (int) (display.getHeight() * 0.9);
		} else {
			lp.width = (int) (display.getWidth() * 0.9);
			lp.height = (int) (display.getHeight() * 0.7);
		}
		window.setAttributes(lp);
    }

	@Override
	public void onClick(View v) {
		  switch (v.getId()) {
		  case R.id.dialog_butn_ok:
			  // A registered listener replaces the default dismiss, so the listener must close the
			  // dialog itself if that is wanted.
			  if(mListener != null)
				  mListener.onButnClicked();
			  else
				  DialogTip.this.dismiss();
			  break;
		  }
	}

	public void setMessage(String tip_text){
		mTvMessage.setText(tip_text);
	}

	public void setMessage(int tip_res){
		mTvMessage.setText(tip_res);
	}

	public void setDialogTipListener(DialogTipListener listener){
		this.mListener = listener;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Sizing waits for focus because the heights and line count read in resizeWindow come from
		// the laid-out views.
		if(hasFocus==true)
			resizeWindow();
		super.onWindowFocusChanged(hasFocus);
	}

	private void resizeWindow(){
    	Display display = getWindow().getWindowManager().getDefaultDisplay();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        float scale = getContext().getResources().getDisplayMetrics().density;
        // 30dp converted to pixels and rounded, so 60 at density 2.0; it is added once inside
        // otherSpaceHeight and again to the final height.
        int buffer = (int) (30 * scale + 0.5f);

        // Height of everything in the dialog apart from the message text.
        int otherSpaceHeight = findViewById(R.id.dialog_root).getHeight() - mTvMessage.getHeight() + buffer;
        int w = display.getWidth();
		int h = display.getHeight();
		int line = mTvMessage.getLineCount();
		int msg_height = line * mTvMessage.getLineHeight();
		// A single line is centred; six or more lines make the text view scroll.
		if(line==1)
			mTvMessage.setGravity(Gravity.CENTER);
		else if(line >=6){
			mTvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
			mTvMessage.setVerticalScrollBarEnabled(true);
		}
		if(w > h){
			lp.width = (int) (display.getWidth() * 0.7);
			// The message height is scaled by the text view's current width over the new window
			// width. For example, 4 lines of 40px in a 900px text view inside a 972px window give
			// 160*900/972 = 148.
			lp.height = (msg_height * mTvMessage.getWidth() / lp.width) + otherSpaceHeight + buffer;
		} else {
			lp.width = (int) (display.getWidth() * 0.9);
			lp.height = (msg_height * mTvMessage.getWidth() / lp.width) + otherSpaceHeight + buffer;
		}
		window.setAttributes(lp);
	}
        
        // Records the file as failed; returns true if it was already recorded.
        public boolean contains(long fileId){
		// If the list is null, nothing is stored and every id reports as already recorded.
		if(failedFiles!=null && !failedFiles.contains(fileId)){
			failedFiles.add(fileId);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Removes the id by value, so a later contains call with it records it again as new.
	 */
	public void removeFailedFile(long fileId){
		if(failedFiles!=null && failedFiles.contains(fileId))
			failedFiles.remove(Long.valueOf(fileId));
	}
	
	/**
	 * Empties the shared list, so contains treats every id as new afterwards.
	 */
	public void clearFailedFile(){
		if(failedFiles!=null)
			failedFiles.clear();
	}

    /**
     * Lets a caller take over the OK button; see onClick.
     */
    public interface DialogTipListener{
        void onButnClicked();
    }
}

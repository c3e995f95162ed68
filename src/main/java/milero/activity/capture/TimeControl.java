/*
 * Drives the self-timer button and its countdown label for an EffectCaptureModel. The chosen delay
 * is kept in preferences under "CameraTimgLength", with -1 meaning off. The shared assist mode is
 * kept under "time_smile_steady", and this class sets it to 2 while a delay is on. setCurModel
 * writes both values and hands the mode to the capture model's switchTimeSteadyTouch. switchTime
 * walks the delays 1, 2, 3, 5 and 10 in a loop, and initModel restores the saved delay and the
 * button state when the model starts.
 */
package milero.activity.capture;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alletro.RotateImageView;
import com.tools.WeakHandler;
import com.utils.SharedPrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

final public class TimeControl implements Handler.Callback
{
    private static final String TAG = "TimeControl";
    
    private static final int TIME_COUNT = 5;
    
    private int[] time_name = new int[TIME_COUNT];
    
    private CaptureActivity captureActivity; 
    
    private ImageView butn_time;
    
    private TextView text_time;
    
    private EffectCaptureModel captureModel;
    
    /**
     * Last applied delay in seconds, or -1 when the timer is off; switchTime uses it to find its
     * position in time_name.
     */
    private int timeMode = -1;
    
    private Handler handler;

    protected TimeControl(EffectCaptureModel captureModel, 
            CaptureActivity activity, 
            RotateImageView btnTime,
            TextView textTime)
    {
        this.captureModel = captureModel;
        captureActivity = activity;
        butn_time = btnTime;
        text_time = textTime;
        
        time_name[0] = 1;
        time_name[1] = 2;
        time_name[2] = 3;
        time_name[3] = 5;
        time_name[4] = 10;
        
        handler = new WeakHandler(this);
    }
    
    /**
     * The label is drawn from the saved delay first; initView then decides the button's enabled
     * state and returns the assist mode that is passed on to the capture model.
     */
    protected void initModel()
    {
        int time = -1;
        time = SharedPrefsUtil.getInt("CameraTimgLength", time);
        timeMode = time;
        showView(time);
        int model = initView();
        captureModel.switchTimeSteadyTouch(model);
    }
    
    /**
     * Mode 3 disables the button. Otherwise the button is enabled only for a non-null capture
     * model whose getModel is neither 1 nor 7. In every other case the button is left as it was.
     */
    protected int initView()
    {
        int currentPhotoStatus = SharedPrefsUtil.getInt("time_smile_steady", -1);
        if(currentPhotoStatus == 3)
            butn_time.setEnabled(false);
        else if(captureModel != null &&
                captureModel.getModel() != 1 &&
                captureModel.getModel() != 7)
            butn_time.setEnabled(true);
        return currentPhotoStatus;
    }

    public void setDefaultIcon()
    {
    }
    
    protected void hideView(int model)
    {
    }
    
    private void showView(int time)
    {
        if(time != -1)
        {
            butn_time.setImageResource(R.drawable.top_time_on_bg);
            text_time.setVisibility(View.VISIBLE);
            text_time.setText(time + "");
        }
        else{
            butn_time.setImageResource(R.drawable.top_time_off_bg);
            text_time.setVisibility(View.GONE);
        }
    }
    
    /**
     * Turning the delay on forces assist mode 2. Turning it off keeps a stored mode 3 and resets
     * any other value to -1, so mode 3 survives the timer being switched off.
     */
    protected void setCurModel(int time)
    {
        showView(time);
        SharedPrefsUtil.saveInt("CameraTimgLength", time);
        int model = 0;
        if(time != -1)//take timing photo
        {
            SharedPrefsUtil.saveInt("time_smile_steady", 2);
            model = 2;
        }
        else
        {
            model = SharedPrefsUtil.getInt("time_smile_steady", -1);
            if(model != 3)
            {
                SharedPrefsUtil.saveInt("time_smile_steady", -1);
                model = -1;
            }
        }
        captureModel.switchTimeSteadyTouch(model);
        timeMode = time;
    }

    /**
     * From off, the first step is 1 second. After that, 10 wraps to 1 (index 4, ++i = 5, 5 % 5 =
     * 0). A stored delay that is not in the list matches nothing and leaves the timer unchanged.
     * switchTime never turns the timer back off.
     */
    protected void switchTime()
    {
        if (timeMode != -1)
        {
            for (int i = 0; i < TIME_COUNT; i++)
            {
                if (timeMode == time_name[i])
                {
                    setCurModel(time_name[++i % TIME_COUNT]);
                    // i was already advanced on the line above, so this saves the same new delay
                    // that setCurModel applied.
                    SharedPrefsUtil.saveInt("TimgLength", time_name[i % TIME_COUNT]);
                    break;
                }
            }
        }  
        else{
            setCurModel(time_name[0]);
            SharedPrefsUtil.saveInt("TimgLength", time_name[0]);
        }
    }
    
    protected void setEnabled(boolean enable)
    {
        butn_time.setEnabled(enable);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        return false;
    }
}

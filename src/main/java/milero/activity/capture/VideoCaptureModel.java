/*
 * Video-recording capture mode (model id 10) built on EffectCaptureModel. A capture press toggles
 * recording through takePhoto. startRecord shows the recording layout and posts START_VIDEO after
 * 500 ms; handleMessage then starts the recorder, begins the one-second VIDEO_COUNT tick that
 * drives the elapsed-time label, and mutes the system stream. stopRecord undoes this and is
 * reached from a second press, the back key, onPause, a disk-full error or a failed start. A
 * message whose what is 1 marks a saved file, which is then added to the app database and the
 * media store.
 */
package milero.activity.capture;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.database.DataBaseManager;
import com.database.SystemDataBase;
import com.evrilia.EffectHelper;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;
import com.cydalin.recorder.AbsMediaRecorder;

import java.io.File;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.dialog.DialogAlert;

public class VideoCaptureModel extends EffectCaptureModel implements Handler.Callback
{
    public static final String TAG = "VideoCaptureModel";
    /**
     * These are Handler message codes, distinct from each other and from the 1 used for a saved
     * recording. dismiss removes all five, so no delayed step runs after the mode closes.
     */
    public static final int VIDEO_COUNT = 74566, DISKIS_FULL = 74567,
            VIDEO_ANIMATION = 74568, START_VIDEO = 74569, VIDEO_FAIL = 74570;
    /**
     * Assist mode read in show. A stored 3 is cleared while this mode is open and put back in
     * dismiss.
     */
    private int currentPhotoStatus;
    public boolean isVideoing = false;
    /**
     * Elapsed time shown during recording. setTimeText increments currentSecond before drawing, so
     * a value of -1 shows as 00.
     */
    private int currentSecond = 0, currentMinute = 0, currentHour = 0;
    private String path;
    private TextView video_time_hour, video_time_minute, video_time_second;
    private ViewGroup layout_video, layout_status;
	private RelativeLayout layout_priority;
    /**
     * True from the start of a recording until the tick sees currentSecond above 1; while it is
     * true, a stop press is refused.
     */
    private boolean isCanTake = false;
    /**
     * System stream volume saved when muting and written back when the mute is lifted.
     */
    private int ringVolumeSys = 0;
    private AudioManager audioManager;

    public VideoCaptureModel(CaptureActivity activity, ViewGroup rootView,
            int layout_id, int id, int cur_effect)
    {
        super(activity, rootView, layout_id, id, cur_effect);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * videoControl.initModel runs before the null check. The three time labels start at 0:00:00
     * and the capture touch button is hidden here; destroy shows it again.
     */
    protected ViewGroup inflateView(CaptureActivity activity, int layout_id)
    {
        rootView = super.inflateView(activity, layout_id);
        videoControl.initModel();
        if (rootView == null)
            return null; // failed to inflate
        video_time_hour = (TextView) leftLayout.findViewById(R.id.video_time_hour);
        video_time_minute = (TextView) leftLayout.findViewById(R.id.video_time_minute);
        video_time_second = (TextView) leftLayout.findViewById(R.id.video_time_second);
        layout_video = (ViewGroup) leftLayout.findViewById(R.id.layout_video);
        layout_status = (ViewGroup) leftLayout.findViewById(R.id.layout_status);
        video_time_hour.setText("0");
        video_time_minute.setText("00");
        video_time_second.setText("00");

        layout_priority = (RelativeLayout)rootView.findViewById(R.id.layout_priority);
        rootView.setPadding(0,0,0,0);
        btnTouch.setVisibility(View.GONE);
        if(layout_priority != null){
        	layout_priority.setPadding(0, 0, 0, activity.getBottomPadding());
        }
        return rootView;
    }
    
    /**
     * Fetches the activity's current surface view and rebinds the gesture detector to it, so
     * gestures follow a replaced surface.
     */
    public void resetSurfaceView()
    {
        surfaceView = activity.getSurfaceView();
        gestureDetector.setView(surfaceView);
    }
    protected void restoreState()
    {
        super.restoreState();
        activity.showGridView(View.GONE);
        activity.showLevelView(View.GONE);
        if (Utils.notSupportVideoEffect())
            mCameraControlBar.enableEffect(false);
    }
    
    /**
     * Only the stored flash values "off" and "torch" are kept; any other value is replaced by
     * "off" in preferences before the superclass setup runs.
     */
    protected void initFlashSwitcher()
    {
        String focus_mode = SharedPrefsUtil.getString("CameraFlash", "off");
        if (!"off".equals(focus_mode) &&
                !"torch".equals(focus_mode))
        {
            SharedPrefsUtil.saveString("CameraFlash", "off");
        }
        super.initFlashSwitcher();
    }
    
    /**
     * After the superclass fling handling, the effect group is saved as the group EffectHelper
     * finds for the stored effect type.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY, View view)
    {
        super.onFling(e1, e2, velocityX, velocityY, view);
        int effectId = SharedPrefsUtil.getInt("effect_type_id", 0);
        SharedPrefsUtil.saveInt("effect_group_id", EffectHelper.findItemByType(effectId));
        return true;
    }

    public void show()
    {
        if (slding_drawer_effect != null
                && slding_drawer_effect.getVisibility() == View.VISIBLE)
            slding_drawer_effect.setVisibility(View.GONE);
        // Example: a stored 3 is saved as -1 here. currentPhotoStatus still holds 3, so dismiss
        // restores it.
        currentPhotoStatus = SharedPrefsUtil.getInt("time_smile_steady", -1);
        
        if(currentPhotoStatus == 3)
        {
            initTimeSmailSteady(-1);
        }
        // When video effects are supported, a stored tab type of 11000 is reset to 10000 and
        // saved. The effect group is then rebuilt from the stored effect type before the list for
        // 10000 is fetched.
        if (!Utils.notSupportVideoEffect())
        {
            int tabType = SharedPrefsUtil.getInt("effect_tab_type", 10000);
            if (tabType == 11000)
            {
                tabType= 10000;
                SharedPrefsUtil.saveInt("effect_tab_type", tabType);
            }            
            int effectId = SharedPrefsUtil.getInt("effect_type_id", 0);
            SharedPrefsUtil.saveInt("effect_group_id", EffectHelper.findItemByType(effectId));
            EffectHelper.getEffectListWithType(10000);
        }
        activity.showGridView(View.VISIBLE);
        if (mCameraControlBar != null)
            mCameraControlBar.updateGalleryThumb(null);
        super.show();
    }
    
    
    /**
     * Saves the mode, passes it to switchTimeSteadyTouch, and then lets the time control reload
     * its button from the new value.
     */
    private void initTimeSmailSteady(int type)
    {
        SharedPrefsUtil.saveInt("time_smile_steady",type);
        switchTimeSteadyTouch(type);
        if(timeControl != null)
            timeControl.initModel();
    }
    
    public void dismiss()
    {
        mHandler.removeMessages(VIDEO_COUNT);
        mHandler.removeMessages(DISKIS_FULL);
        mHandler.removeMessages(VIDEO_ANIMATION);
        mHandler.removeMessages(START_VIDEO);
        mHandler.removeMessages(VIDEO_FAIL);
        if (slding_drawer_effect != null
                && slding_drawer_effect.getVisibility() == View.GONE)
            slding_drawer_effect.setVisibility(View.VISIBLE);
        if(currentPhotoStatus == 3)
        {
            initTimeSmailSteady(3);
        }
        EffectHelper.setCurType(EffectHelper.findItemByType(SharedPrefsUtil
                .getInt("effect_type_id", 0)));
        super.dismiss();

    }

    public int getModel()
    {
        return 10;
    }
    
    public void destroy()
    {
        btnTouch.setVisibility(View.VISIBLE);
        super.destroy();
    }

    int currentAssist = -1;

    /**
     * While recording with assist mode 2, a press goes straight to takePhoto and stops the
     * recording instead of going through the superclass capture path.
     */
    protected void doCapture()
    {
        currentAssist = SharedPrefsUtil.getInt("time_smile_steady", -1);
        if (isVideoing && currentAssist == 2)
            takePhoto();
        else
            super.doCapture();
    }

    /**
     * The first call starts recording. A later call stops it, unless isCanTake is still true; in
     * that case a toast is shown and the state is left as it is.
     */
    protected void takePhoto()
    {
        if (!isVideoing)
        {
            isVideoing = true;
            isCanTake = true;
            startRecord();
        }
        else
        {
            if (isCanTake)
            {
                Toast.makeText(activity, R.string.video_record_time,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                isVideoing = false;
                stopRecord();
            }
        }
        // currentAssist comes from the last doCapture call. When it is 2 and recording has just
        // started, pending timed and steady captures and the capture animation are cancelled.
        if (isVideoing && currentAssist == 2)
        {
            cancleTimeCapture();
            cancleSteadyCapture();
            stopCaptureAnimation();
            setTips(R.string.share_empty);
        }
        mCameraControlBar.setVideoRecordView(isVideoing);
        mCameraControlBar.setCaptureIRes(isVideoing);
    }

    private void stopRecord()
    {
        // A START_VIDEO message still in the queue means neither the recorder nor the mute has
        // started. The system volume is therefore restored only when that message has already run.
        boolean started = !mHandler.hasMessages(START_VIDEO);
        mHandler.removeMessages(START_VIDEO);
        if (started)
            setSystemMute(false);
        layout_video.setVisibility(View.INVISIBLE);
        layout_status.setVisibility(View.VISIBLE);
        mCameraControlBar.captureFVisible(false);
        mHandler.removeMessages(VIDEO_COUNT);
        // Restores the touch mode from the stored assist mode.
        switchTimeSteadyTouch(SharedPrefsUtil.getInt("time_smile_steady", -1));
        if(mCameraCapture != null)
            mCameraCapture.stopAvRecord();
        // The record sound plays only when the "sound" preference is false, between muteVolume and
        // recoverVolume.
        muteVolume(SharedPrefsUtil.getBoolean("sound", false));
        if (!SharedPrefsUtil.getBoolean("sound", false))
        {
            File f = new File("/system/media/audio/ui/VideoRecord.ogg");
            if (f.exists())
                Utils.playSound("/system/media/audio/ui/VideoRecord.ogg");
        }
        recoverVolume();
        // Set to -1 so that setTimeText's increment shows 0:00:00 straight away.
        currentSecond = -1;
        currentMinute = 0;
        currentHour = 0;
        setTimeText();
    }

    /**
     * Back is consumed while recording. The state is resynced from the recorder, and a running or
     * still-queued recording is stopped. Any other key goes to the superclass.
     */
    @Override
    public boolean onKeyEvent(int type, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && isVideoing)
        {
            boolean pending = mHandler.hasMessages(START_VIDEO);
            isVideoing = mCameraCapture.isAvRecording();
            if (isVideoing || pending)
                stopRecord();
            mCameraControlBar.setVideoRecordView(isVideoing);
            mCameraControlBar.setCaptureIRes(isVideoing);
            return true;
        }
        else{
            return super.onKeyEvent(type, keyCode, event);
        }
    }

    public void onPause()
    {
        if (isVideoing)
        {
            isVideoing = false;
            stopRecord();
        }
        if(mCameraControlBar != null)
        {
            mCameraControlBar.setVideoRecordView(isVideoing);
            mCameraControlBar.setCaptureIRes(isVideoing);
        }
        super.onPause();
    }

    /**
     * enableAllFunction(true) and the start sound run at once. The recorder itself starts only
     * when START_VIDEO is handled 500 ms later, and stopRecord can cancel it before then.
     */
    private void startRecord()
    {
        enableAllFunction(true);
        muteVolume(SharedPrefsUtil.getBoolean("sound", false));
        if (!SharedPrefsUtil.getBoolean("sound", false))
        {
            File f = new File("/system/media/audio/ui/VideoRecord.ogg");
            if (f.exists())
                Utils.playSound("/system/media/audio/ui/VideoRecord.ogg");
        }
        recoverVolume();
        layout_status.setVisibility(View.INVISIBLE);
        layout_video.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(START_VIDEO, 500);
    }

    private void startVideo()
    {
        // A fresh MP4 name is made on each start; handler case 1 reads this path later.
        path = MediaFile.getVideoName(MediaFile.KVideoFormatMP4);
        try{
		mCameraCapture.startAvRecord(path, new AbsMediaRecorder.OnErrorListener(){
			@Override
			public void onError(AbsMediaRecorder mr, int what, int extra)
			{
				// Only error 802 is handled. The recorder is stopped here, and the UI work is done
				// later through DISKIS_FULL on mHandler.
				switch(what)
				{
				case 802: // disk full
					mCameraCapture.stopAvRecord();
					mHandler.sendEmptyMessage(DISKIS_FULL);
					break;
				}
			}
		}, mHandler);
        }catch (Exception e) {
			mHandler.sendEmptyMessage(VIDEO_FAIL);
			e.printStackTrace();
		}
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Without an activity the message is dropped. Otherwise every message, handled here or
        // not, also goes to the superclass.
        if (activity == null)
            return false;
        switch (msg.what)
        {
            case VIDEO_ANIMATION:
                mCameraControlBar.startCaptureAnimation();
                break;
            // The tick is scheduled one second after the recorder starts, and the system stream
            // stays muted from here until stopRecord.
            case START_VIDEO:
                startVideo();
                mHandler.sendEmptyMessageDelayed(VIDEO_COUNT, 1000);
                setSystemMute(true);
                break;
            case VIDEO_FAIL:
                Toast.makeText(activity, R.string.recordnotsupport,
                        Toast.LENGTH_SHORT).show();
                isVideoing = false;
                stopRecord();
                if (mCameraControlBar != null)
                {
                    mCameraControlBar.setVideoRecordView(isVideoing);
                    mCameraControlBar.setCaptureIRes(isVideoing);
                }
                break;
            case 1: // recording saved
                // If the control bar cannot build a thumbnail from the file, the file is deleted
                // and the recording view is reset. Otherwise the file is inserted in the app
                // database, replaced in the system video table, counted when the insert succeeds,
                // and handed to the media scanner.
                if (path != null)
                {
                    File file = new File(path);
                    if (mCameraControlBar != null)
                    {
                        if (!mCameraControlBar.updateVideoThumbFromCapture(path))
                        {
                            file.delete();
                            if (mCameraControlBar != null)
                            {
                                mCameraControlBar.setVideoRecordView(false);
                                mCameraControlBar.setCaptureIRes(false);
                            }
                            break;
                        }
                        else
                        {
                            // Example: a path ending in "dir/a.mp4" gives the name "a.mp4".
                            int path_i = path.lastIndexOf(File.separator);
                            String name = path.substring(path_i + 1);
                            boolean has_save = DataBaseManager.getInstance()
                                    .insert(path, name,
                                            file.lastModified(), "", 0, null,
                                            "video");
                            SystemDataBase.replaceVideo(
                                    Utils.getApplictionContext(), path);
                            if (has_save)
                                MediaFile.saveFileCount();
                            SystemDataBase.notifyScanByFilePath(activity, path);
                        }
                    }
                }
                break;
            case DISKIS_FULL:
                isVideoing = false;
                stopRecord();
                if (mCameraControlBar != null)
                {
                    mCameraControlBar.setVideoRecordView(isVideoing);
                    mCameraControlBar.setCaptureIRes(isVideoing);
                }
                // Shown as a non-cancelable dialog with the negative button and the split view
                // hidden.
                DialogAlert dialog = new DialogAlert(activity, R.style.DialogStyle);
                dialog.setMessageText(R.string.diskis_full);
                dialog.getNegativeButton().setVisibility(View.GONE);
                dialog.setCancelable(false);
                dialog.getSplitView().setVisibility(View.GONE);
                dialog.show();
                break;
            // captureFVisible is true on even seconds and false on odd ones, so it toggles with
            // each tick. The tick re-posts itself until stopRecord removes it.
            case VIDEO_COUNT:
                setTimeText();
                if (currentSecond % 2 == 0)
                {
                    mCameraControlBar.captureFVisible(true);
                }
                else mCameraControlBar.captureFVisible(false);
                // currentSecond reads 1 after the first tick and 2 after the second. A stop press
                // is therefore accepted from the second tick onward.
                if(currentSecond > 1)
                    isCanTake = false;
                mHandler.sendEmptyMessageDelayed(VIDEO_COUNT, 1000);
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Seconds carry into minutes at 60 and minutes carry into hours at 60; for example, 0:59:59
     * ticks to 1:00:00. Minutes and seconds are zero-padded to two digits, but hours are not.
     */
    private void setTimeText()
    {
        currentSecond++;
        if (currentSecond == 60)
        {
            currentSecond = 0;
            currentMinute++;
            if (currentMinute == 60)
            {
                currentMinute = 0;
                currentHour++;
            }
        }
        video_time_hour.setText(currentHour + "");
        video_time_minute.setText(currentMinute > 9 ? currentMinute + "" : "0"
                + currentMinute);
        video_time_second.setText(currentSecond > 9 ? currentSecond + "" : "0"
                + currentSecond);
    }

    @Override
    protected void enableAllFunction(boolean enabled){
        super.enableAllFunction(enabled);
        if(Utils.notSupportVideoEffect())
            mCameraControlBar.enableEffect(false);
    }
    
    /**
     * Muting stores the current system volume and sets it to 0. Unmuting writes back the stored
     * value, so an unmute relies on an earlier mute having saved it.
     */
    private void setSystemMute(boolean mute)
    {
        if(mute)
        {
            ringVolumeSys = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        else{
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, ringVolumeSys, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
}

/*
 * Chooses and cycles the video recording quality among 480p, 720p and 1080p through one rotating
 * button. setVideoQualityEnable builds the list of allowed qualities from the screen width and the
 * device id. initModel loads the saved quality and falls back to 480p when that quality is not
 * allowed. switchVideo steps through the allowed list in order. The chosen value is kept in
 * videoMode and saved under "camcorder_profile_quality" on each change.
 */
package milero.activity.capture;

import android.media.CamcorderProfile;
import android.view.View;

import com.alletro.RotateImageView;
import com.velraria.DeviceHelper;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.util.ArrayList;

import milero.activity.R;

final public class VideoResolutionControl
{
    private static final String TAG = "VideoResolutionControl";
    private static final int RESOLUTION_COUNT = 3;
    
    /**
     * video_name and video_src_top are parallel arrays: index i holds a quality and its icon.
     */
    private int[] video_name = new int[RESOLUTION_COUNT];
    private int[] video_src_top = new int[RESOLUTION_COUNT];
    
    /**
     * Current CamcorderProfile quality constant; switchVideo locates it in VideoList to find the
     * next entry.
     */
    private int videoMode = CamcorderProfile.QUALITY_480P;
    
    private RotateImageView butn_video;
    
    /**
     * Allowed qualities in ascending order, rebuilt from scratch on each setVideoQualityEnable
     * call.
     */
    private ArrayList<Integer> VideoList = new ArrayList<Integer>();

    protected VideoResolutionControl(RotateImageView btnVideo)
    {
        butn_video = btnVideo;
        
        video_name[0] = CamcorderProfile.QUALITY_480P;
        video_name[1] = CamcorderProfile.QUALITY_720P;
        video_name[2] = CamcorderProfile.QUALITY_1080P;
        
        video_src_top[0] = R.drawable.top_video_480_bg;
        video_src_top[1] = R.drawable.top_video_720_bg;
        video_src_top[2] = R.drawable.top_video_1080_bg;
        // The allowed list is built here so that initModel can check the saved quality against it.
        setVideoQualityEnable();
    }

    
    public void setVideoQualityEnable()
    {
        VideoList.clear();
        // A width under 720 allows only 480p. A width from 720 to 1079 allows 480p and 720p. A
        // width of 1080 or more allows 480p, 720p and 1080p.
        if(Utils.getScreenWidth()<720){
           VideoList.add(video_name[0]);
        }else{
            if(Utils.getScreenWidth()>=720){

            }
            if(Utils.getScreenWidth()>=1080){
                VideoList.add(video_name[0]);
                VideoList.add(video_name[1]);
                VideoList.add(video_name[2]);
            }else{
                VideoList.add(video_name[0]);
                VideoList.add(video_name[1]);
            }
        }
        
        // This device id loses 1080p. The Integer cast makes remove work by value, not by index.
        if (DeviceHelper.device_id == 100663296 && VideoList.contains(video_name[2])){
            VideoList.remove((Integer) video_name[2]);
        }
    }
    
    /**
     * A stored quality can only be lowered to 480p here, never raised, and 480p itself always
     * passes.
     */
    protected void initModel()
    {
        int solution = SharedPrefsUtil.getInt("camcorder_profile_quality", CamcorderProfile.QUALITY_480P);
        // A stored quality this screen does not allow falls back to 480p, and the fallback is
        // saved.
        if ((solution == CamcorderProfile.QUALITY_720P) && (!VideoList.contains((Integer) video_name[1])))
        {
            solution = CamcorderProfile.QUALITY_480P;
            SharedPrefsUtil.saveInt("camcorder_profile_quality", solution);
        }
        if ((solution == CamcorderProfile.QUALITY_1080P) && !VideoList.contains((Integer) video_name[2]))
        {
            solution = CamcorderProfile.QUALITY_480P;
            SharedPrefsUtil.saveInt("camcorder_profile_quality", solution);
        }
        
        videoMode = solution;
        setCurModel(solution);
    }

    /**
     * Shows the 480p icon without changing videoMode or the saved value.
     */
    public void setDefaultIcon()
    {
        butn_video.setImageResource(video_src_top[0]);
    }
    
    /**
     * When the value is not one of the three qualities, the icon stays unchanged, but the button
     * is still made visible.
     */
    private void showView(int model)
    {
        for (int i = 0; i < video_name.length; i++)
        {
            if (video_name[i] == model)
            {
                butn_video.setImageResource(video_src_top[i]);
                break;
            }
        }
        butn_video.setVisibility(View.VISIBLE);
    }
    
    private void setCurModel(int solution)
    {
        videoMode = solution;
        showView(solution);
        SharedPrefsUtil.saveInt("camcorder_profile_quality", solution);
    }

    /**
     * Example with all three allowed: 480p goes to 720p, 720p to 1080p, and 1080p back to 480p.
     * With only 480p allowed, the list wraps to the same entry. A videoMode that is not in the
     * list changes nothing.
     */
    protected void switchVideo()
    {
        for (int i = 0; i < VideoList.size(); i++)
        {
            if (videoMode == VideoList.get(i))
            {
                int mode = VideoList.get(++i % VideoList.size());
                setCurModel(mode);
                break;
            }
        }
        
    }
    
    protected void setEnabled(boolean enable)
    {
        butn_video.setEnabled(enable);
    }
}

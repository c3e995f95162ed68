/*
 * Shows and cycles the tilt-shift type chosen for capture through one rotating direction button.
 * Each type in TiltshiftAttacherFactory.TS_TYPE_ARRAY is matched by index to a drawable in
 * tilt_src, so the icon for the type at position i is tilt_src[i]. initModel applies a type only
 * when it differs from the current one, while swtichTilt steps to the next type in array order and
 * wraps at the end. Both routes end in showView, which updates the icon and, when a capture model
 * is set, asks it to add the matching tilt-shift view.
 */
package milero.activity.capture;

import android.view.View;

import com.alletro.RotateImageView;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.edit.tiltshift.TiltshiftAttacherFactory;

final public class TiltShiftModelControl
{
    private CaptureActivity captureActivity; 
    
    private RotateImageView butn_direction;
    
    private TiltShiftCaptureModel captureModel;
    
    public void setTiltShiftModel(TiltShiftCaptureModel tiltShiftCaptureModel)
    {
        captureModel = tiltShiftCaptureModel;
    }

    /**
     * Icons are held in the same order as TS_TYPE_ARRAY, so reordering either array breaks the
     * match between a type and its icon.
     */
    private int[] tilt_src = new int[5];
    
    /**
     * -1 marks that no type is applied yet, so the first initModel call with any other type
     * redraws.
     */
    private byte tsType = -1;

    protected TiltShiftModelControl(TiltShiftCaptureModel effectCaptureModel, 
            RotateImageView btnDirect)
    {
        captureModel = effectCaptureModel;
        butn_direction = btnDirect;
        
        tilt_src[0] = R.drawable.top_free_bg;
        tilt_src[1] = R.drawable.top_panorama_o_bg;
        tilt_src[2] = R.drawable.top_panorama_c_bg;
        tilt_src[3] = R.drawable.top_panorama_vertial_bg;
        tilt_src[4] = R.drawable.top_panorama_h_bg;
    }
    
    protected void initModel(byte type)
    {
        if (tsType != type)
        {
            tsType = type;
            showView(type);
        }
    }

    public void setCaptureModel(TiltShiftCaptureModel tiltShiftCaptureModel)
    {
        captureModel = tiltShiftCaptureModel;
    }

    private void showView(byte type)
    {
        for (int i = 0; i < TiltshiftAttacherFactory.TS_TYPE_ARRAY.length; i++)
        {
            if (TiltshiftAttacherFactory.TS_TYPE_ARRAY[i] == type)
            {
                butn_direction.setImageResource(tilt_src[i]);
            }
        }
        butn_direction.setVisibility(View.VISIBLE);
        if (captureModel != null)
            captureModel.addTiltShiftView(type);
    }

    protected void setEnabled(boolean enable)
    {
        butn_direction.setEnabled(enable);
    }
    
    private void setCurTilt(byte type)
    {
        tsType = type;
        showView(tsType);
    }

    /**
     * Example with a five-entry array: a current type at index 4 gives ++i = 5 and 5 % 5 = 0, so
     * the first type comes next. If tsType is not in the array, nothing changes.
     */
    protected void swtichTilt()
    {
        for (int i = 0; i < TiltshiftAttacherFactory.TS_TYPE_ARRAY.length; i++)
        {
            if (TiltshiftAttacherFactory.TS_TYPE_ARRAY[i] == tsType)
            {
                byte temptype = TiltshiftAttacherFactory.TS_TYPE_ARRAY[++i % TiltshiftAttacherFactory.TS_TYPE_ARRAY.length];
                setCurTilt(temptype);
                break;
            }
        }
        
    }
    
    
}

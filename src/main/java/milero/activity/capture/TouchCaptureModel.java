/*
 * Touch-capture mode (model id 8) that takes a picture when a finger lifts in any touch stream
 * this model receives. Plain surface clicks are left unhandled, and every touch event still
 * reaches the superclass after the check.
 */
package milero.activity.capture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.utils.Log;

import milero.activity.CaptureActivity;

public class TouchCaptureModel extends EffectCaptureModel
{
    public TouchCaptureModel(CaptureActivity activity, ViewGroup rootView,
            int layout_id, int id, int cur_effect)
    {
        super(activity, rootView, layout_id, id, cur_effect);
        Log.v("TouchCaptureModel", "create");
    }
    
    public ViewGroup inflateView(CaptureActivity activity, int layout_id)
    {
        this.activity = activity;
        childView = super.inflateView(activity, layout_id);
        return childView;
    }
    
    @Override
    public int getModel()
    {
        return 8;
    }
    
    /**
     * The empty body means a surface click does nothing in this mode.
     */
    @Override
    protected void onSurfaceClick(float x, float y, boolean isFlingHandle)
    {
        
    }
    
    @Override
    public boolean onTouch(MotionEvent motionEvent, View view)
    {
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_UP:
                doCapture();

                break;

            default:
                break;
        }
        return super.onTouch(motionEvent, view);
    }
}

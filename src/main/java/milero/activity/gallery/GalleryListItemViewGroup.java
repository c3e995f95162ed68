/*
 * Relative layout used for gallery title rows that writes its own tag into the shared
 * OnTouchPosition record on each touch, then handles the touch as usual.
 */
package milero.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GalleryListItemViewGroup extends RelativeLayout
{
	private GalleryListAdapter.OnTouchPosition onTouchPostion;
	
	public GalleryListItemViewGroup(Context context)
	{
		super(context);
	}
	
	public GalleryListItemViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public GalleryListItemViewGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnTouchPostionRecorder(GalleryListAdapter.OnTouchPosition onTouchPostion)
	{
		this.onTouchPostion = onTouchPostion;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Requires setOnTouchPostionRecorder to have been called first. The tag is the list
		// position set by the adapter, and a null tag is stored as Integer.MIN_VALUE.
		onTouchPostion.setValue(false, (Integer) getTag());
		return super.onTouchEvent(event);
	}
}

/*
 * Listener base for panel events, with do-nothing defaults for toggle, touch-move, item-change and
 * value-change callbacks.
 */
package milero.activity.puzzle;

import android.view.View;

public class PanelCallback 
{
	public void onToggle(boolean open)
	{}
	
	public void onUnsupported(int panelId, int itemId)
	{
		throw null;
	}
	
	public void onTouchMove(int panelId,
		View view, float fx, float fy)
	{}

	public void onChanged(int panelId, int itemId)
	{}
	
	public void onValueChanged(int panelId, int progress)
	{}
}

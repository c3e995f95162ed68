/*
 * Turns raw orientation degrees into a snapped angle of 0, 90, 180 or 270, offset by a base angle,
 * and notifies registered listeners with the old and new value whenever that angle changes.
 */
package com.tools;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;

public class OrientationEx extends OrientationEventListener{
	public static interface Listener{
		public void onOrientationChanged(int oldAngle, int newAngle);
	}
	
	private int angle;
	private int baseAngle = 0;
	
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	public OrientationEx(Context context) {
		super(context);
	}
	
	public OrientationEx(Context context, int rate) {
		super(context, rate);
	}
	
	public void setBaseAngle(int baseAngle){
		this.baseAngle = baseAngle;
	}
	
	public int getAngle(){
		return angle;
	}
	
	public void addListener(Listener l){
		if(!listeners.contains(l))
			listeners.add(l);
	}
	
	public void removeListener(Listener l){
		listeners.remove(l);
	}

	@Override
	public void onOrientationChanged(int orientation) {
        // Unknown readings and readings near the 45-degree diagonals are dropped, so the angle
        // does not flip back and forth there.
        if (orientation == ORIENTATION_UNKNOWN)
            return;
        // ignore values close to the diagonals
        if ((orientation > 40 && orientation < 50) ||
        	(orientation > 130 && orientation < 140) ||
        	(orientation > 220 && orientation < 230) ||
        	(orientation > 310 && orientation < 320)){
            return;
        }
        
        // Rounds to the nearest quarter turn and wraps. With base 0, 100 becomes 145/90*90=90 and
        // 350 becomes 360, then 0. With base -90, 10 becomes -90+360=270.
        int newAngle = ((baseAngle + (orientation + 45)/90 * 90) + 360)%360;
        // Listeners are called before angle is updated, so getAngle inside a callback still
        // returns the old value. Because angle starts at 0, a first reading near 0 notifies
        // nobody.
        if (newAngle != angle) {
        	for(Listener l:listeners){
        		if(null != l)
					l.onOrientationChanged(angle, newAngle);
        	}
        	angle = newAngle;
        }
	}

}

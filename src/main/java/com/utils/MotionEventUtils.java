/*
 * Reads the pointer count and per-pointer coordinates from a MotionEvent. It calls the multi-touch
 * MotionEvent methods on API level 5 (ECLAIR) and later, and delegates to MotionEventHelper on
 * older platforms.
 */
package com.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

import com.melrolin.MotionEventHelper;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MotionEventUtils {  
  
    public static int getPointerCount(MotionEvent event) {
        /**
         * >=2.0 (API 5)
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            return event.getPointerCount();
        } else {
            return MotionEventHelper.getPointerCount(event);
        }
    }
  
    /**
     * i is a pointer index from 0 to getPointerCount minus one; getY takes the same index.
     */
    public static float getX(MotionEvent event, int i) {

        /**
         * >=2.0 (API 5)
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            return event.getX(i);
        } else {
            return MotionEventHelper.getX(event, i);
        }
    }

    
    public static float getY(MotionEvent event, int i) {
        /**
         * >=2.0 (API 5)
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            return event.getY(i);
        } else {
            return MotionEventHelper.getY(event, i);
        }
    }
}

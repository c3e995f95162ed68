/*
 * Reads the pointer count and per-pointer coordinates from a MotionEvent, using the platform's
 * multi-touch methods on API 5 and up and MotionEventHelper on older versions.
 */
package app.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;

import com.melrolin.MotionEventHelper;

/**
 * Below API 5 the calls go to MotionEventHelper. The annotation covers the guarded newer calls.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MotionEventCompat
{
   public static int getPointerCount ( MotionEvent event )
   {
      if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ECLAIR )
      {
         return event.getPointerCount ();
      }

      return MotionEventHelper.getPointerCount( event );
   }

   /**
    * i is a pointer index, from 0 to getPointerCount() - 1, not a pointer id.
    */
   public static float getY ( MotionEvent event, int i )
   {
      if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ECLAIR )
      {
         return event.getY( i );
      }

      return MotionEventHelper.getY( event, i );
   }

   public static float getX ( MotionEvent event, int i )
   {
      if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ECLAIR )
      {
         return event.getX( i );
      }

      return MotionEventHelper.getX( event, i );
   }
}

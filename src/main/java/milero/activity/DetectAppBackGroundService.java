package milero.activity;

import android.app.ActivityManager;

/**
 * Tells whether the app's process is in the background (no screen of it in front).
 */
public class DetectAppBackGroundService {
    public static boolean isAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}

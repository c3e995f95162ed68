package app.util;

import android.content.Context;

import java.io.File;

/**
 * The name most of the app calls SizeUtils by: screen metrics, the app context, sounds and
 * download checks. The members below are the other names its callers use.
 */
public class ApplicationUtils extends SizeUtils {

    public static float getDensityScale() {
        return getDensity();
    }

    public static float getDisplayScale() {
        return getDensity();
    }

    public static float getScaleFactor() {
        return getDensity();
    }

    public static String getLanguage(Context context) {
        return getLanguageTag(context);
    }

    public static boolean isFileDownloaded(String name, String filePath) {
        return verifyFileSize(name, filePath);
    }

    /** A filter that came from the mall as a zip rather than with the app. */
    public static boolean isRemoteFilter(String name) {
        return new File(MediaStorage.getCameraFilterPath() + name + ".zip").exists();
    }

    /** Video recording needs the encoder probed by initColorFormat, which old Android lacks. */
    public static boolean isVideoRecDisabled() {
        return isOldAndroid();
    }

    /** Starts the one-time encoder probe from the home screen. */
    public static void initialize() {
        initColorFormat();
    }
}

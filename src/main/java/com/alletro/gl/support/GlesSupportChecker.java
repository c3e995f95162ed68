/*
 * Reads the GL ES version the device configuration requests and compares it with 3.0 and 2.0.
 */
package com.alletro.gl.support;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Which OpenGL ES version the device's configuration asks for.
 */
public class GlesSupportChecker {

    /**
     * The major version sits in the upper 16 bits, so 0x30000 is 3.0; without an ActivityManager
     * this is 0 and both checks are false.
     */
    private static int glEsVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null ? am.getDeviceConfigurationInfo().reqGlEsVersion : 0;
    }

    public static boolean supportsGles3(Context context) {
        return glEsVersion(context) >= 0x30000;
    }

    public static boolean supportsGles2(Context context) {
        return glEsVersion(context) >= 0x20000;
    }
}

package com.common;

import com.rensabex.CpuInfo;

/**
 * Whether this device can stitch panoramas: the panorama library exists for ARMv7 with NEON only.
 */
public class PanoramaSupport {
    private static boolean supported;

    public static void refresh() {
        supported = "armeabi-v7a-neon".equals(CpuInfo.getAbiName());
    }

    public static boolean isSupported() {
        return supported;
    }
}

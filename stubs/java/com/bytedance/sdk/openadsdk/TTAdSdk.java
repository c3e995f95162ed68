// Stand-in for the ad SDK's entry point (the SDK can't be had here): init records the config
// and loads nothing, so the app's no-ad paths run.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdConfig config;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }
}

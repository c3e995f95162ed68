/*
 * Stand-in for the MobileCore ad SDK: init does nothing and no ad unit is ever ready, so the
 * app's show calls are skipped for its no-ad path.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

public class MobileCore {
    public enum LOG_TYPE { DEBUG, PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL, STICKEEZ }

    public enum AD_UNIT_TRIGGER { DEFAULT, MAIN_MENU, GAME_LEVEL_END_WIN }

    public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS... units) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static boolean isReady(AD_UNITS unit, AD_UNIT_TRIGGER trigger) {
        return false;
    }

    public static void showInterstitial(Activity activity, AD_UNIT_TRIGGER trigger, CallbackResponse callback) {
    }

    public static void showStickee(Activity activity, AD_UNIT_TRIGGER trigger) {
    }
}

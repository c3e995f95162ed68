/*
 * Stand-in for the MobileCore ad SDK's callback: told how a shown ad unit ended. The stand-in
 * shows no ad, so it is never called.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {
    enum TYPE {
        INTERSTITIAL_BACK_PRESSED, INTERSTITIAL_QUIT, INTERSTITIAL_NOT_SHOWN, INTERSTITIAL_ALREADY_SHOWN
    }

    void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}

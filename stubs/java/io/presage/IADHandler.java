/*
 * Stand-in for the Presage (Ogury) ad SDK's ad callbacks.
 */
package io.presage;

public interface IADHandler {
    void onAdNotFound();

    void onAdFound();

    void onAdError(int errorCode);

    void onAdDisplayed();

    void onAdClosed();
}

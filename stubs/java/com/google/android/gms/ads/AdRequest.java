/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest: built and handed to loadAd, which loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code the stand-in reports: the server had no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

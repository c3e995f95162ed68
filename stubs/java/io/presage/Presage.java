/*
 * Stand-in for the Presage (Ogury) ad SDK: it serves no ad; adToServe answers onAdNotFound on
 * the main thread, so the app takes its no-ad path.
 */
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Presage {
    private static final Presage INSTANCE = new Presage();

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
    }

    public void start() {
    }

    public void adToServe(final IADHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onAdNotFound();
            }
        });
    }
}

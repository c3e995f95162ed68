/*
 * Notifies a listener when the view's size changes after it has already had a nonzero size.
 */
package com.ui;

import android.content.Context;
import android.view.View;

public class DetectView extends View {

    private OnDetectListener listener;

    public DetectView(Context context) {
        super(context);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The oldw/oldh check skips the first layout, where both old sizes are 0; a call with an
        // unchanged size is also ignored.
        if (oldw != 0 && oldh != 0 && (w != oldw || h != oldh)) {
            if (listener != null)
                listener.onDetect();
        }
    }

    public interface OnDetectListener {
        void onDetect();
    }

    public void setOnDetectListener(OnDetectListener listener) {
        this.listener = listener;
    }

}

/*
 * Starts the wait animation from R.drawable.wait as soon as the layout is constructed and adds it
 * as a child.
 */
package com.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import milero.activity.R;

public class ProgressImage extends RelativeLayout {
    public ProgressImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProgressImage(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with a null root, so layout attributes on the inflated root are not applied;
        // addView then gives it default layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.process,
                null);
        ImageView image = (ImageView) view.findViewById(R.id.img);
        image.setImageResource(R.drawable.wait);
        // The cast needs R.drawable.wait to be an animation drawable, or a ClassCastException is
        // thrown.
        AnimationDrawable ad = (AnimationDrawable) image.getDrawable();
        ad.start();
        this.addView(view);
    }
}

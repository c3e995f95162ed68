/*
 * Starts one of two XML animations from R.anim on a view and does nothing when the view is null;
 * each call loads a fresh Animation from the given context.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import milero.activity.R;

public class AnimationHelper {

    public static void animateView(Context context,View view,boolean fillAfter){
        if(view==null)
            return;
        Animation num_labelAni = AnimationUtils.loadAnimation(context, R.anim.smiley_letter_flash);
        // With fillAfter true the view keeps showing the animation's final frame after it ends;
        // animateViewFilled always sets this.
        num_labelAni.setFillAfter(fillAfter);
        view.startAnimation(num_labelAni);
    }

    public static void animateViewFilled(Context context,View view){
        if(view==null)
            return;
        Animation num_labelAni = AnimationUtils.loadAnimation(context, R.anim.button_click_mask_layer_state_bar);
        num_labelAni.setFillAfter(true);
        view.startAnimation(num_labelAni);
    }
}

/*
 * Static helpers for views. They look up a child by id to toggle its enabled state or visibility,
 * and run center-pivoted rotate and scale animations that hold their end state. They also check
 * whether a view is a direct child of a group, resize a view through its existing layout params,
 * and build a pressed/selected/focused state drawable. Null views are ignored where checked.
 */
package com.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class ViewUtils {

    /**
     * 设置子View是否可用
     */
    public static void setChildEnabled(View v, int viewId, boolean enabled) {
        // findViewById also matches v itself. An id that is not found is silently ignored.
        View childView = v.findViewById(viewId);
        if (childView != null) {
            childView.setEnabled(enabled);
        }
    }

    /**
     * 设置子View的visibility;
     */
    public static void setChildVisibility(View v, int viewId, int visibility) {
        View childView = v.findViewById(viewId);
        // Unlike setChildEnabled, this requires a view with viewId to exist.
        childView.setVisibility(visibility);
    }

    /**
     * 以中心为轴旋转View;可控制时间
     */
    public static void rotateView(View v, int fromDegrees, int toDegrees,
                                  long duration) {
        if (v == null) {
            return;
        }
        // 相差270度时改为反方向旋转90度
        if (fromDegrees - toDegrees == 270) {
            toDegrees = fromDegrees + 90;
        } else if (fromDegrees - toDegrees == -270) {
            toDegrees = fromDegrees - 90;
        }

        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setDuration(duration);
        // fillAfter keeps the view drawn at the final angle once the animation ends.
        // clearAnimation first cancels any animation that is still running.
        animation.setFillAfter(true);
        v.clearAnimation();
        v.startAnimation(animation);
    }

    /**
     * 缩放到目标位置
     */
    public static void scaleView(View view, float fromX, float toX,
                                 float fromY, float toY, long duration) {
        if (view == null) {
            return;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY,
                toY, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(true);
        view.clearAnimation();
        view.startAnimation(scaleAnimation);
    }

    /**
     * Checks only direct children, by reference. Returns false if either argument is null.
     */
    public static boolean containsChild(ViewGroup vg, View v) {
        if (vg != null && v != null) {
            boolean found = false;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = vg.getChildAt(i);
                if (childView == v) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return false;
    }

    /**
     * 控制元素的元素的宽高;
     */
    public static void setLayoutSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view not yet added to a parent may have no params. Then the size is left unchanged.
        if (layoutParams == null) {
            return;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * focused,select,press的状态，都使用highPicId; 普通状态使用normalPicId
     */
    public static StateListDrawable createStateDrawable(Context context,
                                                        int normalPicId, int highPicId) {
        StateListDrawable drawable = new StateListDrawable();
        Drawable normalDrawable = context.getResources().getDrawable(
                normalPicId);
        Drawable highDrawable = context.getResources().getDrawable(highPicId);
        // StateListDrawable picks the first state set that matches, so the empty catch-all set
        // must be added last.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                highDrawable);// 按下态
        drawable.addState(new int[]{android.R.attr.state_selected},
                highDrawable);// 选中
        drawable.addState(new int[]{android.R.attr.state_focused},
                highDrawable);// 聚焦
        drawable.addState(new int[]{}, normalDrawable);// 正常
        return drawable;
    }

}

package app.resources;

/**
 * The ad SDK's anim ids, joined to the app's R.
 */
public final class AnimIds {
    public static final int tt_dislike_animation_dismiss = milero.activity.R.anim.tt_dislike_animation_dismiss;
    public static final int tt_dislike_animation_show = milero.activity.R.anim.tt_dislike_animation_show;
}

/*
 * Holds four dimension resource ids copied from the app's R; resolve them with
 * Resources.getDimension or getDimensionPixelSize to get sizes.
 */
package app.resources;

/**
 * The ad SDK's dimen ids, joined to the app's R.
 */
public final class DimenIds {
    public static final int tt_video_container_maxheight = milero.activity.R.dimen.tt_video_container_maxheight;
    public static final int tt_video_container_minheight = milero.activity.R.dimen.tt_video_container_minheight;
    public static final int tt_video_cover_padding_horizon = milero.activity.R.dimen.tt_video_cover_padding_horizon;
    public static final int tt_video_cover_padding_vertical = milero.activity.R.dimen.tt_video_cover_padding_vertical;
}

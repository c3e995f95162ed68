/*
 * Mirrors color resource ids from milero.activity.R under the same names, one field per color.
 * Each field holds a resource id, not an ARGB value: pass it to Resources.getColor or
 * ContextCompat.getColor before drawing with it. Every name must match the R field it reads
 * exactly, so renaming or removing a color resource stops this class from compiling until the
 * field here is changed to match.
 */
package app.resources;

/**
 * The ad SDK's color ids, joined to the app's R.
 */
public final class ColorIds {
    /**
     * Names keep the resource's own spelling as they stand; changing a field name here also means
     * changing every caller that uses it.
     */
    public static final int tt_cancle_bg = milero.activity.R.color.tt_cancle_bg;
    public static final int tt_divider = milero.activity.R.color.tt_divider;
    public static final int tt_download_app_name = milero.activity.R.color.tt_download_app_name;
    /**
     * These two are separate resources with separate ids; a caller switched to one of them does
     * not pick up changes made to the other.
     */
    public static final int tt_download_bar_background = milero.activity.R.color.tt_download_bar_background;
    public static final int tt_download_bar_background_new = milero.activity.R.color.tt_download_bar_background_new;
    public static final int tt_download_text_background = milero.activity.R.color.tt_download_text_background;
    public static final int tt_draw_btn_back = milero.activity.R.color.tt_draw_btn_back;
    public static final int tt_full_screen_skip_bg = milero.activity.R.color.tt_full_screen_skip_bg;
    public static final int tt_header_font = milero.activity.R.color.tt_header_font;
    public static final int tt_heise3 = milero.activity.R.color.tt_heise3;
    /**
     * Each _press id here and below is its own resource, separate from its base id; nothing in
     * this class links the two into a state list.
     */
    public static final int tt_listview = milero.activity.R.color.tt_listview;
    public static final int tt_listview_press = milero.activity.R.color.tt_listview_press;
    public static final int tt_rating_comment = milero.activity.R.color.tt_rating_comment;
    public static final int tt_rating_comment_vertical = milero.activity.R.color.tt_rating_comment_vertical;
    public static final int tt_rating_star = milero.activity.R.color.tt_rating_star;
    public static final int tt_skip_red = milero.activity.R.color.tt_skip_red;
    public static final int tt_ssxinbaise4 = milero.activity.R.color.tt_ssxinbaise4;
    public static final int tt_ssxinbaise4_press = milero.activity.R.color.tt_ssxinbaise4_press;
    public static final int tt_ssxinheihui3 = milero.activity.R.color.tt_ssxinheihui3;
    public static final int tt_ssxinhongse1 = milero.activity.R.color.tt_ssxinhongse1;
    public static final int tt_ssxinmian1 = milero.activity.R.color.tt_ssxinmian1;
    public static final int tt_ssxinmian11 = milero.activity.R.color.tt_ssxinmian11;
    public static final int tt_ssxinmian15 = milero.activity.R.color.tt_ssxinmian15;
    public static final int tt_ssxinmian6 = milero.activity.R.color.tt_ssxinmian6;
    public static final int tt_ssxinmian7 = milero.activity.R.color.tt_ssxinmian7;
    public static final int tt_ssxinmian8 = milero.activity.R.color.tt_ssxinmian8;
    public static final int tt_ssxinxian11 = milero.activity.R.color.tt_ssxinxian11;
    /**
     * The _selected id is likewise independent of the base id above it.
     */
    public static final int tt_ssxinxian11_selected = milero.activity.R.color.tt_ssxinxian11_selected;
    public static final int tt_ssxinxian3 = milero.activity.R.color.tt_ssxinxian3;
    public static final int tt_ssxinxian3_press = milero.activity.R.color.tt_ssxinxian3_press;
    public static final int tt_ssxinzi12 = milero.activity.R.color.tt_ssxinzi12;
    public static final int tt_ssxinzi15 = milero.activity.R.color.tt_ssxinzi15;
    public static final int tt_ssxinzi4 = milero.activity.R.color.tt_ssxinzi4;
    public static final int tt_ssxinzi9 = milero.activity.R.color.tt_ssxinzi9;
    public static final int tt_text_font = milero.activity.R.color.tt_text_font;
    public static final int tt_titlebar_background_dark = milero.activity.R.color.tt_titlebar_background_dark;
    public static final int tt_titlebar_background_ffffff = milero.activity.R.color.tt_titlebar_background_ffffff;
    public static final int tt_titlebar_background_light = milero.activity.R.color.tt_titlebar_background_light;
    /**
     * These three are distinct ids even where their colors coincide, so comparing ids cannot tell
     * whether two colors match.
     */
    public static final int tt_trans_black = milero.activity.R.color.tt_trans_black;
    public static final int tt_trans_half_black = milero.activity.R.color.tt_trans_half_black;
    public static final int tt_transparent = milero.activity.R.color.tt_transparent;
    public static final int tt_video_player_text = milero.activity.R.color.tt_video_player_text;
    public static final int tt_video_player_text_withoutnight = milero.activity.R.color.tt_video_player_text_withoutnight;
    public static final int tt_video_playerbg_color = milero.activity.R.color.tt_video_playerbg_color;
    public static final int tt_video_shadow_color = milero.activity.R.color.tt_video_shadow_color;
    public static final int tt_video_shaoow_color_fullscreen = milero.activity.R.color.tt_video_shaoow_color_fullscreen;
    public static final int tt_video_time_color = milero.activity.R.color.tt_video_time_color;
    public static final int tt_video_traffic_tip_background_color = milero.activity.R.color.tt_video_traffic_tip_background_color;
    public static final int tt_video_transparent = milero.activity.R.color.tt_video_transparent;
    /**
     * Like the rest, this is only an id; the color it stands for is defined in the resources, not
     * here.
     */
    public static final int tt_white = milero.activity.R.color.tt_white;
}

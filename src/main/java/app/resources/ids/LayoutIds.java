/*
 * Maps sixty names to int constants that rise by exactly one, from 2131427505 to 2131427564, in
 * the character order of the names. Each field is a compile-time constant, so javac copies its
 * value into every class that reads it, and it can serve as a switch case label. A changed value
 * only reaches those classes once they are recompiled. No value repeats within the class, so
 * comparing two of these ints is enough to tell the entries apart.
 */
package app.resources.ids;

public final class LayoutIds {
/**
 * Start of the run: each field's value is 2131427505 plus its offset in the list, so tt_backup_ad,
 * twelve entries down, is 2131427517.
 */
public static final int tt_activity_full_video = 2131427505;
public static final int tt_activity_full_video_new_bar_3_style = 2131427506;
/**
 * Sits ahead of tt_activity_full_video_newstyle because '_' sorts before 's', which is why this
 * name gets the lower value, 2131427506 against 2131427507.
 */
public static final int tt_activity_full_video_newstyle = 2131427507;
public static final int tt_activity_reward_and_full_video_bar = 2131427508;
public static final int tt_activity_reward_and_full_video_new_bar = 2131427509;
public static final int tt_activity_reward_video_newstyle = 2131427510;
public static final int tt_activity_rewardvideo = 2131427511;
public static final int tt_activity_rewardvideo_new_bar_3_style = 2131427512;
public static final int tt_activity_ttlandingpage = 2131427513;
public static final int tt_activity_ttlandingpage_playable = 2131427514;
public static final int tt_activity_videolandingpage = 2131427515;
public static final int tt_activity_website = 2131427516;
public static final int tt_backup_ad = 2131427517;
public static final int tt_backup_ad1 = 2131427518;
public static final int tt_backup_ad2 = 2131427519;
public static final int tt_backup_banner_layout1 = 2131427520;
public static final int tt_backup_banner_layout2 = 2131427521;
public static final int tt_backup_banner_layout3 = 2131427522;
public static final int tt_backup_draw = 2131427523;
public static final int tt_backup_feed_horizontal = 2131427524;
public static final int tt_backup_feed_img_group = 2131427525;
public static final int tt_backup_feed_img_small = 2131427526;
public static final int tt_backup_feed_vertical = 2131427527;
public static final int tt_backup_feed_video = 2131427528;
public static final int tt_backup_full_reward = 2131427529;
public static final int tt_backup_insert_layout1 = 2131427530;
public static final int tt_backup_insert_layout2 = 2131427531;
/**
 * '9' sorts before '_', so the _191_1 variant takes 2131427532 and the _1_1 variant the next
 * value; the layout3 pair below repeats the same order.
 */
public static final int tt_backup_insert_layout2_image_191_1 = 2131427532;
public static final int tt_backup_insert_layout2_image_1_1 = 2131427533;
public static final int tt_backup_insert_layout3 = 2131427534;
public static final int tt_backup_insert_layout3_image_191_1 = 2131427535;
public static final int tt_backup_insert_layout3_image_1_1 = 2131427536;
public static final int tt_browser_download_layout = 2131427537;
public static final int tt_browser_titlebar = 2131427538;
public static final int tt_browser_titlebar_for_dark = 2131427539;
public static final int tt_custom_dailog_layout = 2131427540;
public static final int tt_dialog_listview_item = 2131427541;
public static final int tt_dislike_dialog_layout = 2131427542;
public static final int tt_insert_ad_layout = 2131427543;
public static final int tt_install_dialog_layout = 2131427544;
public static final int tt_native_video_ad_view = 2131427545;
public static final int tt_native_video_img_cover_layout = 2131427546;
public static final int tt_pangle_ad_banner_layout_600_150 = 2131427547;
public static final int tt_pangle_ad_banner_layout_600_300 = 2131427548;
public static final int tt_pangle_ad_instersitial_layout_2_3 = 2131427549;
public static final int tt_pangle_ad_instersitial_layout_3_2 = 2131427550;
public static final int tt_pangle_ad_instersitial_layout_3_2_1_1 = 2131427551;
public static final int tt_pangle_native_image_video_layout = 2131427552;
public static final int tt_playable_loading_layout = 2131427553;
public static final int tt_privacy_dialog = 2131427554;
public static final int tt_splash_view = 2131427555;
public static final int tt_top_full_1 = 2131427556;
public static final int tt_top_reward_1 = 2131427557;
public static final int tt_top_reward_dislike_2 = 2131427558;
public static final int tt_video_ad_cover_layout = 2131427559;
public static final int tt_video_detail_layout = 2131427560;
public static final int tt_video_draw_btn_layout = 2131427561;
public static final int tt_video_play_layout_for_live = 2131427562;
public static final int tt_video_traffic_tip = 2131427563;
/**
 * End of the run at 2131427564; this name differs by one letter from
 * ViewIds.tt_video_traffic_tip_layout, which holds the unrelated value 2131231901.
 */
public static final int tt_video_traffic_tips_layout = 2131427564;
}

/*
 * Maps view names to int constants, each a compile-time constant that javac copies into any class
 * reading it. After a lone first entry, the values climb by one from 2131231737 to 2131231903 in
 * the character order of the names, giving 167 contiguous entries. No value here also appears in
 * LayoutIds or IntegerIds, so an id from one of these classes never equals one from another.
 * Several names come in pairs, a base name plus a _stub, _viewStub or _backup suffix, and each
 * member of a pair has its own value.
 */
package app.resources.ids;

public final class ViewIds {
/**
 * Stands apart from the run below: its value is 320 less than tt_ad_logo's, so it can't be reached
 * by counting offsets from 2131231737.
 */
public static final int pangle_banner_root_view = 2131231417;
/**
 * First of the contiguous run; any field below equals 2131231737 plus its distance from here, so
 * tt_video_progress, 151 entries on, is 2131231888.
 */
public static final int tt_ad_logo = 2131231737;
public static final int tt_ad_website = 2131231738;
public static final int tt_backup_draw_bg = 2131231739;
public static final int tt_battery_time_layout = 2131231740;
public static final int tt_browser_download_btn = 2131231741;
/**
 * The stub entry takes the value right after tt_browser_download_btn, 2131231742 against
 * 2131231741, so an id held for one of the pair never matches the other.
 */
public static final int tt_browser_download_btn_stub = 2131231742;
public static final int tt_browser_progress = 2131231743;
/**
 * "dark" sorts before "view", so the dark stub gets 2131231744 and the plain titlebar stub below
 * it 2131231745.
 */
public static final int tt_browser_titlebar_dark_view_stub = 2131231744;
public static final int tt_browser_titlebar_view_stub = 2131231745;
public static final int tt_browser_webview = 2131231746;
public static final int tt_browser_webview_loading = 2131231747;
public static final int tt_bu_close = 2131231748;
public static final int tt_bu_desc = 2131231749;
public static final int tt_bu_dislike = 2131231750;
public static final int tt_bu_download = 2131231751;
public static final int tt_bu_icon = 2131231752;
public static final int tt_bu_img = 2131231753;
/**
 * The three numbered image ids are consecutive, 2131231754 to 2131231756, as are tt_group_image1
 * to tt_group_image3 further down at 2131231781 to 2131231783.
 */
public static final int tt_bu_img_1 = 2131231754;
public static final int tt_bu_img_2 = 2131231755;
public static final int tt_bu_img_3 = 2131231756;
public static final int tt_bu_img_container = 2131231757;
public static final int tt_bu_img_content = 2131231758;
public static final int tt_bu_name = 2131231759;
public static final int tt_bu_score = 2131231760;
public static final int tt_bu_score_bar = 2131231761;
public static final int tt_bu_title = 2131231762;
public static final int tt_bu_video_container = 2131231763;
public static final int tt_bu_video_container_inner = 2131231764;
public static final int tt_bu_video_icon = 2131231765;
public static final int tt_bu_video_name1 = 2131231766;
public static final int tt_bu_video_name2 = 2131231767;
public static final int tt_bu_video_score = 2131231768;
public static final int tt_bu_video_score_bar = 2131231769;
public static final int tt_click_lower_non_content_layout = 2131231770;
public static final int tt_click_upper_non_content_layout = 2131231771;
public static final int tt_column_line = 2131231772;
public static final int tt_comment_backup = 2131231773;
public static final int tt_comment_vertical = 2131231774;
public static final int tt_dislike_header_back = 2131231775;
public static final int tt_dislike_header_tv = 2131231776;
public static final int tt_dislike_line1 = 2131231777;
public static final int tt_dislike_title_content = 2131231778;
public static final int tt_filer_words_lv = 2131231779;
public static final int tt_filer_words_lv_second = 2131231780;
public static final int tt_group_image1 = 2131231781;
public static final int tt_group_image2 = 2131231782;
public static final int tt_group_image3 = 2131231783;
public static final int tt_image = 2131231784;
public static final int tt_insert_ad_img = 2131231785;
public static final int tt_insert_ad_logo = 2131231786;
public static final int tt_insert_ad_text = 2131231787;
public static final int tt_insert_dislike_icon_img = 2131231788;
public static final int tt_insert_express_ad_fl = 2131231789;
public static final int tt_install_btn_no = 2131231790;
public static final int tt_install_btn_yes = 2131231791;
public static final int tt_install_content = 2131231792;
public static final int tt_install_title = 2131231793;
public static final int tt_item_arrow = 2131231794;
public static final int tt_item_tv = 2131231795;
public static final int tt_layout_image_group = 2131231796;
public static final int tt_main_image = 2131231797;
public static final int tt_message = 2131231798;
public static final int tt_native_video_container = 2131231799;
public static final int tt_native_video_frame = 2131231800;
public static final int tt_native_video_img_cover = 2131231801;
/**
 * The base name is a prefix of this one, so it sorts first and this _viewStub entry follows at
 * 2131231802 against 2131231801.
 */
public static final int tt_native_video_img_cover_viewStub = 2131231802;
public static final int tt_native_video_img_id = 2131231803;
public static final int tt_native_video_layout = 2131231804;
public static final int tt_native_video_play = 2131231805;
public static final int tt_native_video_titlebar = 2131231806;
public static final int tt_negtive = 2131231807;
public static final int tt_pangle_ad_btn = 2131231808;
public static final int tt_pangle_ad_close_layout = 2131231809;
public static final int tt_pangle_ad_content = 2131231810;
public static final int tt_pangle_ad_content_layout = 2131231811;
public static final int tt_pangle_ad_icon = 2131231812;
public static final int tt_pangle_ad_icon_adapter = 2131231813;
public static final int tt_pangle_ad_image_layout = 2131231814;
public static final int tt_pangle_ad_logo = 2131231815;
public static final int tt_pangle_ad_main_img = 2131231816;
public static final int tt_pangle_ad_root = 2131231817;
public static final int tt_pangle_ad_score = 2131231818;
public static final int tt_pangle_ad_score_num = 2131231819;
public static final int tt_pangle_ad_title = 2131231820;
public static final int tt_playable_ad_close = 2131231821;
public static final int tt_playable_ad_close_layout = 2131231822;
public static final int tt_playable_pb_view = 2131231823;
public static final int tt_playable_play = 2131231824;
public static final int tt_playable_progress_tip = 2131231825;
public static final int tt_positive = 2131231826;
public static final int tt_privacy_accept_btn = 2131231827;
public static final int tt_privacy_back = 2131231828;
public static final int tt_privacy_back_layout = 2131231829;
public static final int tt_privacy_introduce_msg = 2131231830;
public static final int tt_privacy_reject_btn = 2131231831;
public static final int tt_privacy_webview = 2131231832;
public static final int tt_rb_score = 2131231833;
/**
 * Each _backup field directly follows its base name, tt_rb_score at 2131231833 and this one at
 * 2131231834; the tt_reward_ad_ appname, download and icon pairs below repeat the one-step gap.
 */
public static final int tt_rb_score_backup = 2131231834;
public static final int tt_reward_ad_appname = 2131231835;
public static final int tt_reward_ad_appname_backup = 2131231836;
public static final int tt_reward_ad_download = 2131231837;
public static final int tt_reward_ad_download_backup = 2131231838;
public static final int tt_reward_ad_download_layout = 2131231839;
public static final int tt_reward_ad_icon = 2131231840;
public static final int tt_reward_ad_icon_backup = 2131231841;
public static final int tt_reward_browser_webview = 2131231842;
public static final int tt_reward_full_endcard_backup = 2131231843;
public static final int tt_reward_playable_loading = 2131231844;
public static final int tt_reward_root = 2131231845;
public static final int tt_rl_download = 2131231846;
/**
 * tt_reward_root, tt_rl_download and this field sit at 2131231845 to 2131231847 because, after
 * "tt_r", 'e' sorts before 'l' and 'l' before 'o'.
 */
public static final int tt_root_view = 2131231847;
public static final int tt_score_val = 2131231848;
public static final int tt_splash_ad_gif = 2131231849;
public static final int tt_splash_express_container = 2131231850;
public static final int tt_splash_skip_btn = 2131231851;
public static final int tt_splash_video_ad_mute = 2131231852;
public static final int tt_splash_video_container = 2131231853;
public static final int tt_title = 2131231854;
public static final int tt_titlebar_back = 2131231855;
public static final int tt_titlebar_close = 2131231856;
public static final int tt_titlebar_title = 2131231857;
public static final int tt_top_countdown = 2131231858;
public static final int tt_top_dislike = 2131231859;
public static final int tt_top_layout_proxy = 2131231860;
public static final int tt_top_mute = 2131231861;
public static final int tt_top_skip = 2131231862;
public static final int tt_video_ad_bottom_layout = 2131231863;
public static final int tt_video_ad_button = 2131231864;
public static final int tt_video_ad_button_draw = 2131231865;
public static final int tt_video_ad_close = 2131231866;
public static final int tt_video_ad_close_layout = 2131231867;
public static final int tt_video_ad_cover = 2131231868;
public static final int tt_video_ad_cover_center_layout = 2131231869;
public static final int tt_video_ad_cover_center_layout_draw = 2131231870;
/**
 * Comes after the tt_video_ad_cover_ names since '_' sorts before 's', leaving it at 2131231871
 * rather than next to tt_video_ad_cover at 2131231868.
 */
public static final int tt_video_ad_covers = 2131231871;
public static final int tt_video_ad_finish_cover_image = 2131231872;
public static final int tt_video_ad_full_screen = 2131231873;
public static final int tt_video_ad_logo_image = 2131231874;
public static final int tt_video_ad_name = 2131231875;
public static final int tt_video_ad_replay = 2131231876;
public static final int tt_video_back = 2131231877;
public static final int tt_video_btn_ad_image_tv = 2131231878;
public static final int tt_video_close = 2131231879;
public static final int tt_video_current_time = 2131231880;
public static final int tt_video_draw_layout_viewStub = 2131231881;
public static final int tt_video_fullscreen_back = 2131231882;
public static final int tt_video_loading_cover_image = 2131231883;
public static final int tt_video_loading_progress = 2131231884;
public static final int tt_video_loading_retry = 2131231885;
public static final int tt_video_loading_retry_layout = 2131231886;
public static final int tt_video_play = 2131231887;
/**
 * Not the same constant as IntegerIds.tt_video_progress_max, which is 2131296265, so using one in
 * place of the other compares unrelated numbers.
 */
public static final int tt_video_progress = 2131231888;
public static final int tt_video_retry = 2131231889;
public static final int tt_video_retry_des = 2131231890;
public static final int tt_video_reward_bar = 2131231891;
public static final int tt_video_reward_container = 2131231892;
public static final int tt_video_seekbar = 2131231893;
public static final int tt_video_time_left_time = 2131231894;
public static final int tt_video_time_play = 2131231895;
public static final int tt_video_title = 2131231896;
public static final int tt_video_top_layout = 2131231897;
public static final int tt_video_top_title = 2131231898;
public static final int tt_video_traffic_continue_play_btn = 2131231899;
public static final int tt_video_traffic_continue_play_tv = 2131231900;
public static final int tt_video_traffic_tip_layout = 2131231901;
/**
 * The stub variant again takes the value right after its base, 2131231902 against 2131231901.
 */
public static final int tt_video_traffic_tip_layout_viewStub = 2131231902;
/**
 * Last entry, 2131231903, which is 166 above tt_ad_logo and closes the 167-value run.
 */
public static final int tt_video_traffic_tip_tv = 2131231903;
}

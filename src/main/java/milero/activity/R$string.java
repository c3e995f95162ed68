/*
 * Declares a table of named int constants, one per name, and nothing else: no method runs and no
 * state changes. Every value is a compile-time constant whose upper sixteen bits are 0x7f0d and
 * whose lower bits rise by one from each field to the next, so the class works as a fixed lookup
 * from identifier name to number. Because Java inlines such constants into every class that reads
 * them, callers hold the literal number, not a link back to this class. Most fields are declared
 * in ASCII order of their names, with one field placed outside that order. The values are
 * contiguous except for a single jump inside the block of names starting with tt_.
 */
package milero.activity;

/**
 * Holds only static constants and declares no constructor, so Java supplies a public no-argument
 * one; an instance would carry no state, and every field is read through the class name. Being
 * final, the class cannot be subclassed, so any further identifier in this table has to be
 * declared here.
 */
public final class R$string {

    /**
     * Lowest value in the table: 0x7f0d0000 is 2131558400 in decimal. Every field below shares the
     * upper sixteen bits 0x7f0d, so (id & 0xFFFF0000) == 0x7f0d0000 holds for each of them.
     * Subtracting 0x7f0d0000 gives an offset that runs from 0 here to 917 (0x395) at the last
     * field. An array indexed by that offset needs 918 slots, and three of those slots match no
     * field in this class.
     */
    public static final int abc_action_bar_home_description = 0x7f0d0000;
    /**
     * Like every field here, this is a constant expression, so it can be a case label in a switch.
     * It is also copied into any class that reads it at compile time, so a changed number here
     * only reaches such callers once they are recompiled. Two different fields never share a
     * value, so comparing ids with == tells entries apart.
     */
    public static final int abc_action_bar_up_description = 0x7f0d0001;
    public static final int abc_action_menu_overflow_description = 0x7f0d0002;
    public static final int abc_action_mode_done = 0x7f0d0003;
    public static final int abc_activity_chooser_view_see_all = 0x7f0d0004;
    public static final int abc_activitychooserview_choose_application = 0x7f0d0005;
    /**
     * Sorted by name, the off entry gets 0x7f0d0006 and the on entry gets 0x7f0d0007. Code that
     * switches between the two by adding or subtracting one depends on both keeping these exact
     * adjacent values.
     */
    public static final int abc_capital_off = 0x7f0d0006;
    public static final int abc_capital_on = 0x7f0d0007;
    /**
     * Nine shortcut labels run from 0x7f0d0008 (alt) to 0x7f0d0010 (sym) in spelling order, not in
     * any keyboard modifier order. Mapping a modifier to its label therefore needs an explicit
     * case for each field; adding an offset to the alt entry does not work.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f0d0008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f0d0009;
    public static final int abc_menu_delete_shortcut_label = 0x7f0d000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f0d000b;
    public static final int abc_menu_function_shortcut_label = 0x7f0d000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f0d000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f0d000e;
    public static final int abc_menu_space_shortcut_label = 0x7f0d000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f0d0010;
    public static final int abc_prepend_shortcut_label = 0x7f0d0011;
    /**
     * The hint takes 0x7f0d0012. The five search view descriptions after it take 0x7f0d0013 to
     * 0x7f0d0017 in the order clear, query, search, submit and voice, because that is their
     * alphabetical order.
     */
    public static final int abc_search_hint = 0x7f0d0012;
    public static final int abc_searchview_description_clear = 0x7f0d0013;
    public static final int abc_searchview_description_query = 0x7f0d0014;
    public static final int abc_searchview_description_search = 0x7f0d0015;
    public static final int abc_searchview_description_submit = 0x7f0d0016;
    public static final int abc_searchview_description_voice = 0x7f0d0017;
    public static final int abc_shareactionprovider_share_with = 0x7f0d0018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0d0019;
    public static final int abc_toolbar_collapse_description = 0x7f0d001a;
    /**
     * Accept is 0x7f0d001b (2131558427), while decline sits far away at 0x7f0d00a3. Values follow
     * where a name falls in the sort, so entries that are related in meaning are not neighbours by
     * number.
     */
    public static final int accept = 0x7f0d001b;
    public static final int ad = 0x7f0d001c;
    /**
     * Agree is 0x7f0d001d, disagree is 0x7f0d00a6 and yes_i_agree is 0x7f0d0394. The three values
     * are unrelated, so each one has to be named directly.
     */
    public static final int agree = 0x7f0d001d;
    /**
     * The two agreement parts are adjacent: p1 is 0x7f0d001e and p2 is 0x7f0d001f. Joining them in
     * order by number holds only while no name sorts between them.
     */
    public static final int agreement_p1 = 0x7f0d001e;
    public static final int agreement_p2 = 0x7f0d001f;
    public static final int all_effect_text = 0x7f0d0020;
    /**
     * The names in this run end in apikey, channel or id, but each field holds only an int
     * identifier, starting at 0x7f0d0021. Reading one yields a number, not key text, and that
     * number says nothing about the text it stands for.
     */
    public static final int app_admob_apikey = 0x7f0d0021;
    public static final int app_inmobi_apikey = 0x7f0d0022;
    public static final int app_millennial_apikey = 0x7f0d0023;
    public static final int app_millennial_apikey_interstitial = 0x7f0d0024;
    public static final int app_millennial_apikey_rectangle = 0x7f0d0025;
    /**
     * The entry named app_name is 0x7f0d0026, which is 2131558438 in decimal, that is 38 places
     * above the base value.
     */
    public static final int app_name = 0x7f0d0026;
    public static final int app_not_install = 0x7f0d0027;
    public static final int app_quick_print_affiliate_id = 0x7f0d0028;
    public static final int app_quick_print_apikey = 0x7f0d0029;
    public static final int app_quick_print_publisher_id = 0x7f0d002a;
    public static final int app_topic_china_sns = 0x7f0d002b;
    public static final int app_topic_forgn_sns = 0x7f0d002c;
    public static final int app_umeng_apikey = 0x7f0d002d;
    public static final int app_umeng_channel = 0x7f0d002e;
    /**
     * Sign names such as aquarius, leo, libra, pluto and taurus are scattered by spelling.
     * Aquarius is 0x7f0d002f and taurus is 0x7f0d02c0, so going through all of them means listing
     * each field explicitly.
     */
    public static final int aquarius = 0x7f0d002f;
    public static final int auto_capture = 0x7f0d0030;
    public static final int auto_focus_ing = 0x7f0d0031;
    /**
     * The eight auto_review_ entries fill 0x7f0d0032 through 0x7f0d0039. The bottom entry comes
     * first, then delete_tips, edit_auto, the three middle entries and save_tips, and title comes
     * last.
     */
    public static final int auto_review_bottom_delete = 0x7f0d0032;
    public static final int auto_review_delete_tips = 0x7f0d0033;
    public static final int auto_review_edit_auto = 0x7f0d0034;
    public static final int auto_review_middle_hdr = 0x7f0d0035;
    public static final int auto_review_middle_original = 0x7f0d0036;
    public static final int auto_review_middle_rotate = 0x7f0d0037;
    public static final int auto_review_save_tips = 0x7f0d0038;
    public static final int auto_review_title = 0x7f0d0039;
    public static final int back_photo_resolution = 0x7f0d003a;
    /**
     * The seven bd_fb_ entries take 0x7f0d003b to 0x7f0d0041. The hint text sorts before its
     * default-name variant because a shorter prefix always sorts first in ASCII order.
     */
    public static final int bd_fb_contact_title = 0x7f0d003b;
    public static final int bd_fb_feedback = 0x7f0d003c;
    public static final int bd_fb_hint_text = 0x7f0d003d;
    public static final int bd_fb_hint_text_default_name = 0x7f0d003e;
    public static final int bd_fb_input_content = 0x7f0d003f;
    public static final int bd_fb_net_fail_toast = 0x7f0d0040;
    public static final int bd_fb_send = 0x7f0d0041;
    /**
     * The eight beauty_ labels take 0x7f0d0042 to 0x7f0d0049 alphabetically. Their numbers follow
     * spelling, not any processing order.
     */
    public static final int beauty_beautify = 0x7f0d0042;
    public static final int beauty_betterskin = 0x7f0d0043;
    public static final int beauty_exposure = 0x7f0d0044;
    public static final int beauty_fuzzy = 0x7f0d0045;
    public static final int beauty_holiday = 0x7f0d0046;
    public static final int beauty_skinshallow = 0x7f0d0047;
    public static final int beauty_whitening = 0x7f0d0048;
    public static final int beauty_youthfresh = 0x7f0d0049;
    public static final int bound = 0x7f0d004a;
    public static final int button_download_cancel = 0x7f0d004b;
    public static final int button_download_title = 0x7f0d004c;
    public static final int call_pm = 0x7f0d004d;
    public static final int cameras = 0x7f0d004e;
    /**
     * The capture_ block spans 0x7f0d004f to 0x7f0d0067. Within it, the three grid styles cancel,
     * golden and normal take 0x7f0d0058, 0x7f0d0059 and 0x7f0d005a.
     */
    public static final int capture_again = 0x7f0d004f;
    public static final int capture_decolor = 0x7f0d0050;
    public static final int capture_error_msg = 0x7f0d0051;
    public static final int capture_model_smile_poen = 0x7f0d0052;
    public static final int capture_model_steady_poen = 0x7f0d0053;
    public static final int capture_model_time_poen = 0x7f0d0054;
    public static final int capture_panorama = 0x7f0d0055;
    public static final int capture_photo = 0x7f0d0056;
    public static final int capture_setting_grid = 0x7f0d0057;
    public static final int capture_setting_gridstyle_cancel = 0x7f0d0058;
    public static final int capture_setting_gridstyle_golden = 0x7f0d0059;
    public static final int capture_setting_gridstyle_normal = 0x7f0d005a;
    public static final int capture_setting_preview = 0x7f0d005b;
    public static final int capture_setting_resolution = 0x7f0d005c;
    public static final int capture_setting_touch = 0x7f0d005d;
    public static final int capture_smile = 0x7f0d005e;
    public static final int capture_sound = 0x7f0d005f;
    public static final int capture_steady = 0x7f0d0060;
    public static final int capture_tap_smile = 0x7f0d0061;
    public static final int capture_tap_start = 0x7f0d0062;
    public static final int capture_tiltshift = 0x7f0d0063;
    public static final int capture_tiltshift_f = 0x7f0d0064;
    public static final int capture_timing = 0x7f0d0065;
    public static final int capture_touch = 0x7f0d0066;
    public static final int capture_volume_switch = 0x7f0d0067;
    public static final int choice_water_mark = 0x7f0d0068;
    public static final int choice_water_mark_desc = 0x7f0d0069;
    /**
     * The collage_ entries span 0x7f0d006a to 0x7f0d0080. The nine edit_bottom labels from
     * background to style fill 0x7f0d0075 through 0x7f0d007d without a gap.
     */
    public static final int collage_black = 0x7f0d006a;
    public static final int collage_blue = 0x7f0d006b;
    public static final int collage_bold = 0x7f0d006c;
    public static final int collage_color = 0x7f0d006d;
    public static final int collage_light = 0x7f0d006e;
    public static final int collage_none = 0x7f0d006f;
    public static final int collage_switch_add = 0x7f0d0070;
    public static final int collage_switch_adjust = 0x7f0d0071;
    public static final int collage_view_bottom_erect = 0x7f0d0072;
    public static final int collage_view_bottom_freedom = 0x7f0d0073;
    public static final int collage_view_bottom_template = 0x7f0d0074;
    public static final int collage_view_edit_bottom_background = 0x7f0d0075;
    public static final int collage_view_edit_bottom_color = 0x7f0d0076;
    public static final int collage_view_edit_bottom_corners = 0x7f0d0077;
    public static final int collage_view_edit_bottom_edge_distance = 0x7f0d0078;
    public static final int collage_view_edit_bottom_frame = 0x7f0d0079;
    public static final int collage_view_edit_bottom_grid = 0x7f0d007a;
    public static final int collage_view_edit_bottom_pattern = 0x7f0d007b;
    public static final int collage_view_edit_bottom_ratio = 0x7f0d007c;
    public static final int collage_view_edit_bottom_style = 0x7f0d007d;
    public static final int collage_view_middle_save = 0x7f0d007e;
    public static final int collage_white = 0x7f0d007f;
    public static final int collage_width = 0x7f0d0080;
    public static final int com_crashlytics_android_build_id = 0x7f0d0081;
    public static final int coming_soon = 0x7f0d0082;
    /**
     * The common_back entry is 0x7f0d0083 and common_back_exit is 0x7f0d0084. A name that is a
     * prefix of another always gets the lower number.
     */
    public static final int common_back = 0x7f0d0083;
    public static final int common_back_exit = 0x7f0d0084;
    public static final int common_cancel = 0x7f0d0085;
    public static final int common_clear = 0x7f0d0086;
    public static final int common_exit = 0x7f0d0087;
    /**
     * Fifteen entries sharing one long prefix run from 0x7f0d0088 to 0x7f0d0096. Their button,
     * text and title suffixes for the same action sit next to each other only because the action
     * word sorts them together.
     */
    public static final int common_google_play_services_enable_button = 0x7f0d0088;
    public static final int common_google_play_services_enable_text = 0x7f0d0089;
    public static final int common_google_play_services_enable_title = 0x7f0d008a;
    public static final int common_google_play_services_install_button = 0x7f0d008b;
    public static final int common_google_play_services_install_text = 0x7f0d008c;
    public static final int common_google_play_services_install_title = 0x7f0d008d;
    public static final int common_google_play_services_notification_channel_name = 0x7f0d008e;
    public static final int common_google_play_services_notification_ticker = 0x7f0d008f;
    public static final int common_google_play_services_unknown_issue = 0x7f0d0090;
    public static final int common_google_play_services_unsupported_text = 0x7f0d0091;
    public static final int common_google_play_services_update_button = 0x7f0d0092;
    public static final int common_google_play_services_update_text = 0x7f0d0093;
    public static final int common_google_play_services_update_title = 0x7f0d0094;
    public static final int common_google_play_services_updating_text = 0x7f0d0095;
    public static final int common_google_play_services_wear_update_text = 0x7f0d0096;
    public static final int common_none_content = 0x7f0d0097;
    public static final int common_ok = 0x7f0d0098;
    public static final int common_open_on_phone = 0x7f0d0099;
    public static final int common_sdcard_error = 0x7f0d009a;
    public static final int common_sdcard_low = 0x7f0d009b;
    public static final int common_setting = 0x7f0d009c;
    public static final int common_signin_button_text = 0x7f0d009d;
    public static final int common_signin_button_text_long = 0x7f0d009e;
    /**
     * Mixed-case names sort by character code. Here 'N' (78) comes before '_' (95), so createNew
     * gets 0x7f0d009f and create_calendar_message follows at 0x7f0d00a0.
     */
    public static final int createNew = 0x7f0d009f;
    public static final int create_calendar_message = 0x7f0d00a0;
    public static final int create_calendar_title = 0x7f0d00a1;
    public static final int current_location = 0x7f0d00a2;
    public static final int decline = 0x7f0d00a3;
    public static final int default_web_client_id = 0x7f0d00a4;
    public static final int delete_video = 0x7f0d00a5;
    public static final int disagree = 0x7f0d00a6;
    public static final int diskis_full = 0x7f0d00a7;
    public static final int download = 0x7f0d00a8;
    /**
     * The e_ block has 180 fields, from 0x7f0d00a9 to 0x7f0d015c. Names that start with digits
     * lead the block, and e_1839 and e_1920 come before e_70s because the character '1' sorts
     * before '7'.
     */
    public static final int e_1839 = 0x7f0d00a9;
    public static final int e_1920 = 0x7f0d00aa;
    public static final int e_70s = 0x7f0d00ab;
    public static final int e_achannel = 0x7f0d00ac;
    public static final int e_aegean = 0x7f0d00ad;
    public static final int e_arizona = 0x7f0d00ae;
    public static final int e_bchannel = 0x7f0d00af;
    public static final int e_beach = 0x7f0d00b0;
    public static final int e_binary = 0x7f0d00b1;
    public static final int e_blossom = 0x7f0d00b2;
    public static final int e_blue = 0x7f0d00b3;
    public static final int e_blue_explosion = 0x7f0d00b4;
    public static final int e_bluetears = 0x7f0d00b5;
    public static final int e_blur = 0x7f0d00b6;
    public static final int e_brown = 0x7f0d00b7;
    public static final int e_bubble = 0x7f0d00b8;
    public static final int e_bubble_b = 0x7f0d00b9;
    /**
     * The eight e_bw_ variants take 0x7f0d00ba to 0x7f0d00c1. The ten e_ce_ entries that follow
     * e_cartoon take 0x7f0d00c3 to 0x7f0d00cc.
     */
    public static final int e_bw_grayscale = 0x7f0d00ba;
    public static final int e_bw_likenew = 0x7f0d00bb;
    public static final int e_bw_oldcyan = 0x7f0d00bc;
    public static final int e_bw_oldnoise = 0x7f0d00bd;
    public static final int e_bw_oldwhite = 0x7f0d00be;
    public static final int e_bw_oldyellow = 0x7f0d00bf;
    public static final int e_bw_ordinary = 0x7f0d00c0;
    public static final int e_bw_vignette = 0x7f0d00c1;
    public static final int e_cartoon = 0x7f0d00c2;
    public static final int e_ce_aibao_color = 0x7f0d00c3;
    public static final int e_ce_brightcolor = 0x7f0d00c4;
    public static final int e_ce_enhance = 0x7f0d00c5;
    public static final int e_ce_hazy = 0x7f0d00c6;
    public static final int e_ce_hdr_cloud = 0x7f0d00c7;
    public static final int e_ce_hdr_cloud2 = 0x7f0d00c8;
    public static final int e_ce_rainbow = 0x7f0d00c9;
    public static final int e_ce_richcolor = 0x7f0d00ca;
    public static final int e_ce_thincolor = 0x7f0d00cb;
    public static final int e_ce_transparent = 0x7f0d00cc;
    public static final int e_chaplin = 0x7f0d00cd;
    public static final int e_chocolate = 0x7f0d00ce;
    public static final int e_cinnamon = 0x7f0d00cf;
    public static final int e_cold = 0x7f0d00d0;
    public static final int e_cold_poster = 0x7f0d00d1;
    public static final int e_comic_sketch = 0x7f0d00d2;
    public static final int e_cool = 0x7f0d00d3;
    public static final int e_copy = 0x7f0d00d4;
    public static final int e_crayon = 0x7f0d00d5;
    public static final int e_crosspro = 0x7f0d00d6;
    public static final int e_ct_cushan = 0x7f0d00d7;
    public static final int e_ct_jiaoyuan = 0x7f0d00d8;
    public static final int e_ct_zhoutian = 0x7f0d00d9;
    public static final int e_cyan = 0x7f0d00da;
    public static final int e_delight = 0x7f0d00db;
    public static final int e_emboss = 0x7f0d00dc;
    public static final int e_enlarge = 0x7f0d00dd;
    public static final int e_explosion = 0x7f0d00de;
    public static final int e_fehlingstyle = 0x7f0d00df;
    public static final int e_filmgrain = 0x7f0d00e0;
    public static final int e_fish_eye = 0x7f0d00e1;
    /**
     * The flip entries a, x and y are 0x7f0d00e2 to 0x7f0d00e4. The mirror entries for x and y sit
     * much later, at 0x7f0d010c and 0x7f0d010d, so treating flip and mirror as one range of
     * numbers does not work.
     */
    public static final int e_flip_a = 0x7f0d00e2;
    public static final int e_flip_x = 0x7f0d00e3;
    public static final int e_flip_y = 0x7f0d00e4;
    public static final int e_florida = 0x7f0d00e5;
    public static final int e_frames = 0x7f0d00e6;
    public static final int e_fuchsia = 0x7f0d00e7;
    public static final int e_garden = 0x7f0d00e8;
    public static final int e_gchannel = 0x7f0d00e9;
    public static final int e_getcolor = 0x7f0d00ea;
    public static final int e_gloaming = 0x7f0d00eb;
    public static final int e_grayretro = 0x7f0d00ec;
    public static final int e_grayscale = 0x7f0d00ed;
    public static final int e_green = 0x7f0d00ee;
    public static final int e_green_vintage = 0x7f0d00ef;
    /**
     * The five e_hdr_ entries fill 0x7f0d00f0 through 0x7f0d00f4. artborder2 sorts right after
     * artborder because the shorter name comes first.
     */
    public static final int e_hdr_artborder = 0x7f0d00f0;
    public static final int e_hdr_artborder2 = 0x7f0d00f1;
    public static final int e_hdr_clahe = 0x7f0d00f2;
    public static final int e_hdr_clahe_color = 0x7f0d00f3;
    public static final int e_hdr_clahe_wood = 0x7f0d00f4;
    public static final int e_hoodwink = 0x7f0d00f5;
    public static final int e_hot = 0x7f0d00f6;
    public static final int e_ink = 0x7f0d00f7;
    public static final int e_japanese = 0x7f0d00f8;
    public static final int e_japanlomo = 0x7f0d00f9;
    /**
     * The jigsaw variants a to f are consecutive. For k from 0 to 5, e_jigsaw_a + k gives the
     * variant for that letter, and f is 0x7f0d00ff. With k = 6 the sum is 0x7f0d0100, which is
     * e_kbwgrayscale, not another jigsaw entry.
     */
    public static final int e_jigsaw_a = 0x7f0d00fa;
    public static final int e_jigsaw_b = 0x7f0d00fb;
    public static final int e_jigsaw_c = 0x7f0d00fc;
    public static final int e_jigsaw_d = 0x7f0d00fd;
    public static final int e_jigsaw_e = 0x7f0d00fe;
    public static final int e_jigsaw_f = 0x7f0d00ff;
    /**
     * The five e_kbw entries take 0x7f0d0100 to 0x7f0d0104. The four single-letter e_k colours
     * follow at 0x7f0d0105 to 0x7f0d0108.
     */
    public static final int e_kbwgrayscale = 0x7f0d0100;
    public static final int e_kbwlikenew = 0x7f0d0101;
    public static final int e_kbwoldnoise = 0x7f0d0102;
    public static final int e_kbwoldwhite = 0x7f0d0103;
    public static final int e_kbwvignette = 0x7f0d0104;
    public static final int e_kcold = 0x7f0d0105;
    public static final int e_khot = 0x7f0d0106;
    public static final int e_kpurple = 0x7f0d0107;
    public static final int e_kyellow = 0x7f0d0108;
    public static final int e_linen = 0x7f0d0109;
    public static final int e_lomocyan = 0x7f0d010a;
    public static final int e_memory = 0x7f0d010b;
    public static final int e_mirror_x = 0x7f0d010c;
    public static final int e_mirror_y = 0x7f0d010d;
    public static final int e_moive = 0x7f0d010e;
    public static final int e_mosaic = 0x7f0d010f;
    public static final int e_narrow = 0x7f0d0110;
    public static final int e_negative = 0x7f0d0111;
    public static final int e_neon = 0x7f0d0112;
    public static final int e_neon_b = 0x7f0d0113;
    public static final int e_neon_c = 0x7f0d0114;
    public static final int e_neon_light = 0x7f0d0115;
    public static final int e_nevada = 0x7f0d0116;
    public static final int e_night_view = 0x7f0d0117;
    public static final int e_noise = 0x7f0d0118;
    /**
     * This none entry is 0x7f0d0119 (2131558681). It differs from f_none at 0x7f0d01a5 and from
     * collage_none at 0x7f0d006f, so a check for "no effect" must compare against the right one of
     * the three.
     */
    public static final int e_none = 0x7f0d0119;
    public static final int e_oil = 0x7f0d011a;
    public static final int e_oil_b = 0x7f0d011b;
    public static final int e_oldmovie = 0x7f0d011c;
    public static final int e_oldphoto = 0x7f0d011d;
    public static final int e_oldphoto_hj = 0x7f0d011e;
    public static final int e_olive = 0x7f0d011f;
    public static final int e_one_color = 0x7f0d0120;
    public static final int e_ordinary = 0x7f0d0121;
    public static final int e_photo_sketch = 0x7f0d0122;
    public static final int e_pink_poster = 0x7f0d0123;
    public static final int e_pip = 0x7f0d0124;
    public static final int e_purple = 0x7f0d0125;
    public static final int e_purplelove = 0x7f0d0126;
    public static final int e_rainbow = 0x7f0d0127;
    public static final int e_rainbow2 = 0x7f0d0128;
    public static final int e_raindrop = 0x7f0d0129;
    public static final int e_rchannel = 0x7f0d012a;
    public static final int e_red = 0x7f0d012b;
    public static final int e_retro = 0x7f0d012c;
    public static final int e_ricepaper = 0x7f0d012d;
    public static final int e_rich_color = 0x7f0d012e;
    public static final int e_ripple = 0x7f0d012f;
    public static final int e_romantic = 0x7f0d0130;
    public static final int e_seasons = 0x7f0d0131;
    public static final int e_september = 0x7f0d0132;
    public static final int e_shade = 0x7f0d0133;
    public static final int e_shake = 0x7f0d0134;
    public static final int e_sharpen = 0x7f0d0135;
    public static final int e_shine_b = 0x7f0d0136;
    public static final int e_siena = 0x7f0d0137;
    public static final int e_sketch = 0x7f0d0138;
    public static final int e_sketch_b = 0x7f0d0139;
    public static final int e_skin_ordinary = 0x7f0d013a;
    public static final int e_snow = 0x7f0d013b;
    public static final int e_solarize = 0x7f0d013c;
    public static final int e_splash = 0x7f0d013d;
    public static final int e_star = 0x7f0d013e;
    public static final int e_starlight = 0x7f0d013f;
    public static final int e_sunset = 0x7f0d0140;
    public static final int e_sunshine = 0x7f0d0141;
    public static final int e_tcvga = 0x7f0d0142;
    public static final int e_teal = 0x7f0d0143;
    public static final int e_texas = 0x7f0d0144;
    public static final int e_thermal = 0x7f0d0145;
    public static final int e_tlitshift = 0x7f0d0146;
    public static final int e_tri = 0x7f0d0147;
    public static final int e_tritone = 0x7f0d0148;
    public static final int e_tritone_b = 0x7f0d0149;
    public static final int e_tunnel = 0x7f0d014a;
    public static final int e_vintage = 0x7f0d014b;
    public static final int e_violet = 0x7f0d014c;
    public static final int e_vivid = 0x7f0d014d;
    public static final int e_warm = 0x7f0d014e;
    public static final int e_wash = 0x7f0d014f;
    public static final int e_western = 0x7f0d0150;
    public static final int e_wheat = 0x7f0d0151;
    public static final int e_whirl = 0x7f0d0152;
    public static final int e_whiteshin = 0x7f0d0153;
    public static final int e_whiteshin_deep = 0x7f0d0154;
    public static final int e_whiteshin_nature = 0x7f0d0155;
    public static final int e_x3d = 0x7f0d0156;
    public static final int e_x_rays = 0x7f0d0157;
    public static final int e_xpro = 0x7f0d0158;
    public static final int e_xsketch_a = 0x7f0d0159;
    public static final int e_xsketch_b = 0x7f0d015a;
    /**
     * Last field of the e_ block, at 0x7f0d015c. The first edit_ entry follows directly at
     * 0x7f0d015d, so no value separates the two groups.
     */
    public static final int e_yellow = 0x7f0d015b;
    public static final int e_yellow_poster = 0x7f0d015c;
    public static final int edit_adjust = 0x7f0d015d;
    public static final int edit_adjust_contrast = 0x7f0d015e;
    public static final int edit_adjust_luminance = 0x7f0d015f;
    public static final int edit_adjust_saturation = 0x7f0d0160;
    public static final int edit_adjust_sharpness = 0x7f0d0161;
    public static final int edit_beauty = 0x7f0d0162;
    public static final int edit_crop = 0x7f0d0163;
    /**
     * The crop ratios sort as text, not as numbers: 16_9 (0x7f0d0164) comes before 1_1
     * (0x7f0d0165) because '6' sorts before '_', followed by 4_3, 6_4, free and min up to
     * 0x7f0d0169.
     */
    public static final int edit_crop_16_9 = 0x7f0d0164;
    public static final int edit_crop_1_1 = 0x7f0d0165;
    public static final int edit_crop_4_3 = 0x7f0d0166;
    public static final int edit_crop_6_4 = 0x7f0d0167;
    public static final int edit_crop_free = 0x7f0d0168;
    public static final int edit_crop_min = 0x7f0d0169;
    public static final int edit_decolor_remove = 0x7f0d016a;
    public static final int edit_decolor_retention = 0x7f0d016b;
    public static final int edit_dialog_download = 0x7f0d016c;
    public static final int edit_dialog_identify = 0x7f0d016d;
    public static final int edit_dialog_thank = 0x7f0d016e;
    public static final int edit_discard_change = 0x7f0d016f;
    /**
     * The five effect categories are consecutive. Category n equals 0x7f0d016f + n for n from 1 to
     * 5, so category 3 is 0x7f0d0172. With n = 6 the result is edit_effects at 0x7f0d0175.
     */
    public static final int edit_effect_category1 = 0x7f0d0170;
    public static final int edit_effect_category2 = 0x7f0d0171;
    public static final int edit_effect_category3 = 0x7f0d0172;
    public static final int edit_effect_category4 = 0x7f0d0173;
    public static final int edit_effect_category5 = 0x7f0d0174;
    public static final int edit_effects = 0x7f0d0175;
    public static final int edit_filter = 0x7f0d0176;
    public static final int edit_flip_h = 0x7f0d0177;
    public static final int edit_flip_v = 0x7f0d0178;
    public static final int edit_general = 0x7f0d0179;
    public static final int edit_general_adjust = 0x7f0d017a;
    public static final int edit_general_crop = 0x7f0d017b;
    public static final int edit_general_rotate = 0x7f0d017c;
    public static final int edit_guide_save = 0x7f0d017d;
    public static final int edit_load_error = 0x7f0d017e;
    public static final int edit_nosave = 0x7f0d017f;
    public static final int edit_power = 0x7f0d0180;
    public static final int edit_power_light = 0x7f0d0181;
    public static final int edit_power_wb = 0x7f0d0182;
    public static final int edit_power_weight = 0x7f0d0183;
    public static final int edit_rotate = 0x7f0d0184;
    public static final int edit_rotate_l = 0x7f0d0185;
    public static final int edit_rotate_r = 0x7f0d0186;
    /**
     * The five edit_save_ entries take 0x7f0d0187 to 0x7f0d018b in the order dialog, failed, new,
     * ok and original.
     */
    public static final int edit_save_dialog = 0x7f0d0187;
    public static final int edit_save_failed = 0x7f0d0188;
    public static final int edit_save_new = 0x7f0d0189;
    public static final int edit_save_ok = 0x7f0d018a;
    public static final int edit_save_original = 0x7f0d018b;
    public static final int edit_selectpic = 0x7f0d018c;
    /**
     * The four tilt-shift shapes oval, round, transverse and vertical fill 0x7f0d018d to
     * 0x7f0d0190.
     */
    public static final int edit_tiltshift_oval = 0x7f0d018d;
    public static final int edit_tiltshift_round = 0x7f0d018e;
    public static final int edit_tiltshift_transverse = 0x7f0d018f;
    public static final int edit_tiltshift_vertical = 0x7f0d0190;
    public static final int effect_all = 0x7f0d0191;
    public static final int effect_ambilight = 0x7f0d0192;
    public static final int effect_favorite = 0x7f0d0193;
    public static final int effect_frame = 0x7f0d0194;
    /**
     * The frames 1 to 7 are consecutive from 0x7f0d0195. For k from 1 to 7, effect_frame_1 + (k -
     * 1) gives frame k, so frame 7 is 0x7f0d019b. With k = 8 the result is effect_more at
     * 0x7f0d019c.
     */
    public static final int effect_frame_1 = 0x7f0d0195;
    public static final int effect_frame_2 = 0x7f0d0196;
    public static final int effect_frame_3 = 0x7f0d0197;
    public static final int effect_frame_4 = 0x7f0d0198;
    public static final int effect_frame_5 = 0x7f0d0199;
    public static final int effect_frame_6 = 0x7f0d019a;
    public static final int effect_frame_7 = 0x7f0d019b;
    public static final int effect_more = 0x7f0d019c;
    public static final int effect_new = 0x7f0d019d;
    public static final int effect_pip = 0x7f0d019e;
    /**
     * An uppercase letter sorts before an underscore. As a result emailAddress (0x7f0d019f) and
     * emailAddressIllegal (0x7f0d01a0) both come before email_error (0x7f0d01a1).
     */
    public static final int emailAddress = 0x7f0d019f;
    public static final int emailAddressIllegal = 0x7f0d01a0;
    public static final int email_error = 0x7f0d01a1;
    public static final int end_user_license_agreement = 0x7f0d01a2;
    public static final int external_sdcard = 0x7f0d01a3;
    public static final int extsdcard_notice = 0x7f0d01a4;
    public static final int f_none = 0x7f0d01a5;
    public static final int favorite_effect_text = 0x7f0d01a6;
    public static final int favorite_no_data_tips = 0x7f0d01a7;
    public static final int fcm_fallback_notification_channel_label = 0x7f0d01a8;
    public static final int feedback_title = 0x7f0d01a9;
    public static final int filters = 0x7f0d01aa;
    public static final int firebase_database_url = 0x7f0d01ab;
    public static final int fragment_click_notice = 0x7f0d01ac;
    public static final int fragment_delete = 0x7f0d01ad;
    public static final int fragment_move_notice = 0x7f0d01ae;
    public static final int fragment_name = 0x7f0d01af;
    public static final int fragment_soon = 0x7f0d01b0;
    public static final int free = 0x7f0d01b1;
    public static final int front_back = 0x7f0d01b2;
    public static final int front_photo_resolution = 0x7f0d01b3;
    public static final int full_photo_size = 0x7f0d01b4;
    /**
     * The eleven gallery_ entries take 0x7f0d01b5 to 0x7f0d01bf. The plain gallery name comes
     * first because it is a prefix of all the others.
     */
    public static final int gallery = 0x7f0d01b5;
    public static final int gallery_delete_photo = 0x7f0d01b6;
    public static final int gallery_delete_selected = 0x7f0d01b7;
    public static final int gallery_dialog_capture = 0x7f0d01b8;
    public static final int gallery_file_path = 0x7f0d01b9;
    public static final int gallery_file_size = 0x7f0d01ba;
    public static final int gallery_modify_time = 0x7f0d01bb;
    public static final int gallery_no_files = 0x7f0d01bc;
    public static final int gallery_no_files_tip = 0x7f0d01bd;
    public static final int gallery_resolution = 0x7f0d01be;
    public static final int gallery_select_all = 0x7f0d01bf;
    /**
     * This gchannel entry is 0x7f0d01c0, a separate field from e_gchannel at 0x7f0d00e9. The two
     * numbers are unrelated even though the names overlap.
     */
    public static final int gchannel = 0x7f0d01c0;
    public static final int gcm_defaultSenderId = 0x7f0d01c1;
    public static final int google_api_key = 0x7f0d01c2;
    public static final int google_app_id = 0x7f0d01c3;
    public static final int google_crash_reporting_api_key = 0x7f0d01c4;
    public static final int google_storage_bucket = 0x7f0d01c5;
    public static final int goto_mall_later = 0x7f0d01c6;
    public static final int gps_finish = 0x7f0d01c7;
    public static final int gps_search = 0x7f0d01c8;
    public static final int head_body_foot = 0x7f0d01c9;
    /**
     * The ten home_ entries fill 0x7f0d01ca to 0x7f0d01d3. Their numbers reflect spelling, not the
     * order of any menu.
     */
    public static final int home_capture = 0x7f0d01ca;
    public static final int home_decolor = 0x7f0d01cb;
    public static final int home_edit = 0x7f0d01cc;
    public static final int home_gallery = 0x7f0d01cd;
    public static final int home_panorama = 0x7f0d01ce;
    public static final int home_puzzle = 0x7f0d01cf;
    public static final int home_share = 0x7f0d01d0;
    public static final int home_stitch = 0x7f0d01d1;
    public static final int home_take_capture = 0x7f0d01d2;
    public static final int home_tiltshift = 0x7f0d01d3;
    public static final int install_instagram = 0x7f0d01d4;
    public static final int internal_sdcard = 0x7f0d01d5;
    public static final int large_smile = 0x7f0d01d6;
    public static final int leo = 0x7f0d01d7;
    public static final int level_up = 0x7f0d01d8;
    public static final int libra = 0x7f0d01d9;
    public static final int loading = 0x7f0d01da;
    public static final int loading_data = 0x7f0d01db;
    public static final int loadpic_title = 0x7f0d01dc;
    /**
     * The location_ entries span 0x7f0d01dd to 0x7f0d01e6. The four corners take 0x7f0d01e0 to
     * 0x7f0d01e3 in the order left_bottom, left_top, right_bottom and right_top.
     */
    public static final int location_center = 0x7f0d01dd;
    public static final int location_delete = 0x7f0d01de;
    public static final int location_edit = 0x7f0d01df;
    public static final int location_left_bottom = 0x7f0d01e0;
    public static final int location_left_top = 0x7f0d01e1;
    public static final int location_right_bottom = 0x7f0d01e2;
    public static final int location_right_top = 0x7f0d01e3;
    public static final int location_select = 0x7f0d01e4;
    public static final int location_water_mark = 0x7f0d01e5;
    public static final int location_water_mark_desc = 0x7f0d01e6;
    public static final int look_original_img = 0x7f0d01e7;
    public static final int mall = 0x7f0d01e8;
    public static final int mention_share = 0x7f0d01e9;
    public static final int menu_about = 0x7f0d01ea;
    public static final int menu_upload_manager_title = 0x7f0d01eb;
    public static final int metion_search = 0x7f0d01ec;
    public static final int model_more = 0x7f0d01ed;
    public static final int model_video = 0x7f0d01ee;
    public static final int multi_grid_name = 0x7f0d01ef;
    public static final int networkError = 0x7f0d01f0;
    public static final int new_version_desc = 0x7f0d01f1;
    public static final int no_like_filter = 0x7f0d01f2;
    public static final int no_more_apps = 0x7f0d01f3;
    public static final int no_thank_you = 0x7f0d01f4;
    public static final int noti_down_successful = 0x7f0d01f5;
    public static final int noti_download_fail = 0x7f0d01f6;
    public static final int notice = 0x7f0d01f7;
    public static final int open = 0x7f0d01f8;
    public static final int other_gallery = 0x7f0d01f9;
    public static final int photo_scale = 0x7f0d01fa;
    public static final int photo_size = 0x7f0d01fb;
    public static final int pic_saved = 0x7f0d01fc;
    public static final int pluto = 0x7f0d01fd;
    public static final int pmk_tip_begin = 0x7f0d01fe;
    public static final int pmk_tip_process = 0x7f0d01ff;
    public static final int popularize_down_msg = 0x7f0d0200;
    public static final int popup_grid = 0x7f0d0201;
    public static final int popup_level = 0x7f0d0202;
    public static final int popup_shake = 0x7f0d0203;
    public static final int preview_description = 0x7f0d0204;
    public static final int privacy_policy = 0x7f0d0205;
    public static final int project_id = 0x7f0d0206;
    /**
     * This entry sorts after project_id because 'r' comes before 'u'. Among the refresh names,
     * refreshSuccessfully (0x7f0d0210) comes before releaseToRefresh (0x7f0d0211) because 'f'
     * sorts before 'l'.
     */
    public static final int pullDownToRefresh = 0x7f0d0207;
    public static final int puzzle_bottom_no_pic_selected_text = 0x7f0d0208;
    public static final int puzzle_chosen_max_tips = 0x7f0d0209;
    public static final int puzzle_guide_bottom_freedom_tip = 0x7f0d020a;
    public static final int puzzle_guide_first_adjust_tip = 0x7f0d020b;
    public static final int puzzle_guide_first_edit_tip = 0x7f0d020c;
    public static final int puzzle_title = 0x7f0d020d;
    public static final int recommend = 0x7f0d020e;
    public static final int recordnotsupport = 0x7f0d020f;
    public static final int refreshSuccessfully = 0x7f0d0210;
    public static final int releaseToRefresh = 0x7f0d0211;
    /**
     * The nineteen retro_ entries take 0x7f0d0212 to 0x7f0d0224. The four tone variants close the
     * block at 0x7f0d0221 to 0x7f0d0224.
     */
    public static final int retro_afternoon = 0x7f0d0212;
    public static final int retro_cinnamon = 0x7f0d0213;
    public static final int retro_coral = 0x7f0d0214;
    public static final int retro_dpurple = 0x7f0d0215;
    public static final int retro_emerald = 0x7f0d0216;
    public static final int retro_film = 0x7f0d0217;
    public static final int retro_firefly = 0x7f0d0218;
    public static final int retro_freshnew = 0x7f0d0219;
    public static final int retro_glow = 0x7f0d021a;
    public static final int retro_indigo = 0x7f0d021b;
    public static final int retro_jade = 0x7f0d021c;
    public static final int retro_laguna = 0x7f0d021d;
    public static final int retro_lemon = 0x7f0d021e;
    public static final int retro_lg = 0x7f0d021f;
    public static final int retro_mocha = 0x7f0d0220;
    public static final int retro_tonebluegreen = 0x7f0d0221;
    public static final int retro_tonebrowngray = 0x7f0d0222;
    public static final int retro_tonebrowngreen = 0x7f0d0223;
    public static final int retro_tonepurplegreen = 0x7f0d0224;
    /**
     * The retry entry comes right after the retro_ block, at 0x7f0d0225, because "retro" sorts
     * before "retry" ('o' comes before 'y').
     */
    public static final int retry = 0x7f0d0225;
    public static final int save_and_share = 0x7f0d0226;
    public static final int save_original = 0x7f0d0227;
    public static final int save_original_desc = 0x7f0d0228;
    public static final int save_sdcard_desc = 0x7f0d0229;
    public static final int search_menu_title = 0x7f0d022a;
    /**
     * An uppercase 'S' (83) sorts before a lowercase 'i' (105). That is why sendSuccessfully
     * (0x7f0d022b) comes before sendingEmail (0x7f0d022c).
     */
    public static final int sendSuccessfully = 0x7f0d022b;
    public static final int sendingEmail = 0x7f0d022c;
    /**
     * The timer names sort as text: 10 seconds is 0x7f0d022d, 15 seconds is 0x7f0d022e and 5
     * seconds is 0x7f0d022f. Picking one of these by number of seconds needs an explicit mapping,
     * not an offset from the 5-second entry.
     */
    public static final int setting_10_second = 0x7f0d022d;
    public static final int setting_15_second = 0x7f0d022e;
    public static final int setting_5_second = 0x7f0d022f;
    public static final int setting_about = 0x7f0d0230;
    public static final int setting_about_desc = 0x7f0d0231;
    public static final int setting_brightness = 0x7f0d0232;
    public static final int setting_camera = 0x7f0d0233;
    public static final int setting_chat_button = 0x7f0d0234;
    public static final int setting_chat_email = 0x7f0d0235;
    public static final int setting_chat_log = 0x7f0d0236;
    public static final int setting_chat_product = 0x7f0d0237;
    public static final int setting_chat_text = 0x7f0d0238;
    public static final int setting_check = 0x7f0d0239;
    public static final int setting_company_url = 0x7f0d023a;
    public static final int setting_copyright = 0x7f0d023b;
    public static final int setting_feedback = 0x7f0d023c;
    /**
     * The six setting_last_laucher entries are consecutive, from 0x7f0d023d to 0x7f0d0242. The
     * bare name comes first and its title variant comes last.
     */
    public static final int setting_last_laucher = 0x7f0d023d;
    public static final int setting_last_laucher_capture = 0x7f0d023e;
    public static final int setting_last_laucher_home = 0x7f0d023f;
    public static final int setting_last_laucher_off = 0x7f0d0240;
    public static final int setting_last_laucher_on = 0x7f0d0241;
    public static final int setting_last_laucher_title = 0x7f0d0242;
    public static final int setting_live_effect = 0x7f0d0243;
    public static final int setting_live_meter = 0x7f0d0244;
    public static final int setting_new_verion = 0x7f0d0245;
    public static final int setting_no_mail_client = 0x7f0d0246;
    public static final int setting_oneshot_swit_on_tip = 0x7f0d0247;
    public static final int setting_other = 0x7f0d0248;
    public static final int setting_photo = 0x7f0d0249;
    public static final int setting_photo_location = 0x7f0d024a;
    public static final int setting_photo_path_title = 0x7f0d024b;
    public static final int setting_picture_big = 0x7f0d024c;
    public static final int setting_picture_size = 0x7f0d024d;
    public static final int setting_picture_small = 0x7f0d024e;
    public static final int setting_product = 0x7f0d024f;
    public static final int setting_product_introduction = 0x7f0d0250;
    public static final int setting_rating = 0x7f0d0251;
    public static final int setting_recommend = 0x7f0d0252;
    public static final int setting_resolution = 0x7f0d0253;
    public static final int setting_restore_to_default = 0x7f0d0254;
    public static final int setting_restore_to_default_warning = 0x7f0d0255;
    public static final int setting_save_auto = 0x7f0d0256;
    public static final int setting_save_manual = 0x7f0d0257;
    public static final int setting_save_style = 0x7f0d0258;
    public static final int setting_share = 0x7f0d0259;
    public static final int setting_share_confirm = 0x7f0d025a;
    public static final int setting_share_link = 0x7f0d025b;
    public static final int setting_startup = 0x7f0d025c;
    public static final int setting_time_photo = 0x7f0d025d;
    public static final int setting_time_stamp = 0x7f0d025e;
    public static final int setting_update_later = 0x7f0d025f;
    public static final int setting_update_now = 0x7f0d0260;
    public static final int setting_volume_capture = 0x7f0d0261;
    public static final int setting_volume_default = 0x7f0d0262;
    public static final int setting_volume_switch = 0x7f0d0263;
    public static final int setting_water_mark = 0x7f0d0264;
    public static final int setting_ws_desc = 0x7f0d0265;
    /**
     * The share_ block spans 0x7f0d0266 to 0x7f0d029d. Almost all of its names follow spelling
     * order, with one exception further down.
     */
    public static final int share = 0x7f0d0266;
    public static final int share_all_success = 0x7f0d0267;
    public static final int share_bind_sina_tencent = 0x7f0d0268;
    public static final int share_confirm_msg = 0x7f0d0269;
    public static final int share_default_imgdesc_sina = 0x7f0d026a;
    public static final int share_default_imgdesc_tencent = 0x7f0d026b;
    public static final int share_dialog_handling = 0x7f0d026c;
    public static final int share_dialog_logout = 0x7f0d026d;
    public static final int share_empty = 0x7f0d026e;
    public static final int share_error_oauth_failed = 0x7f0d026f;
    public static final int share_fail = 0x7f0d0270;
    public static final int share_follow_us = 0x7f0d0271;
    public static final int share_home = 0x7f0d0272;
    public static final int share_instant = 0x7f0d0273;
    public static final int share_instant_setting = 0x7f0d0274;
    public static final int share_loca = 0x7f0d0275;
    public static final int share_locate_fail = 0x7f0d0276;
    public static final int share_location_lable = 0x7f0d0277;
    public static final int share_location_provider_unavailable = 0x7f0d0278;
    public static final int share_miliao = 0x7f0d0279;
    public static final int share_miliao_unavailable_msg = 0x7f0d027a;
    public static final int share_more = 0x7f0d027b;
    public static final int share_never_remind = 0x7f0d027c;
    public static final int share_no_task = 0x7f0d027d;
    public static final int share_noti_added = 0x7f0d027e;
    /**
     * The numbered notification entries are consecutive. process_n is 0x7f0d027e + n for n = 1 or
     * 2, and result_n is 0x7f0d0280 + n for n from 1 to 3. Adding one to process_2 therefore lands
     * on result_1.
     */
    public static final int share_noti_process_1 = 0x7f0d027f;
    public static final int share_noti_process_2 = 0x7f0d0280;
    public static final int share_noti_result_1 = 0x7f0d0281;
    public static final int share_noti_result_2 = 0x7f0d0282;
    public static final int share_noti_result_3 = 0x7f0d0283;
    public static final int share_now = 0x7f0d0284;
    public static final int share_popup_cancle = 0x7f0d0285;
    public static final int share_popup_more = 0x7f0d0286;
    public static final int share_popup_now = 0x7f0d0287;
    public static final int share_popup_other = 0x7f0d0288;
    public static final int share_popup_socail = 0x7f0d0289;
    public static final int share_popup_to_web = 0x7f0d028a;
    /**
     * In ASCII order this name would sort before share_miliao, yet its value 0x7f0d028b places it
     * between share_popup_to_web and share_same_task. Code that assumes the numbers follow name
     * order would look for it in the wrong place.
     */
    public static final int share_milero = 0x7f0d028b;
    public static final int share_same_task = 0x7f0d028c;
    public static final int share_send = 0x7f0d028d;
    public static final int share_status = 0x7f0d028e;
    public static final int share_success = 0x7f0d028f;
    public static final int share_to = 0x7f0d0290;
    public static final int share_up_now = 0x7f0d0291;
    public static final int share_via_mail = 0x7f0d0292;
    public static final int share_via_miliao = 0x7f0d0293;
    public static final int share_warning_no_image = 0x7f0d0294;
    public static final int share_warning_no_selected = 0x7f0d0295;
    public static final int share_way = 0x7f0d0296;
    public static final int share_wechat_file_too_large = 0x7f0d0297;
    public static final int share_wechat_friends = 0x7f0d0298;
    public static final int share_wechat_group = 0x7f0d0299;
    public static final int share_wechat_low_version = 0x7f0d029a;
    public static final int share_wechat_unavailable = 0x7f0d029b;
    public static final int share_with_friends = 0x7f0d029c;
    public static final int share_write_something = 0x7f0d029d;
    public static final int small_smile = 0x7f0d029e;
    public static final int sound_description = 0x7f0d029f;
    public static final int speak_english = 0x7f0d02a0;
    public static final int special = 0x7f0d02a1;
    public static final int special_dynamic = 0x7f0d02a2;
    public static final int special_dynamic_sakura = 0x7f0d02a3;
    public static final int special_dynamic_snow = 0x7f0d02a4;
    public static final int special_effect_text = 0x7f0d02a5;
    public static final int special_film = 0x7f0d02a6;
    /**
     * The film variants are consecutive after the plain special_film entry at 0x7f0d02a6.
     * special_film + n gives variant n for n from 1 to 8, so variant 8 is 0x7f0d02ae.
     */
    public static final int special_film_1 = 0x7f0d02a7;
    public static final int special_film_2 = 0x7f0d02a8;
    public static final int special_film_3 = 0x7f0d02a9;
    public static final int special_film_4 = 0x7f0d02aa;
    public static final int special_film_5 = 0x7f0d02ab;
    public static final int special_film_6 = 0x7f0d02ac;
    public static final int special_film_7 = 0x7f0d02ad;
    public static final int special_film_8 = 0x7f0d02ae;
    public static final int special_lomo = 0x7f0d02af;
    /**
     * The lomo variants follow the same pattern. special_lomo is 0x7f0d02af, and special_lomo + n
     * gives variant n for n from 1 to 8, ending at 0x7f0d02b7.
     */
    public static final int special_lomo_1 = 0x7f0d02b0;
    public static final int special_lomo_2 = 0x7f0d02b1;
    public static final int special_lomo_3 = 0x7f0d02b2;
    public static final int special_lomo_4 = 0x7f0d02b3;
    public static final int special_lomo_5 = 0x7f0d02b4;
    public static final int special_lomo_6 = 0x7f0d02b5;
    public static final int special_lomo_7 = 0x7f0d02b6;
    public static final int special_lomo_8 = 0x7f0d02b7;
    public static final int standard_photo_size = 0x7f0d02b8;
    public static final int star_4_8 = 0x7f0d02b9;
    public static final int status_bar_notification_info_overflow = 0x7f0d02ba;
    public static final int store_picture_message = 0x7f0d02bb;
    public static final int store_picture_title = 0x7f0d02bc;
    public static final int submit = 0x7f0d02bd;
    public static final int switch_front_fail = 0x7f0d02be;
    public static final int tapToGetMore = 0x7f0d02bf;
    public static final int taurus = 0x7f0d02c0;
    public static final int text_nofity_hint = 0x7f0d02c1;
    public static final int text_submit_info = 0x7f0d02c2;
    public static final int text_user_contact_hint = 0x7f0d02c3;
    public static final int text_user_name_hint = 0x7f0d02c4;
    public static final int timetips = 0x7f0d02c5;
    public static final int tip = 0x7f0d02c6;
    public static final int tips = 0x7f0d02c7;
    /**
     * The fifty-five tips entries fill 0x7f0d02c8 to 0x7f0d02fe in text order, not numeric order.
     * tips1 is 0x7f0d02c8, but tips1 + 1 is tips10, not tips2. Getting tip n by adding to tips1
     * picks the wrong field for every n from 2 to 55 except 10.
     */
    public static final int tips1 = 0x7f0d02c8;
    public static final int tips10 = 0x7f0d02c9;
    public static final int tips11 = 0x7f0d02ca;
    public static final int tips12 = 0x7f0d02cb;
    public static final int tips13 = 0x7f0d02cc;
    public static final int tips14 = 0x7f0d02cd;
    public static final int tips15 = 0x7f0d02ce;
    public static final int tips16 = 0x7f0d02cf;
    public static final int tips17 = 0x7f0d02d0;
    public static final int tips18 = 0x7f0d02d1;
    public static final int tips19 = 0x7f0d02d2;
    /**
     * The entry named tips2 is 0x7f0d02d3, eleven above tips1, because tips1 and tips10 to tips19
     * all sort ahead of it. In the same way, tips3 is 0x7f0d02de.
     */
    public static final int tips2 = 0x7f0d02d3;
    public static final int tips20 = 0x7f0d02d4;
    public static final int tips21 = 0x7f0d02d5;
    public static final int tips22 = 0x7f0d02d6;
    public static final int tips23 = 0x7f0d02d7;
    public static final int tips24 = 0x7f0d02d8;
    public static final int tips25 = 0x7f0d02d9;
    public static final int tips26 = 0x7f0d02da;
    public static final int tips27 = 0x7f0d02db;
    public static final int tips28 = 0x7f0d02dc;
    public static final int tips29 = 0x7f0d02dd;
    public static final int tips3 = 0x7f0d02de;
    public static final int tips30 = 0x7f0d02df;
    public static final int tips31 = 0x7f0d02e0;
    public static final int tips32 = 0x7f0d02e1;
    public static final int tips33 = 0x7f0d02e2;
    public static final int tips34 = 0x7f0d02e3;
    public static final int tips35 = 0x7f0d02e4;
    public static final int tips36 = 0x7f0d02e5;
    public static final int tips37 = 0x7f0d02e6;
    public static final int tips38 = 0x7f0d02e7;
    public static final int tips39 = 0x7f0d02e8;
    public static final int tips4 = 0x7f0d02e9;
    public static final int tips40 = 0x7f0d02ea;
    public static final int tips41 = 0x7f0d02eb;
    public static final int tips42 = 0x7f0d02ec;
    public static final int tips43 = 0x7f0d02ed;
    public static final int tips44 = 0x7f0d02ee;
    public static final int tips45 = 0x7f0d02ef;
    public static final int tips46 = 0x7f0d02f0;
    public static final int tips47 = 0x7f0d02f1;
    public static final int tips48 = 0x7f0d02f2;
    public static final int tips49 = 0x7f0d02f3;
    public static final int tips5 = 0x7f0d02f4;
    public static final int tips50 = 0x7f0d02f5;
    public static final int tips51 = 0x7f0d02f6;
    public static final int tips52 = 0x7f0d02f7;
    public static final int tips53 = 0x7f0d02f8;
    public static final int tips54 = 0x7f0d02f9;
    public static final int tips55 = 0x7f0d02fa;
    public static final int tips6 = 0x7f0d02fb;
    public static final int tips7 = 0x7f0d02fc;
    public static final int tips8 = 0x7f0d02fd;
    /**
     * Last tips entry, 0x7f0d02fe; title_new_version directly follows at 0x7f0d02ff.
     */
    public static final int tips9 = 0x7f0d02fe;
    public static final int title_new_version = 0x7f0d02ff;
    public static final int today = 0x7f0d0300;
    public static final int touchtips = 0x7f0d0301;
    /**
     * The tt_ block has 117 fields spread over 120 values, from 0x7f0d0302 to 0x7f0d0379. The
     * three extra values come from the single jump further down in this block.
     */
    public static final int tt_00_00 = 0x7f0d0302;
    public static final int tt_ad = 0x7f0d0303;
    public static final int tt_ad_clicked_text = 0x7f0d0304;
    public static final int tt_ad_close_text = 0x7f0d0305;
    public static final int tt_ad_data_error = 0x7f0d0306;
    public static final int tt_ad_logo_txt = 0x7f0d0307;
    public static final int tt_ad_showed_text = 0x7f0d0308;
    public static final int tt_adslot_empty = 0x7f0d0309;
    public static final int tt_adslot_id_error = 0x7f0d030a;
    public static final int tt_adslot_size_empty = 0x7f0d030b;
    public static final int tt_adtype_not_match_rit = 0x7f0d030c;
    public static final int tt_app_empty = 0x7f0d030d;
    public static final int tt_app_name = 0x7f0d030e;
    public static final int tt_auto_play_cancel_text = 0x7f0d030f;
    public static final int tt_banner_ad_load_image_error = 0x7f0d0310;
    public static final int tt_cancel = 0x7f0d0311;
    public static final int tt_comment_num = 0x7f0d0312;
    public static final int tt_comment_num_backup = 0x7f0d0313;
    public static final int tt_comment_score = 0x7f0d0314;
    public static final int tt_confirm_download = 0x7f0d0315;
    public static final int tt_confirm_download_have_app_name = 0x7f0d0316;
    public static final int tt_content_type = 0x7f0d0317;
    public static final int tt_count_down_view = 0x7f0d0318;
    public static final int tt_dislike_header_tv_back = 0x7f0d0319;
    public static final int tt_dislike_header_tv_title = 0x7f0d031a;
    /**
     * The twenty tt_error_ entries take 0x7f0d031b to 0x7f0d032e without a gap.
     */
    public static final int tt_error_access_method_pass = 0x7f0d031b;
    public static final int tt_error_ad_type = 0x7f0d031c;
    public static final int tt_error_adtype_differ = 0x7f0d031d;
    public static final int tt_error_apk_sign_check_error = 0x7f0d031e;
    public static final int tt_error_code_adcount_error = 0x7f0d031f;
    public static final int tt_error_code_click_event_error = 0x7f0d0320;
    public static final int tt_error_image_size = 0x7f0d0321;
    public static final int tt_error_media_id = 0x7f0d0322;
    public static final int tt_error_media_type = 0x7f0d0323;
    public static final int tt_error_new_register_limit = 0x7f0d0324;
    public static final int tt_error_origin_ad_error = 0x7f0d0325;
    public static final int tt_error_package_name = 0x7f0d0326;
    public static final int tt_error_redirect = 0x7f0d0327;
    public static final int tt_error_request_invalid = 0x7f0d0328;
    public static final int tt_error_slot_id_app_id_differ = 0x7f0d0329;
    public static final int tt_error_splash_ad_type = 0x7f0d032a;
    public static final int tt_error_union_os_error = 0x7f0d032b;
    public static final int tt_error_union_sdk_too_old = 0x7f0d032c;
    public static final int tt_error_unknow = 0x7f0d032d;
    public static final int tt_error_verify_reward = 0x7f0d032e;
    public static final int tt_feedback_experience_text = 0x7f0d032f;
    public static final int tt_feedback_submit_text = 0x7f0d0330;
    public static final int tt_feedback_thank_text = 0x7f0d0331;
    public static final int tt_frequent_call_erroe = 0x7f0d0332;
    public static final int tt_full_screen_skip_tx = 0x7f0d0333;
    public static final int tt_get_reward = 0x7f0d0334;
    public static final int tt_init_setting_config_not_complete = 0x7f0d0335;
    public static final int tt_insert_ad_load_image_error = 0x7f0d0336;
    public static final int tt_label_cancel = 0x7f0d0337;
    public static final int tt_label_ok = 0x7f0d0338;
    public static final int tt_lack_android_manifest_configuration = 0x7f0d0339;
    public static final int tt_load_creative_icon_error = 0x7f0d033a;
    public static final int tt_load_creative_icon_response_error = 0x7f0d033b;
    public static final int tt_load_failed_text = 0x7f0d033c;
    public static final int tt_load_success_text = 0x7f0d033d;
    public static final int tt_msgPlayable = 0x7f0d033e;
    public static final int tt_negtiveBtnBtnText = 0x7f0d033f;
    public static final int tt_negtive_txt = 0x7f0d0340;
    public static final int tt_net_error = 0x7f0d0341;
    public static final int tt_no_ad = 0x7f0d0342;
    public static final int tt_no_ad_parse = 0x7f0d0343;
    public static final int tt_no_network = 0x7f0d0344;
    public static final int tt_parse_fail = 0x7f0d0345;
    public static final int tt_permission_denied = 0x7f0d0346;
    public static final int tt_playable_btn_play = 0x7f0d0347;
    public static final int tt_postiveBtnText = 0x7f0d0348;
    public static final int tt_postiveBtnTextPlayable = 0x7f0d0349;
    public static final int tt_postive_txt = 0x7f0d034a;
    /**
     * This entry is spelled reder, so it sorts before all the tt_render_ entries. It takes
     * 0x7f0d034b, and the seven render entries follow at 0x7f0d034c to 0x7f0d0352.
     */
    public static final int tt_reder_ad_load_timeout = 0x7f0d034b;
    public static final int tt_render_diff_template_invalid = 0x7f0d034c;
    public static final int tt_render_fail_meta_invalid = 0x7f0d034d;
    public static final int tt_render_fail_template_parse_error = 0x7f0d034e;
    public static final int tt_render_fail_timeout = 0x7f0d034f;
    public static final int tt_render_fail_unknown = 0x7f0d0350;
    public static final int tt_render_main_template_invalid = 0x7f0d0351;
    public static final int tt_render_render_parse_error = 0x7f0d0352;
    public static final int tt_request_body_error = 0x7f0d0353;
    /**
     * At 0x7f0d0354 (2131559252), this is the last value before the jump. The next field is three
     * values higher, so 0x7f0d0355, 0x7f0d0356 and 0x7f0d0357 match no field in this class.
     */
    public static final int tt_request_pb_error = 0x7f0d0354;
    /**
     * The values resume at 0x7f0d0358. From here to the end, each value is its position in the
     * table plus three. For example, the final field is at position 914 and has the value 0x395,
     * which is 917.
     */
    public static final int tt_reward_feedback = 0x7f0d0358;
    public static final int tt_reward_msg = 0x7f0d0359;
    public static final int tt_reward_screen_skip_tx = 0x7f0d035a;
    public static final int tt_reward_video_show_error = 0x7f0d035b;
    public static final int tt_ror_code_show_event_error = 0x7f0d035c;
    public static final int tt_skip_ad_time_text = 0x7f0d035d;
    public static final int tt_splash_ad_load_image_error = 0x7f0d035e;
    public static final int tt_splash_cache_expired_error = 0x7f0d035f;
    public static final int tt_splash_cache_parse_error = 0x7f0d0360;
    public static final int tt_splash_not_have_cache_error = 0x7f0d0361;
    public static final int tt_splash_skip_tv = 0x7f0d0362;
    public static final int tt_sys_error = 0x7f0d0363;
    public static final int tt_template_load_fail = 0x7f0d0364;
    public static final int tt_tip = 0x7f0d0365;
    public static final int tt_toast_ad_on_rewarded = 0x7f0d0366;
    public static final int tt_toast_later_download = 0x7f0d0367;
    public static final int tt_toast_no_ad = 0x7f0d0368;
    public static final int tt_toast_start_loading = 0x7f0d0369;
    public static final int tt_toast_tiktok_ad_failed = 0x7f0d036a;
    public static final int tt_txt_skip = 0x7f0d036b;
    public static final int tt_unlike = 0x7f0d036c;
    /**
     * The shortest name comes first and each longer variant follows. The plain bytesize entry is
     * 0x7f0d036d, the M variant is 0x7f0d036e and the MB variant is 0x7f0d036f.
     */
    public static final int tt_video_bytesize = 0x7f0d036d;
    public static final int tt_video_bytesize_M = 0x7f0d036e;
    public static final int tt_video_bytesize_MB = 0x7f0d036f;
    public static final int tt_video_continue_play = 0x7f0d0370;
    public static final int tt_video_dial_phone = 0x7f0d0371;
    public static final int tt_video_download_apk = 0x7f0d0372;
    public static final int tt_video_mobile_go_detail = 0x7f0d0373;
    public static final int tt_video_retry_des = 0x7f0d0374;
    public static final int tt_video_retry_des_txt = 0x7f0d0375;
    public static final int tt_video_without_wifi_tips = 0x7f0d0376;
    public static final int tt_wap_empty = 0x7f0d0377;
    public static final int tt_web_title_default = 0x7f0d0378;
    public static final int tt_will_play = 0x7f0d0379;
    /**
     * The eight type_ categories take 0x7f0d037a to 0x7f0d0381, from art to retro in spelling
     * order.
     */
    public static final int type_art = 0x7f0d037a;
    public static final int type_beauty = 0x7f0d037b;
    public static final int type_black_write = 0x7f0d037c;
    public static final int type_city = 0x7f0d037d;
    public static final int type_classics = 0x7f0d037e;
    public static final int type_funny = 0x7f0d037f;
    public static final int type_lomo = 0x7f0d0380;
    public static final int type_retro = 0x7f0d0381;
    public static final int unbound = 0x7f0d0382;
    public static final int unsupported_format = 0x7f0d0383;
    /**
     * The five video_ entries fill 0x7f0d0384 to 0x7f0d0388. The three water_mark_ entries follow
     * at 0x7f0d038a to 0x7f0d038c, with vip_hint and where_who on either side.
     */
    public static final int video_duration_time_title = 0x7f0d0384;
    public static final int video_path_title = 0x7f0d0385;
    public static final int video_record_time = 0x7f0d0386;
    public static final int video_resolution_title = 0x7f0d0387;
    public static final int video_size_title = 0x7f0d0388;
    public static final int vip_hint = 0x7f0d0389;
    public static final int water_mark_city = 0x7f0d038a;
    public static final int water_mark_color = 0x7f0d038b;
    public static final int water_mark_common = 0x7f0d038c;
    public static final int where_who = 0x7f0d038d;
    /**
     * The six xlistview_ entries take 0x7f0d038e to 0x7f0d0393. Both footer hints sort before the
     * header entries because 'f' comes before 'h'.
     */
    public static final int xlistview_footer_hint_normal = 0x7f0d038e;
    public static final int xlistview_footer_hint_ready = 0x7f0d038f;
    public static final int xlistview_header_hint_loading = 0x7f0d0390;
    public static final int xlistview_header_hint_normal = 0x7f0d0391;
    public static final int xlistview_header_hint_ready = 0x7f0d0392;
    public static final int xlistview_header_last_time = 0x7f0d0393;
    public static final int yes_i_agree = 0x7f0d0394;
    /**
     * Highest value in the table: 0x7f0d0395, which is 2131559317. The range check 0x7f0d0000 <=
     * id <= 0x7f0d0395 accepts every field here, and it also accepts the three values in the tt_
     * jump that match no field.
     */
    public static final int yesterday = 0x7f0d0395;
}

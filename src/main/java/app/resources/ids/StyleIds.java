/*
 * Holds named integer constants so other code can refer to these identifiers by name instead of by
 * raw number.
 */
package app.resources.ids;

public final class StyleIds {
    /**
     * Each field is a compile-time constant, so code that uses it has the value copied in when
     * compiled and must be rebuilt if a number here changes.
     */
    public static final int EditTextStyle = 2131624109;
    public static final int Theme_Dialog_TTDownload = 2131624227;
    public static final int Theme_Dialog_TTDownloadOld = 2131624228;
    public static final int quick_option_dialog = 2131624332;
    /**
     * From here to the end, values rise by one per line, from 2131624335 to 2131624344.
     */
    public static final int tt_Widget_ProgressBar_Horizontal = 2131624335;
    public static final int tt_back_view = 2131624336;
    public static final int tt_custom_dialog = 2131624337;
    public static final int tt_dislikeDialog = 2131624338;
    public static final int tt_dislikeDialogAnimation = 2131624339;
    public static final int tt_dislikeDialog_new = 2131624340;
    public static final int tt_privacy_dialogTheme = 2131624341;
    public static final int tt_ss_popup_toast_anim = 2131624342;
    public static final int tt_wg_insert_dialog = 2131624343;
    public static final int tt_widget_gifView = 2131624344;
}

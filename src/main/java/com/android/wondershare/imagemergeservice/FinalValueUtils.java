/*
 * Shared constants: the intent extra keys a binding client uses to pass a merge style and image
 * paths, the broadcast action and extra key that report the saved file, and the layout codes for
 * merging.
 */
package com.android.wondershare.imagemergeservice;

public interface FinalValueUtils {

    int SINGLE_IMG_WIDTH=640;
    int SINGLE_IMG_HEIGHT=480;
    String IMAGE_MERGER_STYLE_KEY="image_merge_style_key";
    String IMAGE_MERGER_PATH_SET="image_merge_path_set";

    public String BC_IMAGE_MERGER_COMPLETE="com.android.wondershare.mergercomplete";
    public String IMAGE_MERGER_DESPATH="image_merge_dest_path";

    public class MergeStyle{

        /**
         * The digits give columns then rows: 23 means two columns and three rows. The single-image
         * code is 1. Any code not listed here makes the service broadcast an empty path.
         */
        public static final int zero = 0,
                one_one  = 1,
                one_two  = 12,
                one_three = 13,
                one_four = 14,
                two_one = 21,
                two_two = 22,
                two_three = 23,
                three_one = 31,
                three_two = 32,
                three_three = 33,
                four_one = 41;
    }


}

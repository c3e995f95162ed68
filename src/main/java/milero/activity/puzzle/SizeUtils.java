/*
 * Turns fixed dp sizes into pixels for the device density and caps an image size at a 2:1 aspect
 * ratio in either direction.
 */
package milero.activity.puzzle;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;

/**
 * 视图尺寸辅助类
 */
public class SizeUtils {

    /**
     * Worked out once when the class loads and truncated; density 2.75 gives 5 for TWO_DP and 16
     * for SIX_DP.
     */
    public static final int TWO_DP = (int) (1.0f * ApplicationUtils.getDensityScale() * 2.0f);

    public static final int SIX_DP = (int) (1.0f * ApplicationUtils.getDensityScale() * 6.0f);

    /**
     * 限制宽高比，超过2:1，或者以上的宽高比，我们将限制边界。
     */
    public static BitmapHelper.ImageSize limitAspectRatio(BitmapHelper.ImageSize originSize){
        // Works on a copy, so the caller's size is left unchanged.
        BitmapHelper.ImageSize is = new BitmapHelper.ImageSize(originSize.width, originSize.height);

        int imageWidth = is.width;
        int imageHeight = is.height;

        // Only the longer side is cut: 3000x1000 becomes 2000x1000, and 1000x3000 becomes
        // 1000x2000.
        if(1.0f * imageWidth / imageHeight > 2){
            is.width = imageHeight * 2;
        }else if(1.0f * imageHeight / imageWidth > 2){
            is.height = imageWidth * 2;
        }

        return is;
    }
}

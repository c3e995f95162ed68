/*
 * Holds the WeChat identifiers used by the share classes and checks whether the WeChat package is
 * installed.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WechatUtil {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final int WECHAT_ID = 5678;

    public static final String WECHAT = "wechat";

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static final String WECHAT_URI = "http://hk.qq.com/r/288";

    /**
     * 检测用户是否安装了微信。
     * 
     * @return true 安装 否则 false
     */
    public static boolean isWechatAvailable(Context context) {
        // A missing package throws NameNotFoundException, which is printed and reported as false.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    WECHAT_PACKAGE, PackageManager.GET_ACTIVITIES);
            return pi != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}

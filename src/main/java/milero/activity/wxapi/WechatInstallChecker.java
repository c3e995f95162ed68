/*
 * Reports whether the WeChat package is installed by asking the package manager for its info; a
 * lookup that throws NameNotFoundException counts as not installed.
 */
package milero.activity.wxapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WechatInstallChecker {

  public static boolean isWeChatInstalled(Context context) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mm",
          PackageManager.GET_ACTIVITIES);
      if (packageInfo != null) {
        return true;
      } else {
        return false;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return false;
    }

  }
}

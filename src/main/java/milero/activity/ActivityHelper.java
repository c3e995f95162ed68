/*
 * Keeps a static list of open activities, in the order they were added, and uses it to find the
 * top or previous activity, finish activities by class, return to HomeActivity, or finish
 * everything on exit. The list only stays correct if activities call addActivity when created and
 * removeActivity when destroyed. The class also has standalone helpers: free space on external
 * storage, a foreground check, turning a Uri into a file path, and opening a Play store listing
 * with a browser fallback.
 */
package milero.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import app.util.Logger;
import app.util.PrefsUtil;
import app.util.StorageVolumes;

import com.database.MediaStoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import milero.mall.download.FilterDownloader;

public class ActivityHelper {
    /**
     * Oldest first, because addActivity appends: the last element is treated as the top and the
     * second-last as the previous activity. No synchronization is used, so callers are expected to
     * stay on one thread.
     */
    private static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * 启动一个activity
     * 如果activity已经打开，则直接finish后打开
     * 打开CaptureActivity前缺少权限时先申请权限
     */
    public static void launchActivity(Context context, Class<?> cls) {
        // Runtime permissions exist only from API 23. If any of the three is missing, all three
        // are requested and nothing is started, so the caller must launch again once they are
        // granted. In that case context must be an Activity for the cast to work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(TextUtils.equals(cls.getName(), CaptureActivity.class.getName())){
                if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                    ((Activity)context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO} , 1024000);
                    return;
                }
            }
        }
        // Tracked instances of cls are finished and removed before the new one starts, so a
        // relaunch replaces an instance instead of stacking a second one.
        finishActivitiesOfClass(cls);
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    /**
     * @Description: 结束所有Activity,返回到HomeActivity
     */
    public static void backToHome(Context context) {
        // Walks from the top down and keeps HomeActivity instances. Finished activities stay in
        // the list until their own removeActivity call.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null && activity.getClass() != HomeActivity.class) {
                activity.finish();
            }
        }
        // HomeActivity is started only when no instance of it is tracked, so an existing home
        // screen is reused.
        if (findActivity(HomeActivity.class) == null) {
            context.startActivity(new Intent(context, HomeActivity.class));
        }
    }

    /**
     * @Description: 返回外部存储可用空间大小，未挂载时返回-1
     */
    public static long getAvailableStorage() {
        // -1 lets callers tell an unmounted card apart from a full one that reports 0.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return -1;
        }

        long blockSize = 0;
        int availableBlocks = 0;
        // The preference chooses between the volume path from StorageVolumes and the primary
        // external storage directory.
        boolean bExternPref = PrefsUtil.getBoolean("extenrnal_sdcard", false);
        if (bExternPref) {
            String extPath = StorageVolumes.getInstance().getExternalVolumePath(WSApplication.getAppContext());
            StatFs externStatFs = new StatFs(extPath);
            blockSize = externStatFs.getBlockSize();
            availableBlocks = externStatFs.getAvailableBlocks();
        } else {
            File sdcardDir = Environment.getExternalStorageDirectory();
            if (sdcardDir != null && sdcardDir.exists()) {
                StatFs sf = new StatFs(sdcardDir.getPath());
                blockSize = sf.getBlockSize();
                availableBlocks = sf.getAvailableBlocks();
            } else {
                return -1;
            }
        }

        // blockSize is a long, so the product is computed in long. For example, 4096 × 1,000,000
        // gives 4,096,000,000, which would overflow an int.
        return blockSize * availableBlocks;
    }

    /**
     * @Description: 获取上一个Activity
     */
    public static Activity getPreviousActivity() {
        // Returns null when fewer than two activities are tracked. With three, index 1 is
        // returned.
        if (activities == null || activities.size() <= 1) {
            return null;
        }
        return activities.get(activities.size() - 2);
    }

    /*
     * @Description: 在google play中打开应用详情页
     */
    public static void rateApp(Context context) {
        // Delegates to openGooglePlay with a fixed package name rather than the running context's
        // package.
        String myPkgName = "com.cydalin.videap";
        openGooglePlay(context, myPkgName);
    }

    /**
     * @Description: 判断应用是否运行在前台
     */
    public static boolean isAppInForeground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Requires an exact process-name match, so processes whose names add a suffix to the
            // package are not counted.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * @Description: 删除指定Activity
     * @Param: Activity
     */
    public static void removeActivity(Activity activity) {
        // Only drops the reference and does not finish the activity.
        activities.remove(activity);
    }

    /**
     * @Description: 结束指定类名的Activity
     */
    public static void finishActivitiesOfClass(Class<?> cls) {
        // Loops over a copy, because removing from activities while indexing it would shift the
        // later elements.
        ArrayList<Activity> removeList = new ArrayList<Activity>(activities);
        for (int i = removeList.size() - 1; i >= 0; i--) {
            Activity activity = removeList.get(i);
            // Exact class comparison, so subclasses of cls are not matched.
            if (activity != null && activity.getClass() == cls) {
                activities.remove(activity);
                activity.finish();
            }
        }
        removeList.clear();
    }

    /**
     * @Description: 添加Activity到容器中
     */
    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * @Description: 获取当前Activity栈中元素个数
     */
    public static int getActivityCount() {
        return activities.size();
    }

    /**
     * @Description: 根据类名查找Activity
     */
    public static Activity findActivity(Class<?> cls) {
        Activity activity = null;
        // Searches from the oldest entry and returns the first match.
        for (int i = 0; i < activities.size(); i++) {
            activity = activities.get(i);
            if (activity != null && activity.getClass() == cls) {
                return activity;
            }
        }
        return null;
    }

    /**
     * 判断手机是否安装可以处理http请求的浏览器
     */
    private static boolean hasBrowserApp(Context context) {
        if (context == null)
            return false;
        final PackageManager pm = context.getPackageManager();
        Intent httpIntent = new Intent(Intent.ACTION_VIEW);
        httpIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A BROWSABLE VIEW intent for a bare http URI resolves to installed browsers.
        httpIntent.setData(Uri.parse("http://"));
        return pm.queryIntentActivities(httpIntent, PackageManager.GET_INTENT_FILTERS).size() > 0;
    }

    /**
     * @Description: 退出应用：结束所有Activity
     */
    public static void exitApp(Context context) {
        Logger.verbose("ActivityHelp", "exit");
        while (!activities.isEmpty()) {
            // Each entry is removed before it is finished, so the list is empty when the loop
            // ends.
            Activity activity = activities.remove(0);
            if (activity != null) {
                activity.finish();
            }
        }
        // Pending downloads are cancelled and the mall manager is stopped only after all
        // activities are finished.
        FilterDownloader.getInstance().cancelAll();

        WSApplication.getInstance().mallManager.stop();

    }

    /**
     * @Description: 获取当前栈顶Activity
     */
    public static Activity getTopActivity() {
        // Returns null when the list is empty.
        if (activities != null && activities.size() > 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    public static String getFilePathFromUri(Context context, Uri fileUri) {
        if (fileUri != null) {
            String scheme = fileUri.getScheme();
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                // The decoded path is returned, the same form as the getPath fallback for other
                // schemes.
                return fileUri.getPath();
            } else {
                // content URIs are resolved through MediaStoreUtils. Any other scheme falls back
                // to the raw Uri path, and a null Uri gives null.
                if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    return MediaStoreUtils.getDataPath(fileUri, context);
                } else {
                    return fileUri.getPath();
                }
            }
        }
        return null;
    }

    /*
     * @Description: open PkgPath in google play
    */
    public static void openGooglePlay(Context context, String pkgPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkgPath);
        intent.setData(uri);
        // Restricting the intent to the Play Store package means it resolves only when that app is
        // installed. Otherwise the same https URI is sent to any browser.
        intent.setPackage("com.android.vending");
        if (canHandleIntent(context, intent)) {
            context.startActivity(intent);
        } else if (hasBrowserApp(context)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            // With neither app available, the failure is only logged and nothing is started.
            Logger.error("ActivityHelp", "跳转googlePlay失败,没有googlePlay app和浏览器");
        }
    }

    /*
     * @Description: 判断intent是不是有意义
    */
    private static boolean canHandleIntent(Context context, Intent intent) {
        if (intent == null)
            return false;
        final PackageManager pm = context.getPackageManager();
        // A non-empty match list means startActivity has a target, so an ActivityNotFoundException
        // is avoided.
        return pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS).size() > 0;
    }
}

/*
 * Static helpers for one Android app: they cache display metrics, memory class, version name and a
 * sound player, and work out device traits such as CPU cores, total RAM and NEON support. Other
 * helpers turn per-name download rows from FilterDbManager into progress and readiness checks, and
 * do small geometry and math jobs. Call init once with the app context before using anything that
 * reads appContext, soundPlayer or the cached screen sides. Until then density stays 1 and the
 * sides stay 0.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.effect.EffectManager;
import app.reflect.Reflect;
import com.database.FilterDbManager;
import com.rensabex.CpuInfo;
import com.cydalin.recorder.VideoEncoderCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import milero.activity.R;
import milero.activity.WSApplication;
import milero.mall.CameraFilterAdapter;

public class SizeUtils {
   
    /**
     * Starts at 1, so dpToPx and pxToDp return their input unchanged until initScreenSize stores
     * the real density.
     */
    private static float density = 1;
    /**
     * Smaller and larger of the display width and height, kept so that they do not depend on
     * orientation.
     */
    private static int screenShortSide;
    private static int screenLongSide;
    private static Context appContext;
    private static String versionName;
    /**
     * 0 means not yet computed; getMemoryClass replaces it with a value of at least 16.
     */
    private static int memoryClass;
    private static AudioPlayer soundPlayer;

    /**
     * Rounds rather than truncates, so with density 1.5 and 3 dp the result is round(4.5) = 5, not
     * 4.
     */
    public static int dpToPx(int dp) {
        return Math.round(density * dp);
    }

    public static int pxToDp(int px) {
        return Math.round(px / density);
    }

    /**
     * Return the real screen size.
     * 
     * @return The screen size including navigation & status bars.
     */
    public static Point getRealScreenSize(Context context) {
        // The fallback values are the short and long sides stored by initScreenSize, so x is
        // always the short side unless a reflected call replaces it.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Integer x = SizeUtils.getScreenShortSide();
        Integer y = SizeUtils.getScreenLongSide();

        // API 14 to 16 only have the hidden getRawWidth and getRawHeight, so they are called by
        // reflection; a failure keeps the fallback for any value not yet read.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                x = realSize.x;
                y = realSize.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new Point(x, y);
    }

    public static void initScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        density = metrics.density;
        // Orientation-independent: a 1920x1080 landscape metric still gives a short side of 1080
        // and a long side of 1920.
        screenShortSide = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels
                : metrics.heightPixels;
        screenLongSide = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels
                : metrics.widthPixels;
        Logger.verbose("ApplicationUtils", "screen size :" + screenShortSide + "x" + screenLongSide);
    }

    public static void playSoundId(int soundId) {
        // The CaptureSound preference defaults to true when unset; before init the player is null
        // and nothing plays.
        if(PrefsUtil.getBoolean("CaptureSound", true)) {
            if (soundPlayer != null) {
                soundPlayer.playResource(soundId);
                soundPlayer.play();
            }
        }
    }

    /**
     * appContext must be set first, because getAppLabel and getVersionName read it; the return
     * value of getMemoryClass is dropped here, since the call only fills the cache.
     */
    public static void init(Context context) {
        appContext = context;
        initScreenSize(context);
        getMemoryClass(context);
        soundPlayer = new AudioPlayer(context);
        
       
        // Runs last, after the screen metrics and memory class are stored.
        BitmapLoader.updateThumbSize();
    }

    public static void playSoundFile(String fileName) {
        if(PrefsUtil.getBoolean("CaptureSound", true)) {
            if (soundPlayer != null) {
                soundPlayer.playUri(fileName);
                soundPlayer.play();
            }
        }
    }

    /**
     * Check if current locale is in our list.
     * 
     * @return true when current locale is in the list, false otherwise.
     */
    public static boolean isLocaleInList() {
        boolean localeInList = false;
        try {
            // Locale.toString gives forms such as language_COUNTRY, which are compared
            // case-insensitively with each entry of LocaleNames.locales; any exception leaves the
            // result false.
            String localeName = java.util.Locale.getDefault().toString();
            if (localeName != null && !localeName.equals("")) {
                int iLen = LocaleNames.locales.length;
                for (int i = 0; i < iLen; ++i) {
                    if (localeName.equalsIgnoreCase(LocaleNames.locales[i])) {
                        localeInList = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return localeInList;
    }

    /**
     * Load jnigraphics library if necessary
     */
    public static void loadJniGraphics() {
        // Only below API 21; if loading by library name fails, it tries the absolute system path,
        // but only when that file exists.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.loadLibrary("jnigraphics");
            } catch (Throwable e1) {
                try {
                    if (FileUtils.exists2("/system/lib/libjnigraphics.so")) {
                        System.load("/system/lib/libjnigraphics.so");
                    }
                } catch (Throwable e2) {
                    e2.printStackTrace();
                    Log.e("EffectEngine", "can't load:" + e2);
                }
            }
        }
    }

    /**
     * Load JNI library stdcpp
     */
    public static void loadStdCpp() {
        // Same two-step load as loadJniGraphics, but on every API level.
        try {
            System.loadLibrary("stdc++");
        } catch (Throwable e1) {
            try {
                if (FileUtils.exists2("/system/lib/libstdc++.so")) {
                    System.load("/system/lib/libstdc++.so");
                }
            } catch (Throwable e2) {
                e2.printStackTrace();
                Log.e("EffectEngine", "can't load:" + e2);
            }
        }
    }

    public static boolean isOldAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void initColorFormat() {
        if (isOldAndroid()) {
            return;
        }

        // Work starts only on JELLY_BEAN or later and while the stored value is still 0, the
        // default when the key is absent; the call runs on a new thread, off the caller's thread.
        int colorFormat = PrefsUtil.getInt("color_format", 0);
        if (colorFormat == 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    VideoEncoderCore.saveColorFormat();
                }

            }).start();
        }
    }

    /**
     * Set background repeat for the given view
     * 
     * @param view The view to set background to repeat
     */
    public static void setRepeatTileBackground(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null && background instanceof BitmapDrawable) {
                BitmapDrawable backDrawable = (BitmapDrawable) background;
                // mutate gives this view its own drawable state, so changing the tile mode does
                // not change other drawables loaded from the same resource.
                backDrawable.mutate();
                backDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    public static String getAppLabel() {
        // Needs init to have set appContext; returns null if the package lookup fails.
        PackageManager pm = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return appContext.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get the app's version.
     * 
     * @return The app's version name.
     */
    public static String getVersionName() {
        // The name is looked up once and cached in the static field; if the lookup gives nothing,
        // a fixed fallback string is cached and returned.
        if (versionName == null) {
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (versionName == null) {
            versionName = "2.1.0";
        }

        return versionName;
    }

    /**
     * @return The app's name and version
     */
    public static String getAppLabelAndVersion() {
        // Either part can be null, and string concatenation then inserts the word null.
        return getAppLabel() + " " + getVersionName();
    }

    public static void openMarketChooser(Context context) {
        Intent baseIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=milero.activity");
        baseIntent.setData(uri);

        // find all apps
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(baseIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            List<Intent> intentList = new ArrayList<Intent>();
            for (ResolveInfo info : list) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri2 = Uri.parse("market://details?id=milero.activity");
                intent.setData(uri2);

                String pkg = info.activityInfo.packageName;
                intent.setPackage(pkg);

                intentList.add(intent);
            }

            // Make chooser intent
            Intent chooserIntent = Intent.createChooser(intentList.remove(0), context
                    .getResources().getString(R.string.select_flash_market));
            if (chooserIntent != null) {
                // Put other app choices into our Intent options.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        intentList.toArray(new Parcelable[] {}));
            }

            // start the chooser
            context.startActivity(chooserIntent);
        }
    }

    public static float getDensity() {
        return density;
    }

    public static int getScreenLongSide() {
        return screenLongSide;
    }

    public static int getScreenShortSide() {
        return screenShortSide;
    }

    public static float getScreenSizeInches() {
        // Diagonal in pixels divided by pixels per inch (density × 160); for 1080x1920 at density
        // 3, sqrt(1080² + 1920²) ≈ 2203, and 2203 / 480 ≈ 4.59.
        return (float) (Math.sqrt(Math.pow(screenShortSide, 2) + Math.pow(screenLongSide, 2)) / (density * DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Check if is high-end device
     * 
     * @return Whether is high-end device
     */
    public static boolean isHighEndDevice() {
        // Memory is in kB, so two integer divisions by 1024 give whole GiB: 2048000 kB gives 1 and
        // passes, while 900000 kB gives 0 and fails.
        return (getCpuCoreCount() > 1 && getTotalMemory() / 1024 / 1024 >= 1);
    }

    /**
     * This is a read-only value and cannot be changed at runtime. It represents the total memory
     * (in kB) available to this installed version of Android.
     * 
     * @return the total memory
     */
    public static long getTotalMemory() {
        long ret = 0;
        try {
            // Reads only the first line, for example "MemTotal:  2048000 kB": the part after the
            // colon loses its unit suffix and is trimmed to 2048000; an IOException returns 0.
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String firstLine = reader.readLine();
            String totalLineStr = firstLine.split(":")[1];
            if (totalLineStr.contains("kB")) {
                totalLineStr = totalLineStr.replace("kB", "");
            } else if (totalLineStr.contains("KB")) {
                totalLineStr = totalLineStr.replace("KB", "");
            } else if (totalLineStr.contains("kb")) {
                totalLineStr = totalLineStr.replace("kb", "");
            }
            ret = Integer.valueOf(totalLineStr.trim());
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static int getMemoryClass(Context context) {
        // The cache is set to 16 before the lookup, so the query runs at most once, even when it
        // fails.
        if (memoryClass == 0) {
            memoryClass = 16;
            if (context != null) {
                Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager mgr = service instanceof ActivityManager ? (ActivityManager) service
                        : null;

                if (mgr != null) {
                    // Called through Reflect; a non-Integer result keeps 16, and smaller results
                    // are raised to 16.
                    Object ret = Reflect.invoke(mgr.getClass(), mgr, "getMemoryClass", null, null);

                    if (ret instanceof Integer) {
                        memoryClass = (Integer) ret;
                    }

                    if (memoryClass < 16) {
                        memoryClass = 16;
                    }
                }
            }
        }

        return memoryClass;
    }

    /**
     * Get CPU core count
     * 
     * @return CPU core count
     */
    public static int getCpuCoreCount() {
        class CpuCoreFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit
                // number
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuCoreFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    public static String getNeonSuffix() {
        String str = "";
        CpuInfo cpu = CpuInfo.getInstance();
        // "-NEON" is returned only for ARMv7 CPUs that report NEON; in all other cases the result
        // is empty.
        if (cpu.isArmV7() && cpu.hasNeon()) {
            str += "-NEON";
        }
        return str;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getLanguageTag(Context context) {
        java.util.Locale sysLocale = context.getResources().getConfiguration().locale;

        // Only the country is checked: any CN locale gives "cn-zh", and every other locale gives
        // "en-us".
        if (sysLocale.getCountry().equals("CN")) {
            return "cn-zh";
        }

        return "en-us";
    }

    private static boolean isEven(int n) {
        return (n % 2 == 0);
    }

    /**
     * @return The greatest common divisor of two non-negative integer numbers
     */
    public static int gcd(int x, int y) {
        if (x < y) {
            return gcd(y, x);
        } else if (y == 0) {
            return x;
        } else if (isEven(x)) {
            if (isEven(y)) {
                return 2 * gcd(x / 2, y / 2);
            } else {
                return gcd(x / 2, y);
            }
        } else if (isEven(y)) {
            return gcd(x, y / 2);
        } else {
            return gcd(y, x - y);
        }
    }
    
    public static Bitmap loadAssetBitmap(String name) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and has no alpha; any failure, including a missing
            // asset, returns null.
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream openStream = WSApplication.getAppContext().getAssets().open(name);
            bmp = BitmapHelper.decodeStream(openStream, opts);
            openStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return bmp;
    }
        
    public static int getDownloadProgress(String name) {
        int tmpDownloadSize = 0;
        int totalsize = 0;
        // Map keys are summed as the bytes received, and the last value seen is taken as the total
        // size.
        Map<Integer, Integer> mapProgress = FilterDbManager.getInstance()
                .getDownloadProgressByName(name);
        if (mapProgress.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : mapProgress.entrySet()) {
                tmpDownloadSize += entry.getKey();
                totalsize = entry.getValue();
            }
        }

        if (totalsize > 0) {
            // For example, keys 300 and 200 with total 1000 give 500 / 1000 × 100 = 50; an empty
            // map, or received bytes above the total, gives 0.
            float total = tmpDownloadSize / (float) totalsize * 100;
            int p = (int) total;
            if (tmpDownloadSize > 0 && tmpDownloadSize < totalsize) {
                return p;
            } else if (tmpDownloadSize > 0 && tmpDownloadSize == totalsize) {
                return 100;
            }
        }

        return 0;
    }

    /**
     * @return true for not supported, else false.
     */
    public static boolean isUnsupportedEffect(String name) {
        // On the armeabi-v7a-neon ABI every effect is supported; on other ABIs only the three NEON
        // effects named by CameraFilterAdapter are unsupported.
        if (CpuInfo.getAbiName().equals("armeabi-v7a-neon")) {
            return false;
        }
        
        if (name.equals(CameraFilterAdapter.FIRST_NEON_EFFECT)) {
            return true;
        }
        
        if (name.equals(CameraFilterAdapter.SECOND_NEON_EFFECT)) {
            return true;
        }
        
        if (name.equals(CameraFilterAdapter.THIRD_NEON_EFFECT)) {
            return true;
        }
        
        return false;
    }
    
    public static Point intersectLines(Point pt0, Point pt1, Point pt2, Point pt3) {
        Point pt = new Point(0, 0);
        // Each line is written as a·x + b·y + c = 0 through its two points, and the signs are
        // flipped so that b ≥ 0 (or a > 0 when b is 0).
        double a = pt1.y - pt0.y;
        double b = pt0.x - pt1.x;
        double c = pt1.x * pt0.y - pt0.x * pt1.y;
        if (b < 0) {
            a *= -1;
            b *= -1;
            c *= -1;
        } else if (b == 0 && a < 0) {
            a *= -1;
            c *= -1;
        }

        double a1 = pt3.y - pt2.y;
        double b1 = pt2.x - pt3.x;
        double c1 = pt3.x * pt2.y - pt2.x * pt3.y;

        if (b1 < 0) {
            a1 *= -1;
            b1 *= -1;
            c1 *= -1;
        } else if (b1 == 0 && a1 < 0) {
            a1 *= -1;
            c1 *= -1;
        }

        double delt = a * b1 - a1 * b;
        // A zero determinant means the lines are parallel or the same, so there is no single
        // crossing point.
        if (delt == 0) {
            return null;
        }

        // Cramer's rule: the line through (0,0)–(2,2) and the line through (0,2)–(2,0) give delt =
        // −8, x = −8 / −8 = 1 and y = 1; the cast truncates toward zero.
        double x = (b * c1 - b1 * c) / delt;
        double y = (c * a1 - c1 * a) / delt;

        pt.x = (int) x;
        pt.y = (int) y;

        return pt;

    }
    
    public static boolean isResourceReady(String name) {
        int tmpDownloadSize = 0;
        int totalsize = 0;
        
        Map<Integer, Integer> mapProgress = FilterDbManager.getInstance()
                .getDownloadProgressByName(name);
        if (mapProgress.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : mapProgress.entrySet()) {
                tmpDownloadSize += entry.getKey();
                totalsize = entry.getValue();
            }
        }
        
        // Ready only when the received bytes match a known total; then either the zip in the
        // camera directory exists, or the effect is supported on this ABI.
        if (totalsize > 0 && totalsize == tmpDownloadSize) {
            File file = new File(MediaStorage.getCameraDir() + name + ".zip");
            if (file.exists()) {
                return true;
            }
            
            if (!isUnsupportedEffect(name)) {
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean isDownloadIncomplete(String name) {
        int tmpDownloadSize = 0;
        int totalsize = 0;
        Map<Integer, Integer> mapProgress = FilterDbManager.getInstance()
                .getDownloadProgressByName(name);
        if (mapProgress.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : mapProgress.entrySet()) {
                tmpDownloadSize += entry.getKey();
                totalsize = entry.getValue();
            }
        }
        // True only while a total is known and fewer bytes than that have been recorded; no rows
        // at all gives false.
        if (totalsize > 0 && totalsize > tmpDownloadSize) {
            return true;
        }

        return false;
    }
    
    public static void clearCache() {
        // The mall manager is cleared first, then both directories are deleted, and the effect
        // reload runs last, after the files are gone.
        WSApplication.getInstance().mallManager.clearAll();
        
        File f0 = new File(MediaStorage.getCameraDir());
        if(f0.exists()) {
            FileUtils.deleteTree(f0);
        }
        
        File f1 = new File(MediaStorage.getFiltersDir());
        if(f1.exists()) {
            FileUtils.deleteTree(f1);
        }
        
        EffectManager.reloadEffects();
    }
    
    public static boolean verifyFileSize(String name, final String filePath) {
        int tmpDownloadSize = 0;
        int totalsize = 0;
        Map<Integer, Integer> mapProgress = FilterDbManager.getInstance()
                .getDownloadProgressByName(name);
        if (mapProgress.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : mapProgress.entrySet()) {
                tmpDownloadSize += entry.getKey();
                totalsize = entry.getValue();
            }
        }
        
        // Checked only when the records say the download is complete; if the file on disk differs
        // in length from the recorded total, it is deleted and false is returned.
        if (totalsize > 0 && totalsize == tmpDownloadSize) {
            File file = new File(filePath);
            if (file.exists()) {
                long s = file.length();
                if (s == totalsize) {
                    return true;
                }
                
                file.delete();
            }
        }
        
        return false;
    }


    /**
     * @return The last update time of the milero.activity package (with millisecond),
     *         System.currentTimeMillis() for error.
     */
    public static long getLastUpdateTime(Context context) {
        // Starts from the current time, so a failed package lookup returns the current time
        // instead of the update time.
        long time = System.currentTimeMillis();
        
        PackageInfo packageInfo = getPackageInfo2(context, "milero.activity");
        if (packageInfo != null) {
            time = packageInfo.lastUpdateTime;
        }
        
        return time;
    }

    /**
     * @param context The Activity context.
     * @param packageName package name.
     * @return A PackageInfo object for the given package, or null if it is not found.
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // On NameNotFoundException the trace is printed and null is returned.
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }
    
}

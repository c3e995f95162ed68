/*
 * Static helpers shared across the process for an Android camera app. initialize stores the
 * context, measures the screen, sets the memory class and creates the shared sound player, and the
 * later getters read those cached statics. So initialize must run before the density conversions,
 * playSound, getLabelInfo or getVersionInfo give real results. Other helpers read system files to
 * judge the CPU and memory, check dates, locale and time zone against configured lists, and decide
 * download state by summing the download log kept in DataBaseManager. The rest handle line
 * geometry, a binary GCD, bitmap encoding, media scan broadcasts and store intents.
 */
package com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.database.DataBaseManager;
import com.evrilia.EffectHelper;
import com.rensabex.CpuFeatures;
import com.melrolin.ReflectHelper;
import com.cydalin.recorder.VideoEncoderCore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import milero.activity.R;
import milero.activity.WSApplication;
import milero.mall.CameraFilterAdapter;

/**
 * A class that can't be instantiated; all its state is static and shared process-wide, and most of
 * it is written by initialize.
 */
public class Utils {

    private final static String TAG = "ApplicationUtils";

    /**
     * Set only by initialize; getLabelInfo and getVersionInfo call methods on it directly, so
     * calling them before initialize throws NullPointerException.
     */
    private static Context sContext;

    /**
     * Defaults to 1, so dpToPixel and pixelToDp return their input unchanged until getScreenSize
     * has run.
     */
    private static float sPixelDensity = 1.0f;

    private static SoundPlayer sSoundPlayer = null;

    /**
     * sWidth always holds the shorter side and sHeight the longer side in pixels, whatever the
     * orientation; both stay 0 until getScreenSize runs.
     */
    private static int sWidth = 0, sHeight = 0;

    /**
     * Memory class in megabytes, computed once by memorySize; 0 means it has not been computed
     * yet.
     */
    private static int sMemorySize = 0;

    /**
     * readValue scans this file line by line for cameraKey; the text left after removing the key
     * is taken as the value.
     */
    private static String cameraConfig = "system/build.prop";

    private static String cameraKey = "ro.camera.sound.forced=";

    /**
     * Version name filled in lazily by getVersionInfo and then reused.
     */
    private static String sVersion = null;

    private Utils() {
    }

    /**
     * Keeps the context for later lookups and fills the screen, density and memory caches; a
     * repeated call replaces the shared sound player with a new one.
     */
    public static void initialize(Context context) {
        sContext = context;
        getScreenSize(context);
        memorySize(context);
        sSoundPlayer = new SoundPlayer(context);

        ThumbnailManager.initThumbnailSize();
    }

    public static void getScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService("window");
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        sPixelDensity = displayMetrics.density;
        // Sorts the two sides so the cache does not depend on orientation: 1920x1080 in landscape
        // gives sWidth 1080 and sHeight 1920, the same as in portrait.
        sWidth = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels
                : displayMetrics.heightPixels;
        sHeight = displayMetrics.heightPixels > displayMetrics.widthPixels ? displayMetrics.heightPixels
                : displayMetrics.widthPixels;
        Log.v(TAG, "screen size :" + sWidth + "x" + sHeight);
    }

    /**
     * Get the device actual screen resolution
     * 
     * @param context Android context
     * @return Point object contains device screen resolution
     */
    public static Point getScreenResolution(Context context) {
        // Starts from the cached short and long sides. On API 14 to 16 it replaces them with the
        // raw display size through reflective getRawWidth and getRawHeight, and on API 17 and
        // later through getRealSize. Raw sizes include system bars that getMetrics leaves out. Any
        // reflection failure is printed and the cached values are kept; below API 14 the cached
        // values are always returned.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        Integer realWidth = Utils.getScreenWidth();
        Integer realHeight = Utils.getScreenHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realWidth = (Integer) mGetRawW.invoke(d);
                realHeight = (Integer) mGetRawH.invoke(d);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Method mGetRealSize = Display.class.getMethod("getRealSize",Point.class);
                mGetRealSize.invoke(d, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cached fallback is always short side by long side, while the reflected values follow
        // the display's current orientation, so x can be either side depending on which path ran.
        return new Point(realWidth, realHeight);
    }

    public static Context getApplictionContext() {
        return sContext;
    }

    public static float getDensity() {
        return sPixelDensity;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 3 dp gives 4.5, which rounds to 5 px.
     */
    public static int dpToPixel(int dp) {
        return Math.round(sPixelDensity * dp);
    }

    /**
     * The inverse of dpToPixel with rounding: at density 1.5, 5 px gives 3.33, which rounds to 3
     * dp, so a round trip can drift by a unit.
     */
    public static int pixelToDp(int px) {
        return Math.round(px / sPixelDensity);
    }

    /**
     * Plays only when the CaptureSound preference is true (it defaults to true) and initialize has
     * created the player; otherwise the call does nothing.
     */
    public static void playSound(int id) {
        boolean isSound = SharedPrefsUtil.getBoolean(
                "CaptureSound", true);
        if (sSoundPlayer != null && isSound) {
            sSoundPlayer.open(id);
            sSoundPlayer.playSound();
        }
    }

    /**
     * The listener is set on the shared player before opening, so it applies to this sound; when
     * sound is off or there is no player, the listener is not installed.
     */
    public static void playSound(int id, SoundPlayer.PlayCompletionListener listener) {
        boolean isSound = SharedPrefsUtil.getBoolean(
                "CaptureSound", true);
        if (sSoundPlayer != null && isSound) {
            sSoundPlayer.setPlayCompletionListener(listener);
            sSoundPlayer.open(id);
            sSoundPlayer.playSound();
        }
    }

    /**
     * Same gating as the resource-id variant, but opens the sound from a file path.
     */
    public static void playSound(String path) {
        boolean isSound = SharedPrefsUtil.getBoolean(
                "CaptureSound", true);
        if (sSoundPlayer != null && isSound) {
            sSoundPlayer.open(path);
            sSoundPlayer.playSound();
        }
    }

    public static String getSoftwareInfo() {
        return getLabelInfo() + " " + getVersionInfo();
    }

    /**
     * 获取应用信息
     */
    public static String getLabelInfo() {
        // Resolves the label resource id from this package's application info; returns null when
        // the package lookup throws NameNotFoundException, and that is the only exception caught
        // here.
        String label = null;
        PackageManager pm = sContext.getPackageManager();
        String pkName = sContext.getPackageName();
        int rid;
        try {
            PackageInfo pin = pm.getPackageInfo(pkName, 0);
            rid = pin.applicationInfo.labelRes;
            label = sContext.getResources().getString(rid);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**获取版本号
     */
    public static String getVersionInfo() {
        // Reads versionName once and caches it. If the lookup fails or gives null, a fixed
        // fallback string is cached instead, so the method never returns null.
        if(null == sVersion) {
            PackageManager pm = sContext.getPackageManager();
            String pkName = sContext.getPackageName();
            try {
                PackageInfo pin = pm.getPackageInfo(pkName, 0);
                sVersion = pin.versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(null == sVersion) {
            sVersion = "2.1.0";
        }
        return sVersion;
    }

    public static int getScreenWidth() {
        return sWidth;
    }

    public static int getScreenHeight() {
        return sHeight;
    }

    public static float getPixelDensity() {
        return sPixelDensity;
    }

    public static float getScreenSizePhysics() {
        // Divides the diagonal in pixels by an approximate dpi (density times 160) to get inches:
        // 1080x1920 at density 3 gives about 2202.9 / 480, roughly 4.59. Before getScreenSize runs
        // it returns 0.
        return (float) (Math.sqrt(Math.pow(sWidth, 2) + Math.pow(sHeight, 2)) / (sPixelDensity * 160));
    }

    /**
     * Computed only while the cache is 0. It starts at 16, so a null context or a missing
     * ActivityManager still leaves 16. getMemoryClass is called through ReflectHelper, and any
     * result below 16 is raised to 16.
     */
    private static int memorySize(Context context) {
        if (0 == sMemorySize) {
            sMemorySize = 16;

            ActivityManager am = null;
            Object obj = null;
            if (null != context) {
                obj = context.getSystemService(Context.ACTIVITY_SERVICE);
                if (obj instanceof ActivityManager) {
                    am = (ActivityManager) obj;
                }
            }

            if (null != am) {
                obj = ReflectHelper.callMethod(
                        am.getClass(), am, "getMemoryClass", null, null);
                // A result from the reflective call that is not an Integer leaves the default of
                // 16 in place.
                if (obj instanceof Integer) {
                    sMemorySize = (Integer) obj;
                }
                if (sMemorySize < 16) {
                    sMemorySize = 16;
                }
            }
        }
        return sMemorySize;
    }

    /**
     * 读取系统下发的值，有则为TRUE,没有为FALSE
     */
    public static boolean cameraSoundForced() {
        boolean isForce = false;
        File file = new File(cameraConfig);
        if (file.exists()) {
            String str = readValue(cameraConfig);
            if (str != null && str.equals("1")) {
                isForce = true;
            }
        }
        return isForce;
    }

    /**
     * Returns the first matching line, trimmed at both ends, with every occurrence of the key
     * removed. For example, "  ro.camera.sound.forced=1 " becomes "1", but
     * "ro.camera.sound.forced= 1" becomes " 1" because the trim happens before the key is removed.
     * Returns null when no line matches or the file can't be read, and the reader is closed in
     * finally on every path.
     */
    private static String readValue(String path) {
        String result = null;
        String line = null;
        BufferedReader br = null;
        try {
            // 按行读取文件，找到包含cameraKey的行并取出其值
            br = new BufferedReader(new FileReader(path));
            while ((line = br.readLine()) != null) {
                if (line.contains(cameraKey)) {
                    result = line;
                    result = result.trim();
                    result = result.replace(cameraKey, "");
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * 将View的BitmapDrawable背景设置为平铺
     * 
     * @param view
     */
    public static void fixBackgroundRepeat(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    // Tiles the bitmap along both axes instead of stretching it over the view.
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

       /**
        * 判断当前日期是否在指定日期（yyyy-MM-dd）之前
        */  
       public static boolean compareDate(String DATE) { 
           boolean isBefore = false;
           try {  
               SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式  
               Date dt1 = df.parse(DATE);  
               Calendar calendar = Calendar.getInstance();
               Date dt2 = df.parse(df.format(calendar.getTime())); 
                if (dt2.before(dt1)) {  
                    isBefore = true; 
                }
           } catch (ParseException e) {  
               e.printStackTrace();  
               isBefore = false;
           }  
        return isBefore;  
       } 
       
       /**
        * 获取当前时区名称
        */
       public static String getTimeZone() {
           String ID = "";
           try {
               Calendar cal = Calendar.getInstance();//获得一个日历
               TimeZone timeZone = cal.getTimeZone();
               ID = timeZone.getDisplayName();
           } catch (Exception e) {
               e.printStackTrace();
           }
           return ID;
       }
       
       /**
        * 判断是否接受的时区
        */
       public static boolean isAcceptTimeZone(String ID) {
           boolean isAccept = false;
           try {
               if (ID != null && (!ID.equals(""))) {
                   for (String id:ConfigurationKeys.timeZone) {
                       if (ID.equalsIgnoreCase(id)) {
                           isAccept = true;
                       }
                   }
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
           return isAccept;
       }
       
       /**
        * Locale.toString produces forms such as "en_US" or "zh_CN", so list entries must use that
        * language_country shape; the comparison ignores case.
        */
       public static boolean isAcceptLanguage() {
           boolean isAccept = false;
           try {
               String Language = Locale.getDefault().toString();
               if (Language != null && (!Language.equals(""))) {
                   for (String language:ConfigurationKeys.languages) {
                       if (Language.equalsIgnoreCase(language)) {
                           isAccept = true;
                       }
                   }
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
           return isAccept;
       }
       
       
       /**
        * Suffix for names: "-NEON" only when the CPU reports both ARMv7 and NEON, otherwise the
        * empty string.
        */
       public static String appendNeonName() {
           String result = "";
           CpuFeatures features = CpuFeatures.getInstance();
           if (features.hasArmv7() && features.hasNeon()) {
               result = "-NEON";
           }
           return result;
       }

       /**
        * 读取CPU内核名
        */
       
       public static String getCpuName() {   
           FileReader fileReader = null;   
           BufferedReader bufferedReader = null;   
           String str = " ";   
           try {   
               fileReader = new FileReader("/proc/cpuinfo");
               if (null != fileReader) {   
                   try {   
                       bufferedReader = new BufferedReader(fileReader);   
                       str = bufferedReader.readLine();   
                       
                   } catch (FileNotFoundException e) {   
                       e.printStackTrace();
                   } catch (IOException e){   
                       e.printStackTrace();
                   }   
               }   
           } catch (FileNotFoundException e) {   
               e.printStackTrace();
           } catch (IOException e) {   
               e.printStackTrace();   
           } finally {   
               if (null != fileReader) {   
                   try {   
                       fileReader.close();   
                   } catch (IOException e) {   
                       e.printStackTrace();   
                   }   
               }   
               if (null != bufferedReader) {   
                   try {   
                       bufferedReader.close();   
                   } catch (IOException e) {   
                       e.printStackTrace();   
                   }   
               }   
           }   
           return str;   
       }   
     
       /**
        * 读取CPU核数
        */
       public static int getCpuNum() {   
           // Counts the entries whose whole name is "cpu" followed by exactly one digit. cpu0
           // through cpu9 match, but cpu10 and names like cpufreq don't, so the count is at most
           // 10. Any exception, including a null array from listFiles on an unreadable directory,
           // leaves the default of 1.
           int num = 1;   
           try {   
               File dir = new File("/sys/devices/system/cpu/");   
               class CpuFilter implements FileFilter {   
                     
                   public boolean accept(File pathname) {   
                         
                       if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                           return true;   
                       }else {
                           return false;   
                       }   
                   }
               }   
                 
               File[] files = dir.listFiles(new CpuFilter());   
               num = files.length;   
                 
           } catch (Exception e) {   
                 
           }   
             
           return num;   
       } 
       
       /**   
        * 获取内存信息
        */    
       public static long getTotalMemory() {    
             
           // The first line of this file is the total memory line, for example "MemTotal:  2048000
           // kB". The text after the colon is kept, the unit is removed, and the rest is trimmed,
           // so the result is 2048000 kilobytes. An IOException leaves 0.
           String meminfoPath = "/proc/meminfo";// 系统内存信息文件   
           String line;   
           long total = 0;
             
           try {   
               FileReader fileReader = new FileReader(meminfoPath);   
               BufferedReader reader = new BufferedReader(fileReader, 8192);   
                 
               line = reader.readLine();// 读取meminfo第一行，系统总内存大小   
                 
               line = line.split(":")[1];
               if (line.contains("kB")) {
                   line = line.replace("kB", "");
               } else if (line.contains("KB")) {
                   line = line.replace("KB", "");
               } else if (line.contains("kb")) {
                   line = line.replace("kb", "");
               }
               total = Integer.valueOf(line.trim()).intValue();
               
               reader.close();    
                 
           } catch (IOException e) {   
               e.printStackTrace();   
           }   

           return total;   
       }
       
       public static boolean isSupportHighResolution() {
           boolean result = false;
           int cpucnt = getCpuNum();
           // Dividing kilobytes by 1024 twice gives whole gigabytes, truncated. 2048000 kB gives
           // 1, which passes, while 1000000 kB gives 0, which fails. So the result is true only
           // with more than one counted CPU and at least 1048576 kB.
           long availableSize = (getTotalMemory()/1024)/1024;
           
           result = cpucnt > 1 && availableSize >= 1;
           
           return result;
       }
       
       /**
        * Encodes the bitmap as PNG, which is lossless, so the quality of 100 has no effect.
        * Recycling comes after compress because a recycled bitmap can't be drawn from; the byte
        * array read afterwards no longer depends on the bitmap.
        */
       public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {   
           ByteArrayOutputStream output = new ByteArrayOutputStream();   
           bmp.compress(Bitmap.CompressFormat.PNG, 100, output);   
           if (needRecycle) {   
               bmp.recycle();   
           }   
                
           byte[] result = output.toByteArray();  
           try {   
               output.close();   
           } catch (Exception e) {   
               e.printStackTrace();   
           }   
                
           return result;   
       }
       
       /**
        * Binary GCD. It swaps so that a is at least b, ends with a when b is 0, and pulls out a
        * factor of 2 when both are even. It halves whichever one is even, and when both are odd it
        * recurses on (b, a-b). Trace for (12, 18): (18,12) becomes 2·(9,6), then 2·(9,3), 2·(3,6),
        * 2·(6,3), 2·(3,3) and 2·(3,0), giving 6. (0, 0) returns 0.
        */
       public static int calcGCD(int a, int b) {
           int r;
           if ((a < b)) {
               r = calcGCD(b,a);
           } else if (b == 0) {
               r = a;
           } else {
               if (isTwo(a)) {
                   if(isTwo(b))
                       r = 2 * calcGCD(a/2, b/2);
                   else
                       r = calcGCD(a/2, b);
               } else {
                   if (isTwo(b))
                       r = calcGCD(a, b/2);
                   else
                       r = calcGCD(b, a-b);
               }
           }
           return r;
       }
       
       /**
        * Tests evenness; for negative odd values % gives -1, which is still not 0, so the test
        * holds for any sign.
        */
       private static boolean isTwo(int a){
           return (a%2) == 0;
       }
       
       /**
        * Sends a single broadcast covering the whole external storage root, and nothing here waits
        * for the scan to finish.
        */
       public static void scanSdCard(Context context){
           IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
           intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
           intentfilter.addDataScheme("file");
           // Below API 19, broadcasting a mount of the external storage root asks the media
           // scanner to rescan it; from API 19 on, a scan request for the root is sent instead.
           Uri rootUri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath());
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
               context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, rootUri));
           } else {
               context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, rootUri));
           }
       }
       
       public static boolean notSupportVideoEffect() {
           // Video-effect features require API 16 (Jelly Bean) or later; below that this returns
           // true.
           return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
       }
       
       /**
        * When effects are supported and no color_format is stored yet (0 means unset), the
        * encoder's color-format probe runs on a new background thread, so this call returns at
        * once.
        */
       public static void saveColorFormatToSharedPrefs() {
           if (!notSupportVideoEffect()) {
               int colorFormat = SharedPrefsUtil.getInt("color_format", 0);
               if (colorFormat == 0) {
                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           VideoEncoderCore.saveColorFormatToSharedPrefs();
                       }
                   }).start();
               }
           }
       }
       
       /**
        * Treats each pair of points as an infinite line a·x + b·y + c = 0, with a = y2 - y1, b =
        * x1 - x2 and c = (x2 - x1)·y1 - (y2 - y1)·x1, and solves both with Cramer's rule. Parallel
        * or coincident lines make the determinant 0 and return null, and the endpoints are never
        * used as segment bounds. Example: (0,0)-(2,2) against (0,2)-(2,0) gives D = -8, D1 = -8
        * and D2 = -8, so the intersection is (1,1).
        */
       public static Point GetIntersection(Point InLinePointa, Point InLinePointb, Point LineMinPointd, Point LineMaxPointd) {
           Point Point = new Point(0,0);
           double a, b, c, a1, b1, c1, D, D1, D2, x, y;
           a= (InLinePointb.y - InLinePointa.y);
           b= (InLinePointa.x - InLinePointb.x);
           c= ((InLinePointb.x - InLinePointa.x) * InLinePointa.y - (InLinePointb.y - InLinePointa.y) * InLinePointa.x);

           // Multiplying all three coefficients by -1 describes the same line; it only makes b
           // positive, or a positive when the line is vertical, and does not move the computed
           // intersection.
           if (b < 0) //统一三个参数的正负号
           {
               a *= -1;
               b *= -1;
               c *= -1;
           } else if (b == 0) {
               if (a < 0) {
                   a *= -1;
                   c *= -1;
               }
           }

           a1=(LineMaxPointd.y - LineMinPointd.y);
           b1=(LineMinPointd.x - LineMaxPointd.x);
           c1=((LineMaxPointd.x - LineMinPointd.x) * LineMinPointd.y - (LineMaxPointd.y - LineMinPointd.y) * LineMinPointd.x);

           if (b1 < 0) {
               a1 *= -1;
               b1 *= -1;
               c1 *= -1;
           } else if (b1 == 0) {
               if (a1 < 0) {
                   a1 *= -1;
                   c1 *= -1;
               }
           }

           // The determinant of the two coefficient pairs; it is zero exactly when the lines have
           // the same direction.
           D= a * b1 - a1 * b;
           if (D == 0) {
               Point = null;
           } else {
               D1= c1 * b - c * b1;
               D2= c * a1 - c1 * a;
               // The quotient is computed in double and the cast truncates toward zero, so 2.9
               // becomes 2 and -2.9 becomes -2.
               x = (int) (D1 / D);
               y = (int) (D2 / D);
               Point.x = (int) x;
               Point.y = (int) y;
           }
           return Point;
       }
       
       
       /**
        * 检测下载的相机是否已经存在
        * @param cameraname
        * @return
        */
       public static boolean cameraIsInstalled(String cameraname) {
           boolean isinstalled = false;
           int downLen = 0;
           int filelen = 0;
           Map<Integer, Integer> logdata = DataBaseManager.getInstance().getDownLen_Filelen(cameraname);
           if (logdata.size() > 0){
               for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
                   downLen += entry.getKey();
                   filelen = entry.getValue();
               }
           }
           
           if ((filelen > 0) && (filelen == downLen)) {
               File file = new File(MediaFile.getCamerasPath() + cameraname + ".zip");
               isinstalled = (file.exists() || !Utils. isNeedDownload(cameraname));
           }
           return isinstalled;
       }
       
       /**
        * True only when the logged file length is positive and larger than the summed downloaded
        * lengths; an empty log, a complete download or an overrun all give false.
        */
       public static boolean cameraIsDownloadUnfinished(String cameraname) {
           boolean unfinished = false;
           int downLen = 0;
           int filelen = 0;
           Map<Integer, Integer> logdata = DataBaseManager.getInstance().getDownLen_Filelen(cameraname);
           if (logdata.size() > 0){
               for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
                   downLen += entry.getKey();
                   filelen = entry.getValue();
               }
           }
           
           if ((filelen > 0) && (filelen > downLen)) {
               unfinished = true;
           }
           return unfinished;
       }
       
       /**
        * 判断该相机是否要下载，armebi neon版本不需要下载，其它版本需要
        * @param cameraname
        * @return
        */
       public static boolean isNeedDownload(String cameraname) {
           boolean isNeedDown = false;
           if (!CpuFeatures.getCpuName().equals("armeabi-v7a-neon")) {
               if (cameraname.equals(CameraFilterAdapter.panoramaKey)){
                   isNeedDown = true;
               } else if (cameraname.equals(CameraFilterAdapter.faceKey)){
                   isNeedDown = true;
               } else if (cameraname.equals(CameraFilterAdapter.videoRecKey)){
                   isNeedDown = true;
               }
           }
           return isNeedDown;
       }
       
       
       /**
        * 检测滤镜包是否下载
        * @param packagename
        * @param zippath
        * @return
        */
       public static boolean filterPackageIsInstalled(String packagename, String zippath) {
           boolean isinstalled = false;
           int downLen = 0;
           int filelen = 0;
           Map<Integer, Integer> logdata = DataBaseManager.getInstance().getDownLen_Filelen(packagename);
           if (logdata.size() > 0){
               for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
                   downLen += entry.getKey();
                   filelen = entry.getValue();
               }
           }
           
           if ((filelen > 0) && (filelen == downLen)) {
               File file = new File(zippath);
               if (file.exists()) {
                   if (file.length() == filelen) {
                       isinstalled = true; 
                   } else {
                       file.delete();
                   }
               }
           }
           return isinstalled;
       }
       
       /**
        * Computes 100·downLen/filelen and truncates it, then forces exactly 100 for a complete
        * download and 0 for nothing downloaded or more than expected. 512 of 2048 gives 25, and
        * 2047 of 2048 gives 99, so 100 appears only when the download is complete. A missing or
        * zero length gives 0.
        */
       public static int getDownPercent(String productname) {
           int percent = 0;
           int downLen = 0;
           int filelen = 0;
           Map<Integer, Integer> logdata = DataBaseManager.getInstance().getDownLen_Filelen(productname);
           if (logdata.size() > 0){
               for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
                   downLen += entry.getKey();
                   filelen = entry.getValue();
               }
           }
           if (filelen > 0) {
               percent = (int) (100*(downLen/(float)filelen));
               if ((downLen > 0 )&&(downLen == filelen)) {
                   percent = 100;
               } else if ((downLen <= 0 )||(downLen > filelen)) {
                   percent = 0;
               }
           }
           return percent;
       }
       
       /**
        * Uses the country code, not the language, so any locale whose country is CN gives "cn-zh"
        * and every other locale, including one with an empty country, gives "en-us".
        */
       public static String getlangString(Context context) {
           String result = "";
           Locale locale = context.getResources().getConfiguration().locale;
           String language = locale.getCountry();
           result = language.equals("CN")?"cn-zh":"en-us"; 
           return result;
       }
       
       /**
        * Empties the mall manager's memory and file caches, then deletes the cameras and filters
        * folders through FileHelper if they exist, and finally clears the downloaded effects.
        */
       public static void clearMallCache() {
           WSApplication.getInstance().mallManager.clearMemory();
           WSApplication.getInstance().mallManager.fileCache.clear();
           File camersfolder = new File(MediaFile.getCamerasPath());
           if (camersfolder.exists()) {
               FileHelper.delete(camersfolder);
           }
           File filtersfolder = new File(MediaFile.getFiltersPath());
           if (filtersfolder.exists()) {
               FileHelper.delete(filtersfolder);
           }
           EffectHelper.clearDownloadEffects();
       }
       
       /**
        * If one particular store app is installed, its activity is started directly with a
        * product-view request. Otherwise every activity that can view the app's market details URI
        * is found, an intent is pinned to each package, and a chooser is shown. When no activity
        * matches, nothing is started.
        */
       public static void rateIntentChooser(Context context){
           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setData(Uri.parse("market://details?id=milero.activity"));
           PackageManager packageManager = context.getPackageManager();
           PackageInfo t_store = null;
           try {
                // A NameNotFoundException here means that store is not installed, which leaves
                // t_store null and sends control to the chooser path.
                t_store = packageManager.getPackageInfo("com.skt.skaf.A000Z00040", 0);
           } catch (NameNotFoundException e) {
                 e.printStackTrace();
           }
           if (t_store != null) {
                Intent intent2 = new Intent();
                intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent2.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                intent2.setAction("COLLAB_ACTION");
                intent2.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
                intent2.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                context.startActivity(intent2);                   
           } else {
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                     List<Intent> targetIntents = new ArrayList<Intent>();
             
                     for (ResolveInfo rl : list) {
                         Intent i = new Intent(Intent.ACTION_VIEW);
                         i.setData(Uri.parse("market://details?id=milero.activity"));
                         i.setPackage(rl.activityInfo.packageName);
                         targetIntents.add(i);
                     }
             
                     // remove(0) makes the first target the chooser's main intent and takes it out
                     // of the list, so it isn't listed again among the extra initial intents.
                     Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), context.getResources().getString(R.string.app_name));
                     if (chooserIntent != null) {
                         chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));
                         
                     }
                     context.startActivity(chooserIntent);  
                 } 
           }
       }
       
       
       /**
        * 获取帧图片
        */
       public static Bitmap getFrameBitmap(String assetsPath) {
           Bitmap bm = null;
           try {
               BitmapFactory.Options opt = new BitmapFactory.Options(); 
               opt.inPurgeable = true;
               opt.inPreferredConfig = Bitmap.Config.RGB_565;
               InputStream is = WSApplication.getAppContext().getAssets().open(assetsPath);
               bm = BitmapHelper.decodeStream(is, opt);
               is.close();
           } catch (Exception e) {
               e.printStackTrace();
           }
           return bm;
       }
}

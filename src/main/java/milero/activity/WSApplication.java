/*
 * Sets up process-wide state when the app starts. It publishes itself as a static instance,
 * initialises the utility singletons and preferences, installs a crash handler, reads the version
 * code, loads the share labels, and starts the ad and analytics libraries. The crash handler
 * stores each uncaught stack trace in a time-named file under the log directory, then kills the
 * process. Share labels are reloaded when the locale changes, and the saved instant-share
 * selection is dropped if its name is no longer among them. Several steps in onCreate rely on the
 * ones before them.
 */
package milero.activity;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import app.util.ApplicationUtils;
import app.util.EventTracker;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.PrefsUtil;
import app.util.SizeUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.camera.CameraManager;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;
import com.database.FilterDbManager;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import milero.activity.wxapi.WechatShareHelper;
import milero.mall.imageloader.ImageLoader;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareUtils;

public class WSApplication extends Application {

    /**
     * Assigned at the start of onCreate; getInstance and getAppContext return null before then.
     */
    private static WSApplication instance;

    public static WSApplication getInstance() {
        return instance;
    }

    private Resources resources;

    /**
     * Copy of the last configuration seen, which onLocaleChanged compares against; it stays null
     * until the first configuration change.
     */
    private Configuration lastConfig;

    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        public CrashHandler() {
            // Assigns the outer crashLogDir field and creates the directory up front, so the crash
            // path only has to write the file.
            crashLogDir = MediaStorage.getLogDir() + "uncaught/";
            File dir = new File(crashLogDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        /**
         * Any existing file with the same name is deleted first, so the write replaces it. A null
         * content throws inside the try after the file was created, and the exception is only
         * printed.
         */
        private void writeToFile(File file, String content) {
            FileOutputStream out = null;
            try {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                out = new FileOutputStream(file);
                out.write(content.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            EventTracker.release();
            CameraManager.release();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();

            Logger.error(TAG, "============ A uncaught exception happened, detail as followed ===========");
            ex.printStackTrace();
            String content = null;
            ByteArrayOutputStream bo = null;
            PrintStream ps = null;
            // The trace is rendered into memory through a PrintStream; if that fails, content
            // stays null.
            try {
                bo = new ByteArrayOutputStream();
                ps = new PrintStream(bo);
                ex.printStackTrace(ps);
                byte[] cont = bo.toByteArray();
                content = new String(cont);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ps != null) {
                        ps.flush();
                        ps.close();
                    }
                    if (bo != null) {
                        bo.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The file name is the crash time to the second in a fixed US format, so two crashes
            // within the same second share one name and the later file replaces the earlier.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            String dateStr = format.format(new Date());
            writeToFile(new File(crashLogDir + dateStr), content);
            Logger.error(TAG, "error log file is " + dateStr);
            // The process is killed here without passing the exception to any other handler.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    private static final String TAG = "WSApplication";

    static {
        // Runs when the class loads, before onCreate, so the logger has its directory before any
        // instance code runs.
        Logger.setLogDir(MediaStorage.getLogDir());
        Log.v(TAG, "Release mode");
    }

    public static Context getAppContext() {
        if (null == instance) {
            return null;
        } else {
            return instance.getApplicationContext();
        }
    }

    private void initExtras() {
    }

    private void initShareLabels() {
        ShareLabels.labels = resources.getStringArray(R.array.share_labels);
        ShareLabels.aliases = resources.getStringArray(R.array.share_snsnames);
    }

    private CrashHandler crashHandler;
    private int versionCode = -1;
    public SmileConfig smileConfig;
    private String crashLogDir;
    public ImageLoader mallManager;

    public int getVersionCode() {
        return versionCode;
    }

    public static class SmileConfig {
        /**
         * Read once from prefs when the object is built, defaulting to 1; later pref changes are
         * not seen until a new SmileConfig is made.
         */
        public int sensitivity = PrefsUtil.getInt("smile_detection_sensitivity", 1);
    }

    public boolean showSplash = false;

    private boolean adEnabled = false;

    public void setAdEnabled(boolean flag) {
        adEnabled = flag;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale check runs before lastConfig is replaced, because it compares against the
        // previous configuration.
        onLocaleChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        lastConfig = new Configuration(newConfig);
    }

    private void onLocaleChanged(Configuration newConfig) {
        // With no previous configuration, every call counts as a change, so the first
        // configuration change always reloads the labels.
        boolean changed = lastConfig == null || !lastConfig.locale.equals(newConfig.locale);
        if (changed) {
            ShareLabels.labels = getResources().getStringArray(R.array.share_labels);
            ShareLabels.aliases = getResources().getStringArray(R.array.share_snsnames);

            // An unset selection reads as -1. If the name for the stored id is not among the
            // reloaded labels, the saved selection is removed.
            String current = ShareUtils.getSnsNameById(PrefsUtil.getInt("instant_current_selection", -1));
            if (!Arrays.asList(ShareLabels.labels).contains(current)) {
                PrefsUtil.remove("instant_current_selection");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first so the calls below can reach getInstance.
        instance = this;
        EventTracker.init(this);
        ApplicationUtils.init(this);
        Logger.setVersion(ApplicationUtils.getVersionName());
        SizeUtils.init(this);
        // PrefsUtil must be initialised before the first-run check below and before SmileConfig
        // reads its field.
        PrefsUtil.init(this);
        SharedPrefsUtil.CreateShareprefsUtilSington(this);
        // On the first launch is_new reads false, so all prefs are wiped once and the flag is set;
        // later launches skip this block.
        if (!PrefsUtil.getBoolean("is_new", false)) {
            PrefsUtil.clearPrefs();
            PrefsUtil.putBoolean("is_new", true);
        }
        // resources must be set before initShareLabels reads it.
        resources = getResources();
        crashHandler = new CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        try {
            // versionCode stays -1 if the package lookup fails.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        FileUtils.deleteContents(MediaStorage.getImageDir());

        initShareLabels();
        initExtras();

        WechatShareHelper.init(getApplicationContext());
        FilterDbManager.getInstance().migrateDatabase(this);
        // Built after PrefsUtil.init because its field initializer reads prefs.
        smileConfig = new SmileConfig();

        Utils.initialize(this);

        this.mallManager = new ImageLoader(this, MediaStorage.getFiltersDir());

        initAdSdk();
        initFlurry();

        // Reports the app's last update time, formatted as year/month/day in the US locale.
        EventTracker.trackEvent("app_data", "app_download",
                "app_download_date",
                new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(
                        ApplicationUtils.getLastUpdateTime(this))));

    }

    private void initFlurry() {
        new FlurryAgent.Builder().withCaptureUncaughtExceptions(true).withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE).build(this, "YOUR_FLURRY_API_KEY");
    }

    private void initAdSdk() {
        TTAdSdk.init(this, new TTAdConfig.Builder()
                .appId("YOUR_PANGLE_APP_ID")
                .useTextureView(false)
                .appName("MileRo")
                .titleBarTheme(1)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .supportMultiProcess(false)
                .coppa(0)
                .setGDPR(0)
                .build());
    }
}

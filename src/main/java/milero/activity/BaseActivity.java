/*
 * Base for the app's activities. It registers each one with ActivityHelper in onCreate, removes it
 * in onDestroy, and logs start, resume, pause and stop events plus the time between resume and
 * pause to analytics. It backs up the filter database when the last tracked activity is destroyed,
 * and in onStop when the app is no longer in the foreground. It also offers storage checks and a
 * click-interval guard.
 */
package milero.activity;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.SizeUtils;
import app.util.ToastUtil;

import com.talmetec.AnalyticsUtil;
import com.database.FilterDbManager;

import java.util.HashMap;
import java.util.Map;

import app.share.popup.BasePopupWindow;

public abstract class BaseActivity extends AppCompatActivity {
    private Map<String, String> eventParams;
    private String pageName;
    private long lastClickTime = 0l;
    private long lastResumeTime;
    private long lastPauseTime;

    protected void logEvent(String event, String key, String value) {
        // One shared map is filled, sent and cleared, so each event carries one key/value pair;
        // eventParams exists only after onCreate.
        eventParams.put(key, value);
        AnalyticsUtil.logAnalyticsEvent(event, eventParams);
        eventParams.clear();
    }

    protected void showToast(int stringId) {
        ToastUtil.showResId(this, stringId, 1);
    }

    protected BasePopupWindow popupWindow;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size is read again after any configuration change, and again in onResume.
        SizeUtils.initScreenSize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.addActivity(this);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        eventParams = new HashMap<String, String>();
        pageName = getLocalClassName();
    }

    @Override
    protected void onDestroy() {
        eventParams.clear();
        ActivityHelper.removeActivity(this);
        // The backup runs only when this activity was the last one ActivityHelper tracked.
        if ( ActivityHelper.getActivityCount() < 1) {
            FilterDbManager.getInstance().backupDatabase(getApplicationContext());
        }
        super.onDestroy();
    }

    protected void cancelToast() {
        ToastUtil.cancelToast();
    }

    @Override
    protected void onPause() {
        cancelToast();
        lastPauseTime = System.currentTimeMillis();
        logEvent(pageName, "onPause", "");
        // Time spent visible in milliseconds, e.g. resume at 1000 and pause at 4500 logs "3500".
        logEvent("KeepTime", pageName, ""+(lastPauseTime - lastResumeTime));
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logEvent(pageName, "onResume", "");
        lastResumeTime = System.currentTimeMillis();
        SizeUtils.initScreenSize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtil.startSession(this);
        logEvent(pageName, "onStart", "");
    }

    @Override
    protected void onStop() {
        logEvent(pageName, "onStop", "");
        AnalyticsUtil.endSession(this);
        super.onStop();
        // The foreground check runs after super.onStop; the base popup is dismissed at every stop.
        if (!ActivityHelper.isAppInForeground(this)) {
            FilterDbManager.getInstance().backupDatabase(getApplicationContext());
        }
        dismissPopup();
    }

    protected void logEventMap(String event, Map<String, String> param) {
        AnalyticsUtil.logAnalyticsEvent(event, param);
    }

    protected void logSwitchView(String activity, String view) {
        AnalyticsUtil.logSwtichViewEvent(activity, view);
    }

    /** True from onResume until onPause. */
    public boolean isActive() {
        return getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
    }

    public boolean hasEnoughStorage() {
        long availableStorage = ActivityHelper.getAvailableStorage();
        // at least 5 MB are needed
        if (availableStorage < 5242880L) {
            // A negative value selects the no-card toast, and any other value below the threshold
            // selects the not-enough toast; e.g. 1,000,000 returns false with the second one.
            showToast(availableStorage < 0 ? R.string.toast_no_sdcard : R.string.toast_sdcard_unenough);
            return false;
        }
        return true;
    }

    public boolean hasStorageSpace() {
        long availableStorage = ActivityHelper.getAvailableStorage();
        // This checks only that storage is present: any non-negative amount passes, 0 included.
        if (availableStorage < 0) {
            showToast(R.string.toast_no_sdcard);
            return false;
        }
        return true;
    }

    protected void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    // true only if more than the given interval has passed since the last accepted call
    protected boolean isClickIntervalPassed(long interval) {
        boolean passed = false;
        long nowTime = System.currentTimeMillis();
        // With interval 500 and the last accepted click at 1000, a call at 1400 returns false and
        // keeps 1000, and a call at 1600 returns true and stores 1600; rejected calls do not
        // restart the wait.
        if (nowTime - lastClickTime > interval) {
            passed = true;
            lastClickTime = nowTime;
        }
        return passed;
    }
}

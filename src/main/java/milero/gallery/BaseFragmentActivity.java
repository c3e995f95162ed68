/*
 * Base activity that records lifecycle events to analytics, keeps the app-wide activity list in
 * ActivityHelper, and backs up the filter database when the app leaves the foreground or its last
 * activity is destroyed. onCreate must run before any logging, since it builds the parameter map
 * and page name that logEvent uses.
 */
package milero.gallery;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.util.ApplicationUtils;
import app.util.ToastUtil;

import com.talmetec.AnalyticsUtil;
import com.database.FilterDbManager;

import java.util.HashMap;
import java.util.Map;

import milero.activity.ActivityHelper;

import app.share.popup.BasePopupWindow;

/**
 * Base fragment activity that reports lifecycle events to analytics.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected BasePopupWindow popupWindow;

    private long pauseTime;
    private long resumeTime;
    private Map<String, String> eventParams;
    private String pageName;

    /**
     * Each event carries exactly one parameter: the shared map gets category to label, is sent,
     * then cleared for the next call.
     */
    protected void logEvent(String action, String category, String lable) {
        eventParams.put(category, lable);
        AnalyticsUtil.logAnalyticsEvent(action, eventParams);
        eventParams.clear();
    }

    protected void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    protected void releaseResources() {
        ToastUtil.cancelToast();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the screen size after a rotation; onResume does the same.
        ApplicationUtils.initScreenSize(this);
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
        // The backup runs once the last registered activity has been removed.
        if (ActivityHelper.getActivityCount() < 1) {
            FilterDbManager.getInstance().backupDatabase(getApplicationContext());
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onPause() {
        releaseResources();
        pauseTime = System.currentTimeMillis();
        logEvent(pageName, "onPause", "");
        // Time on screen in milliseconds as a string: resumed at 1000 and paused at 4500 gives
        // "3500".
        logEvent("KeepTime", pageName, pauseTime - resumeTime + "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissPopup();
        logEvent(pageName, "onResume", "");
        // The clock is read after the onResume event is logged, so the kept time starts from here.
        resumeTime = System.currentTimeMillis();
        ApplicationUtils.initScreenSize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtil.startSession(this);
        logEvent(pageName, "onStart", "");

    }

    @Override
    protected void onStop() {
        // Logged before endSession so the event falls inside the session opened in onStart.
        logEvent(pageName, "onStop", "");
        AnalyticsUtil.endSession(this);
        super.onStop();
        // Backs up the filter database whenever this stop leaves no activity of the app in the
        // foreground.
        if (!ActivityHelper.isAppInForeground(this)) {
            FilterDbManager.getInstance().backupDatabase(getApplicationContext());
        }
        dismissPopup();

    }

    protected void logEventWithParams(String category, Map<String, String> paramsMap) {
        AnalyticsUtil.logAnalyticsEvent(category, paramsMap);
    }
    protected void logSwitchView(String action, String label){
        AnalyticsUtil.logSwtichViewEvent(action, label);
    }

}

/*
 * Picks and shows ads for the hosting activity: a banner built from the shared JSON config string,
 * and interstitials from either the AdMob library or MobileCore. changeActivityName reads that
 * config to pick the interstitial network for each show type, and decides from day and
 * per-activity counters in shared preferences whether an ad may show now; isReady and showAdview
 * then route to the chosen network. The constructor starts both interstitial SDKs once per process
 * through the static isLoad flag, and signals initFinish through the handler when config is
 * already present. Ad callbacks post to the handler, so banner visibility changes on the handler's
 * thread.
 */
package wshz.advertisement.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.CallbackResponse.TYPE;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.AD_UNIT_TRIGGER;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;
import com.utils.SharedPrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.ActivityHelper;
import milero.activity.AutoReviewActivity;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.R;
import milero.activity.edit.tiltshift.TiltshiftAttacherFactory;
import milero.gallery.NewGalleryActivity;
import milero.update.UpdateService;

public class MobileCoreAdview {

    /**
     * Result of the last changeActivityName call; reset to false at the start of each call.
     */
    private boolean isSucceed = false;
    private String activityName;
    public static final String POWER_TIME_PREDAY = "powerTimePreDay";//powerCameraTime每天展示广告次数
    public static final String POWER_AD_TOTAL_COUNT = "powerAdTotalCount";//powerCameraTime一天展示广告总次数
    public static final String POWER_AD_COUNT = "powerAdCount";//powerCameraTime一天展示广告的次数
    public static final String POWER_AD_TIME = "powerAdTime";//powerCameraTime判断广告的时间
    public static final String adInterstitialUnitID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    /**
     * Network names read from the config; null or "mobilecore" routes to MobileCore, and any other
     * value routes to AdMob.
     */
    private String adViewQuit;
    private String adViewAutoReviewActivity;
    private String adViewNativeAd;
    private Activity mActivity;
    private RelativeLayout layout;
    private AdView mAdview;
    private InitFinishListener finishListener;
    /**
     * Today's count of closed interstitials, mirrored in preferences under POWER_AD_COUNT; loaded
     * in the constructor, raised when an ad closes outside HomeActivity or CaptureActivity, and
     * set to 0 when the day changes.
     */
    public int count = 0;
    /**
     * Static, so SDK setup in the constructor runs only for the first instance in the process.
     */
    public static boolean isLoad = false;
    /**
     * Shared by every instance; showAdmobInterstitial replaces its listener on each show.
     */
    public static InterstitialAd admobInterstitial;
    public final String adUnitID = "YOUR_ADMOB_BANNER_UNIT_ID";

    public enum ShowType {
        quit, autoReview, nativeAd
    }

    public interface InitFinishListener {
        void initFinish();
    }

    // 0: banner loaded, 1: config available, 2: banner failed to load
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (finishListener != null) {
                        finishListener.initFinish();
                    }
                    break;
                case 2:
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * The count is read before SDK setup, and init() comes last, so a listener passed here gets
     * initFinish later, from a posted message, after the constructor has returned.
     */
    public MobileCoreAdview(Activity activity, InitFinishListener listener) {
        mActivity = activity;
        finishListener = listener;
        count = SharedPrefsUtil.getInt(POWER_AD_COUNT, 0);
        if (!isLoad) {
            readyAdmobInterstitial(activity);
            MobileCore.init(activity, "YOUR_MOBILECORE_DEV_HASH", LOG_TYPE.DEBUG, AD_UNITS.INTERSTITIAL);
            isLoad = true;
        }
        init();
    }

    /**
     * Takes the config's "adview" array and finds the first entry whose key is the activity's
     * simple class name, then scans that entry's country list. On a match with the user's country
     * or "all", it builds a hidden layout holding the banner and close icons and starts the banner
     * load. For example, {"adview":[{"HomeActivity":["us","all"]}]} matches a device in "de"
     * through "all". Without a match or config, it returns the layout already held, which may be
     * null.
     */
    public View getBannerView(final CloseListener closeListener) {
        if (null != UpdateService.CONFING_STRING && mActivity != null) {
            JSONObject config;
            try {
                config = new JSONObject(UpdateService.CONFING_STRING);
                JSONArray adviewArray = config.getJSONArray("adview");
                for (int i = 0; i < adviewArray.length(); i++) {
                    JSONObject adviewObject = adviewArray.getJSONObject(i);
                    if (adviewObject.has(mActivity.getClass().getSimpleName())) {
                        JSONArray countryArray = adviewObject.getJSONArray(mActivity.getClass().getSimpleName());
                        for (int j = 0; j < countryArray.length(); j++) {
                            String country = countryArray.get(j).toString();
                            // getUserCountry returns a lowercase code, and equalsIgnoreCase also
                            // accepts config entries in upper case.
                            if (getUserCountry(mActivity).equalsIgnoreCase(country) || "all".equalsIgnoreCase(country)) {
                                layout = new RelativeLayout(mActivity);
                                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                layout.setLayoutParams(layoutParams);
                                mAdview = new AdView(mActivity);
                                mAdview.setAdUnitId(adUnitID);
                                mAdview.setAdSize(AdSize.BANNER);
                                // ALIGN_RIGHT needs the ad view to have an id, so the close icons
                                // can anchor to the banner's right edge.
                                mAdview.setId(-1412567123);
                                mAdview.setAdListener(new AdListener() {
                                    public void onAdLoaded() {
                                        handler.sendEmptyMessage(0);
                                    }

                                    public void onAdFailedToLoad(int errorCode) {
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                                LayoutParams adviewParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                adviewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                ImageView imageView = new ImageView(mActivity);
                                imageView.setImageResource(R.drawable.pic_selected_delete);
                                LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                imageParams.addRule(RelativeLayout.ALIGN_RIGHT, mAdview.getId());
                                layout.addView(mAdview, adviewParams);
                                layout.addView(imageView, imageParams);
                                // Kept hidden until onAdLoaded posts message 0, so no empty frame
                                // shows while the banner loads or after it fails.
                                layout.setVisibility(View.GONE);
                                // Added last, so this icon is drawn above the first one and is the
                                // only one that takes clicks.
                                ImageView image = new ImageView(mActivity);
                                LayoutParams imageparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                imageparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                imageparams.addRule(RelativeLayout.ALIGN_RIGHT, mAdview.getId());
                                layout.addView(image, imageparams);
                                image.setImageResource(R.drawable.real_close_view);
                                image.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (closeListener != null) {
                                            closeListener.close();
                                        }
                                    }
                                });
                                AdRequest adviewRequest = new AdRequest.Builder().build();
                                mAdview.loadAd(adviewRequest);
                                // Stops the country scan once the banner is built.
                                break;
                            }
                        }
                        // Stops after the first entry with this activity's key, even when none of
                        // its countries matched.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return layout;
    }

    public interface CloseListener {
        void close();
    }

    /**
     * Destroys the banner, empties the layout and drops the activity and listener references;
     * after this, getBannerView returns null.
     */
    public void clearBannerThread() {
        onDestroy();
        if (null != layout) {
            layout.removeAllViewsInLayout();
            layout = null;
        }
        finishListener = null;
        mActivity = null;
    }

    public void onPause() {
        if (mAdview != null) {
            mAdview.pause();
        }
    }

    public void onResume() {
        if (mAdview != null) {
            mAdview.resume();
        }
    }

    /**
     * Setting the field to null makes later onPause and onResume calls do nothing.
     */
    public void onDestroy() {
        if (mAdview != null) {
            mAdview.destroy();
            mAdview = null;
        }
    }

    /**
     * Shows the sticky unit only when the SDK reports it ready and the activity is still alive.
     */
    public void getStickee() {
        if (MobileCore.isReady(AD_UNITS.STICKEEZ, AD_UNIT_TRIGGER.DEFAULT) && mActivity != null && !mActivity.isFinishing()) {
            MobileCore.showStickee(mActivity, MobileCore.AD_UNIT_TRIGGER.GAME_LEVEL_END_WIN);
        }
    }

    /**
     * Posting message 1 instead of calling the listener directly means initFinish runs on a later
     * pass of the handler's looper.
     */
    public void init() {
        if (UpdateService.CONFING_STRING != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Only the quit type passes isFinish to AdMob; autoReview and nativeAd pass false, so when an
     * AdMob ad closes in HomeActivity or CaptureActivity the app is not exited. The MobileCore
     * path always gets the caller's isFinish.
     */
    public void showAdview(boolean isFinish, ShowType showType) {
        switch (showType) {
            case quit:
                if (adViewQuit != null && !adViewQuit.equals("mobilecore")) {
                    showAdmobInterstitial(isFinish);
                } else {
                    showMobileCoreInterstitial(isFinish);
                }
                break;
            case autoReview:
                if (adViewAutoReviewActivity != null && !adViewAutoReviewActivity.equals("mobilecore")) {
                    showAdmobInterstitial(false);
                } else {
                    showMobileCoreInterstitial(isFinish);
                }
                break;
            case nativeAd:
                if (adViewNativeAd != null && !adViewNativeAd.equals("mobilecore")) {
                    showAdmobInterstitial(false);
                } else {
                    showMobileCoreInterstitial(isFinish);
                }
                break;
        }
    }

    /**
     * Routes by the same network fields as showAdview. It returns false whenever the shared AdMob
     * interstitial is null, even for the MobileCore route.
     */
    public boolean isReady(ShowType showType) {
        boolean isReady = false;
        if (admobInterstitial != null) {
            switch (showType) {
                case quit:
                    if (adViewQuit != null && !adViewQuit.equals("mobilecore")) {
                        isReady = admobInterstitial.isLoaded();
                    } else {
                        isReady = MobileCore.isInterstitialReady();
                    }
                    break;
                case autoReview:
                    if (adViewAutoReviewActivity != null && !adViewAutoReviewActivity.equals("mobilecore")) {
                        isReady = admobInterstitial.isLoaded();
                    } else {
                        isReady = MobileCore.isInterstitialReady();
                    }
                    break;
                case nativeAd:
                    if (adViewNativeAd != null && !adViewNativeAd.equals("mobilecore")) {
                        isReady = admobInterstitial.isLoaded();
                    } else {
                        isReady = MobileCore.isInterstitialReady();
                    }
                    break;
            }
        }
        return isReady;
    }

    /**
     * Builds a new shared interstitial with a listener that only logs, and starts loading it; the
     * constructor calls this once per process.
     */
    public static void readyAdmobInterstitial(Context context) {
        admobInterstitial = new InterstitialAd(context);
        admobInterstitial.setAdUnitId(adInterstitialUnitID);
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitial.setAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                Log.d("adlog", "onAdFailedToLoad==>" + errorCode);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                Log.d("adlog", "onAdLoaded");
                super.onAdLoaded();
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("adlog", "onAdLeftApplication");
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                Log.d("adlog", "onAdOpened");
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                Log.d("adlog", "onAdClosed");
            }

        });
        admobInterstitial.loadAd(adRequest);
    }

    /**
     * Does nothing unless an ad is loaded. Before showing, it swaps in a listener whose close
     * handler counts the ad, then reloads it in AutoReviewActivity or NewGalleryActivity, exits
     * the app from HomeActivity or CaptureActivity when isFinish is true, and otherwise finishes
     * the current activity.
     */
    private void showAdmobInterstitial(final boolean isFinish) {
        Log.d("adlog", "admobInterstitial.isLoaded()===>" + admobInterstitial.isLoaded());
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // HomeActivity and CaptureActivity are left out of the count, so ads there do
                    // not use up the daily quota that changeActivityName checks.
                    if (!(mActivity instanceof HomeActivity) && !(mActivity instanceof CaptureActivity)) {
                        count = count + 1;
                        SharedPrefsUtil.saveInt(POWER_AD_COUNT, count);
                    }
                    if (mActivity instanceof AutoReviewActivity || mActivity instanceof NewGalleryActivity) {
                        // These screens show ads repeatedly, so a fresh load leaves the next
                        // isReady call with an ad ready.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        admobInterstitial.loadAd(adRequest);
                    } else {
                        if (mActivity instanceof HomeActivity || mActivity instanceof CaptureActivity) {
                            if (isFinish) {
                                TiltshiftAttacherFactory.clearTiltshiftAttacherMap();
                                // Config-driven objects are cleared before the app exits, and the
                                // listener is dropped so it is not called after exit.
                                ActivityHelper.exitApp(mActivity);
                                finishListener = null;
                            }
                        } else {
                            if (mActivity != null) {
                                mActivity.finish();
                                // The reference is dropped after finishing so this instance no
                                // longer holds the closed activity.
                                mActivity = null;
                            }
                        }
                    }
                    super.onAdClosed();
                }
            });
            admobInterstitial.show();
        }
    }

    /**
     * Follows the same close steps as the AdMob path, but they run in onConfirmation, and
     * AutoReviewActivity and NewGalleryActivity get no reload here. Nothing happens unless
     * MobileCore has an interstitial ready and the activity is not finishing.
     */
    private void showMobileCoreInterstitial(final boolean isFinish) {
        if (MobileCore.isInterstitialReady() && !mActivity.isFinishing()) {
            MobileCore.showInterstitial(mActivity, AD_UNIT_TRIGGER.MAIN_MENU, new CallbackResponse() {
                @Override
                public void onConfirmation(AD_UNIT_TRIGGER trigger, TYPE type) {
                    if (!(mActivity instanceof HomeActivity) && !(mActivity instanceof CaptureActivity)) {
                        count = count + 1;
                        SharedPrefsUtil.saveInt(POWER_AD_COUNT, count);
                    }

                    if (!(mActivity instanceof AutoReviewActivity) && !(mActivity instanceof NewGalleryActivity)) {
                        if (mActivity instanceof HomeActivity || mActivity instanceof CaptureActivity) {
                            if (isFinish) {
                                TiltshiftAttacherFactory.clearTiltshiftAttacherMap();
                                ActivityHelper.exitApp(mActivity);
                                finishListener = null;
                            }
                        } else {
                            if (mActivity != null) {
                                mActivity.finish();
                                mActivity = null;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The SIM country is used when it has exactly two letters; otherwise the locale's country is
     * used, lowercased in both cases. For example, SIM "US" gives "us", and an empty SIM with
     * locale de_DE gives "de". A null context gives an empty string.
     */
    public String getUserCountry(Activity context) {
        String country;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                country = simCountry.toLowerCase(Locale.US);
            } else {
                final Locale locale = context.getResources().getConfiguration().locale;
                country = locale.getCountry().toLowerCase(Locale.US);
            }
        } else {
            country = "";
        }
        return country;
    }

    /**
     * Stores CountPerDay as the daily total, reads the TimePerDay threshold, then finds the first
     * "newadview" entry keyed by the name and checks its countries. On a match, "Quit" returns
     * true at once; other names pass when the day changed or when today's count is below the
     * total. A passing call then advances the per-activity counter, which only allows every
     * TimePerDay-th call. Finally it reads the three network names.
     */
    public boolean changeActivityName(String name) {
        isSucceed = false;
        activityName = name;
        if (UpdateService.CONFING_STRING != null) {
            JSONObject config;
            try {
                config = new JSONObject(UpdateService.CONFING_STRING);
                SharedPrefsUtil.saveInt(POWER_AD_TOTAL_COUNT, Integer.valueOf(config.getString("CountPerDay")));
                int timePreDay = Integer.valueOf(config.getString("TimePerDay"));
                JSONArray newadviewArray = config.getJSONArray("newadview");
                JSONObject nativeAd = config.getJSONObject("NativeAd");
                for (int i = 0; i < newadviewArray.length(); i++) {
                    JSONObject adviewObject = newadviewArray.getJSONObject(i);
                    if (adviewObject.has(activityName)) {
                        JSONArray countryArray = adviewObject.getJSONArray(activityName);
                        for (int j = 0; j < countryArray.length(); j++) {

                            String country = countryArray.get(j).toString();
                            if (getUserCountry(mActivity).equalsIgnoreCase(country) || "all".equalsIgnoreCase(country)) {
                                // The date has day precision, so the count resets on the first
                                // matching call of each new day; the stored default "0" never
                                // equals a date, so the first call ever also resets.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                String currentTime = sdf.format(new Date(System.currentTimeMillis()));
                                String adTime = SharedPrefsUtil.getString(POWER_AD_TIME, "0");
                                // Quit skips the day quota and the per-activity counter, and
                                // returns before the AutoReviewActivity and NativeAd network names
                                // are read.
                                if ("Quit".equals(activityName)) {
                                    isSucceed = true;
                                    if (config.has("Quit")) {
                                        adViewQuit = config.getString("Quit");
                                    }
                                    return isSucceed;
                                } else {
                                    // A new day resets both the field and the stored count and
                                    // records today's date before allowing the ad.
                                    if (!currentTime.equals(adTime)) {
                                        count = 0;
                                        SharedPrefsUtil.saveInt(POWER_AD_COUNT, 0);
                                        SharedPrefsUtil.saveString(POWER_AD_TIME, currentTime);
                                        isSucceed = true;
                                    } else {
                                        // Compares stored values rather than the field; the total
                                        // was saved from CountPerDay above, so the default of 100
                                        // only applies if that save had no effect.
                                        if (SharedPrefsUtil.getInt(POWER_AD_TOTAL_COUNT, 100) > SharedPrefsUtil.getInt(POWER_AD_COUNT, 0)) {
                                            isSucceed = true;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }

                // The per-activity counter only advances on calls that passed the country and
                // quota checks, and it is stored under the activity name itself.
                if (isSucceed) {
                    int currentCount = SharedPrefsUtil.getInt(activityName, 0);
                    currentCount = currentCount + 1;
                    SharedPrefsUtil.saveInt(activityName, currentCount);
                    // For example, with TimePerDay 3, the first two passing calls store 1 and 2
                    // and return false, and the third stores 3, returns true and resets the
                    // counter to 0.
                    if (timePreDay > currentCount) {
                        isSucceed = false;
                    } else {
                        SharedPrefsUtil.saveInt(activityName, 0);
                    }
                }
                // Read after the decision, so a missing key here throws after the counter has
                // already been saved, and the method still returns the isSucceed already computed.
                adViewQuit = config.getString("Quit");
                adViewAutoReviewActivity = config.getString("AutoReviewActivity");
                adViewNativeAd = nativeAd.getString("Ad");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isSucceed;
    }
}

/*
 * Sends analytics events to the Reporter SDK from one background HandlerThread and also logs them
 * to the Flurry agent. init must run first. It keeps the Application and, on the calling thread,
 * prepares a data_api directory under the cache and configures Reporter with app, device and
 * locale details. postEvent and trackEvent queue work on the handler, so events go out in the
 * order they were posted. release queues the Reporter shutdown behind those events and then tears
 * the thread down, after which the next call creates a fresh thread.
 */
package app.util;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import sdk.report.Reporter;
import milero.activity.R;

public class EventTracker {

    private static HandlerThread thread;
    private static Handler handler;
    private static Application app;
    static String tag = "v";

    public static void init(Application app) {
        EventTracker.app = app;
        initSession();
    }

    /**
     * The thread is created on demand, so events posted after release start a new one.
     */
    public static void postEvent(String action, String label, String param) {
        ensureThread();
        handler.post(() -> Reporter.trackEvent(action, label, param, 0L));
    }

    public static boolean is32Bit() {
        return !android.os.Process.is64Bit();
    }

    private static void initSession() {
        ensureThread();

        File file = app.getExternalCacheDir();
        // The external cache is preferred; when it is null, the internal cache directory is used
        // instead.
        String dir = file == null ? app.getCacheDir().getPath() + "/data_api" : file.getPath() + "/data_api";
        File sparrowDataDir = new File(dir);
        boolean isExistOrCreated;
        // Reporter is set up only if the path already exists as a directory or mkdirs creates it;
        // otherwise only an error is logged.
        isExistOrCreated = (sparrowDataDir.exists() && sparrowDataDir.isDirectory()) || sparrowDataDir.mkdirs();
        if (isExistOrCreated) {
            String lang = Locale.getDefault().getDisplayLanguage();
            Reporter.init(dir, app.getString(R.string.app_name));
            Reporter.setAppInfo(
                    "UA-MileRo-Android",
                    1139L,
                    "3.1.9.210422",
                    TimeZone.getDefault().getRawOffset(),
                    EventTracker.getLocalIp(),
                    lang,
                    "Android",
                    Build.VERSION.CODENAME,
                    is32Bit() ? 32 : 64,
                    lang,
                    ApplicationUtils.getLastUpdateTime(app),
                    "",
                    "");
            Reporter.setProperty("dev_brand", Build.BRAND);
            Reporter.setProperty("dev_model", Build.MODEL);
            Reporter.setProperty("country", Locale.getDefault().getCountry());
        } else {
            Log.e(tag, "Create sparrow data dir failed!");
        }
    }

    public static void release() {
        ensureThread();
        // This runs after every earlier posted event. The thread and handler are cleared from the
        // handler's own thread once quitSafely has been requested.
        handler.post(() -> {
            Reporter.release(3000);
            thread.quitSafely();
            thread = null;
            handler = null;
        });
    }

    private static void ensureThread() {
        if (thread == null) {
            thread = new HandlerThread("Sparrow Track");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
            // Collects addresses only from interfaces that are up and not loopback. Because
            // addFirst stores them in reverse order of enumeration, the last one found is checked
            // first.
            LinkedList<InetAddress> linkedList = new LinkedList<>();
            while (allNetInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = allNetInterfaces.nextElement();
                if (netInterface.isUp()
                        && !netInterface.isLoopback()) {
                    Enumeration<InetAddress> enumeration = netInterface.getInetAddresses();
                    while (enumeration.hasMoreElements()) {
                        InetAddress inetAddress = enumeration.nextElement();
                        linkedList.addFirst(inetAddress);
                    }
                }
            }
            for (InetAddress inetAddress : linkedList) {
                if (!inetAddress.isLoopbackAddress()) {
                    String ip = inetAddress.getHostAddress();
                    // first IPv4 address
                    if (ip.indexOf(':') < 0) {
                        return ip;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Returns an empty string when no IPv4 address is found or when the interfaces cannot be
        // listed.
        return "";
    }

    public static void trackEvent(String category, String action, String label, String param) {
        Log.d(tag, "trackEvent: category =" + category + " -- " + action + " -- " + label + " -- " + param);
        Map<String, String> map = new HashMap<>();
        // With no label, the parameters become an empty JSON object {}. A label src with param
        // menu gives {"src":"menu"}.
        if (!TextUtils.isEmpty(label))
            map.put(label, param);
        String params = EventTracker.toJson(map);
        // category and action fill Reporter's action and label slots.
        EventTracker.postEvent(category, action, params);

        // The agent receives the label and param as a single entry even when the label is empty.
        FlurryAgent.logEvent(action, EventTracker.toSingletonMap(label, param));
    }

    /**
     * One map is reused for every call and emptied and refilled each time, so no caller should
     * keep a reference to it.
     */
    private static Map<String, String> singleMap;

    private static Map<String, String> toSingletonMap(String key, String value) {
        if (singleMap == null) {
            singleMap = new HashMap<>(1);
        } else {
            singleMap.clear();
        }
        singleMap.put(key, value);
        return singleMap;
    }

    private static String toJson(Map<String, String> map) {
        JSONObject json = new JSONObject(map);
        return json.toString();
    }

}

/*
 * Stand-in for the event reporting SDK (sdk.report.Reporter) that EventTracker drives. It appends
 * each event as a line to events.log in the directory given to init; nothing leaves the device.
 */
package sdk.report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Reporter {

    private static File logFile;
    private static final Map<String, String> properties = new HashMap<String, String>();

    public static synchronized void init(String dir, String appName) {
        logFile = new File(dir, "events.log");
        properties.put("app", appName);
    }

    public static synchronized void setAppInfo(String trackingId, long appId, String version, int tzOffset,
            String ip, String language, String os, String osVersion, int bits, String locale,
            long updateTime, String channel, String extra) {
        properties.put("tid", trackingId);
        properties.put("version", version);
    }

    public static synchronized void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public static synchronized void trackEvent(String action, String label, String param, long value) {
        if (logFile == null) {
            return;
        }
        try {
            FileWriter w = new FileWriter(logFile, true);
            w.write(action + "\t" + label + "\t" + param + "\t" + value + "\n");
            w.close();
        } catch (IOException e) {
        }
    }

    public static synchronized void release(long timeoutMs) {
        logFile = null;
    }
}

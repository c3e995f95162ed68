package com.cydalin.recorder;

/**
 * The capture screen's presets: ConfigUtils' session configs under the names it calls.
 */
public class RecordPresets {

    /** Quality 4 is 640x480, 5 is 1280x720, 6 is 1920x1080; any other quality has no preset. */
    public static RecordConfig forQuality(String path, int degrees, int quality) {
        SessionConfig config = ConfigUtils.createSessionConfig(path, degrees, quality);
        return config != null ? new RecordConfig(config) : null;
    }

    public static RecordConfig createRecord960x720(String path, int degrees) {
        return new RecordConfig(ConfigUtils.create720SessionConfig(path, degrees));
    }

    public static RecordConfig createRecord1440x1080(String path, int degrees) {
        return new RecordConfig(ConfigUtils.create1080SessionConfig(path, degrees));
    }
}

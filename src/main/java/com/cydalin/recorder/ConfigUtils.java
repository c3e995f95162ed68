/*
 * Preset factories map quality levels to SessionConfig resolutions and video bitrates. Each preset
 * uses 192 kbps audio and keeps the builder defaults for frame rate, sample rate and channels.
 */
package com.cydalin.recorder;

public class ConfigUtils {
	/**
	 * 640x480 at 3 Mbps.
	 */
	public static SessionConfig create480pSessionConfig(String outpath, int degress) {
		return new SessionConfig.Builder(outpath)
				.withVideoResolution(640, 480).withVideoBitrate(3000 * 1000).withAudioBitrate(192 * 1000).withOrientationDegress(degress).build();
	}

	public static SessionConfig create720pSessionConfig(String outpath, int degress) {
		return new SessionConfig.Builder(outpath)
				.withVideoResolution(1280, 720).withVideoBitrate(6000 * 1000).withAudioBitrate(192 * 1000).withOrientationDegress(degress).build();
	}

	/**
	 * A 4:3 960x720 variant with the same 6 Mbps as the 720p preset.
	 */
	static public SessionConfig create720SessionConfig(String strPath, int degress) {
		return new SessionConfig.Builder(strPath)
				.withVideoResolution(960, 720).withVideoBitrate(6000 * 1000).withAudioBitrate(192 * 1000).withOrientationDegress(degress).build();
	}

	public static SessionConfig create1080pSessionConfig(String outpath, int degress) {
		return new SessionConfig.Builder(outpath)
				.withVideoResolution(1920, 1080).withVideoBitrate(12000 * 1000).withAudioBitrate(192 * 1000).withOrientationDegress(degress).build();
	}

	/**
	 * A 4:3 1440x1080 variant at 12 Mbps.
	 */
	public static SessionConfig create1080SessionConfig(String strPath, int degress) {
		return new SessionConfig.Builder(strPath)
				.withVideoResolution(1440, 1080).withVideoBitrate(12000 * 1000).withAudioBitrate(192 * 1000).withOrientationDegress(degress).build();
	}

	/**
	 * Only levels 4, 5 and 6 are mapped, to 480p, 720p and 1080p; any other level returns null, so
	 * callers must check the result. The 4:3 presets are not reachable from here.
	 */
	static public SessionConfig createSessionConfig(String strPath, int degress, int recv_video_quality){
		SessionConfig config = null;
		switch (recv_video_quality) {
		case 4:
			config = ConfigUtils.create480pSessionConfig(strPath, degress);
			break;

		case 5:
			config = ConfigUtils.create720pSessionConfig(strPath, degress);
			break;

		case 6:
			config = ConfigUtils.create1080pSessionConfig(strPath, degress);
			break;

		default:
			break;
		}
		return config;
	}
}

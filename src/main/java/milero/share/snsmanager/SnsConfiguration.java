package milero.share.snsmanager;

import milero.share.provider.ShareLabels;

/**
 * The networks the instant-share settings list: keys and the names shown for them.
 */
public class SnsConfiguration {
	public static String[] sns_names = ShareLabels.labels;
	public static String[] sns_viewNames = ShareLabels.aliases;
}

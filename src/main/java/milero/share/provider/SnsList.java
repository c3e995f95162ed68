package milero.share.provider;

/**
 * The networks the multi-share screen lists: keys and the names shown for them.
 */
public class SnsList {
	public static String[] keys = ShareLabels.labels;
	public static String[] labels = ShareLabels.aliases;
}

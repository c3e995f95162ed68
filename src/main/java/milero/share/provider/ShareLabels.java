package milero.share.provider;

/**
 * The share networks in display order: labels are their keys (the names ShareUtils maps to ids and
 * icons), aliases the names shown for them at the same index. The application fills both from
 * R.array.share_labels and R.array.share_snsnames when it starts.
 */
public class ShareLabels {
	public static String[] labels = ShareUtils.SNS_NAMES.clone();
	public static String[] aliases = ShareUtils.SNS_NAMES.clone();
}

package wshz.share.utils.base64;

/**
 * Base64 for the OAuth signatures, with android.util.Base64's flags.
 */
public class Base64 {
	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}

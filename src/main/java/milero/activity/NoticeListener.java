package milero.activity;

/**
 * Answers BrowserActivity's notice dialog: confirming opens the camera for a new photo; closing
 * the dialog either way lets the "new" button open it again.
 */
public class NoticeListener {

	private final BrowserActivity activity;

	NoticeListener(BrowserActivity activity) {
		this.activity = activity;
	}

	public void onConfirm() {
		ActivityHelper.launchActivity(activity, CaptureActivity.class);
	}

	public void onDismiss() {
		activity.dialogShown = false;
	}
}

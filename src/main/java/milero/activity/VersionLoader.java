package milero.activity;

/**
 * Reads the app's version off the main thread and shows it on the about screen.
 */
final class VersionLoader extends Thread {
	private final AboutActivity activity;

	VersionLoader(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final String version = activity.getVersionName();
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				activity.versionView.setText(version);
			}
		});
	}
}

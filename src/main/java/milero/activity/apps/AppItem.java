/*
 * Holds one app entry's name, description, logo path and URL; the constructor sets them once and
 * no setter changes them afterwards.
 */
package milero.activity.apps;

public final class AppItem {
	private String appName;
	private String appDesc;
	private String logoPath;
	private String appUrl;

	/**
	 * Any argument may be null: AppListParser passes a null name or description when an entry
	 * lacks that locale's keys.
	 */
	public AppItem(String appName, String appDesc, String logoPath, String appUrl) {
		super();
		this.appName = appName;
		this.appDesc = appDesc;
		this.logoPath = logoPath;
		this.appUrl = appUrl;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppUrl() {
		return appUrl;
	}

	@Override
	public String toString() {
		return "AppItem [mAppName=" + appName + ", mAppDesc=" + appDesc + ", mLogoPath=" + logoPath + ", mAppUrl="
				+ appUrl + "]";
	}

}

/*
 * Holds one promoted app: its display name, description, logo path and download URL. All four are
 * mutable through setters, and any of them may be null as AppFactory builds them.
 */
package milero.activity.popularize;

public final class AppItem {
	
	private String mAppName;
	private String mAppDesc;
	private String mLogoPath;
	private String mAppUrl;
	
	public AppItem(String name, String desc, String logo, String url) {
		mAppName = name;
		mAppDesc = desc;
		mLogoPath = logo;
		mAppUrl = url;
	}
	
	public String getAppName() {
		return mAppName;
	}

	public void setAppName(String appname) {
		this.mAppName = appname;
	}


	public String getAppDesc() {
		return mAppDesc;
	}


	public void setAppDesc(String appdesc) {
		this.mAppDesc = appdesc;
	}

	public String getAppLogoPath() {
		return mLogoPath;
	}

	public void setAppLogoPath(String appLogoPath) {
		this.mLogoPath = appLogoPath;
	}

	public String getAppUrl() {
		return mAppUrl;
	}


	public void setAppUrl(String appUrl) {
		this.mAppUrl = appUrl;
	}


	@Override
	public String toString() {
		// Prints all four fields under their field names.
		return "AppItem [mAppName=" + mAppName + ", mAppDesc=" + mAppDesc + ", mLogoPath=" + mLogoPath + ", mAppUrl="
				+ mAppUrl + "]";
	}
	
}

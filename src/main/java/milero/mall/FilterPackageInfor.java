/*
 * Holds the descriptive data of one filter package (numeric ID, type and version, two picture
 * URLs, a title and a description) as a mutable bean whose fields the constructor sets and the
 * setters can later replace one at a time.
 */
package milero.mall;

public class FilterPackageInfor {

	private int mPackageID;
	private String mPackagePicUrl;
	private String mPackageFiltersPicUrl;
	private int mType;
	private int mVersion;
	private String mPackageTitle;
	private String mPackageDescript;

	/**
	 * Stores every argument as given with no checks, so null URLs or text and any int value,
	 * including negative IDs or versions, go straight into the fields.
	 */
	public FilterPackageInfor(int packageID, String packagePicUrl, String packageFiltersPicUrl, int type, int version,
			String packageTitle, String packageDescript) {
		mPackageID = packageID;
		mPackagePicUrl = packagePicUrl;
		mPackageFiltersPicUrl = packageFiltersPicUrl;
		mType = type;
		mVersion = version;
		mPackageTitle = packageTitle;
		mPackageDescript = packageDescript;
	}

	public int getPackageID() {
		return mPackageID;
	}

	public void setPackageID(int mPackageID) {
		this.mPackageID = mPackageID;
	}

	public String getPackagePicUrl() {
		return mPackagePicUrl;
	}

	public void setPackagePicUrl(String mPackagePicUrl) {
		this.mPackagePicUrl = mPackagePicUrl;
	}

	public String getPackageFiltersPicUrl() {
		return mPackageFiltersPicUrl;
	}

	/**
	 * The parameter name differs from the field, but this sets the filters picture URL, not the
	 * package picture URL.
	 */
	public void setPackageFiltersPicUrl(String packageUrl) {
		this.mPackageFiltersPicUrl = packageUrl;
	}

	public int getType() {
		return mType;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int mVersion) {
		this.mVersion = mVersion;
	}

	public String getPackageTitle() {
		return mPackageTitle;
	}

	public void setPackageTitle(String mPackageTitle) {
		this.mPackageTitle = mPackageTitle;
	}

	public String getPackageDescript() {
		return mPackageDescript;
	}

	public void setPackageDescript(String mPackageDescript) {
		this.mPackageDescript = mPackageDescript;
	}

}

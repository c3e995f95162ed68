/*
 * A mutable record of one share job: the file and network it targets, status text, optional
 * location fields, and the state and size counters updated while it runs. Two tasks are equal when
 * their source file path and network name match, and hashCode uses the same two fields. A set or
 * map therefore holds at most one task per file and network.
 */
package wshz.share.utils;

public class ShareTask {

	/**
	 * The codes are not in lifecycle order: a new task starts at STATE_WAIT (2), while STATE_DOING
	 * is 0 and success is 1.
	 */
	public static final int STATE_DOING = 0;

	public static final int STATE_WAIT = 2;

	public static final int STATE_SUCC = 1;

	public static final int STATE_FAIL = -1;

	public static interface TaskParameter {
		String SOURCE_FILE_PATH = "source_file_path";
		String SNS_NAME = "sns_name";
		String TASK_STATE = "task_state";
		String REAL_SIZE = "real_size";
		String STATUS = "status";
		
		String ID = "id";
		String LAT = "lat";
		String LONG = "long";
		String LOCATION_NAME = "location_name";
	}

	private String mSourceFilePath;

	private String mRealFilePath;

	private String mSnsName;

	private int mTaskState = STATE_WAIT;

	private long mRealSize;

	private long totalSize;

	private long currentSize;

	private String mStatus;

	private String id;

	private String mLatitude;

	private String mLongitude;

	private String mLocationName;

	public ShareTask(String sourceFilePath, String snsName, String status,String locationName,String latitude,String longitude,String id) {
		this.mSourceFilePath = sourceFilePath;
		this.mSnsName = snsName;
		this.mStatus = status;
		this.mLocationName = locationName;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.id = id;
	}

	public ShareTask(String sourceFilePath, String snsName, String status,String id) {
		// Without location data, the three location fields become empty strings rather than null.
		this(sourceFilePath,snsName,status,"","","",id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A null argument falls through to super.equals and compares unequal.
		if (o != null) {
			ShareTask other = (ShareTask) o;
			return mSourceFilePath.equals(other.mSourceFilePath)
					&& mSnsName.equals(other.getSnsName());
		}
		return super.equals(o);
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public String getId() {
		return id;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public String getLocationName() {
		return mLocationName;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public String getRealFilePath() {
		return mRealFilePath;
	}

	public long getRealSize() {
		return mRealSize;
	}

	public String getSnsName() {
		return mSnsName;
	}

	public String getSourceFilePath() {
		return mSourceFilePath;
	}

	public String getStatus() {
		return mStatus;
	}

	public int getTaskState() {
		return mTaskState;
	}

	public long getTotalSize() {
		return totalSize;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		// The hash starts at 17 and folds in each field with 31, giving 31*(527 + h(path)) +
		// h(name), over the same fields that equals compares.
		result = prime * result + mSourceFilePath.hashCode();
		result = prime * result + mSnsName.hashCode();
		return result;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public void setRealFilePath(String realFilePath) {
		mRealFilePath = realFilePath;
	}

	public void setRealSize(int realsize) {
		// The size arrives as an int and is widened to long, so values above Integer.MAX_VALUE
		// cannot be set through this method.
		mRealSize = realsize;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public void setTaskState(int taskState) {
		mTaskState = taskState;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public String toString() {
		// totalSize and currentSize are left out of this text.
		return "ShareTask [mSourceFilePath=" + mSourceFilePath
				+ ", mRealFilePath=" + mRealFilePath + ", mSnsName=" + mSnsName
				+ ", mTaskState=" + mTaskState + ", mRealSize=" + mRealSize
				+ ", mStatus=" + mStatus + ", id=" + id + ", mLatitude="
				+ mLatitude + ", mLongitude=" + mLongitude + ", mLocationName="
				+ mLocationName + "]";
	}
}

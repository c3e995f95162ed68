/*
 * Serializable value object for one SNS user: the id is fixed at construction, the name and avatar
 * URLs are settable, and an intimacy counter is raised and reset by callers. Ordering puts higher
 * intimacy first and breaks ties by user name. Equality and hashing cover every field, intimacy
 * included, so two records for the same person stop being equal once their counts differ. clone
 * gives a field-by-field copy.
 */
package milero.share.bean;

import java.io.Serializable;

public class SnsUser implements Serializable, Comparable<SnsUser>, Cloneable {
	private static final long serialVersionUID = 1L;
	private String mAvatarLargeUrl;
	private String mAvatarSmallUrl;
	private String mUserName;
	/**
	 * Starts at 0, and only increaseIntimacy and resetIntimacy change it.
	 */
	private int mIntimacy = 0;

	private String mUserId;

	/**
	 * 构造方法
	 * 
	 * @param userId
	 */
	public SnsUser(String userId) {
		this.mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getAvatarLargeUrl() {
		return mAvatarLargeUrl;
	}

	public void setAvatarLargeUrl(String url) {
		this.mAvatarLargeUrl = url;
	}

	public String getAvatarSmallUrl() {
		return mAvatarSmallUrl;
	}

	public void setAvatarSmallUrl(String url) {
		this.mAvatarSmallUrl = url;
	}

	public void increaseIntimacy() {
		++mIntimacy;
	}

	public int getIntimacy() {
		return mIntimacy;
	}

	public void resetIntimacy() {
		mIntimacy = 0;
	}

	@Override
	public int compareTo(SnsUser another) {
		// Example: intimacy 3 against 1 gives -1, so the user with 3 sorts first. Equal counts
		// fall back to String.compareTo on names, which needs this user's name to be non-null.
		return mIntimacy < another.mIntimacy ? 1
				: mIntimacy == another.mIntimacy ? mUserName
						.compareTo(another.mUserName) : -1;
	}

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields, so the copy shares the same String references.
        return super.clone();
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAvatarLargeUrl == null) ? 0 : mAvatarLargeUrl.hashCode());
		result = prime
				* result
				+ ((mAvatarSmallUrl == null) ? 0 : mAvatarSmallUrl.hashCode());
		// Intimacy is part of the hash, as it is in equals, so changing it alters the hash of a
		// user already stored in a hash-based collection.
		result = prime * result + mIntimacy;
		result = prime * result + ((mUserId == null) ? 0 : mUserId.hashCode());
		result = prime * result
				+ ((mUserName == null) ? 0 : mUserName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SnsUser other = (SnsUser) obj;
		if (mAvatarLargeUrl == null) {
			if (other.mAvatarLargeUrl != null)
				return false;
		} else if (!mAvatarLargeUrl.equals(other.mAvatarLargeUrl))
			return false;
		if (mAvatarSmallUrl == null) {
			if (other.mAvatarSmallUrl != null)
				return false;
		} else if (!mAvatarSmallUrl.equals(other.mAvatarSmallUrl))
			return false;
		if (mIntimacy != other.mIntimacy)
			return false;
		if (mUserId == null) {
			if (other.mUserId != null)
				return false;
		} else if (!mUserId.equals(other.mUserId))
			return false;
		if (mUserName == null) {
			if (other.mUserName != null)
				return false;
		} else if (!mUserName.equals(other.mUserName))
			return false;
		return true;
	}
}

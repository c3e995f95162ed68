/*
 * Holds one friend entry: a key set at construction, display fields set later, and a usage count.
 * Friends sort by descending count, then by nickname.
 */
package milero.share.model;

import java.io.Serializable;

public class Friend implements Serializable, Comparable<Friend>, Cloneable {
	private static final long serialVersionUID = 1L;
	private String nickname;
	private String title;
	private String name;
	private String key;

	private int count = 0;

	public Friend(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTitle(String tag) {
		this.title = tag;
	}

	/**
	 * @param nickname
	 *            the nickname to set
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * The copy is shallow, but the fields are strings and an int, so the copy's count changes
	 * independently of the original's.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getNickname() {
		return nickname;
	}

	public void incrementCount() {
		++count;
	}

	/**
	 * Equality and the hash cover every field, including count, so incrementing a friend changes
	 * whether it matches an otherwise identical copy and which hash it has.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Friend other = (Friend) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (count != other.count)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (nickname == null) {
			if (other.nickname != null)
				return false;
		} else if (!nickname.equals(other.nickname))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + count;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result
				+ ((nickname == null) ? 0 : nickname.hashCode());
		return result;
	}

	/**
	 * Higher counts sort first: counts of 5 and 2 give -1, which puts the 5 ahead. Equal counts
	 * fall back to nickname order, so this friend's nickname must not be null.
	 */
	public int compareTo(Friend another) {
		if (this.count < another.count) {
			return 1;
		} else if (count == another.count) {
			return nickname.compareTo(another.nickname);
		} else {
			return -1;
		}
	}

	/**
	 * @return the tag
	 */
	public String getTitle() {
		return title;
	}

}

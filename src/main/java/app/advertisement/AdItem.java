/*
 * Serializable holder for one advertisement: the remote portrait image URL and the local path of
 * its downloaded copy, which stays null until something sets it.
 */
package app.advertisement;

import java.io.Serializable;

public class AdItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public AdItem(String portraitImage, String id) {
		this.portraitImage = portraitImage;
	}

	private String portraitImage;
	private String localImagePath;

	/**
	 * Leaves both fields null; AdManager fills them from the cache file or from the remote config.
	 */
	public AdItem() {
		this(null, null);
	}

	public String getLocalImagePath() {
		return localImagePath;
	}

	public String getPortraitImage() {
		return this.portraitImage;
	}

	public void setPortraitImage(String portraitImage) {
		this.portraitImage = portraitImage;
	}

	public void setLocalImagePath(String localImagePath) {
		this.localImagePath = localImagePath;
	}

	// The id is not stored.
	public void setId(String id) {
	}

}

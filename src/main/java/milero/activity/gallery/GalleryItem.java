/*
 * Holds one media entry: its path, album id and name, timestamp and selection flag. It also holds
 * dayTime, the start of the timestamp's local day, which setTime derives.
 */
package milero.activity.gallery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GalleryItem {
	
	private long time;
	private long dayTime;
	private String imagePath;
	private String albumName;
	private String albumId;
	private boolean selected = false; 
	
	/**
	 * The pattern keeps only the date, so formatting and then parsing truncates a time to midnight
	 * in the default time zone; e.g. 2 p.m. becomes midnight of the same day.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	// Also stores the start of the item's day in dayTime
	public void setTime(long time) {
		this.time = time;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		String day=  DATE_FORMAT.format(calendar.getTime());
		try {
			dayTime = DATE_FORMAT.parse(day).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public long getDayTime() {
		return dayTime;
	}
	
	public String getImagePath() {
		return imagePath;
	}

	public long getTime() {
		return time;
	}

	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public String toString() {
		// Joins every field with "===" markers into one log line.
		StringBuilder str = new StringBuilder();
		str.append("imagePath===>").append(imagePath).append("===");
		str.append("time===>").append(time).append("===");
		str.append("dayTime===>").append(dayTime).append("===");
		str.append("albumName===>").append(albumName).append("===");
		str.append("albumId===>").append(albumId).append("===");
		str.append("isSelect===>").append(selected);
		return str.toString();
	}
	
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}

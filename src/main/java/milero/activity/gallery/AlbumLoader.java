/*
 * Gathers media into albums on a worker thread. MediaStore images, then videos, go into a map
 * keyed by bucket id; a fixed app folder on primary and external storage is scanned into a
 * separate flat list. onPreExecute decides whether loading runs at all; when it doesn't, the task
 * still succeeds, with an empty map and a null folder list. On success onPostExecute hands the
 * map, the folder list and the album keys to the activity and then calls the listener; after
 * cancellation the data is cleared and nothing is delivered.
 */
package milero.activity.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.StorageVolumes;
import milero.activity.AlbumActivity;

public class AlbumLoader extends AsyncTask<Object, Integer, Boolean> {
	
	private AlbumActivity activity;
	
	/**
	 * The jpg, bmp and png types are resolved through the platform's MimeTypeMap when the class
	 * loads and feed the image query's selection.
	 */
	private static final String[] imageMimeTypes = {
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("png") };

	private static final String[] videoMimeTypes = {
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("3gp") };
	
	/**
	 * Bucket id to its items; albumNames holds the display name from the first row seen for each
	 * id.
	 */
	private Map<String, List<GalleryItem>> albumItems;
	private Map<String, String> albumNames;
	private List<GalleryItem> folderItems;
	
	private LoadListener listener;
	
	private boolean cancelled;
	/**
	 * Set on the UI thread in onPreExecute, before doInBackground reads it.
	 */
	private boolean enabled;
	
	public AlbumLoader(AlbumActivity activity, LoadListener listener) {
		this.activity = activity;
		this.listener = listener;
		albumItems = new HashMap<String, List<GalleryItem>>();
		albumNames = new HashMap<String, String>();
	}
	
	private boolean loadAll() {
		if (!enabled)
			return true;
		queryMediaStore();
		// The folder's items carry the album id and name passed here and stay out of albumItems.
		folderItems = scanFolder("MileRo", "-576903", "MileRo");
		// Cancellation is checked once after both steps; if set, all data is dropped and false is
		// returned.
		if (!isCancelled())
			return true;
		else {
			clearData();
			return false;
		}
	}
	
	/**
	 * Images, then videos, go into the same maps keyed by bucket id. A bucket holding both gets
	 * one list: images first, then videos, each part newest first by DATE_TAKEN. Image rows are
	 * skipped by bucket name, video rows by any path containing "MileRo".
	 */
	private void queryMediaStore() {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN },
						buildSelection(MediaStore.Images.Media.MIME_TYPE, imageMimeTypes),
						null, MediaStore.Images.Media.DATE_TAKEN + " desc");
			
			// moveToFirst is false for an empty result, so the loop is skipped.
			if (cursor != null && cursor.moveToFirst()) {
				int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				
				do {
					
					String id, name, path;
					long time;
					
					path = cursor.getString(pathIndex);
					id = cursor.getString(bucketIdIndex);
					name = cursor.getString(bucketNameIndex);
					time = cursor.getLong(dateAddedIndex);
					
					// The app's own album is loaded separately from its folders
					if ("MileRo".equals(name)) continue;
					
					// The first row of a bucket creates its list; later rows are appended in
					// cursor order, so each list stays newest first.
					if (!albumItems.containsKey(id)) {
						List<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
						albumNames.put(id, name);
						albumItems.put(id, galleryItems);
					}
					
					GalleryItem galleryItem = new GalleryItem();
					galleryItem.setAlbumId(id);
					galleryItem.setAlbumName(name);
					galleryItem.setTime(time);
					galleryItem.setImagePath(path);
					
					albumItems.get(id).add(galleryItem);
					
				} while (cursor.moveToNext() && !isCancelled());
			}
		} catch (Exception ex) {
			// An error drops the rest of this query but keeps the rows already added; the cursor
			// is closed and nulled so finally won't close it again, and the video query still
			// runs.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		try {
			cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
					MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN },
						buildSelection(MediaStore.Video.Media.MIME_TYPE, videoMimeTypes),
						null, MediaStore.Video.Media.DATE_TAKEN + " desc");
			
			if (cursor != null && cursor.moveToFirst()) {
				int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				int bucketIdIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				int bucketNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				int dateAddedIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
				
				do {
					String id, name, path;
					long time;
					
					path = cursor.getString(pathIndex);
					// Filters on the file path, so a video is skipped when the text appears
					// anywhere in its path.
					if (path.contains("MileRo")) continue;
					
					id = cursor.getString(bucketIdIndex);
					name = cursor.getString(bucketNameIndex);
					time = cursor.getLong(dateAddedIndex);
					
					if (!albumItems.containsKey(id)) {
						List<GalleryItem> galleryItems = new ArrayList<GalleryItem>();
						albumNames.put(id, name);
						albumItems.put(id, galleryItems);
					}
					
					GalleryItem galleryItem = new GalleryItem();
					galleryItem.setAlbumId(id);
					galleryItem.setAlbumName(name);
					galleryItem.setTime(time);
					galleryItem.setImagePath(path);
					
					albumItems.get(id).add(galleryItem);
					
				} while (cursor.moveToNext() && !isCancelled());
			}
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			activity.hideTouchMask();
			// Runs on the UI thread; pathList is rebuilt from the keys of the same map.
			activity.albumGroups = albumItems;
			activity.allItems = folderItems;
			activity.pathList = new ArrayList<String>();
			if (activity.albumGroups!=null) {
				for (String key : activity.albumGroups.keySet()) {
					activity.pathList.add(key);
				}
			}
			// The listener is called last, so the activity fields are already set.
			listener.onLoaded();
		}
	}
	
	@Override
	protected void onCancelled() {
		cancelled = true;
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		enabled = activity.hasEnoughStorage();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		cancelled = false;
		return loadAll();
	}
	
	/**
	 * Also drops the listener so nothing is reported after cancellation.
	 */
	private void clearData() {
		if (folderItems != null) {
			folderItems.clear();
			folderItems = null;
		}
		if (albumNames != null) {
			albumNames.clear();
			albumNames = null;
		}
		if (albumItems != null) {
			albumItems.clear();
			albumItems = null;
		}
		listener = null;
	}
	
	// Collects IMG_ and VID_ files of the folder on the primary storage and on the
	// external volume, newest first.
	private List<GalleryItem> scanFolder(final String name, String albumId, String albumName) {
		List<GalleryItem> items = new ArrayList<>();
		// Descending by time, so newest first; Collections.sort is stable, so equal times keep
		// primary-storage files ahead of external ones.
		Comparator<GalleryItem> comparator = new Comparator<GalleryItem>() {
			@Override
			public int compare(GalleryItem s1, GalleryItem s2) {
				if (s1.getTime() > s2.getTime()) {
					return -1;
				} else if (s1.getTime() == s2.getTime()) {
					return 0;
				} else {
					return 1;
				}
			}

		};
		// For example, name "MileRo" gives "/MileRo/", which is appended to each storage root.
		String directoryStr = File.separator + name + File.separator;

		String internalFolderPath = Environment.getExternalStorageDirectory().getPath() + directoryStr;
		File internalFolder = new File(internalFolderPath);
		if (internalFolder.exists()) {
			File[] internalFiles = internalFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String file) {
					// Keeps only names starting with IMG_ or VID_, whatever their extension.
					if (file.startsWith("IMG_") || file.startsWith("VID_"))
						return true;
					else
						return false;
				}
			});
			// listFiles returns null on an I/O error, and the loop guards against that.
			for (int i = 0; internalFiles != null && i < internalFiles.length; i++) {
				GalleryItem item = new GalleryItem();
				item.setAlbumId(albumId);
				item.setAlbumName(albumName);
				item.setTime(internalFiles[i].lastModified());
				item.setImagePath(internalFiles[i].getAbsolutePath());
				items.add(item);
			}
		}

		// A null path means no external volume, and that scan is skipped.
		String sdcardPath = StorageVolumes.getInstance().getExternalVolumePath(activity);
		if (sdcardPath != null) {
			String sdcardFolderPath = sdcardPath + directoryStr;
			File sdcardFolder = new File(sdcardFolderPath);

			if (sdcardFolder.exists()) {
				File[] sdcardFiles = sdcardFolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String file) {
						if (file.startsWith("IMG_") || file.startsWith("VID_"))
							return true;
						else
							return false;
					}
				});
				for (int j = 0; sdcardFiles != null && j < sdcardFiles.length; j++) {
					GalleryItem item = new GalleryItem();
					item.setAlbumId(albumId);
					item.setAlbumName(albumName);
					item.setTime(sdcardFiles[j].lastModified());
					item.setImagePath(sdcardFiles[j].getAbsolutePath());
					items.add(item);
				}
			}
		}

		// The merged list is sorted once; e.g. an external file modified at 300 comes before a
		// primary one at 200.
		Collections.sort(items, comparator);
		return items;
	}
	
	/**
	 * Joins equality tests with OR; e.g. column "col" with values {"a", "b"} gives "col='a' OR
	 * col='b'". A null column, a null array or an empty array gives "1=1", which matches every
	 * row.
	 */
	private String buildSelection(String column, String[] values) {
		if (column == null || values == null)
			return "1=1";
		StringBuilder selection = new StringBuilder();
		boolean first = true;
		for (String v : values) {
			if (!first) {
				selection.append(" OR ");
			}
			selection.append(column);
			selection.append("=");
			selection.append("\'").append(v).append("\'");
			first = false;
		}
		if (selection.length() > 0) {
			return selection.toString();
		} else {
			return "1=1";
		}
	}
	
	/**
	 * Called on the UI thread after the activity's album fields are set.
	 */
	public interface LoadListener {
		public void onLoaded();
	}

}

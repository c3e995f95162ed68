/*
 * Loads the gallery's albums off the UI thread and hands them to the album screen. onPreExecute
 * checks for storage on the UI thread. doInBackground then queries the media store for images and
 * videos grouped by bucket id, and scans the MileRo folder on primary and removable storage for
 * IMG_ and VID_ files. onPostExecute puts the grouped map, the MileRo list and a list of the map's
 * keys into public fields of the activity, then notifies the listener. A cancelled run clears all
 * collected data, so neither the activity nor the listener is touched.
 */
package milero.activity.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.utils.Dev_MountInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.AlbumActivity;

public class AlbumListAsyncTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * Items from the MileRo folder on both storage roots, sorted newest first; null until the
     * background scan finishes, and null again after clear().
     */
    private List<PhotoData> currentLists;
    private AlbumActivity albumActivity;
    private LoadAlbumFinishListener listener;
    /**
     * Bucket id to that bucket's items: images first, then videos, each group in descending
     * date-taken order as the media store returned them.
     */
    private Map<String, List<PhotoData>> albumMap;
    /**
     * Bucket id to bucket display name, written only when a bucket first appears in albumMap.
     */
    private Map<String, String> albumMapping;
    private boolean stop;
    /**
     * Captured on the UI thread before the background work starts. When false, doTask loads
     * nothing but still returns true, so onPostExecute publishes an empty map and a null
     * currentLists.
     */
    private boolean sdCardExist;

    /**
     * Album id and name given to every item that findMileRoFolder finds; these are not media store
     * bucket ids.
     */
    private final String MILERO_ID = "-576903";
    private final String FOLDER_NAME_MILERO = "MileRo";

    /**
     * The MIME types MimeTypeMap reports for jpg, bmp and png, resolved once at class load;
     * getSelection turns them into the image query's filter.
     */
    private static final String[] DEFAULT_SUPPORTED_MIMETYPE = new String[] {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("png")
    };
    /**
     * Same for mp4 and 3gp, used to filter the video query.
     */
    private static final String[] VIDEO_SUPPORTED_MIMETYPE = new String[] {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4"),
        MimeTypeMap.getSingleton().getMimeTypeFromExtension("3gp")
    };

    public AlbumListAsyncTask(AlbumActivity activity,LoadAlbumFinishListener listener) {
        albumActivity = activity;
        this.listener = listener;
        albumMap = new HashMap<String, List<PhotoData>>();
        albumMapping = new HashMap<String, String>();
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread, so the activity's storage check is done before doInBackground
        // starts.
        sdCardExist = albumActivity.checkSDCard();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        stop = false;
        return doTask();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // doTask returns false only after a cancellation, and AsyncTask then calls onCancelled
        // instead of this method; the check keeps the cleared, null fields from being published.
        if(result){
            albumActivity.hideProgessBar();
            // The activity receives this same map instance, not a copy.
            albumActivity.otherAlbumMap = albumMap;
            albumActivity.mileRoList = currentLists;
            // Keys come from HashMap iteration, so album order on screen follows no name or date
            // ordering.
            albumActivity.otherAlbumIdList =  new ArrayList<String>();
            if(albumActivity.otherAlbumMap !=null ){
                for(String key : albumActivity.otherAlbumMap.keySet()){
                    albumActivity.otherAlbumIdList.add(key);
                }
            }
            listener.loadAlbumFinish();
        }
    }

    @Override
    protected void onCancelled() {
        stop = true;
        super.onCancelled();
    }

    private boolean doTask() {
        boolean completed = true;
        if(sdCardExist){
            loadDataFromDB();
             // Runs after the media store load; MileRo items are kept in their own list because
             // loadDataFromDB leaves them out of albumMap.
             currentLists = findMileRoFolder(FOLDER_NAME_MILERO,MILERO_ID,FOLDER_NAME_MILERO);
            // Cancellation is checked once, after both steps. The cursor loops also stop early
            // when cancelled, so a cancelled run may hold partial data, which clear() discards.
            if(isCancelled()){
                clear();
                completed = false;
            }
        }
        return completed;
    }

    /**
     * Called only from doTask after cancellation; afterwards currentLists, albumMapping, albumMap
     * and listener are all null.
     */
    private void clear() {
        if (currentLists != null) {
            currentLists.clear();
            currentLists = null;
        }
        if (albumMapping != null) {
            albumMapping.clear();
            albumMapping = null;
        }
        if (albumMap != null) {
            albumMap.clear();
            albumMap = null;
        }
        listener = null;
    }

    /**
     * Loads images and videos from the media store into albumMap, grouped by
     * bucket id, skipping the MileRo folder.
     */
    private void loadDataFromDB() {
        ContentResolver cr = albumActivity.getContentResolver();
        // One cursor variable serves both queries; each finally closes it before the video query
        // reassigns it.
        Cursor c = null;

        // load images from the database
        try {
            // No selection arguments are passed; the filter string comes whole from getSelection.
            // Rows are sorted by DATE_TAKEN descending, so each bucket's list is filled newest
            // first.
            c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_TAKEN
                    },
                    getSelection(MediaStore.Images.Media.MIME_TYPE, DEFAULT_SUPPORTED_MIMETYPE),
                    null,
                    MediaStore.Images.ImageColumns.DATE_TAKEN +  " desc");
        } catch(Exception e) {
            // A throwing query leaves c null, so the read below is skipped and no images are
            // added.
            if (c != null) {
                c.close();
                c = null;
            }
        }

        try {
            // moveToFirst is false on an empty result, so no album is created.
            if (c != null && c.moveToFirst()) {
                // Column indexes are resolved once, before the row loop.
                int row_id = c.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucket_id_row_id = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucket_name_row_id = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int date_taken_row_id = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                // Group images by album, skipping the MileRo album.
                do {
                    String image_path = c.getString(row_id);
                    String bucket_id = c.getString(bucket_id_row_id);
                    String bucket_name = c.getString(bucket_name_row_id);
                    long date_taken = c.getLong(date_taken_row_id);
                    // Images are excluded when the bucket display name equals MileRo exactly,
                    // while videos below are excluded when the path contains MileRo anywhere.
                    if (!FOLDER_NAME_MILERO.equals(bucket_name)) {
                        // The first row of a bucket creates its list and records its name; later
                        // rows of the same bucket only append.
                        if (!albumMap.containsKey(bucket_id)) {
                            List<PhotoData> data = new ArrayList<PhotoData>();
                            albumMapping.put(bucket_id, bucket_name);
                            albumMap.put(bucket_id, data);
                        }
                        PhotoData photoData = new PhotoData();
                        photoData.setAlbumId(bucket_id);
                        photoData.setAlbumName(bucket_name);
                        photoData.setTime(date_taken);
                        photoData.setImagePath(image_path);
                        // The do-while ends after the last row or as soon as the task is
                        // cancelled.
                        albumMap.get(bucket_id).add(photoData);
                    }
                } while (c.moveToNext() && !isCancelled());
            }
        } catch (Exception e) {
            // stop reading on an unreadable entry
        } finally {
                // Runs even when the loop ended by exception or cancellation; c still points at
                // the closed image cursor until the video query replaces it.
                if (c != null) {
                    c.close();
                }
        }
        // load videos from the database
        try {
            // Mirrors the image query, using video columns and the video MIME types.
            c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATE_TAKEN
                    },
                    getSelection(MediaStore.Video.Media.MIME_TYPE, VIDEO_SUPPORTED_MIMETYPE),
                    null,
                    MediaStore.Video.VideoColumns.DATE_TAKEN + " desc");
        } catch (Exception e) {
            // If the video query throws, c still refers to the already closed image cursor; it is
            // closed again here and set to null, so the video read is skipped.
            if (c != null) {
                c.close();
                c = null;
            }
        }
        try {
            if (c != null && c.moveToFirst()) {
                int row_id = c.getColumnIndex(MediaStore.Video.Media.DATA);
                int bucket_id_row_id = c.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int bucket_name_row_id = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int date_taken_row_id = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                do {
                    String image_path = c.getString(row_id);
                    String bucket_id = c.getString(bucket_id_row_id);
                    String bucket_name = c.getString(bucket_name_row_id);
                    long date_taken = c.getLong(date_taken_row_id);
                    // Matches on a substring of the full path: a video at
                    // /storage/x/MileRo/VID_1.mp4 is skipped, and so is one under any folder whose
                    // name merely contains MileRo. A null path throws here, which ends the read
                    // through the catch below.
                    if (!image_path.contains(FOLDER_NAME_MILERO)) {
                        // Videos go into the same map as images, so a bucket holding both kinds
                        // appears as one album, with its images listed before its videos.
                        if (!albumMap.containsKey(bucket_id)) {
                            List<PhotoData> data = new ArrayList<PhotoData>();
                            albumMapping.put(bucket_id, bucket_name);
                            albumMap.put(bucket_id, data);
                        }
                        PhotoData photoData = new PhotoData();
                        photoData.setAlbumId(bucket_id);
                        photoData.setAlbumName(bucket_name);
                        photoData.setTime(date_taken);
                        photoData.setImagePath(image_path);
                        albumMap.get(bucket_id).add(photoData);
                    }
                } while (c.moveToNext() && !isCancelled());
            }
        } catch (Exception e) {
            // stop reading on an unreadable entry
        } finally {
                if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Collects the IMG_ and VID_ files of the given folder on internal and
     * external storage, newest first.
     * @param mileRoFolder
     * @param currentId
     * @param currentName
     * @return photoData
     */
    private List<PhotoData> findMileRoFolder(String mileRoFolder, String currentId, String currentName) {

        List<PhotoData>  result = new ArrayList<PhotoData>();
        // Sorts by time, newest first; e.g. times 5, 9, 7 become 9, 7, 5. Equal times compare as
        // 0, and Collections.sort is stable, so such items keep their scan order.
        Comparator<PhotoData> comparator = new Comparator<PhotoData>() {
            public int compare(PhotoData a, PhotoData b) {
                return a.getTime() > b.getTime() ? -1
                        : a.getTime() == b.getTime() ? 0 : 1;
            }
        };

        // For folder MileRo with separator "/", path1 is "/MileRo/"; it is appended to both
        // storage roots.
        String path1 = File.separator + mileRoFolder + File.separator;
        // Primary shared storage, called internal here as opposed to the removable card below.
        String internalPath=Environment.getExternalStorageDirectory().getPath() +path1 ;
        File fs = new File(internalPath);
        if (fs != null){
             if (fs.exists()) {
                 File[] internalFiles = fs.listFiles(new FilenameFilter() {
                     public boolean accept(File dir, String name) {
                         // Only the name prefix is checked, so any extension passes.
                         return name.startsWith("IMG_") || name.startsWith("VID_");
                     }
                 });
                 // listFiles returns null when the path is not a directory or cannot be read; the
                 // loop condition treats that as no files.
                 for (int i = 0; internalFiles != null && i < internalFiles.length; i++) {
                     PhotoData photoData = new PhotoData();
                     photoData.setAlbumId(currentId);
                     photoData.setAlbumName(currentName);
                     // lastModified is in milliseconds since the epoch, and these items are sorted
                     // only among themselves by it.
                     photoData.setTime(internalFiles[i].lastModified());
                     photoData.setImagePath(internalFiles[i].getAbsolutePath());
                     result.add(photoData);
                 }
             }
         }

        // A null result leaves only primary storage scanned.
        String externalSDcardPath = Dev_MountInfo.getInstance().getExternalSDPath(albumActivity);
        if ( externalSDcardPath != null) {
            String externalPath=externalSDcardPath + path1;
            File ft =new File(externalPath);
            if ( ft != null && ft.exists()){

                        File[] externalFiles = ft.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.startsWith("IMG_")
                                        || name.startsWith("VID_");
                            }
                        });

                        for (int j = 0; externalFiles != null && j < externalFiles.length; j++) {
                                PhotoData photoData = new PhotoData();
                                photoData.setAlbumId(currentId);
                                photoData.setAlbumName(currentName);
                                photoData.setTime(externalFiles[j].lastModified());
                                photoData.setImagePath(externalFiles[j]
                                        .getAbsolutePath());
                                result.add(photoData);
                            }
                        }
                }
         // Files from both roots are merged before a single sort, so they interleave by time
         // regardless of where they are stored.
         Collections.sort(result, comparator);
        return result;
    }

    /**
     * Builds an OR of equality tests; e.g. field mime_type with {"image/jpeg", "image/png"} gives
     * "mime_type='image/jpeg' OR mime_type='image/png'".
     */
    private String getSelection(String field, String[] mimetypes) {
        if (field == null || mimetypes == null) {
            // "1=1" matches every row and is used when the field or the list is null.
            return "1=1";
        }
        StringBuilder selection = new StringBuilder();
        boolean first = true;
        // A null entry, as MimeTypeMap returns for an unknown extension, is appended by
        // StringBuilder as the text null.
        for (String mimetype : mimetypes) {
            if (!first) {
                selection.append(" OR ");
            }
            selection.append(field).append("=").append("'").append(mimetype).append("'");
            first = false;
        }
        // An empty array leaves the builder empty and falls through to "1=1".
        if (selection.length() > 0) {
            return selection.toString();
        }
        return "1=1";
    }

    /**
     * Called from onPostExecute on the UI thread, after the activity's album fields have been set.
     */
    public interface LoadAlbumFinishListener {
        public void loadAlbumFinish();
    }
}

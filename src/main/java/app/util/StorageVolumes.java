package app.util;

import android.content.Context;

import com.utils.Dev_MountInfo;

/** The newer name of com.utils.Dev_MountInfo: finds the removable card's mount path. */
public class StorageVolumes extends Dev_MountInfo {

    private static StorageVolumes instance;

    public static StorageVolumes getInstance() {
        if (instance == null) {
            instance = new StorageVolumes();
        }
        return instance;
    }

    /** The mounted removable volume, or null when there is none. */
    public String getExternalVolumePath(Context context) {
        return getExternalSDPath(context);
    }
}

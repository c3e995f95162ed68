package milero.mall.imageloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Disk cache for downloaded images, one file per key, kept in a directory that is created when
 * missing.
 */
public class FileCache {
    private File dir;

    // Uses the given directory when external storage is mounted, otherwise the app's cache directory
    public FileCache(Context context, String dir) {
        boolean mounted = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (mounted) {
            this.dir = new File(dir);
        } else
            this.dir = context.getCacheDir();

        if (this.dir != null && !this.dir.exists()) {

            this.dir.mkdirs();
        }
    }

    // Cache files are named after the key's hash code
    public File fileFor(String key) {
        // Distinct keys with equal hash codes map to the same file, so one entry can overwrite
        // another.
        int hashcode = key.hashCode();
        String name = String.valueOf(hashcode);
        return new File(dir, name);
    }

    public boolean clear() {
        File[] files = dir.listFiles();
        // A missing or unreadable directory lists as null and counts as already empty.
        if (files == null) {
            return true;
        }
        for (File f : files) {
            f.delete();
        }
        // Listing again shows whether any delete failed.
        files = dir.listFiles();
        return files.length == 0;
    }
}

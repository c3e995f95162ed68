package app.exif.info;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF block of a saved photo, read from its file.
 */
public class ExifInfo {

    final ExifInterface exif;

    private ExifInfo(ExifInterface exif) {
        this.exif = exif;
    }

    /** Null when the file can't be read. */
    public static ExifInfo read(String path) {
        try {
            return new ExifInfo(new ExifInterface(path));
        } catch (IOException e) {
            return null;
        }
    }
}

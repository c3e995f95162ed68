package app.exif.info;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The EXIF block of a saved photo, read from its file.
 */
public class ExifInfo {

    final ExifInterface exif;
    private String path;

    private ExifInfo(ExifInterface exif) {
        this.exif = exif;
    }

    /** Null when the file can't be read. */
    public static ExifInfo read(String path) {
        try {
            ExifInfo info = new ExifInfo(new ExifInterface(path));
            info.path = path;
            return info;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes a copy of the photo to outPath carrying this block's effect text. False when the
     * copy can't be written.
     */
    public boolean writeTo(String outPath) {
        try {
            Files.copy(new File(path).toPath(), new File(outPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            ExifInterface out = new ExifInterface(outPath);
            out.setAttribute(ExifInterface.TAG_USER_COMMENT, exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
            out.saveAttributes();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

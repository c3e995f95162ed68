/*
 * Builds a Uri for a file: on Android N and newer through the app's FileProvider authority, and on
 * older versions as a plain file Uri.
 */
package app.util;

import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Objects;

import milero.activity.WSApplication;

public class FileUriHelper {
    public static Uri getFileUri(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(Objects.requireNonNull(WSApplication.getAppContext()), "milero.activity.fileProvider", file) : Uri.fromFile(file);
    }
}

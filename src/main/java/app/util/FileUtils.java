/*
 * Path and file helpers built on java.io: existence checks, name splitting, recursive delete,
 * copy, whole-stream reads and writes, an MD5 hex digest and the native face library load. Reads
 * and copies move data in 8 KB chunks, and the whole-file reads go through readBytes, which closes
 * the stream it is given. Failures show up differently per helper: copyFile, writeBytes and
 * computeMd5 return false or null, while readStream, readFileToString and writeString throw
 * IOException.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * File helpers shared by the app (com.utils.FileHelper is the same class under its older names).
 */
public class FileUtils {

    /**
     * Null-safe; unlike exists2, a directory or an empty file counts as existing.
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** True for an existing, non-empty file. */
    public static boolean exists2(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File f = new File(path);
        return f.isFile() && f.length() > 0;
    }

    /**
     * Stops at the first missing path. An empty list gives true, a null element counts as missing,
     * and a null list throws.
     */
    public static boolean allExist(List<String> paths) {
        for (String p : paths) {
            if (!exists(p)) {
                return false;
            }
        }
        return true;
    }

    public static long getFileLength(String path) {
        // Zero for null; File.length also gives zero for a missing file.
        return path == null ? 0 : new File(path).length();
    }

    public static String getFileName(String path) {
        // Everything after the last slash, so "a/b.jpg" gives "b.jpg". With no slash, lastIndexOf
        // is -1 and the whole string comes back, so "x" gives "x". Throws on null.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getBaseName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: ".nomedia" stays ".nomedia", while
        // "photo.tar.gz" gives "photo.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getParentPath(String path) {
        // Drops one trailing slash but leaves "/" alone, so "/a/b/" and "/a/b" both give "/a/".
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        // When the slash is at index 0 ("/a") or absent ("a"), the parent reported is the root
        // "/".
        int i = path.lastIndexOf('/');
        // Keeps the separator: the file browser appends names straight to the parent.
        return i > 0 ? path.substring(0, i + 1) : "/";
    }

    /** Deletes a file or a whole directory tree. */
    public static boolean deleteTree(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Empties a directory first because File.delete refuses a non-empty directory; for a plain
        // file listFiles is null and nothing happens.
        deleteContents(file);
        return file.delete();
    }

    public static boolean deleteDirectory(String path) {
        return path != null && deleteTree(new File(path));
    }

    /** Deletes what a directory holds and keeps the directory. */
    public static void deleteContents(String dir) {
        deleteContents(new File(dir));
    }

    private static void deleteContents(File dir) {
        // listFiles is null for a non-directory or on an I/O error, so a failed listing deletes
        // nothing.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                // Recursion goes as deep as the tree. A child that fails to delete is ignored
                // here, but it then makes the parent's delete fail.
                deleteTree(c);
            }
        }
    }

    /**
     * Returns at once with no result or error report; every call starts its own thread.
     */
    public static void deleteAsync(final String path) {
        new Thread(new Runnable() {
            public void run() {
                deleteDirectory(path);
            }
        }).start();
    }

    public static boolean renameFile(String from, String to) {
        File dst = new File(to);
        // The old target is deleted before the rename is tried and that result is ignored, so
        // after a false return the old target may already be gone.
        dst.delete();
        return new File(from).renameTo(dst);
    }

    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // An existing target is truncated; if it cannot be opened, the input already opened is
            // still closed in finally.
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            // The loop ends when read returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed on every path; close errors are swallowed.
            close(in);
            close(out);
        }
    }

    public static boolean copyFile(File from, File to) {
        return copyFile(from.getPath(), to.getPath());
    }

    public static String readStream(InputStream in) throws IOException {
        // Decodes as UTF-8 whatever the bytes' actual encoding.
        return new String(readBytes(in), "UTF-8");
    }

    static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            // Closes the caller's stream even on error, so a caller must not reuse it afterwards.
            close(in);
        }
    }

    public static String readFileToString(File file) throws IOException {
        // The stream opened here is closed by readBytes.
        return readStream(new FileInputStream(file));
    }

    public static boolean writeBytes(byte[] data, String path) {
        try {
            write(data, path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overwrites any existing file; the stream is closed even when write throws.
     */
    static void write(byte[] data, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void writeString(File file, String text) throws IOException {
        write(text.getBytes("UTF-8"), file.getPath());
    }

    public static String computeMd5(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads the whole file into memory before hashing, so memory use grows with file size.
            md.update(readBytes(new FileInputStream(file)));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Two lowercase hex digits per byte, 32 characters for MD5; b & 0xff keeps bytes
                // above 127 from printing as sign-extended values.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, gives null rather than an exception.
            return null;
        }
    }

    /** The face library ships as libFaceEngine.so; a missing library is left to the caller. */
    public static void loadFaceLibrary() {
        System.loadLibrary("FaceEngine");
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            // Close errors are dropped so cleanup in finally never hides the result already
            // decided.
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}

/*
 * Each old name forwards its arguments unchanged to the FileUtils method beside it, so the result
 * and any IOException come from FileUtils.
 */
package com.utils;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;

/** The older names of app.util.FileUtils, kept for the callers that use them. */
public class FileHelper extends FileUtils {

    /**
     * The String and File overloads of delete reach two different FileUtils methods,
     * deleteDirectory and deleteTree, so which one runs depends on the argument's static type.
     */
    public static boolean delete(String path) {
        return deleteDirectory(path);
    }

    public static boolean delete(File file) {
        return deleteTree(file);
    }

    public static boolean copyFileTo(String from, String to) {
        return copyFile(from, to);
    }

    public static boolean copyFileTo(File from, File to) {
        return copyFile(from, to);
    }

    public static boolean reName(String from, String to) {
        return renameFile(from, to);
    }

    public static long getSize(String path) {
        return getFileLength(path);
    }

    public static String readFileAsString(File file) throws IOException {
        return readFileToString(file);
    }

    public static void writeStringToFile(File file, String text) throws IOException {
        writeString(file, text);
    }

    public static boolean saveFile(byte[] data, String path) {
        return writeBytes(data, path);
    }
}

/*
 * Extracts every entry of a zip file into a target directory, creating that directory and any
 * missing parent directories first. Entries whose canonical path falls outside the target are
 * skipped, directory entries only create folders, and file entries overwrite any existing file.
 * Any exception stops the extraction and only prints the trace.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
	public static void unzip(File source, String target) {
		try {
			File targetDir = new File(target);
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}
			ZipFile zipFile = new ZipFile(source);
			Enumeration<?> entryEnum = zipFile.entries();

			while (entryEnum.hasMoreElements()) {
				// A new 1 MiB buffer is made for each entry.
				byte buffer[] = new byte[1024 * 1024];
				int length;
				ZipEntry zipEntry = (ZipEntry) entryEnum.nextElement();
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				String targetPath = target + File.separator + zipEntry.getName();
				// The entry name is used as already decoded by ZipFile.
				File file = new File(targetPath);

				// skip entries that would end up outside the target directory
				if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					inputStream.close();
					continue;
				}

				if (zipEntry.isDirectory()) {
					file.mkdirs();
					inputStream.close();
					continue;
				}

				if (!file.exists()) {
					File fileParent = file.getParentFile();
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}
					file.createNewFile();
				}
				// An existing file is opened and truncated, so its old content is replaced.
				FileOutputStream fosfile = new FileOutputStream(file);

				while ((length = inputStream.read(buffer)) > 0) {
					fosfile.write(buffer, 0, length);
				}
				inputStream.close();
				fosfile.close();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

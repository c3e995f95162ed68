/*
 * Downloads one URL over HTTP into a file under a given directory, resuming from a byte count kept
 * in FilterDbManager. The constructor loads the saved count and file length for the URL. download
 * then picks a plain GET when no length is stored, or a Range request from the saved offset when
 * one is. Both paths write chunks through a RandomAccessFile, save each new total under thread id
 * 1, report to the ProgressListener, and record a finish time once the count equals the length.
 * cancel sets a flag that the read loops check between chunks.
 */
package milero.mall.download;

import android.content.Context;
import android.util.Log;

import com.database.FilterDbManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileDownloader{
	/**
	 * Set by cancel and read by the read loops before each chunk; it is never cleared, so a later
	 * download on a cancelled instance stops before its first read.
	 */
	private boolean cancelled;
	/**
	 * Bytes written so far: it is the resume offset, it grows with each chunk, and every download
	 * method returns it, also after an error.
	 */
	private int downloadedBytes = 0;
	/**
	 * Expected file length: loaded from the database at construction and replaced by
	 * Content-Length on a plain GET; a value above zero is what selects the Range path.
	 */
	private int totalSize =0;
	private String name;
	private String url;
	private File file;

	public FileDownloader(Context context, String name, String url) {
		this.name = name;
		this.url = url;
				// Saved progress is keyed by thread id; only a single-entry result is used,
				// otherwise the count stays 0.
				Map<Integer,Integer> map = FilterDbManager.getInstance().getDownloadProgressByPath(url);
				if (map.size() == 1) {
					for (Map.Entry<Integer, Integer> entry : map.entrySet()){
						downloadedBytes = entry.getValue();
					}
				} 
		totalSize = FilterDbManager.getInstance().getFileLength(url);
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public File getFile() {
		return file;
	}
	/**
	 * Synchronized so progress writes from this instance reach the database one at a time; every
	 * call in this class passes thread id 1.
	 */
	protected synchronized void updateProgress(int threadId, int size){
		FilterDbManager.getInstance().updateDownloadLength(name, url, threadId, size);
	}

	public int downloadWithConnect(File savedDir, ProgressListener listener) {
		HttpURLConnection connection = null;
		RandomAccessFile randomAccessFile = null;
		InputStream inputStream = null;
		try {
			Log.i("xyc", "downloadWithConnect start ");
			URL url = new URL(this.url);
			if (!savedDir.exists()) {
				savedDir.mkdirs();
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(30*1000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept", "*/*");
			connection.connect();
			// Any other status is only logged, and the method returns the count unchanged without
			// writing.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				totalSize = connection.getContentLength();
				// Content-Length is -1 when the server omits it; the exception lands in the catch
				// below, so nothing is written.
				if (totalSize <= 0) {
					throw new RuntimeException("Unkown file size ");
				}

				Map<Integer,Integer> data = new ConcurrentHashMap<Integer, Integer>();
				data.put(1, downloadedBytes);
				// Deleting and then inserting leaves one record for the URL, holding the new
				// length and the current count under thread id 1, which a later instance's
				// constructor reads back.
				FilterDbManager.getInstance().deleteDownloadByPath(this.url);
				FilterDbManager.getInstance().insertDownloadLogs(name, this.url, data, totalSize, 0L);
				String filename = resolveFileName(connection);

				file = new File(savedDir, filename);
				randomAccessFile = new RandomAccessFile(file, "rwd");
				// Writing starts at byte 0 because a 200 response carries the whole body.
				randomAccessFile.seek(0);
				inputStream = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int offset = 0;
				// The flag is tested before each read, so a cancel takes effect before the next
				// chunk; the file and the saved count keep what was already written.
				while (!isCancelled()
						&& (offset = inputStream.read(buffer, 0, buffer.length)) != -1) {
					randomAccessFile.write(buffer, 0, offset);
					downloadedBytes += offset;
					updateProgress(1, downloadedBytes);
					if (listener != null) {						
						Log.i("xyc", filename+"  "+downloadedBytes);
						listener.onProgress(this.downloadedBytes, totalSize);
					}
				}
				// Only an exact match counts as complete, so a cancelled or cut-short transfer
				// gets no finish time.
				if (downloadedBytes == totalSize) {
					FilterDbManager.getInstance().updateFinishTime(name, this.url, System.currentTimeMillis());
				}
				Log.i("xyc", "downloadWithConnect end ");
			} else {
				Log.i("xyc", "server no response ");
			}
		} catch (Exception e) {
			logError(e.toString());
			Log.i("xyc", this.url+"downloadWithConnect down error");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return downloadedBytes;
	}

	// Resumes a partial download from the stored offset using an HTTP Range request
	public int downloadWithRange(File savedDir, ProgressListener listener) {
		int startPos = downloadedBytes;
		// Example: a saved count of 4096 and a length of 10000 give the header bytes=4096-9999.
		int endPos = totalSize-1;
		HttpURLConnection connection = null;
		RandomAccessFile randomAccessFile = null;
		InputStream is = null;
		try {
			Log.i("xyc", "downloadWithOutConnect start ");
			URL url = new URL(this.url);
			if (!savedDir.exists()) {
				savedDir.mkdirs();
			}
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(5*1000);
			connection.setReadTimeout(30*1000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Charset", "UTF-8");  
			connection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);  
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept", "*/*");
			String filename = resolveFileName(connection);
			file = new File(savedDir, filename);
			// A 200 means the server ignored the Range and is sending the whole body, so writing
			// restarts at byte 0 and the count resets; any other status takes the body as starting
			// at startPos.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				startPos = 0;
				downloadedBytes = 0;
			}
			randomAccessFile = new RandomAccessFile(file, "rwd");
			randomAccessFile.seek(startPos);
			is = connection.getInputStream();
			byte[] buffer = new byte[1024];  
			int offset = 0;
			while(!isCancelled()&&(offset= is.read(buffer, 0, buffer.length)) != -1){
				randomAccessFile.write(buffer, 0, offset);
				downloadedBytes +=offset;
				updateProgress(1, downloadedBytes);
				if(listener!=null){
					Log.i("xyc", filename+"  "+downloadedBytes);
					listener.onProgress(this.downloadedBytes, totalSize);
				}
			}  
			if(downloadedBytes==totalSize){
				FilterDbManager.getInstance().updateFinishTime(name, this.url, System.currentTimeMillis());
			}
			Log.i("xyc", "downloadWithOutConnect end ");  
		} catch (Exception e) {
			logError(e.toString());
			Log.i("xyc", this.url+"downloadWithOutConnect down error");	
		} finally{
			if (connection != null) {
				connection.disconnect();
			}  
			try {  
				if (is != null){
					is.close();  
				}
				if (randomAccessFile != null) {
					randomAccessFile.close();  
				}
			}catch (IOException e) {  
				e.printStackTrace();  
			}
		}
		return downloadedBytes;
	}

	/**
	 * Example: a stored length of 10000 resumes with a Range request, while a stored length of 0
	 * starts a fresh GET that saves the length first.
	 */
	public int download(File savedDir, ProgressListener listener) {
		int offset = 0;
		if(totalSize>0){
			offset=downloadWithRange(savedDir,listener);
		}else{
			offset=downloadWithConnect(savedDir,listener);
		}
		return offset;
	}


	private String resolveFileName(HttpURLConnection conn) {
		// Example: a URL ending in /cameras/a.zip gives a.zip; a URL ending in '/' gives an empty
		// string, so the name is taken from the headers.
		String rawName = url.substring(url.lastIndexOf('/') + 1);
		if (rawName == null || "".equals(rawName.trim())) {
			// Headers are read by index until getHeaderField returns null, which marks the end of
			// the list.
			for (int i = 0;; i++) {
				String value = conn.getHeaderField(i);
				if (value == null) {
					break;
				}
				if ("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
					String pattern = ".*filename=(.*)";
					Pattern p = Pattern.compile(pattern);
					// The value is lowercased before matching, so the returned name is lowercase
					// too; the greedy prefix makes the group take everything after the last
					// filename=.
					Matcher m = p.matcher(value.toLowerCase());
					if (m.find()) {
						String headerName = fileNameOnly(m.group(1));
						// Blank, "." and ".." are rejected, so the name cannot resolve to the save
						// directory itself or its parent.
						if (!"".equals(headerName.trim()) && !".".equals(headerName)
								&& !"..".equals(headerName)) {
							return headerName;
						}
					}
				}
			}
			rawName = UUID.randomUUID() + ".tmp";
		}
		return rawName;
	}



	private static String fileNameOnly(String value) {
		// Example: a\b/c.zip gives cut 3 and returns c.zip; with no separator cut is -1 and the
		// whole value is kept.
		int cut = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
		return value.substring(cut + 1);
	}

	private static void logError(String msg) {
		Log.i("FileDownloader", msg);
	}
}

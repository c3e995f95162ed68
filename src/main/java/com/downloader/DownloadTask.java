/*
 * Holds the state of one download: source URL, destination path, file name, logo path and the
 * notification shown for it with its id. It also holds the total and downloaded byte counts, which
 * DownLoader's worker thread updates while it streams the body.
 */
package com.downloader;

import android.app.Notification;

public class DownloadTask {

	/**
	 * Set from the Content-Length header before the body is read; it stays 0 until then.
	 */
	private long mFileLength;
	/**
	 * A running total that the worker raises by each chunk's size; DownLoader compares it with
	 * mFileLength to decide between finished and error.
	 */
	private long mDownloadedLength;
	private String mFileUrl;
	private int mNotiId;
	private Notification mNotification;
	private String mFilePath;
	private String mFileName;
	private String mAppLogoPath;

	public DownloadTask(String fileUrl, String filePath, String fileName,
			String appLogoPath) {
		super();
		this.mFileUrl = fileUrl;
		this.mFilePath = filePath;
		this.mFileName = fileName;
		this.mAppLogoPath = appLogoPath;
	}

	public void setFileLength(long fileLength) {
		this.mFileLength = fileLength;
	}

	public long getFileLength() {
		return mFileLength;
	}

	/**
	 * Also prints the file name and id to standard output.
	 */
	public void setNotiId(int notifyId) {
		System.out.println(mFileName+" "+notifyId);
		this.mNotiId = notifyId;
	}

	public int getNotiId() {
		return mNotiId;
	}

	public void setNotification(Notification noti) {
		this.mNotification = noti;
	}

	public Notification getNotification() {
		return mNotification;
	}

	public void setDownloadedLength(long downloadedLength) {
		this.mDownloadedLength = downloadedLength;
	}

	public long getDownloadedLength() {
		return mDownloadedLength;
	}

	public String getFileUrl() {
		return mFileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.mFileUrl = fileUrl;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		this.mFilePath = filePath;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public String getAppLogoPath() {
		return mAppLogoPath;
	}

	public void setAppLogoPath(String appLogoPath) {
		this.mAppLogoPath = appLogoPath;
	}

}

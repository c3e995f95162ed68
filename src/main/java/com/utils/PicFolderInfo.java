/*
 * Holds one picture folder's name, picture count, cover image path and bucket id. Instances sort
 * by folder name ignoring case, but equality and hashing use only the cover path, so ordering and
 * set membership can disagree.
 */
package com.utils;

public class PicFolderInfo implements Comparable<PicFolderInfo>{
	private String folderName;
	private int picCount;
	private String logoSourcePath;
	private String bucket_id;
	
	
	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	
	public int getPicCount() {
		return picCount;
	}
	public void setPicCount(int picCount) {
		this.picCount = picCount;
	}
	
	public String getBucket_id() {
		return bucket_id;
	}
	public void setBucket_id(String bucket_id) {
		this.bucket_id = bucket_id;
	}
	
	public String getLogoSourcePath() {
		return logoSourcePath;
	}
	public void setLogoSourcePath(String logoSourcePath) {
		this.logoSourcePath = logoSourcePath;
	}
	
	@Override
	public String toString() {
		return "PicFolderInfo [logoSourcePath=" + logoSourcePath
				+ ", folderName=" + folderName + ", picCount=" + picCount
				+ ", bucket_id=" + bucket_id + "]";
	}
	
	@Override
	public int compareTo(PicFolderInfo another) {
		
		// Case-insensitive order, so "camera" sorts before "Download"; a null folderName on this
		// instance throws NullPointerException.
		return folderName.compareToIgnoreCase(another.getFolderName());
	}
	
	
	/**
	 * Another PicFolderInfo is equal when its cover path matches this one ignoring case; its path
	 * must be non-null or equalsIgnoreCase is called on null.
	 */
	public boolean equals(Object object) {
		if(object instanceof PicFolderInfo){
			return ((PicFolderInfo) object).getLogoSourcePath()
					.equalsIgnoreCase(logoSourcePath);
			
		}else{
			return super.equals(object);
		}
	};
	
	/**
	 * Gives 17 + 31 × the path's hash, so logoSourcePath must be set before an instance goes into
	 * a hash-based collection.
	 */
	public int hashCode() {
		int result = 17;
		return result + logoSourcePath.hashCode() * 31;
	};
	
}

/*
 * Finds the path of a mounted external SD card other than the primary external storage, and
 * returns null when none is found. Above API level 9 it calls StorageManager's volume methods by
 * reflection. On older levels it reads the first file in the system etc directory whose name ends
 * in fstab, keeps that file's dev_mount lines in cache, and scans their space-separated fields.
 * getInstance lazily creates one shared instance, though the constructor is public as well.
 */
package com.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 检测外扩内存路径的类
 * 获取类单例Dev_MountInfo dev=Dev_MountInfo.getInstance();
 */
public class Dev_MountInfo{
	/**
	 * HEAD marks the lines kept from the fstab file. The N constants are token indices used after
	 * splitting such a line on spaces, where index 0 is HEAD itself.
	 */
	public final String HEAD="dev_mount";
	public final String LABEL="<label>";
	public final String MOUNT_POINT="<mount_point>";
	public final String PATH="<part>";
	public final String SYSFS_PATH="<sysfs_path1...>";
	public final int NLABEL=1;
	public final int NPATH=2;
	public final int NMOUNT_POINT=3;
	public final int NSYSFS_PATH=4;
	public final int DEV_INTERNAL=0;
	public final int DEV_EXTERNAL=1;

	/*******************************************
	 * cache只是便于读取vold，无其他功能
	 *******************************************/
	private static Dev_MountInfo dev;
	/**
	 * Refilled from scratch on each fstab read, so repeated calls do not pile up lines.
	 */
	private ArrayList<String> cache;
	private final File VOLD_FSTAB;
	
	public Dev_MountInfo(){
		cache=new ArrayList<String>();
		VOLD_FSTAB=new File(Environment.getRootDirectory().getAbsoluteFile()+File.separator+"etc"+File.separator+"vold.fstab");	
	}
	public static Dev_MountInfo getInstance(){
		if(dev==null){
			dev=new Dev_MountInfo();
		}
		return dev;
	}

	public String getExternalSDPath(Context context){
		if (Build.VERSION.SDK_INT > 9){
			// 通过反射读取存储卷列表
			try {
				StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				// getVolumePaths and getVolumeState are looked up by name at runtime. If either is
				// missing, the exception is printed and the method returns null without trying the
				// fstab route.
				Method mMethodGetPaths = sm.getClass().getMethod("getVolumePaths");
				Method mMethodGetPathsState = sm.getClass().getMethod("getVolumeState", String.class);
				String[] paths = (String[])mMethodGetPaths.invoke(sm);
				for (int i = 0; i < paths.length; i++) {
					//判断是否是内置存储和外置存储
					String status = (String)mMethodGetPathsState.invoke(sm, paths[i]);
					// Equal 判断是否已经挂载
					if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(paths[i]) && status.equals(Environment.MEDIA_MOUNTED))
					{ // is sd's path
						return paths[i];
					}
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}else{
			// 读取fstab文件
			try {
				//初始化cache
				initVoldFstabToCache();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(cache.size()>0){
				String[] sinfo;
				for(int i=0;i<cache.size();i++){
					// split(" ") breaks on single spaces, so the field indices line up only when
					// fields are separated by exactly one space.
					sinfo=cache.get(i).split(" ");
					// Returns the token at index 2 of the first line whose label contains "sdcard"
					// and whose token differs from the primary storage path.
					if(sinfo[NLABEL].contains("sdcard")){
						if(!Environment.getExternalStorageDirectory().getPath().equals(sinfo[NPATH])){
							return sinfo[NPATH];
						}
					}
				}
				//fstab中找不到时，通过应用目录是否存在来判断
				File file =new File("/storage/sdcard1/PowerCam");
				// Reached only when fstab lines were cached but none matched. It then checks
				// whether a fixed folder exists on a fixed card path.
				if(file!=null && file.exists())
				{
					return "/storage/sdcard1";
				}
			}
		}
		return null;
	}
	private void initVoldFstabToCache() throws IOException{
		cache.clear();
		File file=getFstab();
		if(file!=null){
			BufferedReader br=new BufferedReader(new FileReader(file));
			String tmp;
			while((tmp=br.readLine())!=null){
				// Only dev_mount lines are kept; comments and other entries are dropped.
				if(tmp.startsWith(HEAD)){
					cache.add(tmp);
				}
			}
			br.close();
			cache.trimToSize();
		}
	}
	private File getFstab(){
		File[] etcFile=new File(Environment.getRootDirectory().getAbsoluteFile()+File.separator+"etc"+File.separator).listFiles(new FilenameFilter() {

			public boolean accept(File dir, String filename) {
				return (filename.endsWith("fstab"));
			}
		});
		// Takes the first match in the order listFiles returns, which the file system decides.
		// Returns null when no name ends in fstab.
		return (etcFile.length>0?etcFile[0]:null);
	}	
}

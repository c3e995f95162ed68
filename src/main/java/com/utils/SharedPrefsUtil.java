/*
 * Process-wide wrapper over one private preferences file named "SharePrefs", reached through a
 * lazily created instance. CreateShareprefsUtilSington must run before any other call; until then
 * every save is dropped silently and every get returns its default. Each save commits
 * synchronously through the shared editor. A getter that finds the key holding a different type
 * deletes the key and returns the default.
 */
package com.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {
	private static final String TAG = "SharedPrefsUtil";

	private SharedPreferences sharedPreferences;
	/**
	 * One editor is reused for every write, and each put is followed by its own commit, so writes
	 * are not batched.
	 */
	private SharedPreferences.Editor editor;
	private static SharedPrefsUtil shareprefsUtil=null;
	
	private SharedPrefsUtil(Application app){
		init(app);
	}
	
	private void init(Application app)
	{
		sharedPreferences = app.getSharedPreferences("SharePrefs", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Once an instance exists, later calls are ignored, even with a different Application.
	 */
	public static void CreateShareprefsUtilSington(Application app){
		if(shareprefsUtil==null){
			shareprefsUtil=new SharedPrefsUtil(app);
		}
	}
	public static void saveBoolean(String key, boolean value) {
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.putBoolean(key, value);
			shareprefsUtil.editor.commit();
		}
		
	}

	/**
	 * If the key holds a non-boolean value, the ClassCastException path removes it and the default
	 * is returned, so a later saveBoolean starts clean.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		boolean retValue = defaultValue;
		if(shareprefsUtil!=null){
			try {
				   retValue = shareprefsUtil.sharedPreferences.getBoolean(key, defaultValue);
				} catch (ClassCastException e) {
					shareprefsUtil.editor.remove(key);
					shareprefsUtil.editor.commit();
				   Log.v(TAG, e.getMessage());
				}		
		}
		
		return retValue;
	}

	public static void saveString(String key, String value) {
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.putString(key, value);
			shareprefsUtil.editor.commit();
		}
	}

	public static String getString(String key, String defaultValue) {
		String retValue = defaultValue;
		if(shareprefsUtil!=null){
			try {
				   retValue = shareprefsUtil.sharedPreferences.getString(key, defaultValue);
				} catch (ClassCastException e) {
					shareprefsUtil.editor.remove(key);
					shareprefsUtil.editor.commit();
				   Log.v(TAG, e.getMessage());
				}		
		}
		
		return retValue;
	}

	public static void saveInt(String key, int value) {
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.putInt(key, value);
			shareprefsUtil.editor.commit();
		}
	}
	public static void saveLong(String key, long value) {
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.putLong(key, value);
			shareprefsUtil.editor.commit();
		}
	}
	
	public static void saveFloat(String key, float value) {
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.putFloat(key, value);
			shareprefsUtil.editor.commit();
		}
	}	
	
	/**
	 * Unlike the other getters this catches any Exception, not only ClassCastException, and still
	 * removes the key.
	 */
	public static float getFloat(String key, float defaultValue) {
		float retValue = defaultValue;
		if(shareprefsUtil!=null){
			try {
				retValue = shareprefsUtil.sharedPreferences.getFloat(key, defaultValue);
			} catch (Exception e) {
				shareprefsUtil.editor.remove(key);	
				shareprefsUtil.editor.commit();		
				Log.v(TAG, e.getMessage());
			}
		}
		
		return retValue;
	}
	
	public static int getInt(String key, int defaultValue) {
		int retValue = defaultValue;
		if(shareprefsUtil!=null){
			try {
				   retValue = shareprefsUtil.sharedPreferences.getInt(key, defaultValue);
				} catch (ClassCastException e) {
					shareprefsUtil.editor.remove(key);
					shareprefsUtil.editor.commit();
				   Log.v(TAG, e.getMessage());
				}		
		}
		return retValue;
	}
	
	public static long getLong(String key, long defaultValue) {
		long retValue = defaultValue;
		if(shareprefsUtil!=null){
			try {
				   retValue = shareprefsUtil.sharedPreferences.getLong(key, defaultValue);
				} catch (ClassCastException e) {
					shareprefsUtil.editor.remove(key);
					shareprefsUtil.editor.commit();
				   Log.v(TAG, e.getMessage());
				}		
		}
		return retValue;
	}
	
	public static void remove(String key){
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.remove(key);
			shareprefsUtil.editor.commit();
		}
	}
	
	public static void clear(){
		// Reads is_new before wiping so that flag survives the clear; a stored true is written
		// back as true, an absent key comes back stored as false.
		boolean is_new = getBoolean("is_new", false);
		if(shareprefsUtil!=null){
			shareprefsUtil.editor.clear().commit();
		}
		saveBoolean("is_new", is_new);
	}
}

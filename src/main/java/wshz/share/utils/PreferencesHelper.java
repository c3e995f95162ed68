/*
 * Keeps one process-wide wrapper around the sns_infos_v2 preferences file, created from the
 * application context on first use. Creating it wipes the older sns_infos file, and every save or
 * remove commits immediately.
 */
package wshz.share.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private static PreferencesHelper mPreferencesHelper;
	
	private PreferencesHelper(Context context){
		init(context);
	}
	
	public static PreferencesHelper getPreferencesHelperSington(Context context){
		if(mPreferencesHelper==null){
			// Using the application context keeps the singleton from holding on to a shorter-lived
			// context.
			mPreferencesHelper = new PreferencesHelper(context.getApplicationContext());
		}
		return mPreferencesHelper;
	}
	
	private void init(Context context){
		SharedPreferences oldPreferences = context.getSharedPreferences("sns_infos", Context.MODE_PRIVATE);
		// 清除旧版本的配置
		oldPreferences.edit().clear().commit();
		sharedPreferences = context.getSharedPreferences("sns_infos_v2", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	public boolean getBoolean(String key, boolean defValue){
		// Every accessor reads through the static instance. Instances are only made by the getter,
		// which stores them there, so this check passes whenever a caller holds one.
		if(mPreferencesHelper!=null){
			return mPreferencesHelper.sharedPreferences.getBoolean(key, defValue);
		}
		return defValue;
	}
	
	public int getInt(String key,int defValue){
		if(mPreferencesHelper!=null){
			return mPreferencesHelper.sharedPreferences.getInt(key, defValue);
		}
		return defValue;
	}
	
	public String getString(String key,String defValue){
		if(mPreferencesHelper!=null){
			return mPreferencesHelper.sharedPreferences.getString(key, defValue);
		}
		return defValue;
	}
	
	public void remove(String key){
		if(mPreferencesHelper!=null){
			mPreferencesHelper.editor.remove(key);
			// commit writes synchronously on the calling thread, and all writes share this one
			// editor.
			mPreferencesHelper.editor.commit();
		}
	}
	
	public void saveBoolean(String key,boolean value){
		if(mPreferencesHelper!=null){
			mPreferencesHelper.editor.putBoolean(key, value);
			mPreferencesHelper.editor.commit();
		}
	}
	
	public void saveInt(String key, int value){
		if(mPreferencesHelper!=null){
			mPreferencesHelper.editor.putInt(key, value);
			mPreferencesHelper.editor.commit();
		}
	}
	
	public void saveString(String key,String value){
		if(mPreferencesHelper!=null){
			mPreferencesHelper.editor.putString(key, value);
			mPreferencesHelper.editor.commit();
		}
	}
}

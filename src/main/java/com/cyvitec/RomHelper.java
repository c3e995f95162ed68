/*
 * Picks one of the ROM constants from build strings once, when the class loads, and logs the
 * result; any code may read or overwrite currentRom afterwards.
 */
package com.cyvitec;

import android.os.Build;
import android.util.Log;

public class RomHelper {
	public static final int ROM_Google = 0;
	public static final int ROM_MIUI = 0x10000001;
	public static final int ROM_Flyme = 0x20000001;
	public static final int ROM_Sony = 0x30000001;
	
	private static final String TAG = "RomHelper";
	
	public static int currentRom;
	
	static{
		getCurRom();
		Log.i(TAG, String.format("The Rom Of This Device is %d", currentRom));
	}
	
	private static void getCurRom(){
		String display = Build.DISPLAY.toLowerCase();
		// Checks run in order and the first match wins: a display string with exactly one hyphen,
		// such as "abc-123", matches here before the substring test below; an incremental string
		// such as "7.1.5", with exactly three dot-separated parts, also selects ROM_MIUI.
		if(display.split("-").length == 2){
			currentRom = ROM_Flyme;
		}else if(display.contains("miui")){
			currentRom = ROM_MIUI;
		}else if(Build.VERSION.INCREMENTAL.split("\\.").length == 3){
			currentRom =ROM_MIUI;
		}else{
			currentRom = ROM_Google;
		}
	}
}

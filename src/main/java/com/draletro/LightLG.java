/*
 * Drives a flashlight through one of two flash files, tried in array order. Finding the first path
 * selects mode 1, where on is the three bytes '1','0','0' and off is three zero bytes; the second
 * path keeps mode 0, where a single byte is written. getEnable reads the file back and compares it
 * with the same pattern for the current mode.
 */
package com.draletro;

import java.io.File;

public class LightLG extends Light {
	private File controller;
	private static final String[] devices = {
		"/sys/bus/i2c/devices/3-0028/flash",
		"/sys/devices/platform/i2c-gpio.3/i2c-adapter/i2c-3/3-0028/flash"
	};
	
	private static final byte[] ON = new byte[]{'1', '0', '0'}; 
	private int mode = 0;  //0:控制文件为普通文件；1:控制文件为字节配置名称文件; 
	
	protected static String light_name;
	static{
		light_name = "LightLG";
	}
	
	@Override
	public String getName(){
		return light_name;
	}

	@Override
	public boolean isAvailable() {
		for (int i = 0; i < devices.length; i++){
			controller = new File(devices[i]);
			
			if (controller.exists() && controller.canRead() && controller.canWrite()){
				// Only the first path switches to mode 1; the second leaves mode at its current
				// value.
				if (i == 0)
					mode = 1;
				return true;
			}
			
			controller = null;
		}
		
		return false;
	}

	@Override
	public void release() {
		setEnable(false);
		controller = null;
	}

	@Override
	public void setEnable(boolean on) {
		if (null != controller){
			if (mode == 1){
				if (on)
					writeValue(controller, ON);
				else{
					// A new byte array is all zeros, so off writes three zero bytes.
					byte[] value = new byte[3];
					writeValue(controller, value);
				}
			}
			else{
				// Mode 0 writes one byte, '1' for on or zero for off.
				byte[] value = new byte[1];
				if (on){
					value[0] = ON[0];
					writeValue(controller, value);
				}
				else{
					writeValue(controller, value);
				}
			}
		}
	}

	@Override
	public boolean getEnable() {
		boolean on = false;
		
		if (null != controller){
			byte[] value = readValueByte(controller);
			if (null != value){
				if (mode == 1){
					// On only when exactly the three bytes "100" are read, so a trailing newline
					// (4 bytes) reads as off.
					if (value.length == ON.length){
						on = true;
						for (int i = 0; i < value.length; i++){
							if (value[i] != ON[i]){
								on = false;
								break;
							}
						}
					}
				}
				else{
					// Mode 0 checks only the first byte against '1'.
					on = (value[0] == ON[0]);
				}
			}
		}
		
		return on;
	}
}

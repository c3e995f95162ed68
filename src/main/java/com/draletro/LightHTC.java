/*
 * Drives a flashlight through a single brightness file. isAvailable keeps a File handle only when
 * the node exists and is readable and writable; setEnable writes one brightness string or "0", and
 * getEnable reads the first line back. Before a successful isAvailable, or after release,
 * setEnable does nothing and getEnable returns false.
 */
package com.draletro;

import java.io.File;

public class LightHTC extends Light {
	private static final String LED_NODE = "/sys/class/leds/flashlight/brightness";  
    private static final String LED_OFF = "0";
    private static final String LED_LEVEL1 = "125";
    private static final String LED_LEVEL2 = "126";
    private static final String LED_LEVEL3 = "127";
    
    public static final int STATE_OFF = 0;    
    public static final int STATE_LEVEL1 = 1;    
    public static final int STATE_LEVEL2 = 2;    
    public static final int STATE_LEVEL3 = 3;  
    public static final int STATE_COUNT = 4;
	
	private File controller;
	
	protected static String light_name;
	static {
		light_name = "LightHTC";
	}
	
	@Override
	public String getName(){
		return light_name;
	}
	
	@Override
	public boolean isAvailable() {
		controller = new File(LED_NODE);
		if (!controller.exists() || !controller.canRead() || !controller.canWrite()){
			controller = null;
			return false;
		}
		
		return true;
	}

	@Override
	public void release() {
		setEnable(false);
		controller = null;
	}

	@Override
	public void setEnable(boolean on) {
		if (null != controller){
			// Switching on always uses the middle level, "126".
			writeValue(controller, on ? LED_LEVEL2 : LED_OFF);
		}
	}

	@Override
	public boolean getEnable() {
		boolean on = false;
	
		if (null != controller){
			String value = readValue(controller);
			if (null != value){
				// Any readable value other than exactly "0" counts as on, so "126" gives true and
				// "0" gives false.
				on = !LED_OFF.equals(value);
			}
		}
		
		return on;
	}
}

/*
 * Drives the flashlight on a fixed set of models, matched exactly against Build.MODEL, through the
 * hidden hardware service. isAvailable reflectively obtains the "hardware" binder from
 * ServiceManager, wraps it with IHardwareService.Stub.asInterface and looks up setFlashLightEx;
 * setEnable invokes that method. The service offers no read-back here, so the on state is tracked
 * locally.
 */
package com.draletro;

import android.os.Build;
import android.os.IBinder;

import java.lang.reflect.Method;

public class LightIS01 extends Light {
	private static final String[] devices = {
		"IS01", "IS03", "JN-DK01", "SH-10B", "SH-03C", "SBM003SH", "SBM005SH"
	};
	
	private IBinder binder;
	private Object service;
	private Method setFlashLightEx;
	private boolean isOn;
	
	protected static String light_name;
	static {
		light_name = "LightIS01";
	}
	
	@Override
	public String getName(){
		return light_name;
	}
	
	@Override
	public boolean isAvailable() {
		// Once the service is resolved, later calls return true without repeating the model check
		// or the lookup.
		if (null == service){
			String model = Build.MODEL;
			
			boolean device_find = false;
			for (int i = 0; i < devices.length; i++){
				if (devices[i].equals(model)){
					device_find = true;
					break;
				}
			}
			
			if (!device_find)
				return false;
			
			try {
				Method method = Class.forName("android.os.ServiceManager").getMethod("getService", new Class[]{String.class});
				binder = (IBinder) method.invoke(null, new Object[]{"hardware"});
				method = Class.forName("android.os.IHardwareService$Stub").getMethod("asInterface", new Class[]{IBinder.class});
				service = method.invoke(null, new Object[]{binder});
				// The lookup needs the exact signature of three ints followed by an IBinder; a
				// mismatch throws and is handled below.
				setFlashLightEx = service.getClass().getMethod("setFlashLightEx", new Class[]{int.class, int.class, int.class, IBinder.class});
				
				return true;
			} catch (Exception e){
				service = null;
				binder = null;
				setFlashLightEx = null;
			} 

			return false;
		}
		
		return true;
	}

	@Override
	public void release() {
		setEnable(false);
		service = null;
		binder = null;
		setFlashLightEx = null;
	}

	@Override
	public void setEnable(boolean on) {
		if (null != service){
			try {
				// The first argument is 1 for on and 0 for off, the next two are always 0, and the
				// service's own binder is passed last.
				setFlashLightEx.invoke(service, new Object[]{on ? 1 : 0, 0, 0, binder});
				isOn = on;
			} catch (Exception e) {
				e.printStackTrace();
				// A failed call is recorded as off.
				isOn = false;
			}
		}
	}

	@Override
	public boolean getEnable() {
		// Returns the last state set through setEnable, not a value queried from the hardware.
		return isOn;
	}
}

/*
 * Drives the flashlight through the vibrator system service's private mService object,
 * reflectively calling its setFlashlightEnabled and getFlashlightEnabled methods. isAvailable
 * resolves these once and confirms them by switching the light on, reading the state and restoring
 * the previous state. The stored Context is needed only for that first lookup.
 */
package com.draletro;

import android.content.Context;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LightMotorola extends Light {
	private Object service;
	private Method setFlashlightEnabled;
	private Method getFlashlightEnabled;
	private Context context;
	
	protected static String light_name;
	static {
		light_name = "LightMotorola";
	}
	
	@Override
	public String getName(){
		return light_name;
	}
	
	/**
	 * release clears context, so a later isAvailable hits a NullPointerException, which its catch
	 * turns into false.
	 */
	public LightMotorola(Context context){
		this.context = context;
	}
	
	@Override
	public boolean isAvailable() {
		if (null == service) {
			try{
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

				// getDeclaredField searches only the runtime class itself, not its superclasses,
				// so the field must be declared directly on the vibrator's concrete class.
				Field field = Class.forName(vibrator.getClass().getName()).getDeclaredField("mService");
				field.setAccessible(true);
				
				service = field.get(vibrator);
				setFlashlightEnabled = service.getClass().getMethod("setFlashlightEnabled", new Class[]{Boolean.TYPE});
				getFlashlightEnabled = service.getClass().getMethod("getFlashlightEnabled", new Class[]{});
				
				// probe by switching the flashlight on, then restore the previous state
				Boolean old_state = (Boolean)getFlashlightEnabled.invoke(service, new Object[]{});
				setFlashlightEnabled.invoke(service, new Object[]{Boolean.valueOf(true)});
				Boolean state = (Boolean)getFlashlightEnabled.invoke(service, new Object[]{});
				
				// The previous state is restored before the probe result is checked, so probing
				// leaves the light as it was whether or not it succeeds.
				setFlashlightEnabled.invoke(service, new Object[]{old_state.booleanValue()});
				
				// The probe passes only if the service reported the light on right after it was
				// switched on.
				if (state)
					return true;
				
				// Clearing the handles makes the next isAvailable call repeat the full probe.
				service = null;
				setFlashlightEnabled = null;
				getFlashlightEnabled = null;
			}catch (Exception e){
				service = null;
				setFlashlightEnabled = null;
				getFlashlightEnabled = null;
			}
			
			return false;
		}
		
		// After a successful probe, the cached handles are reused.
		return true;
	}

	@Override
	public void release() {
		setEnable(false);
		context = null;
		service = null;
		setFlashlightEnabled = null;
		getFlashlightEnabled = null;
	}

	@Override
	public void setEnable(boolean on) {
		if (null != service){
			try {
				setFlashlightEnabled.invoke(service, new Object[]{Boolean.valueOf(on)});
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean getEnable() {
		boolean state = false;
		
		if (null == service)
			return state;
		
		try{
			// The boxed result is unboxed here; any reflection failure leaves false.
			state = (Boolean)getFlashlightEnabled.invoke(service, new Object[]{});
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return state;
	}
}

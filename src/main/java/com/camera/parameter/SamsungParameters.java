/*
 * Removes torch from the flash modes read by the base class on the P1000. Other devices, and other
 * mode lists, stay as the base class builds them.
 */
package com.camera.parameter;

import android.hardware.Camera;

import com.velraria.DeviceHelper;

import java.util.List;

class SamsungParameters extends CameraParameters {
	
	protected SamsungParameters() {
		super();
	}
	
	@Override
	protected void initStringModes(Camera.Parameters parameters, String flag, List<String> list) {
		super.initStringModes(parameters, flag, list);
		
		switch (DeviceHelper.device_id) {
		case DeviceHelper.Device_Samsung_P1000:
			// flag names the parameter key whose value list is being parsed, so only the flash
			// mode list is filtered.
			if ("flash-mode-values".equals(flag)) {
				list.remove(Camera.Parameters.FLASH_MODE_TORCH);
			}
			break;
		}
	}
}

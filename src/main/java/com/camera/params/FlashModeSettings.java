/*
 * Settings variant for one device family: after the base parsing of each mode list, it removes
 * torch from the flash modes of a single device id. This runs during base construction.
 */
package com.camera.params;

import android.hardware.Camera;

import camera.device.DeviceHelper;

import java.util.List;

class FlashModeSettings extends CameraSettings
{
	protected FlashModeSettings()
	{
		super();
	}

	// Drops torch from the flash modes on this device.
	@Override
	protected void loadStringValues(Camera.Parameters parameters, String key, List<String> values)
	{
		super.loadStringValues(parameters, key, values);
		
		if (DeviceHelper.deviceId == 0x02001000 && "flash-mode-values".equals(key))
			values.remove("torch");
	}
	
}

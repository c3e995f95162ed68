package com.camera.params;

import camera.device.DeviceHelper;

class NoZoomSettings extends CameraSettings
{
	protected NoZoomSettings()
	{
		super();
	}

	// Reports zoom as unsupported on this device.
	@Override
	public boolean isZoomSupported()
	{
		boolean supported = super.isZoomSupported();
		// Only id 0x01000009 is forced off. Other ids in this family keep the base result.
		return DeviceHelper.deviceId == 0x01000009 ? false : supported;
	}
}

package com.camera.params;

import camera.device.DeviceHelper;

class NoZoomSettingsAlt extends CameraSettings
{
	protected NoZoomSettingsAlt()
	{
		super();
	}

	// Reports zoom as unsupported on this device.
	@Override
	public boolean isZoomSupported()
	{
		boolean supported = super.isZoomSupported();
		// Only id 0x07000002 is forced off. Other ids in this family keep the base result.
		return DeviceHelper.deviceId == 0x07000002 ? false : supported;
	}
}

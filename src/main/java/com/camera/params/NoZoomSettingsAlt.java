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
		// Only DEVICE_ID_MOTO_MILESTONE2 is forced off. Other ids in this family keep the base result.
		return DeviceHelper.deviceId == DeviceHelper.DEVICE_ID_MOTO_MILESTONE2 ? false : supported;
	}
}

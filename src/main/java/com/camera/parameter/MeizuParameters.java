/*
 * Reports zoom as unavailable on the M9, whatever the base class says, and defers to the base
 * class on other devices.
 */
package com.camera.parameter;

import com.velraria.DeviceHelper;

class MeizuParameters extends CameraParameters {

	protected MeizuParameters() {
		super();
	}

	@Override
	public boolean canZoom() {
		boolean can = super.canZoom();

		switch (DeviceHelper.device_id) {
		case DeviceHelper.Device_M9:
			can = false;
			break;
		}

		return can;
	}
}

/*
 * Reports zoom as unavailable on the MileStone2, whatever the base class says, and defers to the
 * base class on other devices.
 */
package com.camera.parameter;

import com.velraria.DeviceHelper;

class MotoParameters extends CameraParameters {

	protected MotoParameters() {
		super();
	}

	@Override
	public boolean canZoom() {
		boolean can = super.canZoom();

		switch (DeviceHelper.device_id) {
		case DeviceHelper.Device_Moto_MileStone2:
			can = false;
			break;
		}

		return can;
	}

}

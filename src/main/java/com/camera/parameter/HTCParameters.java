/*
 * Adjusts the picture sizes built by the base class: on the HTC EVO front camera, the 1280 by 960
 * size is dropped from the common list.
 */
package com.camera.parameter;

import android.hardware.Camera;

import com.camera.Size;
import com.velraria.DeviceHelper;

class HTCParameters extends CameraParameters {

	protected HTCParameters() {
		super();
	}

	@Override
	protected void initPictureSizes(Camera.Parameters parameters) {
		super.initPictureSizes(parameters);

		if (com.camera.Camera.isFront()) {
			switch (DeviceHelper.device_id) {
			case DeviceHelper.Device_HTC_EVO:
				for (final Size size : pictureCommonSizes) {
					if (size.width == 1280 && size.height == 960) {
						pictureCommonSizes.remove(size);
						// Breaking right after remove stops the for-each from stepping on past a
						// change to the list it is iterating.
						break;
					}
				}
				break;
			}
		}
	}

}

/*
 * Settings variant for one device family: when CameraManager enables size filtering, it removes
 * one picture size from the filtered list only.
 */
package com.camera.params;

import android.hardware.Camera;

import camera.device.DeviceHelper;

import com.camera.CameraManager;
import com.camera.Size;

class PictureSizeFilterSettings extends CameraSettings
{
	protected PictureSizeFilterSettings()
	{
		super();
	}

	// Drops the 1280x960 picture size on this device.
	@Override
	protected void loadPictureSizes(Camera.Parameters parameters)
	{
		super.loadPictureSizes(parameters);

		if (CameraManager.isSizeFilterEnabled() && DeviceHelper.deviceId == 0x05000040)
			for (Size sz : filteredPictureSizes)
				if (sz.width == 1280 && sz.height == 960)
				{
					// Breaking right after the removal avoids a ConcurrentModificationException
					// from the for-each iterator.
					filteredPictureSizes.remove(sz);
					break;
				}
	}
}

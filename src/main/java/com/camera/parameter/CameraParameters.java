/*
 * Reads the open camera's parameters once, in the constructor, and caches its picture sizes, flash
 * modes and focus modes in lists that subclasses can alter. CreateParameters is the way in, since
 * the constructor is protected. With no camera open, every list stays empty and getParameters
 * gives null. release empties everything, after which canZoom reports false.
 */
package com.camera.parameter;

import android.hardware.Camera;

import com.camera.Size;
import com.velraria.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of the camera com.camera.Camera holds, read once when made. Device families that
 * report wrong values get their own subclass (CreateParameters picks it).
 */
public class CameraParameters {
	protected ArrayList<Size> pictureCommonSizes = new ArrayList<Size>();
	protected ArrayList<String> flashModes = new ArrayList<String>();
	protected ArrayList<String> focusModes = new ArrayList<String>();

	private Camera.Parameters parameters;

	protected CameraParameters() {
		Camera camera = com.camera.Camera.getCamera();
		if (camera != null) {
			parameters = camera.getParameters();
			initPictureSizes(parameters);
			initStringModes(parameters, "flash-mode-values", flashModes);
			initStringModes(parameters, "focus-mode-values", focusModes);
		}
	}

	public static CameraParameters CreateParameters() {
		// Any device type not listed here gets the base class, with values as the camera reports
		// them.
		switch (DeviceHelper.deviceType()) {
		case DeviceHelper.Device_MeiZu:
			return new MeizuParameters();
		case DeviceHelper.Device_HTC:
			return new HTCParameters();
		case DeviceHelper.Device_Moto:
			return new MotoParameters();
		case DeviceHelper.Device_Samsung:
			return new SamsungParameters();
		default:
			return new CameraParameters();
		}
	}

	public Camera.Parameters getParameters() {
		return parameters;
	}

	public void release() {
		parameters = null;
		pictureCommonSizes.clear();
		flashModes.clear();
		focusModes.clear();
	}

	protected void initPictureSizes(Camera.Parameters parameters) {
		pictureCommonSizes.clear();
		for (Camera.Size s : parameters.getSupportedPictureSizes()) {
			Size size = new Size(s.width, s.height);
			// Size.equals compares width and height, so a size the platform lists twice is kept
			// once, in the order first seen.
			if (!pictureCommonSizes.contains(size)) pictureCommonSizes.add(size);
		}
	}

	/** Fills list with the comma-separated values of flag; an absent or "unsupported" value adds none. */
	protected void initStringModes(Camera.Parameters parameters, String flag, List<String> list) {
		String v = parameters.get(flag);
		if (v != null && !v.equals("unsupported")) {
			// For example, "auto,macro" adds two entries. Values are not trimmed, and a repeated
			// call appends to the list rather than replacing it.
			for (String s : v.split(",")) list.add(s);
		}
	}

	public boolean canZoom() {
		return parameters != null && ParametersHelper.isZoomSupported(parameters);
	}
}

/*
 * Caches the open camera's Camera.Parameters and exposes typed getters and setters over their raw
 * string keys. The constructor reads the parameters once and parses the supported sizes and mode
 * lists. create() picks a device-specific subclass whose overrides adjust that parsing or a
 * capability check. Every setter writes into the cached parameters and pushes them to the camera
 * through applyParameters, which replaces the cache with the camera's own values if the push
 * fails. After release() the cache is null, so getters fall back to defaults and setters do
 * nothing.
 */
package com.camera.params;

import android.graphics.Rect;
import android.hardware.Camera;

import app.util.Logger;

import camera.device.DeviceHelper;

import com.camera.Area;
import com.camera.CameraManager;
import com.camera.Size;

import java.util.ArrayList;
import java.util.List;

public class CameraSettings
{
	/**
	 * Deduplicated and sorted largest first; when parsing finds nothing, the camera's current size
	 * is added as the single entry.
	 */
	protected ArrayList<Size> supportedPreviewSizes = new ArrayList<Size>();
	protected ArrayList<Size> supportedPictureSizes = new ArrayList<Size>();

	/**
	 * Subsets kept by filterSizesByAspect; the public size getters return the unfiltered lists,
	 * not these.
	 */
	protected ArrayList<Size> filteredPreviewSizes = new ArrayList<Size>();
	protected ArrayList<Size> filteredPictureSizes = new ArrayList<Size>();

	protected ArrayList<String> flashModes = new ArrayList<String>();
	protected ArrayList<String> focusModes = new ArrayList<String>();
	protected ArrayList<Integer> zoomRatios = new ArrayList<Integer>();
	protected ArrayList<String> cameraModes = new ArrayList<String>();
	protected ArrayList<String> sceneModes = new ArrayList<String>();
	protected ArrayList<String> meterModes = new ArrayList<String>();

	/**
	 * Null when no camera was open at construction, or after release(); accessors check it and
	 * fall back to defaults.
	 */
	private Camera.Parameters parameters;

	protected CameraSettings()
	{
		Camera camera = CameraManager.getCamera();

		if (camera != null)
		{
			// Stored before the loads so that getPreviewSize and getPictureSize can serve as
			// fallbacks inside them.
			parameters = camera.getParameters();
			Logger.verbose("CameraParameters", parameters.flatten());

			// These calls reach subclass overrides even though they run inside the base
			// constructor, so the overrides must not rely on subclass fields, which are not yet
			// initialised.
			loadPreviewSizes(parameters);
			loadPictureSizes(parameters);

			loadStringValues(parameters, "focus-mode-values", focusModes);
			loadStringValues(parameters, "flash-mode-values", flashModes);
			loadStringValues(parameters, "camera-mode-values", cameraModes);
			loadStringValues(parameters, "scene-mode-values", sceneModes);
			loadStringValues(parameters, "meter-mode-values", meterModes);
			loadIntValues(parameters, "zoom-ratios", zoomRatios);
		}
	}

	// Picks the settings variant by the device family in the top byte of the device id.
	public static CameraSettings create()
	{
		CameraSettings settings;

		// Only the top byte selects the class; for example, an id of 0x05000040 masks to
		// 0x5000000.
		switch (DeviceHelper.deviceId & 0xFF000000)
		{
		case 0x1000000:
			settings = new NoZoomSettings();
			break;

		case DeviceHelper.DEVICE_FAMILY_SAMSUNG:
			settings = new FlashModeSettings();
			break;

		case 0x5000000:
			settings = new PictureSizeFilterSettings();
			break;

		case DeviceHelper.DEVICE_FAMILY_MOTO:
			settings = new NoZoomSettingsAlt();
			break;

		default:
			settings = new CameraSettings();
			break;
		}

		return settings;
	}

	protected void loadPictureSizes(Camera.Parameters parameters)
	{
		try
		{
			supportedPictureSizes.clear();
			String values = parameters.get("picture-size-values");
			Logger.verbose("CameraParameters", "picture Sizes = " + values);

			parseSizes(values, supportedPictureSizes);
			sortSizes(supportedPictureSizes);

			// An exception while parsing skips this fallback, but the filtered list below still
			// gets its own.
			if (supportedPictureSizes.size() == 0)
				supportedPictureSizes.add(getPictureSize());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Appends to filteredPictureSizes without clearing it, so a second call without release()
		// keeps the earlier entries.
		filterSizesByAspect(supportedPictureSizes, filteredPictureSizes);
		if (filteredPictureSizes.size() == 0)
			filteredPictureSizes.add(getPictureSize());
	}

	protected void loadPreviewSizes(Camera.Parameters parameters)
	{
		try
		{
			supportedPreviewSizes.clear();
			String values = parameters.get("preview-size-values");
			Logger.verbose("CameraParameters", "preview Sizes = " + values);

			parseSizes(values, supportedPreviewSizes);
			sortSizes(supportedPreviewSizes);

			if (supportedPreviewSizes.size() == 0)
				supportedPreviewSizes.add(getPreviewSize());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		filterSizesByAspect(supportedPreviewSizes, filteredPreviewSizes);
		if (filteredPreviewSizes.size() == 0)
			filteredPreviewSizes.add(getPreviewSize());
	}

	public String getFlashMode()
	{
		return getStringParameter("flash-mode", null);
	}

	public void setZoom(int z)
	{
		// When the camera exposes taking-picture-zoom, and its value is not 'unsupported', it is
		// used instead of the standard zoom key; getZoom and getMaxZoom make the same choice.
		if (isParameterSupported("taking-picture-zoom"))
			setIntParameter("taking-picture-zoom", z);
		else
			setIntParameter("zoom", z);

	}

	public int getMaxZoom()
	{
		if (isParameterSupported("taking-picture-zoom-max"))
			return getIntParameter("taking-picture-zoom-max", 1);

		// Falls back to 1 when the key is missing or not an integer, which isZoomSupported and
		// isSmoothZoomSupported treat as no zoom.
		return getIntParameter("max-zoom", 1);
	}

	public void setMeterMode(String mode)
	{
		if (meterModes.contains(mode))
			setStringParameter("meter-mode", mode);
	}

	public ArrayList<Size> getPictureSizes()
	{
		// Returns a copy, so callers can change it without touching the cached list.
		return new ArrayList<Size>(supportedPictureSizes);
	}

	public int getPreviewFormat()
	{
		if (parameters != null)
			return parameters.getPreviewFormat();
		else
			return 0;
	}

	public Size getPreviewSize()
	{
		if (parameters != null)
			try
			{
				// The raw string is parsed by Size first; the typed getter is used only when the
				// key is absent, and any exception gives 640x480.
				String str = parameters.get("preview-size");

				if (str != null)
					return new Size(str);
				else
				{
					Camera.Size sz = parameters.getPreviewSize();
					return new Size(sz.width, sz.height);
				}
			}
			catch (Exception e)
			{
			}

		return new Size(640, 480);
	}

	public ArrayList<Size> getPreviewSizes()
	{
		return new ArrayList<Size>(supportedPreviewSizes);
	}

	public int getZoom()
	{
		if (isParameterSupported("taking-picture-zoom"))
			return getIntParameter("taking-picture-zoom", 0);

		return getIntParameter("zoom", 0);
	}
	
	public void release()
	{
		parameters = null;

		supportedPreviewSizes.clear();
		supportedPictureSizes.clear();

		filteredPreviewSizes.clear();
		filteredPictureSizes.clear();

		focusModes.clear();
		flashModes.clear();
		zoomRatios.clear();
		cameraModes.clear();
		sceneModes.clear();
		meterModes.clear();
	}

	public void setOrientation(String o, int angle)
	{
		if (parameters != null)
		{
			// Both values go out in a single setParameters call.
			parameters.set("orientation", o);
			parameters.set("rotation", Integer.toString(angle));

			// The assignment keeps the cache in step with the camera: if the camera rejects the
			// change, the cache becomes the camera's actual parameters.
			parameters = applyParameters(parameters);
		}
	}

	public Size getPictureSize()
	{
		if (parameters != null)
			try
			{
				String str = getStringParameter("picture-size", null);

				if (str != null)
					return new Size(str);
				else
				{
					Camera.Size sz = parameters.getPictureSize();
					return new Size(sz.width, sz.height);
				}
			}
			catch (Exception e)
			{
			}

		return new Size(640, 480);
	}

	public void setFlashMode(String flashMode)
	{
		if (flashModes.contains(flashMode))
			setStringParameter("flash-mode", flashMode);
	}

	public void setFocusMode(String mode)
	{
		if (focusModes.contains(mode))
			setStringParameter("focus-mode", mode);
	}

	public void setPreviewFormat(int fmt)
	{
		if (parameters != null)
		{
			parameters.setPreviewFormat(fmt);
			parameters = applyParameters(parameters);
		}
	}

	/**
	 * A fixed or infinity focus mode can't be moved by autofocus.
	 */
	public boolean isFocusLocked()
	{
		String mode = getFocusMode();
		return Camera.Parameters.FOCUS_MODE_FIXED.equals(mode) || Camera.Parameters.FOCUS_MODE_INFINITY.equals(mode);
	}

	public int getExposureStep()
	{
		return getIntParameter("max-exposure-compensation", 1);
	}

	public String getFocusMode()
	{
		// A current mode missing from the parsed focus list is reported as null, so callers only
		// ever see listed values.
		String mode = getStringParameter("focus-mode", null);
		if (focusModes.contains(mode))
			return mode;
		else
			return null;
	}

	public void setPreviewSize(int width, int height)
	{
		if (parameters != null)
		{
			parameters.setPreviewSize(width, height);
			parameters = applyParameters(parameters);
		}
	}

	protected void loadIntValues(Camera.Parameters p, String key, List<Integer> values)
	{
		if (p != null)
		{
			String v = p.get(key);

			Logger.verbose("CameraParameters", key + " Modes = " + v);

			// Entries that are not numbers are skipped one by one; for example, '100,114,x' yields
			// [100, 114].
			if (v != null && !v.equals("unsupported"))
			{
				String[] items = v.split(",");
				for (String s : items)
					try
					{
						Integer intValue = Integer.parseInt(s);
						values.add(intValue);
					}
					catch (NumberFormatException e)
					{
					}
			}
		}
	}

	public boolean isParameterSupported(String param)
	{
		if (parameters != null)
		{
			String v = parameters.get(param);

			// An absent key and the literal 'unsupported' both count as unsupported.
			if (v != null)
				return !v.equals("unsupported");
		}

		return false;
	}

	protected void loadStringValues(Camera.Parameters p, String key, List<String> values)
	{
		if (p != null)
		{
			String v = p.get(key);
		
			Logger.verbose("CameraParameters", key + " Modes = " + v);
		
			if (v != null && !v.equals("unsupported"))
			{
				// Entries are added as split, with no trimming and no duplicate check.
				String[] items = v.split(",");
				for (String s : items)
					values.add(s);
		
				// On this device the auto, off and on flash modes are always offered.
				if (key == "flash-mode-values" && DeviceHelper.deviceId == 0x02009900)
				{
					if (!values.contains("auto")) values.add("auto");
					if (!values.contains("off")) values.add("off");
					if (!values.contains("on")) values.add("on");
				}
			}
		}
	}

	// Applies the parameters to the camera; if that fails, returns the camera's current parameters.
	protected Camera.Parameters applyParameters(Camera.Parameters params)
	{
		Camera camera = CameraManager.getCamera();

		// With no camera open, params is returned unchanged, so the cache keeps the edit even
		// though no camera received it.
		if (camera != null)
			try
			{
				camera.setParameters(params);
			}
			catch (Exception e)
			{
				Logger.error("CameraParameters", "setParameters " + e.getMessage());

				try
				{
					// Re-reading drops the rejected edit from the cache; if this read also fails,
					// the edited params are returned.
					params = camera.getParameters();
				}
				catch (Exception ex)
				{
				}
			}

		return params;
	}

	public boolean isSmoothZoomSupported()
	{
		// Needs both the 'true' flag and a maximum zoom above 1, so a camera reporting smooth zoom
		// with a maximum of 1 counts as unsupported.
		boolean supported = "true".equals(getStringParameter("smooth-zoom-supported", null));
		if (supported)
			supported = getMaxZoom() > 1;

		return supported;
	}

	public void addFlashModesTo(ArrayList<String> modes)
	{
		// Appends in the fixed order torch, auto, on, off to the caller's list, without clearing
		// it or checking for duplicates.
		if (flashModes.contains("torch"))
			modes.add("torch");

		if (flashModes.contains("auto"))
			modes.add("auto");

		if (flashModes.contains("on"))
			modes.add("on");

		if (flashModes.contains("off"))
			modes.add("off");

	}

	public boolean isZoomSupported()
	{
		boolean supported = "true".equals(getStringParameter("zoom-supported", null));
		if (supported)
			supported = getMaxZoom() > 1;

		return supported;
	}

	public boolean isFocusModeSupported(String mode)
	{
		return focusModes.contains(mode);
	}

	public boolean isFlashModeSupported(String mode)
	{
		return flashModes.contains(mode);
	}

	public void setMeteringAreas(Area area)
	{
		setAreasParameter("metering-areas", area);
	}

	public void setFocusAreas(Area area)
	{
		setAreasParameter("focus-areas", area);
	}

	public void setJpegQuality(int quality)
	{
		setIntParameter("jpeg-quality", quality);
	}

	public void setPictureFormat(int fmt)
	{
		if (parameters != null)
		{
			parameters.setPictureFormat(fmt);
			parameters = applyParameters(parameters);
		}
	}

	public void setPictureSize(int width, int height)
	{
		if (parameters != null)
		{
			parameters.setPictureSize(width, height);
			parameters = applyParameters(parameters);
		}
	}

	// Keeps 4:3, 16:9 and round-hundred sizes; falls back to sizes that are multiples of 16.
	private void filterSizesByAspect(ArrayList<Size> sizes, ArrayList<Size> filtered)
	{
		Size sz;

		for (int i = 0; i < sizes.size(); i++)
		{
			sz = sizes.get(i);
			// For example, 640x480 passes as 4:3 (1920 = 1920) and 1280x720 as 16:9 (11520 =
			// 11520), while 176x144 fails all three tests.
			if (sz.width * 3 == sz.height * 4 || sz.width * 9 == sz.height * 16
					|| (sz.width % 100 == 0 && sz.height % 100 == 0))
				filtered.add(sz);
		}

		// Reached only when nothing passed the first test; 176x144 is then kept, because both
		// sides divide by 16. Input order is preserved, so the result stays sorted.
		if (filtered.size() == 0)
			for (int i = 0; i < sizes.size(); i++)
			{
				sz = sizes.get(i);
				if (sz.width % 16 == 0 && sz.height % 16 == 0)
					filtered.add(sz);
			}
	}

	// Insertion sort, largest width first, then largest height.
	protected void sortSizes(ArrayList<Size> sizes)
	{
		for (int i = 1; i < sizes.size(); i++)
		{
			Size sizeObj = sizes.get(i);

			int j = i - 1;
			Size sizeAtIndex;

			// Shifts the new size left by adjacent swaps while it is larger. For example,
			// [640x480, 1280x720, 1280x960] becomes [1280x720, 640x480, 1280x960], then [1280x960,
			// 1280x720, 640x480].
			for (; j >= 0 && (sizeObj.width > (sizeAtIndex = sizes.get(j)).width
					|| (sizeObj.width == sizeAtIndex.width && sizeObj.height > sizeAtIndex.height)); j--)
			{
				sizes.set(j + 1, sizeAtIndex);
				sizes.set(j, sizeObj);
			}
		}
	}

	public void setStringParameter(String name, String value)
	{
		if (parameters != null)
		{
			parameters.set(name, value);
			parameters = applyParameters(parameters);
		}
	}

	protected void parseSizes(String str, ArrayList<Size> sizes)
	{
		// Null or empty input adds nothing; otherwise each comma-separated piece becomes a Size,
		// and pieces with a non-positive side, or already in the list per contains, are skipped.
		if (str != null && str.length() > 0)
		{
			Size sz;
			int index = 0, end;

			do
			{
				end = str.indexOf(",", index);

				if (end == -1)
					end = str.length();

				sz = new Size(str.substring(index, end));

				if (sz.width > 0 && sz.height > 0 && !sizes.contains(sz))
					sizes.add(sz);

				// Steps past the comma; the loop stops after the piece that reaches the end of the
				// string.
				index = end + 1;
			} while (end != str.length());
		}
	}

	public void setIntParameter(String name, int value)
	{
		if (parameters != null)
		{
			parameters.set(name, value);
			parameters = applyParameters(parameters);
		}
	}

	public String getStringParameter(String param, String defValue)
	{
		// While parameters exist, a missing key returns null, not defValue; defValue only covers
		// the released or camera-less state.
		if (parameters != null)
			return parameters.get(param);

		return defValue;
	}

	public int getIntParameter(String param, int defValue)
	{
		if (parameters != null)
		{
			String v = parameters.get(param);

			if (v != null)
				try
				{
					// defValue is replaced only by a successful parse; a non-integer value keeps
					// the default.
					defValue = Integer.parseInt(v);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		}

		return defValue;
	}

	private void setAreasParameter(String areas, Area area)
	{
		// A null area writes an all-zero tuple; otherwise the value is
		// '(left,top,right,bottom,weight)', built from the area's rect and weight.
		if (area == null)
			setStringParameter(areas, "(0,0,0,0,0)");
		else
		{
			Rect r = area.rect;
			String v = "(" + r.left + "," + r.top + "," + r.right + "," + r.bottom + ","
					+ area.weight + ")";

			Logger.verbose("CameraParameters", areas + " : " + v);

			setStringParameter(areas, v);
		}
	}

	// True if at least one preview size and two picture sizes match the aspect ratio within 0.1.
	public boolean isAspectRatioSupported(int width, int height)
	{
		// Uses the long side over the short side, so 1920x1080 and 1080x1920 both give about
		// 1.778. Against the unfiltered lists, a 1280x720 size (1.778) matches, while 800x480
		// (1.667, off by 0.111) does not.
		double aspect = Math.max(width, height) / (double)Math.min(width, height);
		int total = 0;

		for (Size sz : supportedPreviewSizes)
			if (Math.abs((double)sz.width / sz.height - aspect) <= 0.1)
				total++;

		if (total < 1)
			return false;

		total = 0;

		for (Size sz : supportedPictureSizes)
			if (Math.abs((double)sz.width / sz.height - aspect) <= 0.1)
				total++;

		if (total < 2)
			return false;

		return true;
	}
}

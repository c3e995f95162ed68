/*
 * Mutable holder for a camera's facing and orientation, filled by CameraCompat.getCameraInfo.
 */
package com.camera;

public final class CameraFacingInfo
{
	public int orientation, facing;
	
	public CameraFacingInfo()
	{
		facing = 0;
		orientation = 0;
	}
	
	public CameraFacingInfo(CameraFacingInfo info)
	{
		facing = info.facing;
		orientation = info.orientation;
	}
}

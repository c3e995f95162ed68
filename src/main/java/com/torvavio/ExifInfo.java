/*
 * Holds EXIF tag values as named constants. The numeric codes cover exposure mode, rendering,
 * white balance, sensing method, orientation, metering mode, light source, flash, scene capture
 * type and color space. The text codes cover version tags and file source. Nothing in this class
 * reads them, and they carry no behavior of their own.
 */
package com.torvavio;

public class ExifInfo {
	public static final short  EXPOSURE_MODE_AUTO         = 0,
			EXPOSURE_MODE_HAND         = 1,
			EXPOSURE_MODE_AUTO_BRACKET = 2;

	public static final short  CUSTOM_RENDERED_STANDARD   = 0,
			CUSTOM_RENDERED_CUSTOM     = 1;

	/**
	 * These are kept as text, so compare them with equals rather than parsing.
	 */
	public static final String FLASHPIX_VERSION           = "30,31,30,30-V1.0",
			EXIF_VERSION_2_0            = "30,32,30,30-V2.0",
			EXIF_VERSION_2_1            = "30,32,31,30-V2.1",
			EXIF_VERSION_2_2            = "30,32,32,30-V2.2",
			EXIF_VERSION_2_21           = "30,32,32,31-V2.21";

	public static final short  WHITE_BALANCE_AUTO         = 0,
			WHITE_BALANCE_Hand         = 1;

	/**
	 * The codes skip 6, so a value cannot serve directly as an index into a dense table.
	 */
	public static final short  SENSING_METHOD_UNKNOW              = 1,
			SENSING_METHOD_ONE_CHIP            = 2,
			SENSING_METHOD_TWO_CHIP            = 3,
			SENSING_METHOD_THREE_CHIP          = 4,
			SENSING_METHOD_COLOR_SEQUENTIAL    = 5,
			SENSING_METHOD_TRILINEAR_SENSOR    = 7,
			SENSING_METHOD_COLOR_LINEAR        = 8;

	/**
	 * These are the same numbers as ExifHelper's ORIENTATION_* ints: 1 NORMAL, 2 FLIP_HORIZONTAL,
	 * 3 ROTATE_180, 4 FLIP_VERTICAL, 5 TRANSPOSE, 6 ROTATE_90, 7 TRANSVERSE, 8 ROTATE_270. A short
	 * compares directly with the int returned by getAttributeInt.
	 */
	public static final short  ORIENTATION_TOP_LEFT               = 1,
			ORIENTATION_TOP_RIGHT              = 2,
			ORIENTATION_BOTTOM_RIGHT           = 3,
			ORIENTATION_BOTTOM_LEFT            = 4,
			ORIENTATION_LEFT_TOP               = 5,
			ORIENTATION_RIGHT_TOP              = 6,
			ORIENTATION_RIGHT_BOTTOM           = 7,
			ORIENTATION_LEFT_BOTTOM            = 8;

	public static final short  METERINGMODE_UNKNOW                = 0,
			METERINGMODE_AVERAGE               = 1,
			METERINGMODE_MIDDLE                = 2,
			METERINGMODE_POINT                 = 3,
			METERINGMODE_AREA                  = 4,
			METERINGMODE_ASSESS                = 5,
			METERINGMODE_PART                  = 6,
			METERINGMODE_OTHER                 = 255;

	/**
	 * The codes jump from 4 to 9 and from 15 to 17, with 255 for other, so check them by exact
	 * value rather than by range.
	 */
	public static final short  LIGHT_SOURCE_UNKNOW               = 0,
			LIGHT_SOURCE_SUNLIGHT                             = 1,
			LIGHT_SOURCE_FLUORESCENT                      = 2,
			LIGHT_SOURCE_TUNGSTEN                         = 3,
			LIGHT_SOURCE_FLASHLIGHT                           = 4,
			LIGHT_SOURCE_OVERCAST                         = 9,
			LIGHT_SOURCE_CLOUDY                           = 10,
			LIGHT_SOURCE_SHADOW                           = 11,
			LIGHT_SOURCE_DAYLIGHT                         = 12,
	LIGHT_SOURCE_FLUORESCENT_SUNWHITE             = 13,
			LIGHT_SOURCE_FLUORESCENT_COLD                 = 14,
			LIGHT_SOURCE_FLUORESCENT_WHITE                = 15,
			LIGHT_SOURCE_STANDARD_A                       = 17,
	LIGHT_SOURCE_STANDARD_B                       = 18,
			LIGHT_SOURCE_STANDARD_C                       = 19,
			LIGHT_SOURCE_D55                              = 20,
	LIGHT_SOURCE_D65                              = 21,
			LIGHT_SOURCE_D75                              = 22,
			LIGHT_SOURCE_D50                              = 23,
			LIGHT_SOURCE_TUNGSTEN_STUDIO                  = 24,
	LIGHT_SOURCE_OTHER                            = 255;

	/**
	 * ExifHelper.getFlash returns this tag as text, so parse it to a number before comparing it
	 * with these shorts.
	 */
	public static final short

	FLASH_CLOSE                       = 0,
			FLASH_OPEN                        = 1,
			FLASH_OPEN_AUTO                   = 25,
			FLASH_OPEN_FORCE                  = 9,
			FLASH_OPEN_RED                    = 65;

	public static final short
	SCENE_CAPTURE_TYPE_STANDARD              = 0,
	SCENE_CAPTURE_TYPE_SCENERY               = 1,
	SCENE_CAPTURE_TYPE_PORTRAIT              = 2,

	SCENE_CAPTURE_TYPE_NOCTURNE              = 3;

	public static final short  COLOR_SPACE_SRGB                 = 1,
			COLOR_SPACE_UNKNOW               = 2;
	/**
	 * File source codes are two-character text, "03" rather than 3, so compare them as strings.
	 */
	public static final String FILE_SOURCE_OTHER      = "00",
			FILE_SOURCE_SLIDE      = "01",
			FILE_SOURCE_REFLECTOR  = "02",
			FILE_SOURCE_DIGIT      = "03";
}

/*
 * Reads and writes EXIF tags of an image file through android.media.ExifInterface, which is
 * reached only by reflection. A static initializer resolves that class and its getAttribute,
 * setAttribute and saveAttributes methods once, into static fields that all instances share. Each
 * instance wraps one ExifInterface object made for one file name. Setters only stage values, and
 * nothing reaches the file until saveAttributes runs: addCommon and setOrientation call it
 * themselves, but addGPS and the plain setters do not. Reflective exceptions are printed and
 * turned into a no-op or a default value.
 */
package com.torvavio;

import android.annotation.SuppressLint;
import android.os.Build;

import com.rensabex.EditEngine;
import com.melrolin.ReflectHelper;
import com.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifHelper {
	public static final String
			TAG_DATETIME               = "DateTime",
			TAG_DATETIME_ORIGINAL      = "DateTimeOriginal",

			TAG_ORIENTATION            = "Orientation",
			TAG_FLASH                  = "Flash",
			TAG_WHITE_BALANCE          = "WhiteBalance",
			TAG_SOFTWARE               = "Software",
			TAG_MAKE                   = "Make",
			TAG_MODEL                  = "Model",
			TAG_IMAGE_WIDTH            = "ImageWidth",
			TAG_IMAGE_LENGTH           = "ImageLength",
			TAG_IMAGE_DESCRIPTION      = "ImageDescription",
			TAG_FOCAL_LENGTH           = "FocalLength",
			TAG_COPYRIGHT              = "Copyright",

			TAG_GPS_LATITUDE_REF       = "GPSLatitudeRef",
			TAG_GPS_LONGITUDE_REF      = "GPSLongitudeRef",
			TAG_GPS_LATITUDE           = "GPSLatitude",
			TAG_GPS_LONGITUDE          = "GPSLongitude",
			TAG_GPS_PROCESSING_METHOD  = "GPSProcessingMethod",
			TAG_GPS_TIMESTAMP          = "GPSTimeStamp",
			TAG_GPS_DATESTAMP          = "GPSDateStamp";

	/**
	 * Orientation tag values; getOrientationValue turns 3, 5, 6, 7 and 8 into a rotation in
	 * degrees and leaves the others at 0.
	 */
	public static final int  ORIENTATION_UNDEFINED       = 0,
			ORIENTATION_NORMAL          = 1,
			ORIENTATION_FLIP_HORIZONTAL = 2,
			ORIENTATION_ROTATE_180      = 3,
			ORIENTATION_FLIP_VERTICAL   = 4;

	public static final int  ORIENTATION_ROTATE_90       = 6,
											 ORIENTATION_ROTATE_270      = 8;

	public static final int  ORIENTATION_TRANSVERSE      = 7,
			ORIENTATION_TRANSPOSE       = 5;

	/**
	 * Shared by every instance; a null handle makes the matching public method do nothing or
	 * return its default.
	 */
	private static Method  getAttribute  = null,
			setAttribute  = null,
			saveAttributes= null;

	private static Class<?> exifClass     = null;
	private        Object   exifInterface = null;

	static {
		initMethods();
	}

	// Resolves android.media.ExifInterface and its accessors through reflection.
	private static void initMethods() {
		// Below this SDK level nothing is resolved, so all three handles stay null and every
		// accessor falls back.
		if (Build.VERSION.SDK_INT > 4) {
			exifClass = getClass("android.media.ExifInterface");
			if (exifClass != null) {
				try {
					getAttribute = ReflectHelper.getMethod(exifClass,
							"getAttribute", new Class<?>[] { String.class });
					setAttribute = ReflectHelper.getMethod(exifClass,
							"setAttribute", new Class<?>[] { String.class, String.class });
					saveAttributes = ReflectHelper.getMethod(exifClass,
							"saveAttributes", null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private ExifHelper(String filename) {
		if (exifClass != null) {
			exifInterface = newInstance(filename);
		}
	}

	public static ExifHelper createInstance(String filename) {
		return new ExifHelper(filename);
	}

	@SuppressLint("SimpleDateFormat")
	private void addDatetime() {
		Date now  = new Date();
		now.setTime(System.currentTimeMillis());
		// The date part uses colons, as the EXIF DateTime format does; the formatter uses the
		// default time zone, so the stamp is in local time.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		setAttribute(TAG_DATETIME, fmt.format(now));
	}

	// Writes degrees, minutes and seconds (in thousandths) as EXIF rationals; the hemisphere goes into the ref tags.
	public void addGPS(double longitude, double latitude) {
		// Double.MAX_VALUE in either argument means there is no position, and nothing is written.
		if (longitude != Double.MAX_VALUE && latitude != Double.MAX_VALUE) {
			double absLatitude = Math.abs(latitude);
			double absLongitude = Math.abs(longitude);
			int lldegree = (int) Math.floor(absLatitude);
			int llnumber = (int) Math.floor((absLatitude - lldegree) * 60);
			// This is the remainder after degrees and whole minutes, scaled by 3600 seconds and
			// 1000 for thousandths. Example: latitude 39.9042 gives 39 degrees and
			// floor(0.9042*60)=54 minutes, then (39.9042-39.9)*3600000 = 15120, written as
			// "39/1,54/1,15120/1000", which is 15.12 seconds.
			double ddnumber = (absLatitude - (lldegree + (double) llnumber / 60)) * 3600000;
			int lldegreelong = (int) Math.floor(absLongitude);
			int llnumberlong = (int) Math.floor((absLongitude - lldegreelong) * 60);
			double ddnumberlong = (absLongitude - (lldegreelong + (double) llnumberlong / 60)) * 3600000;

			setAttribute(TAG_GPS_LATITUDE, lldegree + "/1," + llnumber + "/1," + Math.round(ddnumber) + "/1000");
			setAttribute(TAG_GPS_LONGITUDE, lldegreelong + "/1," + llnumberlong + "/1," + Math.round(ddnumberlong) + "/1000");
			// Zero is not positive, so a coordinate of exactly 0 gets S or W; -33.5 is written as
			// 33 degrees 30 minutes with S.
			if (latitude > 0) {
				setAttribute(TAG_GPS_LATITUDE_REF, "N");
			} else {
				setAttribute(TAG_GPS_LATITUDE_REF, "S");
			}
			if (longitude > 0) {
				setAttribute(TAG_GPS_LONGITUDE_REF, "E");
			} else {
				setAttribute(TAG_GPS_LONGITUDE_REF, "W");
			}
		}
	}

	public void addCommon() {
		setAttribute(TAG_MODEL, Build.MODEL);
		setAttribute(TAG_SOFTWARE, Utils.getSoftwareInfo());

		setAttribute(TAG_COPYRIGHT, "Example Software");
		addDatetime();

		// Writes the four tags above to the file, together with anything staged earlier, such as
		// the GPS values from addGPS.
		saveAttributes();
	}

	public void setAttribute(String name, String value) {
		if (setAttribute != null) {
			invoke(setAttribute, exifInterface, new Object[] { name, value });
		}
	}

	/**
	 * The reflected setter takes only strings, so the number is sent as decimal text; 6 becomes
	 * "6".
	 */
	public void setAttribute(String name, int value) {
		if (setAttribute != null) {
			invoke(setAttribute, exifInterface, new Object[] { name, String.format("%d", value) });
		}
	}

	public String getAttribute(String name, String defaultvalue) {
		if (getAttribute != null) {
			Object o = invoke(getAttribute, exifInterface, new Object[] { name });
			if (o != null && o instanceof String) {
				return (String)o;
			}
		}
		return defaultvalue;
	}

	public int getAttributeInt(String name, int defaultvalue) {
		if (getAttribute != null) {
			Object o = invoke(getAttribute, exifInterface, new Object[] { name });
			if (o != null && o instanceof String) {
				try {
					// Only plain integer text parses: "6" gives 6, while a rational such as "72/1"
					// or an empty string throws and keeps the default.
					defaultvalue = Integer.valueOf((String)o);
				} catch (NumberFormatException nfe) {
					// not a number: keep the default
				}
			}
		}
		return defaultvalue;
	}

	public void saveAttributes() {
		if (saveAttributes != null) {
			invoke(saveAttributes, exifInterface, null);
		}
	}

	/**
	 * Every reflective call goes through here. Any Exception is printed and replaced by null, so
	 * callers cannot tell a failure from a null result.
	 */
	private static Object invoke(Method method, Object obj, Object[] args) {
		Object result = null;
		try {
			result = ReflectHelper.invoke(method, obj, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static Class<?> getClass(String name) {
		Class<?> c = null;
		try {
			c = Class.forName(name);
		} catch (ClassNotFoundException cnf) {
			cnf.printStackTrace();
		}
		return c;
	}

	private static Object newInstance(String filename) {
		Object obj = null;
		if (exifClass != null) {
			try {
				// filename.getClass() is String.class, which selects the ExifInterface(String)
				// constructor. A null filename throws NullPointerException here, and the catch
				// turns that into a null object.
				Constructor<?> ctor = exifClass.getConstructor(new Class<?>[] { filename.getClass() });
				obj = ctor.newInstance(new Object[]{filename});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	public static String getFlash(String filename) {
		String value = null;
		ExifHelper exif = ExifHelper.createInstance(filename);
		if (exif != null) {
			// Returns the raw Flash tag text, or "AE-Bracket" when the tag is absent or cannot be
			// read, so the result is never null.
			value = exif.getAttribute(TAG_FLASH, "AE-Bracket");
		}
		return value;
	}

	public static int getOrientation(String filename){
		int orientation = 0;
		// Only a file for which EditEngine.nativeGetType returns 1 is read; any other result gives
		// 0.
		int type = EditEngine.nativeGetType(filename);
		if (type == 1) {
			ExifHelper exif = ExifHelper.createInstance(filename);
			if (exif != null) {
				orientation = exif.getAttributeInt(TAG_ORIENTATION, 0);
			}
		}

		return orientation;
	}

	public static int getOrientationValue(String filename) {
		int number = 0;
		int type = EditEngine.nativeGetType(filename);
		if (type == 1) {
			int orientation = 0;
			ExifHelper exif = ExifHelper.createInstance(filename);
			if (exif != null) {
				orientation = exif.getAttributeInt(TAG_ORIENTATION, 0);
			}
			// Example: tag 6 gives 90, 3 gives 180 and 8 gives 270, while 5 and 7 both give 90; 0,
			// 1, 2, 4 and unknown values stay 0.
			switch (orientation) {
				case ORIENTATION_ROTATE_180:
					number = 180;
					break;
				case ORIENTATION_ROTATE_90:
					number = 90;
					break;
				case ORIENTATION_ROTATE_270:
					number = 270;
					break;
				case ORIENTATION_TRANSPOSE:
					number = 90;
					break;
				case ORIENTATION_TRANSVERSE:
					number = 90;
					break;
			}
		}
		return number;
	}

	public static void setOrientation(String filename, int orientation) {
		// Only values 2 to 8 are written; 0, 1 and anything from 9 up return without opening the
		// file.
		if (orientation <= ORIENTATION_NORMAL || orientation >= 9) {
			return ;
		}
		int type = EditEngine.nativeGetType(filename);
		if (type == 1) {
			ExifHelper exif = ExifHelper.createInstance(filename);
			if (exif != null) {
				exif.setAttribute(TAG_ORIENTATION, orientation);
				// Saved at once, unlike the instance setters, so this call alone updates the file.
				exif.saveAttributes();
			}
		}
	}
}

/*
 * Reads and writes the EXIF tags of an image file through android.media.ExifInterface, reached
 * only by reflection. The static initializer looks up the class and its getAttribute, setAttribute
 * and saveAttributes methods once, and each instance wraps one ExifInterface object for one path.
 * Setters only stage values; nothing reaches the file until save calls saveAttributes. Reflection
 * failures are printed and become no-ops, or return the caller's default value.
 */
package app.exif;

import android.annotation.SuppressLint;
import android.os.Build;

import app.util.ApplicationUtils;

import app.reflect.Reflect;

import com.rensabex.EditEngine;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExifHelper {
    private static Class<?> exifClass;
    private static Method getAttributeMethod;
    private static Method setAttributeMethod;
    private static Method saveAttributesMethod;
    /**
     * Stays null when the class could not be loaded or its constructor failed.
     */
    private Object exifObject;

    static {
        initReflection();
    }

    private ExifHelper(String path) {
        if (exifClass != null) {
            exifObject = newExifInstance(path);
        }
    }

    public static ExifHelper create(String path) {
        return new ExifHelper(path);
    }

    @SuppressLint("SimpleDateFormat")
    private void writeDateTime() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        setAttribute("DateTime", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date));
    }

    private static void initReflection() {
        // On API level 4 or lower, every reflected member stays null, so all instance calls do
        // nothing or return defaults.
        if (Build.VERSION.SDK_INT > 4) {
            exifClass = loadClass("android.media.ExifInterface");
            if (exifClass != null) {
                try {
                    getAttributeMethod = Reflect.getMethod(exifClass, "getAttribute", new Class[]{String.class});
                    setAttributeMethod = Reflect.getMethod(exifClass, "setAttribute", new Class[]{String.class, String.class});
                    saveAttributesMethod = Reflect.getMethod(exifClass, "saveAttributes", null);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            return;
        }
    }

    private static Object newExifInstance(String path) {
        if (exifClass != null) {
            try {
                // The constructor is looked up by the runtime class of path, which is String.
                return exifClass.getConstructor(new Class[]{path.getClass()}).newInstance(new Object[]{path});
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public void setAttribute(String key, String value) {
        if (setAttributeMethod != null) {
            invokeSafely(setAttributeMethod, exifObject, new Object[]{key, value});
        }
    }

    /**
     * Double.MAX_VALUE in either coordinate means no position, and nothing is written. Latitude
     * -33.8568 becomes 33 degrees, floor(60 * 0.8568) = 51 minutes and round(0.0068 * 3600000) =
     * 24480/1000 seconds, with the ref "S".
     */
    public void setGpsLocation(double longitude, double latitude) {
        if ((longitude != Double.MAX_VALUE) && (latitude != Double.MAX_VALUE)) {
            // EXIF stores unsigned degrees; the sign goes into the Ref tags
            double absLatitude = Math.abs(latitude);
            double absLongitude = Math.abs(longitude);
            int latDegrees = (int) Math.floor(absLatitude);
            int latMinutes = (int) Math.floor(60.0d * (absLatitude - latDegrees));
            int lonDegrees = (int) Math.floor(absLongitude);
            int lonMinutes = (int) Math.floor(60.0d * (absLongitude - lonDegrees));
            // Seconds are written as a rational in thousandths, so they keep three decimal places.
            setAttribute("GPSLatitude", latDegrees + "/1," + latMinutes + "/1," + Math.round((absLatitude - (latDegrees + (latMinutes / 60.0d))) * 3600000.0d) + "/1000");
            setAttribute("GPSLongitude", lonDegrees + "/1," + lonMinutes + "/1," + Math.round((absLongitude - (lonDegrees + (lonMinutes / 60.0d))) * 3600000.0d) + "/1000");
            // A latitude of exactly 0 is tagged "S", and a longitude of exactly 0 is tagged "W".
            if (latitude > 0.0d) {
                setAttribute("GPSLatitudeRef", "N");
            } else {
                setAttribute("GPSLatitudeRef", "S");
            }
            if (longitude > 0.0d) {
                setAttribute("GPSLongitudeRef", "E");
            } else {
                setAttribute("GPSLongitudeRef", "W");
            }
        }
    }

    public void setAttribute(String type, int value) {
        if (setAttributeMethod != null) {
            // The int is turned into decimal text because setAttribute on ExifInterface takes only
            // strings.
            invokeSafely(setAttributeMethod, exifObject, new Object[]{type, String.format("%d", new Object[]{Integer.valueOf(value)})});
        }
    }

    /**
     * The tag is read only when EditEngine.nativeGetType reports 1 for the path; otherwise the
     * result is 0.
     */
    public static int getOrientation(String path) {
        int orientation = 0;
        if (EditEngine.nativeGetType(path) == 1) {
            ExifHelper ene = create(path);
            if (ene != null) {
                orientation = ene.getAttributeInt("Orientation", 0);
            }
        }
        return orientation;
    }

    public void save() {
        if (saveAttributesMethod != null) {
            invokeSafely(saveAttributesMethod, exifObject, null);
        }
    }

    private static Class<?> loadClass(String className) {
        Class classObject = null;
        try {
            classObject = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return classObject;
    }

    public static void setOrientation(String path, int orientation) {
        // Only values 2 to 8 are written, so 1 and anything out of range leave the file untouched.
        if ((orientation > 1) && (orientation < 9) && (EditEngine.nativeGetType(path) == 1)) {
            ExifHelper ene = create(path);
            if (ene != null) {
                ene.setAttribute("Orientation", orientation);
                ene.save();
            }
        }
    }

    public static int getRotationDegrees(String path) {
        int degrees = 0;
        int orientation = 0;
        if (EditEngine.nativeGetType(path) == 1) {
            ExifHelper ene = create(path);
            if (ene != null) {
                orientation = ene.getAttributeInt("Orientation", 0);
            }
        }
        // 3 maps to 180, 5, 6 and 7 map to 90, and 8 maps to 270; 1, 2, 4 and anything else give
        // 0.
        switch (orientation) {
            case 5:
            case 6:
            case 7:
                degrees = 90;
                break;
            case 3:
                degrees = 180;
                break;
            case 8:
                degrees = 270;
                break;
        }
        return degrees;
    }

    public void writeBasicInfo() {
        setAttribute("Model", Build.MODEL);
        setAttribute("Software", ApplicationUtils.getAppLabelAndVersion());
        setAttribute("Copyright", "Example Studio");
        writeDateTime();
        save();
    }

    public String getAttribute(String key, String defaultValue) {
        if (getAttributeMethod != null) {
            Object value = invokeSafely(getAttributeMethod, exifObject, new Object[]{key});
            // A missing tag, a failed call or a value that is not a String gives the default.
            if ((value != null) && (value instanceof String)) {
                return (String) value;
            }
        }
        return defaultValue;
    }

    public int getAttributeInt(String key, int defaultValue) {
        if (getAttributeMethod != null) {
            Object valueObject = invokeSafely(getAttributeMethod, exifObject, new Object[]{key});
            if ((valueObject != null) && (valueObject instanceof String)) {
                try {
                    // Text that is not a plain decimal integer, such as "6.0", throws and falls
                    // back to the default.
                    return Integer.valueOf((String) valueObject);
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Any exception from the reflective call is printed and turned into null, which the getters
     * treat as a missing value.
     */
    private static Object invokeSafely(Method method, Object target, Object[] args) {
        try {
            return Reflect.invoke(method, target, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Identifies the running handset from android.os.Build values and stores it as a packed integer
 * id: the top byte names the maker family and the lower bytes name a model. A static initializer
 * runs the detection when the class is first loaded, so deviceId is already set before any caller
 * reads it. getDeviceFamily masks that id down to its family byte. The telephony phone type is
 * filled separately, only when detectDeviceType is called with a Context. Other code, such as the
 * preview sizing in DeviceStrategy, compares deviceId against specific values.
 */
package camera.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class DeviceHelper {
	
	/**
	 * Holds GSM until detectDeviceType runs; it is a mutable static, so the most recent call
	 * overwrites it.
	 */
	public static int phoneType = 	TelephonyManager.PHONE_TYPE_GSM;
	
	// 系列机型识别
	// 摩托罗拉
	public static final int DEVICE_FAMILY_MOTO = 0x07000000;
	public static final int DEVICE_ID_MOTO_MILESTONE = 0x07000001;
	public static final int DEVICE_ID_MOTO_MILESTONE2 = 0x07000002;
	public static final int DEVICE_ID_MOTO_MILESTONE3 = 0x07000003;
	public static final int DEVICE_ID_MOTO_MILESTONE4 = 0x07000004;
	
	// 三星
	public static final int DEVICE_FAMILY_SAMSUNG 		= 0x02000000;
    
    // K-Touch
    public static final int DEVICE_ID_KTOUCH_T580	= 0x0B000001;
    
	/**
	 * Zero means no rule matched; an unrecognised handset keeps 0, and getDeviceFamily then also
	 * returns 0.
	 */
	public static int deviceId = 0;
	
	public static final String TAG = "DeviceHelper";
	static {
		// Runs once per class load; the id is logged in hex so its family byte is easy to read.
		detectDeviceId();
		Log.i(TAG, String.format("Device ID = %x", deviceId));
	}
	
	/**
	 * get device family id
	 */
	public static int getDeviceFamily() {
		// Keeps only the top byte, e.g. 0x02009300 becomes 0x02000000, which equals
		// DEVICE_FAMILY_SAMSUNG.
		return (deviceId & 0xFF000000);
	}

	private static int detectDeviceId() {
		// Detection only runs while deviceId is still 0, so a handset that already has an id is
		// not scanned again.
		if (deviceId == 0) {
			Log.v(TAG, "Device: " + Build.DEVICE);
			Log.v(TAG, "Boand: " + Build.BOARD);
			Log.v(TAG, "Brand: " + Build.BRAND);
			Log.v(TAG, "CPU_abi: " + Build.CPU_ABI);
			Log.v(TAG, "Display: " + Build.DISPLAY);
			Log.v(TAG, "Host: " + Build.HOST);
			Log.v(TAG, "ID: " + Build.ID);
			Log.v(TAG, "Model: " + Build.MODEL);
			Log.v(TAG, "Product: " + Build.PRODUCT);
			Log.v(TAG, "Tags: " + Build.TAGS);
			Log.v(TAG, "Fingerprint: " + Build.FINGERPRINT);
			
			String target = Build.DEVICE;
			String fingerprint = Build.FINGERPRINT;
			String model = android.os.Build.MODEL;
			// Lower-casing with Locale.ENGLISH keeps the result independent of the user's locale,
			// so the lower-case literals in the contains checks below match reliably.
			String brand = Build.BRAND.toLowerCase(Locale.ENGLISH);
			// The branches are tested in order and the first match wins; a Meizu whose
			// Build.DEVICE is neither m9 nor mx keeps 0.
			if (brand.contains("meizu")) {
				if (target.equalsIgnoreCase("m9")) {
					deviceId = 0x01000009;
				}
				if (target.equalsIgnoreCase("mx")) {
					deviceId = 0x0100000A;
				}
			} else if (model.equals("SPH-l710") && brand.equalsIgnoreCase("Sprint")) {
				deviceId = 0x02009312;
			} else if (model.equals("IM-A850K")) {
				deviceId = 0x0E000000;
			} else if (model.equals("SGH-I747") && brand.equalsIgnoreCase("AT&T")) {
				deviceId = 0x02009313;
			} else if (model.equals("SGH-T999") && brand.equalsIgnoreCase("T-Mobile")) {
				deviceId = 0x02009314;
			} else if (model.equals("SCH-I535") && brand.equalsIgnoreCase("Verizon")) {
				deviceId = 0x02009311;
			} else if (model.equals("SCH-I939") && brand.equalsIgnoreCase("samsung")) {
				deviceId = 0x02009321;
			} else if (brand.contains("samsung")) {
				// Matching uses contains, so order matters: GT-I8262D is tested before GT-I8262,
				// since the shorter string also matches the D model.
				if (model.contains("GT-I9000")) {
					deviceId = 0x02009000;
				} else if (model.contains("GT-I9001")) {
					deviceId = 0x02009001;
				} else if (model.contains("GT-I9008")) {
					deviceId = 0x02009008;
				} else if (model.contains("GT-I9018")) {
					deviceId = 0x02009018;
				} else if (model.contains("GT-I9023")) {
					deviceId = 0x02009023;
				} else if (model.contains("GT-I9100")) {
					deviceId = 0x02009100;
				} else if (model.contains("GT-I8262D")) {
					deviceId = 0x02008263;
				} else if (model.contains("GT-I8262")) {
					deviceId = 0x02008262;
				} else if (model.contains("GT-I8190")) {
					deviceId = 0x02008261;
				} else if (model.contains("GT-I9020")) {
					deviceId = 0x02009020;
				} else if (model.contains("GT-I9300")) {
					deviceId = 0x02009300;
				} else if (model.contains("GT-P1000")) {
					deviceId = 0x02001000;
				} else if (model.contains("GT-P6201")) {
					deviceId = 0x02006201;
				} else if (model.contains("SGH-T999")) {
                	deviceId = 0x02000999;
                } else if (model.contains("GT-S5830")) {
					deviceId = 0x02009900;
				} else if (model.contains("GT-I9505")) {
					deviceId = 0x02009505;
				} else if (model.contains("SM-N900")) {
					deviceId = 0x02001900;
				} else if (model.contains("GT-I9190")) {
					deviceId = 0x02009190;
				} else {
					// A Samsung with no listed model gets the family-only id.
					deviceId = DEVICE_FAMILY_SAMSUNG;	
				}
			} else if (brand.contains("htc")) {
				// HTC One S and HTC One X are tested before HTC One, because "HTC One" is a
				// substring of both.
				if (model.contains("HTC Desire")) {
					deviceId = 0x05000007;       // HTC Desire
				} else if ( model.contains("HTC EVO 3D") ) {
					deviceId = 0x05000040;
				} else if (model.contains("HTC Hero")) {
					deviceId = 0x05000003;
				} else if (model.contains("HTC Legend")) {
					deviceId = 0x05000006;
				} else if (model.contains("HTC Sensation XL")) {           // HTC sensation XL
					deviceId = 0x05000050;
				} else if (model.contains("HTC Z560e") || model.contains("HTC One S")) { //HTC One S
					deviceId = 0x05000070;
				} else if (model.contains("HTC One X")) {                 // HTC One X
					deviceId = 0x05000060;
				} else if (model.contains("HTC One")) {                 // HTC One
					deviceId = 0x05000080;
				} else {
                    deviceId = 0x05000000;  // HTC Phone
				}
			} else if (brand.contains("moto")) {  // Moto
				if (model.contains("Milestone")) {
					deviceId = DEVICE_ID_MOTO_MILESTONE;
				} else if (model.contains("ME722")) {
					deviceId =  DEVICE_ID_MOTO_MILESTONE2;
				} else if (model.contains("MB525")) {
					deviceId =  DEVICE_ID_MOTO_MILESTONE3;
				} else if (model.contains("ME811")) {
					deviceId =  DEVICE_ID_MOTO_MILESTONE4;
				} else if (model.contains("XT720")) {
					deviceId =  0x07000006;
				} else if (model.contains("XT701")) {
					deviceId =  0x07000005;
				} else {
					// An unlisted Motorola model gets the family-only id.
					deviceId = DEVICE_FAMILY_MOTO;
				}   
			} else if (brand.contains("huawei")) {  // Huawei
				// Huawei is matched on Build.DEVICE, not the model; this branch has no fallback,
				// so an unlisted Huawei keeps 0.
				if ( target.equals("hwu8860") ) {
					deviceId = 0x04008860;
				} else if (target.equals("U8110")) {
					deviceId = 0x04008110;
				} else if ( target.equals("hwc8813") ) {
					deviceId = 0x04008113;
				} else if ( target.contains("hwu8800") ) {
					deviceId = 0x04008800;
				} else if ( target.contains("p6") ) {
					deviceId = 0x04000006;
				}
			} else if (model.equals("LG-P999")) {
				deviceId = 0x0D000001;
			} else if (model.equals("LG-D958")) {
				deviceId = 0x0D000002;
			} else if (brand.contains("intel")) {
				deviceId = 0x0A000000;
			} else if (brand.contains("asus")) {
				if (model.contains("ASUS_T00J")) {
					// An Asus other than ASUS_T00J keeps 0.
					deviceId = 0x09500001;
				}
			} else if (fingerprint.contains("U880") && fingerprint.contains("ZTE")) {
				// for ZTE
				deviceId = 0x03000880;
			} else if (brand.contains("xiaomi")) {
				
				// Every Xiaomi shares one family-only id.
				deviceId = 0x06000000;
			} else if (model.contains("U9GTS_A")) {
				deviceId = 0x08000001;
			} else if (model.contains("LT26i")) {
				deviceId = 0x09000001;
			} else if (model.equals("T580") && brand.equalsIgnoreCase("K-Touch")) {
				deviceId = DEVICE_ID_KTOUCH_T580;
			} else if (model.equalsIgnoreCase("Meitu Kiss")) {
				deviceId = 0x0C000000;
			} else if ( model.equals("Nexus 6") ) {
			    deviceId = 0x0D000003;
			}
		}
		return deviceId;
	}
	
	/**
	 * 需要检测手机类型:
	 * 	使用内置服务进行判断
	 * 
	 * */
	public static void detectDeviceType(Context context){
		// The cast assumes the telephony service is present for the given Context.
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is taken as a tablet; any other value is logged as a phone.
		phoneType = telManager.getPhoneType();
		// PHONE_TYPE_NONE is treated here as a tablet.
		if(phoneType == TelephonyManager.PHONE_TYPE_NONE){
			Log.i(TAG, "is Tablet!");
		}else{
			Log.i(TAG, "is phone!");
		}
	}
}

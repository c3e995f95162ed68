/*
 * Identifies the running handset once, when the class loads, by matching the platform's build
 * strings against known model patterns, and keeps the result in the public static device_id for
 * other code to compare against the model constants. Each constant packs a family code into the
 * top byte and a model code into the low bits, so deviceType() recovers the family by masking. A
 * separate phone-type value starts as GSM and changes only when deviceType(Context) is called;
 * isTabletDevice() then reads that value.
 */
package com.velraria;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class DeviceHelper {
	/**
	 * Zero means no pattern matched, and getDeviceId treats it as not yet detected.
	 */
	public static final int Device_Unknow = 0x00;

	/**
	 * Family codes sit in bits 24 to 31, and each model constant ORs a model code into the low
	 * bits. For example, 0x01 << 24 | 0x9 gives 0x01000009, and deviceType() masks that back to
	 * 0x01000000. Model codes must stay below 1 << 24 to leave the family byte intact.
	 */
	public static final int Device_MeiZu = 0x01 << 24;
	public static final int Device_M9 = Device_MeiZu | 0x9;
	public static final int  Device_MX= Device_MeiZu | 0xA;

	public static final int Device_ZTE = 0x03 << 24;
	public static final int Device_ZTEU880 = Device_ZTE | 0x880;

	public static final int Device_HuaWei = 0x04 << 24;
	public static final int Device_P6 = Device_HuaWei | 0x6;
	public static final int Device_HWU8110 = Device_HuaWei | 0x8110;
	public static final int Device_HWC8813= Device_HuaWei | 0x8113;
	public static final int Device_HWU8800 = Device_HuaWei | 0x8800;
	public static final int Device_HWU8860 = Device_HuaWei | 0x8860;

	public static final int Device_Moto = 0x07 << 24;
	public static final int Device_Moto_MileStone = Device_Moto | 0x01;
	public static final int Device_Moto_MileStone2 = Device_Moto | 0x02;
	public static final int Device_Moto_MB525 = Device_Moto | 0x03;
	public static final int Device_Moto_ME811 = Device_Moto | 0x4;
	public static final int Device_Moto_XT701 = Device_Moto | 0x5;
	public static final int Device_Moto_XT720 = Device_Moto | 0x6;

	public static final int Device_HTC = 0x05 << 24;
	public static final int Device_HTC_Hero = Device_HTC | 0x3;
	public static final int Device_HTC_Legend = Device_HTC | 0x6;
	public static final int Device_HTC_Desire = Device_HTC | 0x7;
	public static final int Device_HTC_EVO = Device_HTC | 0x40;
	public static final int Device_HTC_SENSATONXL = Device_HTC | 0x50;
	public static final int Device_HTC_ONES = Device_HTC | 0x70;
	public static final int Device_HTC_ONEX = Device_HTC | 0x60;
	public static final int Device_HTC_ONE = Device_HTC | 0x80;

	public static final int Device_Samsung = 0x02 << 24;
	public static final int Device_Samsung_P1000 = Device_Samsung | 0x1000;
	public static final int Device_SCH_I535 = Device_Samsung | 0x9311;
	public static final int Device_SPH_l710 = Device_Samsung | 0x9312;
	public static final int Device_SGH_I747 = Device_Samsung | 0x9313;
	public static final int Device_SGH_T999 = Device_Samsung | 0x9314;
	public static final int Device_SCH_I939 = Device_Samsung | 0x9321;
	public static final int Device_Samsung_I9000 = Device_Samsung | 0x9000;
	public static final int Device_Samsung_I9001 = Device_Samsung | 0x9001;
	public static final int Device_Samsung_I9008 = Device_Samsung | 0x9008;
	public static final int Device_Samsung_I9100 = Device_Samsung | 0x9100;
	public static final int Device_Samsung_I9300 = Device_Samsung | 0x9300;
	public static final int Device_Samsung_I9505 = Device_Samsung | 0x9505;
	public static final int Device_Samsung_I9018 = Device_Samsung | 0x9018;
	public static final int Device_Samsung_I9020 = Device_Samsung | 0x9020;
	public static final int  Device_Samsung_I9023 = Device_Samsung | 0x9023;
	public static final int Device_Samsung_GT_S5830 = Device_Samsung | 0x9900;
	public static final int Device_Samsung_GT_I8190 = Device_Samsung | 0x8261;
	public static final int Device_Samsung_GT_I8262 = Device_Samsung | 0x8262;
	public static final int Device_Samsung_GT_I8262D = Device_Samsung | 0x8263;
	public static final int Device_Samsung_SM_N900 = Device_Samsung | 0x1900;
	public static final int Device_Samsung_SGHT999 = Device_Samsung | 0x999;
	public static final int Device_Samsung_GT_I9190 = Device_Samsung | 0x9190;
	public static final int Device_Samsung_P6201 =  Device_Samsung | 0x6201;
	public static final int Device_Samsung_E120s =  Device_Samsung | 0xE120;
	
	
	public static final int Device_Intel = 0xa << 24;

	/**
	 * These three share the family byte 0xd, so deviceType() returns the same value, 0x0d000000,
	 * for any of them.
	 */
	public static final int Device_Nexus6 = 0xd << 24 | 0x3;
	
	public static final int Device_LG_p999 = 0xd << 24 | 0x1;
	public static final int Device_LG_d958 = 0xd << 24 | 0x2;
	
	public static final int Device_Asus_ZenFone_5 = 0x09 << 24 | 0x500001;
	
	public static final int Device_XiaoMi = 0x06 << 24;
	public static final int Device_XiaoMi1 = Device_XiaoMi | 0x1;
	public static final int Device_XiaoMi2 = Device_XiaoMi | 0x2;
	
	public static final int Device_Cube = 0x8 << 24;
	public static final int Device_Cube_U9GTS_A = Device_Cube | 0x1;
	
	public static final int Device_SONY = 0x9 << 24;
	public static final int Device_SONY_LT26i = Device_SONY | 0x1;
	
	public static final int Device_TianYu_T580 = 0xB << 24 | 0x1;
	
	public static final int Device_Meitu_Kiss = 0xc << 24;
	
	public static final int Device_IM_A850K = 0x0e << 24;
	
	private static final String TAG = "DeviceHelper";
	/**
	 * The static block below overwrites this value. Because this initializer comes first in source
	 * order, getDeviceId sees Device_Unknow and runs its detection.
	 */
	public static int device_id = Device_Unknow;
	/**
	 * Stays GSM until deviceType(Context) stores the value reported by the telephony service.
	 */
	public static int device_type = TelephonyManager.PHONE_TYPE_GSM;

	static {
		// Runs once per class load and logs the result in hex without a prefix, so a value of
		// 0x02009300 prints as 2009300.
		device_id = getDeviceId();
		Log.i(TAG, String.format("Device ID = %x", device_id));
	}

	private DeviceHelper() {}

	/**
	 * 获取设备号（指定型号）
	 */
	@SuppressWarnings("unused")
	private static String getDeviceInfo(Context context) {
		// Returns null when the SIM state is unknown, and otherwise the first six characters of
		// the identifier the telephony service reports.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String result = null;
		if (tm.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
			result = tm.getDeviceId().substring(0, 6);
		}
		return result;
	}

	/**
	 * Returns only the family byte, so callers can test the family without listing its models. For
	 * example, 0x02009300 & 0xFF000000 = 0x02000000.
	 */
	public static int deviceType() {
		return (device_id & 0xFF000000);
	}

	/**
	 * 获取设备号
	 */
	private static int getDeviceId() {

		// Detection runs only while device_id is still zero. Once it is set, the stored value is
		// returned unchanged, so a later call never re-detects.
		if (device_id == DeviceHelper.Device_Unknow) {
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
			String device = Build.DEVICE; // 返回设备的工业设计
			String fingerprint = Build.FINGERPRINT;
			String model = Build.MODEL; // 返回设备的最终用户可见名称
			String brand = Build.BRAND; // 设备制造商的名称
			// Lower-casing with a fixed English locale keeps the contains() checks against
			// lower-case literals independent of the device's default locale.
			brand = brand.toLowerCase(Locale.ENGLISH);
			// Exact model-and-brand tests come before the broad brand contains() branches. The
			// broad branches do not list these models, and some of the brand strings tested here
			// would not reach them at all.
			if (brand.contains("meizu")) {
				// These are two independent ifs, and a device matching neither leaves device_id at
				// zero.
				if (device.equalsIgnoreCase("m9")) {
					device_id = Device_M9;
				}
				if (device.equalsIgnoreCase("mx")) {
					device_id = Device_MX;
				}
			} else if (model.equals("SPH-l710") && brand.equalsIgnoreCase("Sprint")) {
				device_id = Device_SPH_l710;
			} else if ( model.equals("IM-A850K")) {
				device_id = Device_IM_A850K;
			} else if (model.equals("SGH-I747") && brand.equalsIgnoreCase("AT&T")) {
				device_id = Device_SGH_I747;
			} else if (model.equals("SGH-T999") && brand.equalsIgnoreCase("T-Mobile")) {
				device_id = Device_SGH_T999;
			} else if (model.equals("SCH-I535") && brand.equalsIgnoreCase("Verizon")) {
				device_id = Device_SCH_I535;
			} else if ( model.equals("SCH-I939") && brand.equalsIgnoreCase("samsung") ) {
				device_id = Device_SCH_I939;
			} else if (brand.contains("samsung")) {
				// contains() lets a longer model string match a shorter pattern, so any pattern
				// that contains another must be tested first. Below, "GT-I8262D" is checked ahead
				// of "GT-I8262" for this reason.
				if (model.contains("GT-I9000")) {
					device_id = Device_Samsung_I9000;
				} else if (model.contains("GT-I9001")) {
					device_id = Device_Samsung_I9001;
				} else if (model.contains("GT-I9008")) {
					device_id = Device_Samsung_I9008;
				} else if (model.contains("GT-I9018")) {
					device_id = Device_Samsung_I9018;
				}  else if (model.contains("GT-I9023")) {
					device_id = Device_Samsung_I9023;
				} else if (model.contains("GT-I9100")) {
					device_id = Device_Samsung_I9100;
				} else if (model.contains("GT-I8262D")) {
					device_id = Device_Samsung_GT_I8262D;
				} else if (model.contains("GT-I8262")) {
					device_id = Device_Samsung_GT_I8262;
				} else if (model.contains("GT-I8190")) {
					device_id = Device_Samsung_GT_I8190;
				} else if (model.contains("GT-I9020")) {
					device_id = Device_Samsung_I9020;
				} else if (model.contains("GT-I9300")) {
					device_id = Device_Samsung_I9300;
				} else if (model.contains("GT-P1000")) {
					device_id = Device_Samsung_P1000;
				} else if (model.contains("GT-P6201")) {
					device_id = Device_Samsung_P6201;
				} else if (model.contains("SGH-T999")) {
					device_id = Device_Samsung_SGHT999;
				} else if (model.contains("GT-S5830")) {
					device_id = Device_Samsung_GT_S5830; 
				} else if (model.contains("GT-I9505")) {
					device_id = Device_Samsung_I9505; 
				} else if (model.contains("SM-N900")){
					device_id = Device_Samsung_SM_N900; 
				} else if (model.contains("GT-I9190")) {
					device_id = Device_Samsung_GT_I9190;
				} else {
					device_id = Device_Samsung;
				}
			} else if (brand.contains("htc")) {
				if (model.contains("HTC Desire")) {// HTC Desire
					device_id = Device_HTC_Desire;
				} else if (model.contains("HTC EVO 3D")) {// HTC EVO
					device_id = Device_HTC_EVO;
				} else if (model.contains("HTC Hero")) {// HTC Hero
					device_id = Device_HTC_Hero;
				} else if (model.contains("HTC Legend")) {// HTC Legend
					device_id = Device_HTC_Legend;
				} else if (model.contains("HTC Sensation XL")) {// HTC	Sensation XL
					device_id = Device_HTC_SENSATONXL;
				} else if (model.contains("HTC Z560e") || model.contains("HTC One S")) {// HTC ONE S
					device_id = Device_HTC_ONES;
				} else if (model.contains("HTC One X")) { // HTC ONE X
					device_id = Device_HTC_ONEX;
				} else if (model.contains("HTC One")) { // HTC ONE
					device_id = Device_HTC_ONE;
				} else {
					device_id = Device_HTC;
				}
			} else if (brand.contains("moto")) {
				if (model.contains("Milestone")) {// Milestone
					device_id = Device_Moto_MileStone;
				} else if (model.contains("ME722")) {// ME722
					device_id = Device_Moto_MileStone2;
				} else if (model.contains("MB525")) {// MB525
					device_id = Device_Moto_MB525;
				} else if (model.contains("ME811")) {// ME811
					device_id = Device_Moto_ME811;
				} else if (model.contains("XT720")) {// XT720
					device_id = Device_Moto_XT720;
				} else if (model.contains("XT701")) {// XT701
					device_id = Device_Moto_XT701;
				} else {// moto
					// As in the two branches above, an unlisted model under this brand gets the
					// family code rather than zero.
					device_id = Device_Moto;
				}
			} else if (brand.contains("huawei")) {
				// Compares Build.DEVICE case-sensitively, the first three exactly and the last two
				// by substring. Because there is no else, an unmatched model here leaves device_id
				// at zero.
				if (device.equals("hwu8860")) {
					device_id = Device_HWU8860;
				} else if (device.equals("U8110")) {
					device_id = Device_HWU8110;
				} else if (device.equals("hwc8813")) {
					device_id = Device_HWC8813;
				} else if (device.contains("hwu8800")) {
					device_id = Device_HWU8800;
				} else if (device.contains("p6")) {
					device_id = Device_P6;
				} 
			}else if (model.equals("LG-P999")) {
				device_id = Device_LG_p999;
			}else if (model.equals("LG-D958")) {
				device_id = Device_LG_d958;
			}
			else if (brand.contains("intel")) {
				device_id = Device_Intel;
			}else if (brand.contains("asus")) {
				// An unmatched model under this brand leaves the id at zero, because this branch
				// has no else.
				if (model.contains("ASUS_T00J")) {
					device_id = Device_Asus_ZenFone_5;
				}
			} else if (fingerprint.contains("U880") && fingerprint.contains("ZTE")) {
				device_id = Device_ZTEU880;
			} else if(brand.contains("xiaomi")){
				// Assigns only the family code, so the two numbered model constants are never
				// produced by this detection.
				device_id = Device_XiaoMi;
			} else if(model.contains("U9GTS_A")) {
				device_id = Device_Cube_U9GTS_A;
			} else if(model.contains("LT26i")) {
				device_id = Device_SONY_LT26i;
			} else if(model.equals("T580") && brand.equalsIgnoreCase("K-Touch")) {
				device_id = Device_TianYu_T580;
			}else if(model.equalsIgnoreCase("Meitu Kiss")) {
				device_id = Device_Meitu_Kiss;
			}else if(model.equals("Nexus 6")) {
				device_id = Device_Nexus6;
			}
		}
		// Returns the shared static field itself, so a match has already updated device_id as a
		// side effect.
		return device_id;
	}

	/**
	 * True only after deviceType(Context) has stored PHONE_TYPE_NONE. Before that call, the GSM
	 * default makes this false.
	 */
	public static boolean isTabletDevice() {
		return (device_type == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Must be called with a valid Context before isTabletDevice() means anything. Each call
	 * overwrites device_type with the current phone type.
	 */
	public static void deviceType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		device_type = tm.getPhoneType();
		if (device_type == TelephonyManager.PHONE_TYPE_NONE)
			Log.i(TAG, "is Tablet!");
		else
			Log.i(TAG, "is phone!");
	}
}

/*
 * Shared constants for the app's settings: string keys, plus small integer codes for assist
 * features and grid styles. Fields of an interface are implicitly public, static and final, so any
 * class can reach them through the interface name. The two nested classes group the keys and
 * values for on-screen capture settings and for smile sensitivity.
 */
package com.utils;

/**
 * 修图配置文件类
 * 
 * 
 */
public interface ConfigurationKeys {

	//设置1
	public static final String SCREEN_BRIGHTNESS = "screen_brightness";


	//相机设置
	public static final String GRID = "grid";	
	/**
	 * Code that uses this key sees only its string value, spelled "TimgLength", not the constant
	 * name.
	 */
	public static final String TIMING_LENGTH = "TimgLength";
	public static final String CAPTURE_MODULE = "capture_mode";

	public static final String SAVE_PHOTO_LOCATION = "save_photo_location";

	public static final String SAVE_ORIGINAL_PHOTO = "save_original_photo";
	public static final String PROGRAM_LAUNCH_ONCE = "program_launch_once";


	//定时拍摄时间
	public final static String CAMERA_TIMING_LENGTH = "CameraTimgLength";


	//用户第一次进入相机
	public static final String FIRST_LAUNCH = "first_launch";

	/**
	 * The keys from here down are all different strings from one another, so each names its own
	 * value wherever it is used.
	 */
	public static final String COLOR_FORMAT = "color_format";
	public static final String TITLE_TEXT_ID = "title_id";
	public static final String IMAGE_FOLDER = "image_folder";
	public static final String IMAGE_PATH = "image_path";
	/**
	 * IMAGE_PATH, IMAGE_PATHS and IMAGE_PATH_LIST differ only in their suffix, yet they are three
	 * distinct strings.
	 */
	public static final String IMAGE_PATHS = "image_paths";
	public static final String IMAGE_PATH_LIST = "image_path_list";
	public static final String IMAGE_POSITION = "image_position";
	public static final String INSTANT_CURRENT_SELECTION = "instant_current_selection";
	public static final String PHOTO_PATH = "photo_path";
	public static final String PHOTO_TAKEN_COUNT = "phototakencount";
	public static final String SPECIAL_GROUP_ID = "special_group_id";
	public static final String SPECIAL_EFFECT_DECORATE_ID = "special_effect_decorate_id";
	public static final String EFFECT_TYPE_ID = "effect_type_id";
	public static final String EFFECT_GROUP_ID = "effect_group_id";
	public static final String EFFECT_TAB_TYPE = "effect_tab_type";
	public static final String FRAME_SHOW_SIZE = "frame_show_size";
	public static final String EFFECT_SCALE_SIZE = "effect_scale_size";

	public static final String MAX_COUNT = "max_count";
	public static final String CAMCORDER_PROFILE_QUALITY = "camcorder_profile_quality";

	public static final String ALLOW_DUPLICATE = "allow_duplicate";

	/**
	 * These six keys use camel-case strings, unlike most keys here. The exact spelling of the
	 * string is what any comparison sees.
	 */
	public static final String PREVIEW_STATE = "PreviewState";
	public static final String CAMERA_FLASH = "CameraFlash";
	public static final String CAMERA_FRONT = "CameraFront";
	public static final String CAPTURE_NUMBER = "CaptureNumber";
	public static final String CAPTURE_SOUND = "CaptureSound";
	public static final String STARTUP_OPTION = "startup_option";

	public static final String FIRST_FRAGMENT_MODEL_1 = "first_fragment_model_1";
	public static final String FIRST_FRAGMENT_MODEL_2 = "first_fragment_model_2";
	public static final String FIRST_FRAGMENT_MODEL_3_1 = "first_fragment_model_3_1";
	public static final String FIRST_FRAGMENT_MODEL_3_2 = "first_fragment_model_3_2";
	public static final String IS_MULTI_GRID_STRIP_NOT_CLICK = "is_multi_grid_strip_not_click";
	public static final String IS_MULTI_GRID_MODEL_NOT_CLICK = "is_multi_grid_model_not_click";
	public static final String IS_VIDEO_MODEL_NOT_CLICK = "is_video_model_not_click";
	public static final String EXTENRNAL_SDCARD = "extenrnal_sdcard";
	public static final String EXTENRNAL_SDCARD_PATH = "extenrnal_sdcard_path";

	public static final String IS_BACK_FULL_SCREEN_ASPECT_RATIO = "is_back_full_screen_aspect_ratio";
	public static final String IS_FRONT_FULL_SCREEN_ASPECT_RATIO = "is_front_full_screen_aspect_ratio";
	public static final String FRONT_PICTURESIZE = "front_normalpicsize";
	public static final String FRONT_SUPERPICTURESIZE = "front_superpicsize";
	public static final String BACK_PICTURESIZE = "back_normalpicsize";
	public static final String BACK_SUPERPICTURESIZE = "back_superpicsize";
	
	
	
	
	public static final String IS_NEW_MODEL = "is_new_model";
	public static final String WATER_MARK_PHOTO_TYPE = "water_mark_photo_type";
	public static final String WATER_MARK_POSITON = "water_mark_position";
	public static final String WATER_MARK_LOCATION_POSITON = "water_mark_location_position";
	/**
	 * CPUARM and CPUX86 hold the processor family names "arm" and "x86" rather than key names.
	 */
	public static final String CPUARM = "arm";
	public static final String CPUX86 = "x86";
	public static final String VIP_LEVEL = "viplevel";
	public static final String CAMERA_METER_FLAG = "camera_meter_flag";
	public static final String CAPTURE_MODEL_FRAGMENT = "capture_model_fragment";

	public static final String CAMERA_LEVEL_TOUCH = "camera_level_touch";
	public static final String CAMERA_LEVEL_SWITCH = "camera_level_switch";

	public static final String HAS_SHORTCUT = "hasShortCut";
	public static final String FROM_HOME = "from_home";

	/**
	 * Locale codes in language_COUNTRY form. The fields are final, but the elements of this array
	 * and of timeZone can still be reassigned.
	 */
	public static final String[] languages = { "zh_CN", "zh_TW" };
	public static final String[] timeZone = { "中国标准时间", "台北标准时间", "香港时间" };

	public static final String SAVE_HIGH_RESOLUTION="save_high_resolution";

	/** 拍摄界面设置项 */
	public final class CaptureOnScreenSetting {
		public final static String TOUCH = "touch";
		public final static String PREVIEW = "preview";
		public final static String SOUND = "sound";
		public final static String SAVE_ORIGINAL = "save_original";
		public final static String WATERMARK = "water_mark";
		public final static String GEOTAG = "geotag";
		public final static String TIMESTAMP = "time_stamp";
		/**
		 * Same string as the outer GRID key, so the two are equal wherever both are used.
		 */
		public final static String GRID = "grid";
		public final static String DATE_LABEL = "date_label";
		public final static String VOLUME_AS_PHOTO = "volume_as_photo";
	}

	/** 笑脸曝光触发 */
	public final class SmileDetectionSensitivity {
		/**
		 * Two integer levels, 1 and 3, grouped in this class with the key string CONFIG_KEY.
		 */
		public final static int SMILE_SENSITIVITY = 1;
		public final static int LAUGH_SENSITIVITY = 3;	
		public final static String CONFIG_KEY = "smile_detection_sensitivity";		
	}


	public final static String IS_LOAD_DB = "load_version_db";
	public final static String TIME_SMILE_STEADY = "time_smile_steady";
	public static final String SUPPORTED_MIMES = "supported_mimes";
	public final static String FEEDBACK_COUNT = "feedback_count";
	public final static String FEEDBACK_WITH_SYSTEM_LOG = "feedback_with_system_log";
	public static final String LIVE_EFFECT = "live_effect";
	
	public static final String FILTERPACKAGE_COUNT = "filterpackage_count";

	
	//辅助功能
	public static final int ASSIST_UNKNOWN = -1;
	/**
	 * The codes skip 1, so ASSIST_TIMING is 2. ASSIST_UNKNOWN is -1 and lies outside that range.
	 */
	public static final int ASSIST_EFFECT = 0;
	public static final int ASSIST_TIMING = 2;
	public static final int ASSIST_STEADY = 3;
	public static final int ASSIST_FACE = 4;

	//网格
	public static final int GRID_UNKNOWN = 0;
	/**
	 * Unlike the assist codes, the unknown grid value is 0 and the real styles run from 1 to 3.
	 */
	public static final int GRID_GOLD = 1;
	public static final int GRID_NOW = 2;
	public static final int GRID_AVERAGE = 3;
	
}

/*
 * Holds app-wide values and the numeric codes of the capture and other app modes, each code with a
 * readable label. CaptureModel.getModelName maps capture codes to labels. AllModel adds codes 12
 * to 15 and its own getModelName, which asks CaptureModel first and uses its own switch only when
 * that answer is "Unknown".
 */
package com.utils;

import java.util.ArrayList;

public class GlobolConfiguration
{ 
	public final static String DEBUT_TAG = "MileRo";
	public final static boolean DEBUG = false;
	/**
	 * Filled once by the static block below with two folder names. final fixes only the reference,
	 * so callers can still add or remove entries.
	 */
	public final static ArrayList<String> defaultFolderNames = new ArrayList<String>();


	static
	{
		defaultFolderNames.add("Panorama");
		defaultFolderNames.add("MileRo");
	}

	/**
	 * A mutable static, unlike the constants around it, so it starts as false in each process.
	 */
	public static boolean FIRST_LAUNCH = false;
	public static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";


	public static class CaptureModel
	{
		public static final int MODEL_UNKNOWN = -1;

		/** 特效模式 */
		public static final int MODEL_EFFECT = 0;

		/** 全景模式 */
		public static final int MODEL_PANORAMA = 1;

		/** 去色模式 */
		public static final int MODEL_DECOLOR = 2;

		/** 智能模式 */
		public static final int MODEL_AUTO = 3;

		/** 定时曝光模式 */
		public static final int MODEL_TIMING = 4;

		/** 移轴模式 */
		public static final int MODEL_TILTSHIFT = 5;

		/** 稳定模式 */
		public static final int MODEL_STEADY = 6;

		/** 笑脸模式 */
		public static final int MODEL_FACE = 7;

		/** 聚焦模式 */
		public static final int MODEL_TOUCH = 8;

		/** 多格模式 */
		public static final int MODEL_MULTIGRID = 9;

		/** 录像模式 */
		public static final int MODEL_VIDEO = 10;

		/**
		 * Has no MODEL_ prefix and, like MODEL_VIDEO and MODEL_UNKNOWN, has no case in
		 * getModelName, so it yields "Unknown".
		 */
		public static final int CHART_BOOST = 11;
		
		/** 定制模式*/
		public static final int MODEL_FRAGMENT = 16;
		
		public static String getModelName(int nModel)
		{
			String sRet = "Unknown";

			// For example, getModelName(4) gives "Time Model". Any code without a case, such as
			// 10, keeps the default "Unknown".
			switch(nModel)
			{
			case MODEL_EFFECT:
				sRet = "Effect Model";

				break;

			case MODEL_PANORAMA:
				sRet = "Panorama Model";

				break;

			case MODEL_DECOLOR:
				sRet = "Decolor Model";

				break;

			case MODEL_AUTO:
				sRet = "Auto Model";

				break;

			case MODEL_TIMING:
				sRet = "Time Model";

				break;

			case MODEL_TILTSHIFT:
				sRet = "Tiltshift Model";

				break;

			case MODEL_STEADY:
				sRet = "Steady Model";

				break; 

			case MODEL_FACE:
				sRet = "Smile Model";

				break;

			case MODEL_TOUCH:
				sRet = "Touch Model";

				break;

			case MODEL_MULTIGRID:
				sRet = "MultiGrid Model";

				break;
				
			case MODEL_FRAGMENT:
				sRet = "Fragment Model";
				
				break;
			}

			return sRet;
		}
	}

	public static final class AllModel extends CaptureModel
	{
		/** 编辑模块(定制模式除外) */
		public static final int MODEL_EDIT = 12;	

		/** 拼图模块 */
		public static final int MODEL_COLLAGE = 13;

		/** 相册模块 */
		public static final int MODEL_GALLERY = 14;	

		/** Other等其他模式 */
		public static final int MODEL_OTHER   = 15;	

		/**
		 * Hides the parent's static method rather than overriding it, so callers get this version
		 * only when they call it through AllModel.
		 */
		public static String getModelName(int nModel)
		{
			String sRet = CaptureModel.getModelName(nModel);

			// == is enough here because both sides are the same "Unknown" literal, which Java
			// interns. For example, AllModel.getModelName(13) gets "Unknown" from the parent and
			// then "Collage Model" from this switch.
			if("Unknown" == sRet)
			{
				switch(nModel)
				{
				case MODEL_EDIT:
					sRet = "Edit Model";

					break;

				case MODEL_COLLAGE:
					sRet = "Collage Model";

					break;			

				case MODEL_GALLERY:
					sRet = "Gallery Model";

					break;

				case MODEL_OTHER:
					sRet = "other Model";

					break;
				}
			}

			return sRet;
		}
	}
}

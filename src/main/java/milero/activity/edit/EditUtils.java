/*
 * Static helpers for the photo edit screen: filter catalogues as EffectItem arrays, crop-rectangle
 * geometry, preview sizing, bitmap decoding and rotation, touch-angle math, and first-use flags.
 * getEditBitmap decodes an image within size bounds, then addOrientation turns its EXIF
 * orientation into a rotate angle and flip code for rotate, which recycles each bitmap it
 * replaces. The getScaleCropRect variants clamp negative edges, scale by getScalRatio and, for
 * integer rects, cap the size with adjustAccuracy. The three flags are read lazily from
 * SharedPrefsUtil into static Boolean fields and written back only when they change to false.
 */
package milero.activity.edit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.evrilia.EffectHelper;
import com.evrilia.EffectItem;
import com.rensabex.EditEngine;
import com.utils.BitmapHelper;
import com.utils.BitmapHelper.Size;
import com.utils.SharedPrefsUtil;
import com.utils.Utils;

import java.util.ArrayList;

import milero.activity.R;

public class EditUtils {
		
	/**
	 * Preference keys backing the three cached flags below; changing a key makes every user read
	 * the default true again.
	 */
	private static final String SP_NAME_EDIT_FIRST_USE = "spname_edit_firstUse";
	private static final String SP_NAME_EDIT_FIRST_SHOW_SAVE = "spname_edit_firstShowSave";
	private static final String SP_NAME_EDIT_FIRST_DIALOG_SHOW_SECOND = "spname_edit_first_dialog_show_second";

	/**
	 * Group id for the enhance tools; getGroupTypeList puts it first and every effect_enhance
	 * entry passes it.
	 */
	public static final int TYPE_ENHANCE = 10009;

	/**
	 * Null means the preference has not been read yet; isFirstUse fills it on first call and
	 * setFirstUseFalse may set it without reading.
	 */
	private static Boolean firstUse = null;
	private static Boolean firstShowSave = null;
	private static Boolean firstDialogShow = null;
	/**
	 * Each category array starts with id 0 and the original-image label, so index 0 of a picker
	 * list built from it is the unfiltered choice.
	 */
	public final static EffectItem[] effect_category1 = {
		
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		new EffectItem(52, R.string.e_crosspro, "cross_process.png"),
		new EffectItem(69, R.string.beauty_youthfresh,"freshness.png"),
		new EffectItem(103, R.string.beauty_skinshallow,"Shallow.png"),
		new EffectItem(153, R.string.beauty_holiday, "holiday.png"),
		new EffectItem(73, R.string.e_purplelove, "purple_love.png"),//紫色恋情
		new EffectItem(72, R.string.e_bluetears, "blue_tears.png"),//蓝色泪滴
		new EffectItem(70, R.string.beauty_whitening, "whitening.png"),//净白
		new EffectItem(49, R.string.e_japanese, "japanese.png")//日韩风
		};
	public final static EffectItem[] effect_category2 = {
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		
		new EffectItem(1039, R.string.e_neon_b, "neon_b.png"),
		new EffectItem(1040, R.string.e_neon_c, "neon_c.png"),
		new EffectItem(1038, R.string.e_sketch_b, "sketch_b.png"),
		
		new EffectItem(1028, R.string.e_sketch, "sketch.png"),
		new EffectItem(59, R.string.e_ink, "ink.png"),
		new EffectItem(12, R.string.e_binary, "binary.png"),
		new EffectItem(11, R.string.e_grayscale, "gray_scale.png"),
		
		new EffectItem(97, R.string.e_bw_oldcyan, "worldwar_ii.png"),
		new EffectItem(1046, R.string.e_ricepaper, "rice_paper.png"),
		new EffectItem(17, R.string.e_tritone_b, "tritone_b.png"),

		new EffectItem(16, R.string.e_tritone, "tritone.png"),
		new EffectItem(58, R.string.e_cartoon, "cartoon.png"),
		new EffectItem(57, R.string.e_tcvga, "tcvga.png"),
		new EffectItem(18, R.string.e_solarize, "solarize.png"),
		new EffectItem(15, R.string.e_thermal, "thermal.png"),
		new EffectItem(67, R.string.e_tri, "posterize.png"),
		new EffectItem(2072, R.string.e_blue_explosion, "aurora.png"),
		new EffectItem(2100, R.string.e_starlight, "starlight.png"),//星光璀璨
		new EffectItem(142, R.string.e_yellow_poster,"yellow_poster.png"),
		new EffectItem(143, R.string.e_pink_poster,"pink_poster.png"),
		new EffectItem(144, R.string.e_cold_poster,"cold_poster.png"),
		new EffectItem(2222, R.string.e_beach,"beach.png")//细软沙滩
		
		};		
	/**
	 * The entries from id 4201 onward pass a label, a thumbnail, a shader file under
	 * EffectHelper.SHADER_SUPERB_PATH and a trailing true, unlike the plain id, label and
	 * thumbnail entries above them.
	 */
	public final static EffectItem[] effect_category3 = {
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		new EffectItem(1033, R.string.e_enlarge, "enlarge.png"),//放大
		new EffectItem(1034, R.string.e_narrow, "narrow.png"),
		new EffectItem(1035, R.string.e_whirl, "whirl.png"),//旋转
		new EffectItem(22, R.string.e_mirror_x, "mirror_x.png"),//左右翻转
		new EffectItem(23, R.string.e_mirror_y, "mirror_y.png"),//上下翻转
		
		new EffectItem(1029, R.string.e_neon, "neon.png"),
		new EffectItem(14, R.string.e_negative, "negative.png"),
		new EffectItem(3, R.string.e_splash, "splash.png"),
		new EffectItem(1032, R.string.e_tunnel, "tunnel.png"),
		new EffectItem(13, R.string.e_x_rays, "x_rays.png"),
		new EffectItem(1054, R.string.e_fish_eye, "fish_eye.png"),

		new EffectItem(4201, R.string.aquarius, "水瓶",    "Aquarius.png", 
				EffectHelper.SHADER_SUPERB_PATH +"Aquarius.flt", true),
		new EffectItem(4202, R.string.leo, "狮子", "Leo.png",    
				EffectHelper.SHADER_SUPERB_PATH + "Leo.flt", true),
		new EffectItem(4203, R.string.libra, "天秤",     "Libra.png",  
				EffectHelper.SHADER_SUPERB_PATH +  "Libra.flt", true),
		new EffectItem(4204, R.string.taurus, "金牛",   "Taurus.png",   
				EffectHelper.SHADER_SUPERB_PATH + "Taurus.flt", true),
		
		new EffectItem(4196, R.string.gchannel, "金星",     "gchannel.png",
				EffectHelper.SHADER_SUPERB_PATH + "Venus2.flt", true),
		new EffectItem(4197, R.string.e_kcold, "天王星",    "e_kcold.png",
				EffectHelper.SHADER_SUPERB_PATH + "Uranus2.flt", true),
		new EffectItem(4198, R.string.e_khot, "火星",    "e_khot.png",
				EffectHelper.SHADER_SUPERB_PATH + "Mars2.flt", true),
		new EffectItem(4199, R.string.e_kpurple, "水星", "e_kpurple.png",
				EffectHelper.SHADER_SUPERB_PATH + "Mercury2.flt", true),
		
		new EffectItem(4200, R.string.e_kyellow, "土星",   "e_kyellow.png",
				EffectHelper.SHADER_SUPERB_PATH + "Saturn2.flt", true),
		new EffectItem(4205, R.string.pluto, "冥王星",      "Pluto.png",   
				EffectHelper.SHADER_SUPERB_PATH + "Pluto.flt", true)
		
		};	
	/**
	 * Id 100 appears twice here with different thumbnails, so a lookup by id alone cannot tell
	 * those two entries apart; the shader-backed entries at the end pass false as their last
	 * argument.
	 */
	public final static EffectItem[] effect_category4 = {
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		new EffectItem(74, R.string.e_oldphoto_hj, "backyard.png"),
		new EffectItem(71, R.string.e_fehlingstyle, "fehling.png"),

		new EffectItem(44, R.string.e_oldmovie, "old_movie.png"),//老电影
		new EffectItem(56, R.string.e_xpro, "xpro.png"),
		new EffectItem(45, R.string.e_1839, "1839.png"),
		new EffectItem(100, R.string.e_bw_oldyellow, "childhood.png"),
		new EffectItem(30, R.string.e_brown, "brown.png"),
		new EffectItem(156, R.string.e_chaplin, "chaplin.png"),
		new EffectItem(155, R.string.e_aegean, "aegean.png"),
		new EffectItem(157, R.string.e_western, "western.png"),
		new EffectItem(2197, R.string.e_vintage, "vintage.png"),
		new EffectItem(100, R.string.e_bw_oldyellow, "Childhood2.png"),
		new EffectItem(2198, R.string.e_retro, "retro.png"),
		new EffectItem(78, R.string.e_ct_cushan, "Minnesota.png"),
		new EffectItem(2207, R.string.e_nevada, "nevada.png"),
		new EffectItem(2208, R.string.e_florida, "florida.png"),
		new EffectItem(2212, R.string.e_arizona, "arizona.png"),
		new EffectItem(2214, R.string.e_texas, "Texas.png"),
		new EffectItem(95, R.string.e_kbwlikenew, "Normal.png"),
		new EffectItem(98, R.string.e_kbwvignette, "Storm.png"),
		new EffectItem(99, R.string.e_kbwoldwhite, "Strong.png"),
		new EffectItem(101, R.string.e_kbwoldnoise, "Old_TV.png"),
		new EffectItem(4098, R.string.retro_afternoon, "薰衣草", "Like4like.png", 
				EffectHelper.SHADER_SUPERB_PATH + "like4like2.flt", false),
		new EffectItem(4104, R.string.retro_film, "岁月","Film.png", 
				EffectHelper.SHADER_SUPERB_PATH + "film2.flt", false),
		new EffectItem(4097, R.string.retro_glow, "晚霞","Glow.png", 
				EffectHelper.SHADER_SUPERB_PATH + "glow2.flt", false),
		new EffectItem(4102, R.string.retro_jade, "薄荷","Jade.png", 
				EffectHelper.SHADER_SUPERB_PATH + "jade2.flt", false),
		
		new EffectItem(4100, R.string.retro_laguna, "蓝莓","Laguna.png", 
				EffectHelper.SHADER_SUPERB_PATH + "laguna2.flt", false),
		new EffectItem(4103, R.string.retro_coral, "玫红","Coral.png", 
				EffectHelper.SHADER_SUPERB_PATH + "coral2.flt", false),
		new EffectItem(4099, R.string.retro_lemon, "柠檬","Lemon.png", 
				EffectHelper.SHADER_SUPERB_PATH + "lemon2.flt", false),
		new EffectItem(4101, R.string.retro_lg, "炭灰","Lg.png", 
				EffectHelper.SHADER_SUPERB_PATH + "lg2.flt", false),
		
		new EffectItem(4105, R.string.retro_firefly, "萤光","Firefly.png", 
				EffectHelper.SHADER_SUPERB_PATH + "Firefly2.flt", false),
		new EffectItem(4106, R.string.retro_dpurple, "暗紫","D_Purple.png", 
				EffectHelper.SHADER_SUPERB_PATH + "D-Purple2.flt", false),
		new EffectItem(4107, R.string.retro_indigo, "靛蓝 ","Indigo.png", 
				EffectHelper.SHADER_SUPERB_PATH + "Indigo2.flt", false),
		new EffectItem(4108, R.string.retro_mocha, "摩卡","Mocha.png",  
				EffectHelper.SHADER_SUPERB_PATH + "Mocha2.flt", false),
		
		new EffectItem(4109, R.string.retro_emerald, "祖母绿","Emerald.png", 
				EffectHelper.SHADER_SUPERB_PATH + "Emerald2.flt", false)		
		};	
	
	/**
	 * Holds the same first 24 entries as effect_category4 in the same order, without the
	 * shader-backed entries that follow them there.
	 */
	public final static EffectItem[] effect_category4_temp = {
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		new EffectItem(74, R.string.e_oldphoto_hj, "backyard.png"),
		new EffectItem(71, R.string.e_fehlingstyle, "fehling.png"),

		new EffectItem(44, R.string.e_oldmovie, "old_movie.png"),//老电影
		new EffectItem(56, R.string.e_xpro, "xpro.png"),
		new EffectItem(45, R.string.e_1839, "1839.png"),
		new EffectItem(100, R.string.e_bw_oldyellow, "childhood.png"),
		new EffectItem(30, R.string.e_brown, "brown.png"),
		new EffectItem(156, R.string.e_chaplin, "chaplin.png"),
		new EffectItem(155, R.string.e_aegean, "aegean.png"),
		new EffectItem(157, R.string.e_western, "western.png"),
		new EffectItem(2197, R.string.e_vintage, "vintage.png"),
		new EffectItem(100, R.string.e_bw_oldyellow, "Childhood2.png"),
		new EffectItem(2198, R.string.e_retro, "retro.png"),
		new EffectItem(78, R.string.e_ct_cushan, "Minnesota.png"),
		new EffectItem(2207, R.string.e_nevada, "nevada.png"),
		new EffectItem(2208, R.string.e_florida, "florida.png"),
		new EffectItem(2212, R.string.e_arizona, "arizona.png"),
		new EffectItem(2214, R.string.e_texas, "Texas.png"),
		new EffectItem(95, R.string.e_kbwlikenew, "Normal.png"),
		new EffectItem(98, R.string.e_kbwvignette, "Storm.png"),
		new EffectItem(99, R.string.e_kbwoldwhite, "Strong.png"),
		new EffectItem(101, R.string.e_kbwoldnoise, "Old_TV.png")
		
		};	

	
	/**
	 * The last five entries use the long constructor with empty label and shader strings, giving
	 * only an id, a label resource and a thumbnail.
	 */
	public final static EffectItem[] effect_category5 = {
		new EffectItem(0, R.string.auto_review_middle_original, "filter_none.png"), 
		new EffectItem(65, R.string.e_seasons, "seasons.png"),
		new EffectItem(68, R.string.e_japanlomo, "purple_lomo.png"),
		new EffectItem(31, R.string.e_chocolate, "chocolate.png"),//巧克力
		new EffectItem(5, R.string.beauty_exposure, "exposure.png"),
		new EffectItem(50, R.string.e_lomocyan, "cyan.png"),
		new EffectItem(51, R.string.e_moive, "movie.png"),
		new EffectItem(79, R.string.e_ct_zhoutian, "sunflower.png"),
		new EffectItem(123, R.string.e_rainbow2, "rainbow2.png"),
		new EffectItem(134, R.string.e_delight, "delight.png"),
		new EffectItem(135, R.string.e_gloaming, "gloaming.png"),
		new EffectItem(2209, R.string.e_september, "september.png"),
		new EffectItem(2211, R.string.e_romantic, "romantic.png"),
		new EffectItem(2216, R.string.e_garden, "Garden.png"),
		new EffectItem(55, R.string.retro_cinnamon, "KCinnamon.png"),

		new EffectItem(154, R.string.retro_freshnew, "", 	"FRESH_NEW.png",  "", false),
		new EffectItem(145, R.string.retro_tonepurplegreen, "", "PURPLEGREEN.png",  "", false),
		new EffectItem(146, R.string.retro_tonebrowngreen, "", "BROWNGREEN.png",  "", false),
		new EffectItem(147, R.string.retro_tonebrowngray, "", "BROWNGRAY.png",  "", false),
		new EffectItem(148, R.string.retro_tonebluegreen, "", "BLUEGREEN.png",  "", false)
	};
	
	/**
	 * Uses a drawable resource for its icon instead of a thumbnail file name; id 94 is also the
	 * last entry of effect_enhance.
	 */
	public final static EffectItem[] effect_hdr = {
		new EffectItem(94, R.string.e_hdr_clahe_color, R.drawable.edit_power_hdr_i)
	};
	
	public final static EffectItem[] effect_beauty = {
		new EffectItem(108, R.string.beauty_betterskin, "fb_foundation.png"),
		new EffectItem(104, R.string.beauty_beautify, "fb_grace.png"),
		new EffectItem(107, R.string.beauty_fuzzy, "fb_fuzzy.png"),
		new EffectItem(105, R.string.e_whiteshin_deep, "fb_deep.png"),
		new EffectItem(103, R.string.e_ordinary, "fb_ordinary.png"),
		new EffectItem(106, R.string.e_whiteshin_nature, "fb_pearl.png")
	};
	
	
	/**
	 * Each entry is tagged with TYPE_ENHANCE, which ties these tools to the group that
	 * getGroupTypeList places at index 0.
	 */
	public final static EffectItem[] effect_enhance = {
		new EffectItem(130, R.string.edit_power_light, "", 	"edit_power_light.png",  TYPE_ENHANCE, false),
		new EffectItem(131, R.string.edit_power_weight, "",  "edit_power_weight.png",  TYPE_ENHANCE, false),
		new EffectItem(109, R.string.edit_power_wb, "",  "edit_power_wb.png",  TYPE_ENHANCE, false),
		new EffectItem(94, R.string.e_hdr_clahe_color, "", "edit_power_hdr.png",  TYPE_ENHANCE , false)
	};
	
	/**
	 * Inserts TYPE_ENHANCE at index 0 of the list EffectHelper returns, shifting its groups one
	 * place right; that list is changed in place.
	 */
	public static ArrayList<Integer> getGroupTypeList() {
		ArrayList<Integer> mainGroupList = EffectHelper.getGroupTypeList();
		mainGroupList.add(0, TYPE_ENHANCE);
		return mainGroupList;
	}
	
	/**
	 * Transforms a crop rect by flipMode first and then by routateAngle.
	 */
	static Rect getRectBeforeRotateAndFlip(Rect originCropRect, int height, int width, int routateAngle, int flipMode) {
		
		// Stays null when no rect is given, so callers must handle a null result.
		Rect tmpRect = null;
		
		if (originCropRect != null) {
			
			// Works on a copy, so the caller's rect is not changed.
			tmpRect = new Rect(originCropRect);
			// 1. flip
			switch (flipMode) {
				// Mode 1 mirrors left and right across the width, mode 2 mirrors top and bottom
				// across the height, mode 3 does both, and any other value leaves the rect as it
				// is.
				case 1:
					// The old right edge becomes the new left edge; with width 100, a rect
					// spanning x 10 to 30 moves to x 70 to 90.
					tmpRect.left = width - originCropRect.right;
					tmpRect.top = originCropRect.top;
					tmpRect.right = width - originCropRect.left;
					tmpRect.bottom = originCropRect.bottom;
					break;
				case 2:
					tmpRect.left = originCropRect.left;
					tmpRect.top = height - originCropRect.bottom;
					tmpRect.right = originCropRect.right;
					tmpRect.bottom = height - originCropRect.top;
					break;
				case 3:
					tmpRect.left = width - originCropRect.right;
					tmpRect.top = height - originCropRect.bottom;
					tmpRect.right = width - originCropRect.left;
					tmpRect.bottom = height - originCropRect.top;
					break;
			}
			
			// 2. rotate
			Rect tmpRect2 = new Rect(tmpRect);
			// Java's % keeps the sign of the dividend, so an angle of -540 gives -180, which is
			// why that label is listed; results that are not 90, 180, -180 or 270, such as 0, skip
			// the rotation.
			switch ( ( routateAngle + 360 ) % 360 ) {
				// A half turn mirrors both axes, the same result as flip mode 3.
				case -180:
				case 180:
					tmpRect.left = width - tmpRect2.right;
					tmpRect.top = height - tmpRect2.bottom;
					tmpRect.right = width - tmpRect2.left;
					tmpRect.bottom = height - tmpRect2.top;
					break;
				// Swaps axes: with width 100, a rect (10, 20, 30, 60) becomes (20, 70, 60, 90), so
				// x now spans what was the vertical range.
				case 90:
					tmpRect.left = tmpRect2.top;
					tmpRect.top = width - tmpRect2.right;
					tmpRect.right = tmpRect2.bottom;
					tmpRect.bottom = width - tmpRect2.left;
					break;
				// The reverse quarter turn measures the new x from height: with height 50, (10,
				// 20, 30, 40) becomes (10, 10, 30, 30).
				case 270:
					tmpRect.left = height - tmpRect2.bottom;
					tmpRect.top = tmpRect2.left;
					tmpRect.right = height - tmpRect2.top;
					tmpRect.bottom = tmpRect2.right;
					break;
			}
	    }
		
		return tmpRect;	
	}
	
	
	
	
	/**
	 * Transforms a crop rect by routateAngle first and then by flipMode.
	 */
	static Rect getRectAfterRotateAndFlip(Rect originCropRect, int height, int width, int routateAngle, int flipMode) {
		
		// Returns null when the input rect is null.
		Rect tmpRect = null;
		
		if (originCropRect != null) {
			
			// The copy keeps the caller's rect untouched and serves as the result when neither
			// switch matches.
			tmpRect = new Rect(originCropRect);
			
			// 1. rotate
			switch ( ( routateAngle + 360 ) % 360 ) {
				case -180:
				case 180:
					tmpRect.left = width - originCropRect.right;
					tmpRect.top = height - originCropRect.bottom;
					tmpRect.right = width - originCropRect.left;
					tmpRect.bottom = height - originCropRect.top;
					break;
				// With width 50, a rect (10, 20, 30, 40) becomes (10, 10, 30, 30): the new x runs
				// from width minus the old bottom to width minus the old top.
				case 90:
					tmpRect.left = width - originCropRect.bottom;
					tmpRect.top = originCropRect.left;
					tmpRect.right = width - originCropRect.top;
					tmpRect.bottom = originCropRect.right;
					break;
				// The new y runs from height minus the old right to height minus the old left, and
				// the new x is the old y range.
				case 270:
					tmpRect.left = originCropRect.top;
					tmpRect.top = height - originCropRect.right;
					tmpRect.right = originCropRect.bottom;
					tmpRect.bottom = height - originCropRect.left;
					break;
			}
			
		    // 2. flip
			Rect tmpRect2 = new Rect(tmpRect);
			switch (flipMode) {
				case 1:
					tmpRect.left = width - tmpRect2.right;
					tmpRect.top = tmpRect2.top;
					tmpRect.right = width - tmpRect2.left;
					tmpRect.bottom = tmpRect2.bottom;
					break;
				case 2:
					tmpRect.left = tmpRect2.left;
					tmpRect.top = height - tmpRect2.bottom;
					tmpRect.right = tmpRect2.right;
					tmpRect.bottom = height - tmpRect2.top;
					break;
				case 3:
					tmpRect.left = width - tmpRect2.right;
					tmpRect.top = height - tmpRect2.bottom;
					tmpRect.right = width - tmpRect2.left;
					tmpRect.bottom = height - tmpRect2.top;
					break;
			}
			 
	    }
		
		return tmpRect;	
	}
	
	
	/**
	 * Scales a crop rect from original-image pixels to the scaled image, rounding each edge and
	 * then capping the size to the scaled image.
	 */
	static Rect getScaleCropRect(Rect originCropRect, int originWidth, int originHeight, int scaleWidth, int scaleHeight, int rotateAngle, int maxAngle) {
		Rect cropRectOrg = null;
		
		if (originCropRect != null) {
			
			// Negative edges are clamped to 0 in place, so the caller's rect is changed as a side
			// effect.
			if (originCropRect.left < 0) {
				originCropRect.left = 0;
			}
			
			if (originCropRect.top < 0) {
				originCropRect.top = 0;
			}
			
			float scaleRatio = getScalRatio(originWidth, originHeight, scaleWidth, scaleHeight, rotateAngle);
			
			// Math.round on each edge; with ratio 0.5, a left edge of 15 becomes 8.
			cropRectOrg =  new Rect(Math.round(originCropRect.left * scaleRatio),
				    Math.round(originCropRect.top * scaleRatio), 
				    Math.round(originCropRect.right * scaleRatio), 
				    Math.round(originCropRect.bottom * scaleRatio));
			
			adjustAccuracy(cropRectOrg, maxAngle, scaleWidth, scaleHeight);
		}
		

		
		return cropRectOrg;
	}
	
	
	/**
	 * Same as the Rect overload but starts from a float rect, which it also clamps in place.
	 */
	static Rect getScaleCropRect(RectF cropRectF, int originWidth, int originHeight, int scaleWidth, int scaleHeight, int rotateAngle, int maxAngle) {
		Rect cropRectOrg = null;
		if (cropRectF != null) {
			
			if (cropRectF.left < 0) {
				cropRectF.left = 0;
			}
			
			if (cropRectF.top < 0) {
				cropRectF.top = 0;
			}
			
			float scaleRatio = getScalRatio(originWidth, originHeight, scaleWidth, scaleHeight, rotateAngle);
			
			cropRectOrg =  new Rect(Math.round(cropRectF.left * scaleRatio),
					Math.round(cropRectF.top * scaleRatio), 
					Math.round(cropRectF.right * scaleRatio), 
					Math.round(cropRectF.bottom * scaleRatio));

			adjustAccuracy(cropRectOrg, maxAngle, scaleWidth, scaleHeight);
		}
		

		
		return cropRectOrg;	
	}
	
	/**
	 * Float variant that keeps fractions and does not cap the size with adjustAccuracy; it also
	 * clamps the caller's rect in place.
	 */
	static RectF getScaleCropRectF(Rect originCropRect, int originWidth, int originHeight, int scaleWidth, int scaleHeight, int rotateAngle) {
		RectF cropRectFOrg = null;
		
		if (originCropRect != null) {
			
			if (originCropRect.left < 0) {
				originCropRect.left = 0;
			}
			
			if (originCropRect.top < 0) {
				originCropRect.top = 0;
			}
			
			float scaleRatio = getScalRatio(originWidth, originHeight, scaleWidth, scaleHeight, rotateAngle);

			cropRectFOrg = new RectF(originCropRect.left * scaleRatio,
				     originCropRect.top * scaleRatio, 
				     originCropRect.right * scaleRatio, 
				     originCropRect.bottom * scaleRatio);

		}
		
		return cropRectFOrg;		
	}
	
	/**
	 * Chooses the ratio from the longer side of the scaled size; for 90 or 270 degrees that side
	 * is compared with the other original side because the image is turned.
	 */
	static float getScalRatio(int originWidth, int originHeight, 
			int scaleWidth, int scaleHeight, int rotateAngle) {
		boolean angle90 = Math.abs(rotateAngle) == 90 || Math.abs(rotateAngle) == 270;
		float ratio;
	  // Example: original 4000x3000 turned 90 degrees and scaled to 1500x2000; height is longer,
	  // so the ratio is 2000 / 4000 = 0.5.
	  if (angle90) {
	    if (scaleWidth > scaleHeight) {
	      ratio = (float)scaleWidth / (float)originHeight;
	    } else {
	      ratio = (float)scaleHeight / (float)originWidth;
	    }
	  } else {
	    // Example: original 4000x3000 scaled to 2000x1500 at 0 degrees gives 2000 / 4000 = 0.5; if
	    // scaled width equals height, the height branch is used.
	    if (scaleWidth > scaleHeight) {
	      ratio = (float)scaleWidth / (float)originWidth;
	    } else {
	      ratio = (float)scaleHeight / (float)originHeight;
	    }
	  }
	  return ratio;
	}
	
	/**
	 * Limits the rect size to the image size; width and height swap for 90 and 270 degrees.
	 */
	static void adjustAccuracy(Rect cropRectOrg, int maxAngle, int width, int height) {
		// For quarter turns the limits swap: with width 1000 and height 800, the rect width is
		// capped at 800 and its height at 1000.
		if ( Math.abs(maxAngle) == 90 || Math.abs(maxAngle) == 270) {
			// Only right and bottom move; left and top stay put, so a capped rect keeps its
			// origin.
			if (cropRectOrg.width() > height){
				cropRectOrg.right = cropRectOrg.left + height;
			}
			if (cropRectOrg.height() > width){
				cropRectOrg.bottom = cropRectOrg.top + width;
			}
		} else {
			if (cropRectOrg.width() > width){
				cropRectOrg.right = cropRectOrg.left + width;
			}
			if (cropRectOrg.height() > height){
				cropRectOrg.bottom = cropRectOrg.top + height;
			}
		}
	  }
	
	/**
	 * Fits the image into the maximum view size with the aspect ratio kept, using integer
	 * division; a zero width or height in originSize divides by zero.
	 */
	public static Size calculateImageViewSize(int originOrientation, Size originSize, int maxImageViewWidth, int maxImageViewHeight) {
		Size screenSize = new Size(0,0);
		int height = originSize.height;
		int width = originSize.width;
		// Portrait example: 3000x4000 into 1080x1920 gives width 1080 and height 1080 * 4000 /
		// 3000 = 1440, which fits.
		if (height > width) {
			// width priority
			screenSize.width = maxImageViewWidth;
			screenSize.height = screenSize.width * height / width;
			if (screenSize.height > maxImageViewHeight) {
				screenSize.height = maxImageViewHeight;
				screenSize.width = screenSize.height * width / height;
			}
		} else {
			// height priority
			screenSize.height = maxImageViewHeight;
			// Landscape example: 4000x3000 into 1080x1920 first gives 1920 x 2560, too wide, so it
			// becomes 1080 x 1080 * 3000 / 4000 = 810.
			screenSize.width = screenSize.height * width / height;
			if (screenSize.width > maxImageViewWidth) {
				screenSize.width = maxImageViewWidth;
				screenSize.height = screenSize.width * height / width;
			}
		}            	           
		return screenSize;
	}

	
	/**
	 * Returns a mutable ARGB_8888 copy of fromBmp and recycles toBmp once the copy exists; on a
	 * null source or an out-of-memory failure it returns null and toBmp is left untouched.
	 */
	static Bitmap copyWithRecycle(Bitmap fromBmp, Bitmap toBmp) {
		
		Bitmap targetBmp = null;
		if (fromBmp != null) {
			try {
				targetBmp = fromBmp.copy(Bitmap.Config.ARGB_8888, true);
			} catch (OutOfMemoryError e) {}
		}
		
		if (targetBmp != null) {
			// When both arguments are the same bitmap it is kept alive, because the caller may
			// still hold it as the source.
			if (toBmp != fromBmp) {
				BitmapHelper.recycle(toBmp);
			}
		}
		
		return targetBmp;
	}

	/**
	 * Shrinks a size to the largest exact multiple of a ratio unit; both dimensions get the same
	 * multiplier, and zero unit sizes divide by zero.
	 */
	static Size adjustSizeByRatioConstraint(int width, int height, int finalMinWidth, int finalMinHeight, int rotateAngle) {
		// A quarter turn swaps the unit so the ratio applies to the turned image.
		if ( Math.abs(rotateAngle) == 90 || Math.abs(rotateAngle) == 270) {
			int tmp = finalMinWidth;
			finalMinWidth = finalMinHeight;
			finalMinHeight = tmp;
		}
		
		// exactly width and height;
		Size screenSize = new Size(finalMinWidth * (width / finalMinWidth), 
				finalMinHeight * (height / finalMinHeight));
		
		// adjust ratio
		int widthRatio = screenSize.width / finalMinWidth;
		// Example: 1000x700 with unit 3x2 first rounds down to 999x700, multipliers 333 and 350;
		// the smaller one wins, giving 999x666.
		int heightRatio =  screenSize.height / finalMinHeight;
		if (widthRatio != heightRatio) {
			if (widthRatio > heightRatio) {
				widthRatio = heightRatio;
				screenSize.width = finalMinWidth * widthRatio;
			} else {
				heightRatio = widthRatio;
				screenSize.height = finalMinHeight * heightRatio;
			}
		}
		
		return screenSize;
	}
	
	/**
	 * Always calls createBitmapRS, even for angle 0, and recycles the input only when a different
	 * bitmap comes back, so callers must use the returned bitmap and drop the old one.
	 */
	static Bitmap rotate(Bitmap bmp, int routateAngle) {
		if (bmp != null) {
			Bitmap rotateBmp = BitmapHelper.createBitmapRS(bmp, routateAngle, 0);
			if (rotateBmp != bmp) {
				BitmapHelper.recycle(bmp);
				bmp = rotateBmp;
			}
		}
		return bmp;
	}
	
	static Bitmap rotate(Bitmap bmp, int routateAngle, int flipMode) {
		// Skips all work when there is neither a rotation nor a flip, returning the same bitmap.
		if (bmp != null && (routateAngle != 0 || flipMode != 0)) {
			Bitmap rotateBmp = BitmapHelper.createBitmapRS(bmp, routateAngle, flipMode);
			if (rotateBmp != bmp) {
				BitmapHelper.recycle(bmp);
				bmp = rotateBmp;
			}
		}
		return bmp;
	}
	
	/**
	 * Decodes the image to fit within the given bounds and applies its EXIF orientation.
	 */
	static Bitmap getEditBitmap(String imgPath, int latestWidth, int latestHeight, Size imgSize, int originOrientation) {
		// Bounds are given for the displayed orientation; for orientations that turn the image
		// sideways they are swapped, because decoding happens in the stored orientation before
		// addOrientation turns it.
		Bitmap outBmp ;
		int orientation = originOrientation;
		
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90 
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270
				|| orientation == ExifInterface.ORIENTATION_TRANSPOSE
				|| orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
			int tmp = latestWidth;
			latestWidth = latestHeight;
			latestHeight = tmp;
		}
		
		// Only an image smaller than both bounds is decoded at full size; a null imgSize takes the
		// memory-limited path.
		if (imgSize != null && imgSize.width < latestWidth && imgSize.height < latestHeight) {
			
			// Utils.isSupportHighResolution picks ARGB_8888, otherwise the 2-byte RGB_565 config
			// is used.
			outBmp = BitmapHelper.decodeFile(imgPath, Utils.isSupportHighResolution() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			outBmp = addOrientation(originOrientation, outBmp);
		} else {
			// The budget is the smaller of a sixteenth of the heap limit and 4 bytes per pixel of
			// the bounds; 1080x1920 needs 8,294,400 bytes.
			long memoryLimit = Runtime.getRuntime().maxMemory() / 16 ;
			int needMemory = latestWidth * latestHeight * 4;
			
			memoryLimit = Math.min(memoryLimit, needMemory);
			Bitmap decodedBitmap = BitmapHelper.decodeFile(imgPath, memoryLimit, Utils.isSupportHighResolution() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			if (decodedBitmap != null) {
				// The decoded bitmap is recycled only if resizing produced a new one, so the
				// returned bitmap is never recycled here.
				Bitmap resizedBitap = BitmapHelper.resizeFitIn(decodedBitmap, latestWidth, latestHeight);
				if (resizedBitap != decodedBitmap) {
					decodedBitmap.recycle();
				}
				
				outBmp = resizedBitap;
				
			}else{
				outBmp = null;
			}
			// A null decode passes through addOrientation unchanged, so this method returns null
			// on failure.
			outBmp = addOrientation(originOrientation, outBmp);
		}
		return outBmp;
	}
	
	private static Bitmap addOrientation(int originOrientation, Bitmap bitmap) {
		// Normal and undefined orientations skip rotation and return the same bitmap.
		if (bitmap != null && originOrientation != ExifInterface.ORIENTATION_NORMAL && originOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
			int rotateAngle = 0;
			int flipMode = 0;

			switch (originOrientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					// Flip codes here are negative, -1 and -2, while the EditEngine overload below
					// uses 1 and 2 for the same EXIF values.
					flipMode = -1;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateAngle = 180;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					flipMode = -2;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					rotateAngle = 90;
					flipMode = -1;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateAngle = 90;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					rotateAngle = 90;
					flipMode = -2;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateAngle = 270;
					break;
			}
			
			// The input bitmap is recycled by rotate when a new one is produced.
			bitmap = rotate(bitmap, rotateAngle, flipMode);
		}
		return bitmap;
	}

	/**
	 * Applies the EXIF orientation to the engine instead of to pixels; a null engine is ignored
	 * and normal or unknown orientations call neither method.
	 */
	public static void addOrientation(EditEngine editEngine, int originOrientation) {
		if (editEngine != null) {
			int rotateAngle = 0;
			int flipMode = 0;
			
			switch (originOrientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					flipMode = 1;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotateAngle = 180;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					flipMode = 2;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					rotateAngle = 90;
					flipMode = 1;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotateAngle = 90;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					rotateAngle = 90;
					flipMode = 2;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotateAngle = 270;
					break;
			}
			
			// Rotation is sent before the flip, so transpose becomes a 90-degree turn followed by
			// flip 1.
			if (rotateAngle != 0) {
				editEngine.rotate(rotateAngle);
			}
			
			if (flipMode != 0) {
				editEngine.flip(flipMode);
			}
		}
	}
	
	/**
	 * Midpoint of the two points, computed in floats.
	 */
	public static PointF getCenterPointF(PointF point1, PointF point2){
		return new PointF((point1.x + point2.x) / 2.0f, (point1.y + point2.y) / 2.0f);
	}
	
	/**
	 * Returns in radians the angle at the touch point between the lines to the two buttons, using
	 * the law of cosines with squared side lengths.
	 */
	public static float calculateIncludedAngle(
			float touchX, float touchY,float button1_x, float button1_y,
			float button2_x, float button2_y) {

		float c2 = (button2_x - button1_x) * (button2_x - button1_x)
				+ (button2_y - button1_y) * (button2_y - button1_y);
		float a2 = (touchX - button1_x) * (touchX - button1_x) + (touchY - button1_y)
				* (touchY - button1_y);
		float b2 = (button2_x - touchX) * (button2_x - touchX) + (button2_y - touchY)
				* (button2_y - touchY);

		float angle_A;

		// When the touch point sits on a button one side has zero length, so the angle is defined
		// as 0 to avoid dividing by zero.
		if (a2 == 0 || b2 == 0) {

			angle_A = 0;

		} else {
			// Rewrites cos = (a2 + b2 - c2) / (2ab); touch (0,0) with buttons (1,0) and (0,1)
			// gives a2 = 1, b2 = 1, c2 = 2, value 0 and acos π/2.
			double value = (c2 - a2 - b2)/(-2*Math.sqrt(a2*b2));
			// Float rounding can push the value just outside [-1, 1], where acos returns NaN, so
			// it is clamped.
			if (value > 1.0) {
				value = 1.0;
			} else if (value < -1.0) {
				value = -1.0;
			}
			angle_A = (float) Math.acos(value);

		}
		return angle_A;

	}
	
	/**
	 * Reads the preference only once per process, defaulting to true, and then answers from the
	 * cached field.
	 */
	public static boolean isFirstUse() {
		if (firstUse == null) {
			firstUse = SharedPrefsUtil.getBoolean(SP_NAME_EDIT_FIRST_USE, true);
		}
		
		return firstUse;
	}
	
	/**
	 * Same lazy read as isFirstUse, for the save-button hint flag.
	 */
	public static boolean isFirstShowSaveButton() {
		if (firstShowSave == null) {
			firstShowSave = SharedPrefsUtil.getBoolean(SP_NAME_EDIT_FIRST_SHOW_SAVE, true);
		}
		
		return firstShowSave;
	}
	
	/**
	 * Writes only when the flag is unread or still true, so repeated calls do not touch
	 * preferences again.
	 */
	public static void setFirstUseFalse() {
		if (firstUse == null || firstUse) {
			firstUse = false;
			SharedPrefsUtil.saveBoolean(SP_NAME_EDIT_FIRST_USE, firstUse);
		}
	}
	
	/**
	 * Same write-once rule as setFirstUseFalse.
	 */
	public static void setFirstShowSaveButtonFalse() {
		if (firstShowSave == null || firstShowSave) {
			firstShowSave = false;
			SharedPrefsUtil.saveBoolean(SP_NAME_EDIT_FIRST_SHOW_SAVE, firstShowSave);
		}
	}
	
	/**
	 * Lazily reads the dialog flag, defaulting to true when the key has never been saved.
	 */
	public static boolean isFirstDialogShow() {
		if (firstDialogShow == null) {
			firstDialogShow = SharedPrefsUtil.getBoolean(SP_NAME_EDIT_FIRST_DIALOG_SHOW_SECOND, true);
		}
		
		return firstDialogShow;
	}
	
	/**
	 * Despite taking no value, always turns the flag to false, and stores it only if it was unread
	 * or true.
	 */
	public static void setFirstDialogShow() {
		if (firstDialogShow == null || firstDialogShow) {
			firstDialogShow = false;
			SharedPrefsUtil.saveBoolean(SP_NAME_EDIT_FIRST_DIALOG_SHOW_SECOND, firstDialogShow);
		}
	}
}

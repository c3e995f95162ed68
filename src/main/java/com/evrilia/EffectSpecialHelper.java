/*
 * Provides a static catalog of special effects in three groups (lomo, film, dynamic). The static
 * initializer copies the fixed item array into a list and an id-keyed map, which answer lookups by
 * id or Chinese name. getSpecialTypeIndex works out where an effect falls in a layout that pads
 * each group to rows of four, using group boundaries found in the array. It rewrites the shared
 * static tables on every call.
 */
package com.evrilia;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import milero.activity.R;

public class EffectSpecialHelper {

	// Special shader types
	public static final int TYPE_SPECIAL = 11011;
	public static final int TYPE_SPECIAL_LOMO = 11012;
	public static final int TYPE_SPECIAL_FILM = 11013;
	public static final int TYPE_SPECIAL_DYNAMIC = 11014;

	/**
	 * Not final, but it only shapes the paths built once when the array is initialized;
	 * reassigning it later changes none of them.
	 */
	public static String SHADER_SPECIAL_PATH = "NewFilters" + File.separator
			+ "Special" + File.separator;
	/**
	 * Order matters: getSpecialTypeIndex finds group starts where belong_type changes between
	 * neighbours, so each group must stay contiguous and in lomo, film, dynamic order. The "None"
	 * entry is typed lomo, so it counts toward the first group.
	 */
	public static final EffectItem mSpecialArray[] = {
			new EffectItem(0, R.string.e_none, "None", "effect_none.png",
					TYPE_SPECIAL_LOMO, false, "", false),
			new EffectItem(8194, R.string.special_lomo_2, "E1", "L2.png",
					TYPE_SPECIAL_LOMO, false, SHADER_SPECIAL_PATH + "L2.flt",
					false),

			new EffectItem(8201, R.string.special_film_1, "E2", "F1.png",
					TYPE_SPECIAL_FILM, false, SHADER_SPECIAL_PATH + "F1.flt",
					false),
			new EffectItem(8202, R.string.special_film_2, "E3", "F2.png",
					TYPE_SPECIAL_FILM, false, SHADER_SPECIAL_PATH + "F2.flt",
					false),
			new EffectItem(8203, R.string.special_film_3, "E4", "F3.png",
					TYPE_SPECIAL_FILM, false, SHADER_SPECIAL_PATH + "F3.flt",
					false),
			new EffectItem(8204, R.string.special_film_4, "E5", "F4.png",
					TYPE_SPECIAL_FILM, false, SHADER_SPECIAL_PATH + "F4.flt",
					false),

			new EffectItem(8393, R.string.special_dynamic_snow, "snow",
					"snow.png", TYPE_SPECIAL_DYNAMIC, false,
					SHADER_SPECIAL_PATH + "snow.flt", false),
			new EffectItem(8394, R.string.special_dynamic_sakura, "sakura",
					"sakura.png", TYPE_SPECIAL_DYNAMIC, false,
					SHADER_SPECIAL_PATH + "sakura_1.flt" + ","
							+ SHADER_SPECIAL_PATH + "sakura_2.flt" + ","
							+ SHADER_SPECIAL_PATH + "sakura_3.flt", false), };

	/**
	 * Its length, three, sets how many groups the index and count tables hold.
	 */
	public static final int SPECIAL_GROUP_RES_ID[] = {
			R.drawable.group_lomo, 
			R.drawable.group_black_white,
			R.drawable.group_ambilight, 
			};
	public static final int SPECIAL_TYPE_NAME_ID[] = {
			R.string.special_lomo,
			R.string.special_film,
			R.string.special_dynamic,
			};
	
	/**
	 * Maps a group type to its position 0 to 2.
	 */
	public static SparseIntArray 
	mSpecialType2Index = new SparseIntArray();
	/**
	 * Maps a group type to its starting slot in the padded layout; filled by getSpecialTypeIndex.
	 */
	public static SparseIntArray 
	mSpecialType2Count = new SparseIntArray();

	/**
	 * Index in mSpecialArray where each group starts; zero until getSpecialTypeIndex runs.
	 */
	public static int []	specialTypeIndex 	= new int [SPECIAL_GROUP_RES_ID.length];
	/**
	 * Number of items in each group, derived from the start indices.
	 */
	public static int []	specialTypeCount 	= new int [SPECIAL_GROUP_RES_ID.length];

	/**
	 * Maps a group position back to its type.
	 */
	public static Map<Integer, Integer> 
	specialTypeCountMap = new HashMap<Integer, Integer>();

	protected static ArrayList<EffectItem> mSpecialList = new ArrayList<EffectItem>();
	protected static SparseArray<EffectItem> mSpecialMap = new SparseArray<EffectItem>();

	static {
		initEffectSpecial();
	}

	/**
	 * A duplicate id would keep the last item in the map, while the list keeps every item in array
	 * order.
	 */
	private static void initEffectSpecial() {
		for (int i = 0; i < mSpecialArray.length; i++) {
			mSpecialList.add(mSpecialArray[i]);
			mSpecialMap.put(mSpecialArray[i].id, mSpecialArray[i]);
		}
	}

	/**
	 * Returns the padded slot of the row that holds the effect with the given id within group
	 * type.
	 */
	public static int getSpecialTypeIndex(int type, int id) {

		int idx 	= 1;

		specialTypeIndex[0] = 0;
		for (int i = 1 ; i < mSpecialArray.length; i++) {
			
			
			// Records index i as a group start when types differ from the previous entry; with the
			// current array this gives starts {0, 2, 6}.
			if(specialTypeIndex[idx] == 0 
				&& (mSpecialArray[i-1].belong_type != mSpecialArray[i].belong_type)) {
				specialTypeIndex[idx] = i;
				idx ++;
			}
			
			if (idx == SPECIAL_GROUP_RES_ID.length) {
				break;
			}
			
		}
		
		
		for (int i = 0; i < specialTypeCount.length - 1; i++) {
			specialTypeCount[i] = specialTypeIndex[i+1] - specialTypeIndex[i];
		}
		
		// The last group runs to the end of the array: 8 - 6 = 2, so counts are {2, 4, 2}.
		specialTypeCount[specialTypeCount.length -1] = 
			mSpecialArray.length - specialTypeIndex[specialTypeCount.length -1];

		specialTypeCountMap.put(0, TYPE_SPECIAL_LOMO);
		specialTypeCountMap.put(1, TYPE_SPECIAL_FILM);
		specialTypeCountMap.put(2, TYPE_SPECIAL_DYNAMIC);
		
		
		int numPerlen = 4;
		int count = 0;
		for (int i = 0; i <specialTypeCount.length; i++) {
			int typeid = specialTypeCountMap.get(i);
			
			if(i == 0) {
				mSpecialType2Count.put(typeid, count);
				continue;
			}
			
			// Each group starts after the previous group's count rounded up to a multiple of four
			// plus one extra row of four: a lomo count of 2 gives 8, and a film count of 4 gives
			// 8, so starts are lomo 0, film 8, dynamic 16.
			if(specialTypeCount[i-1]%numPerlen == 0) {
				idx = (specialTypeCount[i-1] / numPerlen + 1) *numPerlen;
			} else{
				idx = (specialTypeCount[i-1]/numPerlen + 2) *numPerlen;
			}
			
			count += idx;
			mSpecialType2Count.put(typeid, count);
			
		}
		
		mSpecialType2Index.put(TYPE_SPECIAL_LOMO, 0);
		mSpecialType2Index.put(TYPE_SPECIAL_FILM, 1);
		mSpecialType2Index.put(TYPE_SPECIAL_DYNAMIC, 2);
		
		
		count = mSpecialType2Count.get(type);
		idx = EffectHelper.findEffectIndex(mSpecialList, id);
		// The effect's offset inside its group.
		int dif = idx - specialTypeIndex[mSpecialType2Index.get(type)];
		
		// Rounds the offset down to its row of four; for example, if findEffectIndex yields 5 for
		// film id 8204, dif = 5 - 2 = 3 and the result is 8 + (3 / 4) * 4 = 8.
		return count + (dif/numPerlen)*numPerlen;
	}
	
	/**
	 * Returns a shallow copy, so callers can change the list without touching the catalog, but
	 * they share the items.
	 */
	public static List<EffectItem> getEffectSpecialList() {
		return (ArrayList<EffectItem>) mSpecialList.clone();
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static EffectItem getEffectSpecialByEffectId(int id) {
		return mSpecialMap.get(id);
	}

	/**
	 * Returns the first item whose Chinese name matches; a null name or no match gives null.
	 */
	public static EffectItem getEffectSpecialByChineseName(String name) {
		EffectItem specialItem = null;
		for (int i = 0; i < mSpecialList.size(); i++) {
			if (name != null && name.equals(mSpecialList.get(i).getChineseName())) {
				specialItem = mSpecialList.get(i);
				break;
			}
		}
		return specialItem;
	}

	/**
	 * Linear search by id that returns the first match, or null when none matches.
	 */
	public static EffectItem getDecorateItem(int decorateId){
		EffectItem effectItem = null;
		for(int i = 0;i < mSpecialList.size();i++)
		{
			effectItem = mSpecialList.get(i);
			if(effectItem.id == decorateId)
				return effectItem;
		}
		return null;
	}

}

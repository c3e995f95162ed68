/*
 * Describes an effect group by a type plus either resource ids or string names for its label and
 * drawable; each constructor fills only its own pair.
 */
package com.evrilia;

public class EffectGroupItem {
	public String mGroupName;
	public String mGroupDrawableName;
	public int mGroupType;  
	public int mGroupDrawableRes;
	public int mGroupNameRes;
	
	public EffectGroupItem(int type, int name_id, int drawable_res){
		mGroupType = type;
		mGroupDrawableRes = drawable_res;
		mGroupNameRes = name_id;
	}
	
	public EffectGroupItem(int type, String name, String drawableName){
		mGroupType = type;
		mGroupName = name;
		mGroupDrawableName = drawableName;
	}
}

/*
 * Describes one home page item: its type with resource ids for normal and pressed images and name,
 * or an ad name.
 */
package milero.activity.homepage;

public class TypeData {
    public int mType;
	public int mNormalRes;
	public int mPressedRes;
	public int mNameRes;
	
	public String mAdName;
	
	public TypeData(int type,int normal,int pressed,int nameRes){
		mType = type;
		mNormalRes = normal;
		mPressedRes = pressed;
		mNameRes = nameRes;
	}
	
	// 广告项，类型固定为-100
	public TypeData(String name){
		mAdName = name;
		mType = -100;
	}

}

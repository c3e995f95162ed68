/*
 * Describes one effect entry: a numeric id, a name as text or a resource id, an image file name,
 * an icon id, a group type, favorite and new flags, and a lookup file name. Each constructor sets
 * only a subset of fields. The rest keep Java defaults (0, false or null), except belong_type,
 * which starts as EffectHelper.TYPE_BEAUTY. Only the no-argument constructor sets name and
 * file_name to empty strings instead of null.
 */
package com.evrilia;

public final class EffectItem {

	public int id;  
	public String name;
	/**
	 * EffectSpecialHelper fills this with R.string resource ids.
	 */
	public int name_id;
	/**
	 * In EffectSpecialHelper this holds an image name such as "F1.png".
	 */
	public String file_name;
	public int icon_id;
	/**
	 * Stays at this default unless a constructor that takes belong_type, or setBelongType,
	 * replaces it.
	 */
	public int belong_type = EffectHelper.TYPE_BEAUTY;  
	public String chineseName;
	/**
	 * In EffectSpecialHelper this holds one shader path or several paths joined by commas.
	 */
	public String lookup_filename;
	public boolean mIsNew;
	/**
	 * Unlike the other fields, this is private and is reached through isFavorite and
	 * setIsFavorite.
	 */
	private boolean is_favorite;

	public EffectItem() {
		id = 0;
		name = "";
		name_id = 0;
		file_name = "";
	}
	/**
	 * only id, name_id, icon_id is valid;
	 * */
	public EffectItem(int id, int name_id, int icon_id) {
		this.id = id;
		this.name_id = name_id;
		this.icon_id = icon_id;
	}
	/**
	 * id, name_id, file_name are valid.
	 * */
	public EffectItem(int id, int name_id, String file_name) {
		this.id = id;
		this.name_id = name_id;
		this.file_name = file_name;
	}
	
	/**
	 * id, name_id, chineseName, file_name are valid.
	 * */
	public EffectItem(int id, int name_id, String chinese_name, String file_name) {
		this.id = id;
		this.name_id = name_id;
		this.file_name = file_name;
		this.chineseName = chinese_name;
	}
	/**
	 * id, name_id, chineseName, file_name, belong_type, is_favorite are valid.
	 * */
	public EffectItem(int id, int name_id, String chinese_name,
			String file_name, int belong_type, boolean is_favorite) {
		this.id = id;
		this.name_id = name_id;
		this.file_name = file_name;
		this.chineseName = chinese_name;
		this.belong_type = belong_type;
		this.is_favorite = is_favorite;
	}
	/**
	 * id, name_id, chineseName, file_name, belong_type, is_favorite, lookup_fileName, mIsNew are valid.
	 * */
	public EffectItem(int id, int name_id, String chinese_name,
			String file_name, int belong_type, boolean is_favorite, String lookup_fileName, boolean isNew) {
		this.id = id;
		this.name_id = name_id;
		this.file_name = file_name;
		this.chineseName = chinese_name;
		this.belong_type = belong_type;
		this.is_favorite = is_favorite;
		this.lookup_filename = lookup_fileName;
		this.mIsNew = isNew;
	}
	
	/**
	 * id, name_id, chineseName, file_name, lookup_fileName, mIsNew are valid.
	 * */
	public EffectItem(int id, int name_id, String chinese_name,
			String file_name, String lookup_fileName, boolean isNew) {
		this.id = id;
		this.name_id = name_id;
		this.file_name = file_name;
		this.chineseName = chinese_name;
		this.lookup_filename = lookup_fileName;
		this.mIsNew = isNew;
	}

	/**
	 * only id, name, fileName are valid;
	 * */
	public EffectItem(int id, String name, String file_name) {
		this.id = id;
		this.name = name;
		this.file_name = file_name;
	}

	/**
	 * Sets every field except name, name_id and icon_id, which stay null or 0.
	 */
	public EffectItem(int id, String chinese_name, String file_name,
			int belong_type, boolean is_favorite, String lookup_fileName, boolean isNew) {
		this.id = id;
		this.file_name = file_name;
		this.chineseName = chinese_name;
		this.belong_type = belong_type;
		this.is_favorite = is_favorite;
		this.lookup_filename = lookup_fileName;
		this.mIsNew = isNew;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNameId() {
		return name_id;
	}
	public void setNameId(int id) {
		this.name_id = id;
	}
	
	public String getFileName() {
		return file_name;
	}

	public void setFileName(String file_name) {
		this.file_name = file_name;
	}

	public int getBelongType() {
		return belong_type;
	}

	public void setBelongType(int belong_type) {
		this.belong_type = belong_type;
	}

	public boolean isFavorite() {
		return is_favorite;
	}

	public void setIsFavorite(boolean is_favorite) {
		this.is_favorite = is_favorite;
	}

	public int getIconId() {
		return icon_id;
	}

	public void setIconId(int icon_id) {
		this.icon_id = icon_id;
	}
	public String getChineseName() {
		return chineseName;
	}
	public void setChineseName(String chinese_name) {
		this.chineseName = chinese_name;
	}
	public String getLookupFileName() {
		return lookup_filename;
	}
	public void setLookupFileName(String lookup_fileName) {
		this.lookup_filename = lookup_fileName;
	}
	public boolean ismIsNew() {
		return mIsNew;
	}
	public void setmIsNew(boolean mIsNew) {
		this.mIsNew = mIsNew;
	}
}

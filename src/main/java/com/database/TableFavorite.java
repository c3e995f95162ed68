/*
 * Holds the table name and the column names of table_favorite as string constants; every column
 * name shares the fav_tab_ prefix and the class has no behaviour of its own.
 */
package com.database;

public class TableFavorite {

	public static final String TABLE_NAME = "table_favorite";

	public static final String TAB_ID = "fav_tab_id";
	public static final String TAB_CHINESE_NAME = "fav_tab_chinese_name";
	public static final String TAB_ICON_ID = "fav_tab_icon_id";
	public static final String TAB_NAME_ID = "fav_tab_name_id";
	public static final String TAB_NAME = "fav_tab_name";
	public static final String TAB_BELONG_TYPE = "fav_tab_belong_type";
	public static final String TAB_IS_FAVORITE = "fav_tab_is_favorite";
	public static final String TAB_FILE_NAME = "fav_tab_file_name";
}

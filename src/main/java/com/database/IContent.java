package com.database;

/**
 * Read and write access to an image's id, size, modification time and path. Only width and height
 * can be set through this interface.
 */
public interface IContent {

	/**
	 * 
	 * @Title: getID
	 * @Description: 得到内容的id
	 * @return
	 * @return int
	 */
	int getID();

	/**
	 * 
	 * @Title: getWidth
	 * @Description: 得到内容的宽度
	 * @return
	 * @return int
	 */
	int getWidth();

	/**
	 * 
	 * @Title: getHeight
	 * @Description: 得到内容的高度
	 * @return
	 * @return int
	 */
	int getHeight();

	/**
	 * 
	 * @Title: getModifyTime
	 * @Description: 得到内容修改的时间
	 * @return
	 * @return long
	 */
	long getModifyTime();

	/**
	 * 
	 * @Title: getImagePath
	 * @Description: 得到图像的路径
	 * @return String 路径
	 */
	String getImagePath();

	/**
	 * 
	 * @Title: setWidth
	 * @Description: 设置内容的宽度
	 * @param width
	 * @return void
	 */
	void setWidth(int width);

	/**
	 * 
	 * @Title: setHeight
	 * @Description: 设置内容的高度
	 * @param height
	 * @return void
	 */
	void setHeight(int height);
}

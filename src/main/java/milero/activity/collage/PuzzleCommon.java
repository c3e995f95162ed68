/*
 * Shared constants for collage modes and density-scaled pixel sizes, plus an aspect clamp.
 */
package milero.activity.collage;

import com.utils.BitmapHelper;
import com.utils.Utils;

public class PuzzleCommon {
	public static final int IMAGE_SIZE_MAX = 2;
	public static final int FREEDOM_BORDER = (int) (2 * Utils.getPixelDensity());
	public static final int ERECT_MARGIN = (int) (6 * Utils.getPixelDensity());
	public static final int PUZZLE_MODE_TEMPLATE = 0;
	public static final int PUZZLE_MODE_FREEDOM = 1;
	public static final int PUZZLE_MODE_ERECT = 2;
	public static final String EXTENDS_SPLIT = "|";
	
	/**
	 * Returns a copy with the longer side cut to twice the shorter when the ratio exceeds 2:1,
	 * e.g. 3000x1000 becomes 2000x1000; other sizes come back unchanged.
	 */
	public static BitmapHelper.Size getRealSize(BitmapHelper.Size oldSize){
		BitmapHelper.Size newSize = new BitmapHelper.Size(oldSize.width,oldSize.height);
		if(1.0f*newSize.width/newSize.height > 2.0f){
			newSize.width = newSize.height*2;
		}else if(1.0f*newSize.height/newSize.width > 2.0f){
			newSize.height = newSize.width*2;
		}
		return newSize;
	}
}

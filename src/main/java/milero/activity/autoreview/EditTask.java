package milero.activity.autoreview;

import com.alletro.effect.ImageFilter;

/**
 * One edit step. Type 0 rotates, type 2 flips, and any other type adds effect value. The
 * copy constructor shares its arrays.
 */
public class EditTask {
	public int type,value;
	public ImageFilter filter;
	public int[] params,point,region;
	
	public EditTask(ImageFilter filter, int type,int value,
			int[] result, int[] result2, int []result3) {
		this.filter = filter;
		this.type = type;
		this.value = value;
		params = result;
		point = result2;
		region = result3;
	}
	
	public EditTask(int type, int value) {
		this.type = type;
		this.value = value;
	}
	
	public EditTask(EditTask task) {
		filter = task.filter;
		type = task.type;
		value = task.value;
		params = task.params;
		point = task.point;
		region = task.region;
	}
}

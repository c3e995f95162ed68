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
			int[] params, int[] point, int []region) {
		this.filter = filter;
		this.type = type;
		this.value = value;
		this.params = params;
		this.point = point;
		this.region = region;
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

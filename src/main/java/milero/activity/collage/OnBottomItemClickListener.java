/*
 * Base callback whose methods do nothing; callers override only the events they need.
 */
package milero.activity.collage;

import android.view.View;

public class OnBottomItemClickListener {

	public void itemClick(int position, View view) {
	}

	public void itemDelete(int position, View view) {
	}

	public void itemLong(int position, View view) {
	}

}

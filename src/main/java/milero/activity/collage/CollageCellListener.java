/*
 * Listener base for collage cells with empty defaults, so owners override only the events they
 * need. checkScaleSize reports NORMAL unless overridden.
 */
package milero.activity.collage;

import android.view.View;

public class CollageCellListener {

	public enum ScaleCheckResult {
		NORMAL, TOO_LARGE, TOO_SMALL;
		/**
		 * Lives on the enum constant, so every user of a constant shares one value. NaN means no
		 * suggestion.
		 */
		float scaleAdjust = Float.NaN;
	}

	public void touchDown(View childView) {
	}

	public void touchUp(View childView) {
	}

	public void touchView(View childView, float x, float y, float rawX,
			float rawY) {
	}

	public void longClick(View childView) {
	}

	public void dragView(float x, float y, float move_x, float move_y) {
	}

	public void moveAction(View view) {
	}

	public void scaleAction(View childView, float scale) {
	}

	public void rotateAction(View childView, double angle) {
	}

	public ScaleCheckResult checkScaleSize(View childView, float scale) {
		return ScaleCheckResult.NORMAL;
	}
}

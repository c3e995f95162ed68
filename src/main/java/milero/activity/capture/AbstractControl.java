/*
 * Abstract contract for UI controls: enabling, checking and showing a selection, and rotating by
 * orientation and degree over a given duration.
 */
package milero.activity.capture;

/**
 * 对UI的操作控制
 */
public abstract class AbstractControl {
	protected static final int KMessageZoomIn = 1;
	protected static final int KMessageZoomOut = 2;

	protected abstract void setEnabled(boolean enabled);

	protected abstract boolean isSelecting();

	protected abstract void showSelect(boolean show);

	protected abstract void rotate(int orientation, int degree, long duration);
}

/*
 * Abstract hooks for reacting to a mute change and for reporting whether muting is enabled.
 */
package milero.activity.capture;

/**
 * 静音监听
 */
public abstract class CaptureHook {
	protected abstract void onMuteChanged(boolean muteNow);

	protected abstract boolean isMuteEnabled();
}

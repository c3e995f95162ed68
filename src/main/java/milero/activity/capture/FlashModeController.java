/*
 * Holds the flash choices offered for the current capture layout and applies the one selected.
 * setModes must run before cycleMode or setButtonEnabled, since both read the list it stores.
 * Every change goes through setMode, which updates the button icon, saves the choice under
 * "CameraFlash" and passes it to the owner's capture session when one exists.
 */
package milero.activity.capture;

import android.widget.ImageView;

import app.util.PrefsUtil;
import com.alletro.CameraCapture;
import com.alletro.RotateImageView;

import java.util.ArrayList;

import milero.R;

public final class FlashModeController {
	private EffectCaptureLayout owner;
	private ImageView icon;

	private ArrayList<String> modes;
	private int[] modeIcons;
	/**
	 * modeNames and modeIcons are parallel arrays: the icon at index i belongs to the mode name at
	 * index i.
	 */
	private String[] modeNames;
	private String currentMode;

	protected FlashModeController(EffectCaptureLayout ec, RotateImageView icon) {
		this.modeNames = new String[4];
		this.modeIcons = new int[4];
		this.currentMode = "off";
		this.owner = ec;
		this.icon = icon;
		this.modeNames[0] = "auto";
		this.modeNames[1] = "on";
		this.modeNames[2] = "off";
		this.modeNames[3] = "torch";
		this.modeIcons[0] = R.drawable.flash_mode_auto;
		this.modeIcons[1] = R.drawable.flash_mode_on;
		this.modeIcons[2] = R.drawable.flash_mode_off;
		this.modeIcons[3] = R.drawable.flash_mode_torch;
	}

	/**
	 * A name not found in modeNames leaves the current icon unchanged.
	 */
	private void updateIcon(String mode) {
		for (int i = 0; i < this.modeNames.length; i++)
			if (this.modeNames[i].equals(mode)) {
				this.icon.setImageResource(this.modeIcons[i]);
				return;
			}
	}

	protected void setModes(ArrayList<String> modes, String current) {
		// these modes only offer "off" and "torch"
		if (owner.getType() == 10 || owner.getType() == 9) {
			this.modes = new ArrayList<String>();
			if (modes.contains("off")) {
				this.modes.add("off");
			}
			if (modes.contains("torch")) {
				this.modes.add("torch");
			}
			// The caller's list is emptied after the two supported modes are copied out of it.
			modes.clear();
		} else {
			this.modes = modes;
		}
		currentMode = current;
		// With one mode or none there is nothing to cycle between, so flash is forced to "off" and
		// the button is disabled.
		if (this.modes != null && this.modes.size() > 1) {
			setMode(currentMode);
			this.icon.setEnabled(true);
		} else {
			setMode("off");
			icon.setEnabled(false);
		}
	}

	private void setMode(String flash) {
		this.currentMode = flash;
		updateIcon(flash);
		PrefsUtil.putString("CameraFlash", flash);
		CameraCapture camera = owner.captureSession;
		if (camera != null) {
			camera.setFlashMode(flash);
		}
		
	}

	protected void cycleMode() 
	{
		// Moves to the entry after the current one and wraps at the end. For example, with [off,
		// torch] and current "torch", i = 1 gives (1+1) % 2 = 0, so "off". If the current mode is
		// not in the list, nothing changes.
		for (int i = 0; i < this.modes.size(); i++) {
			if (this.currentMode.equals(this.modes.get(i))) {
				i = (1 + i) % this.modes.size();
				setMode(this.modes.get(i));
				return;
			}
		}
	}

	protected void setButtonEnabled(boolean enabled) {
		if (modes.size() != 0) {
			icon.setEnabled(enabled);
		} else {
			icon.setEnabled(false);
		}
		
	}

}

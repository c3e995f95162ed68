/*
 * Keeps the flash button in step with the camera's flash mode. It holds the modes the camera
 * supports, cycles through them on each switch, shows the icon for the current mode, and saves it
 * under "CameraFlash". initFlashModel must run before switchFlash or setEnabled, since both read
 * the mode list it sets.
 */
package milero.activity.capture;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.alletro.RotateImageView;
import com.utils.SharedPrefsUtil;

import java.util.ArrayList;

import milero.activity.R;

public final class FlashControl {
	private ImageView butn_flash;

	private ViewGroup flash_select;
	private ViewGroup layout_flash;
	/**
	 * Parallel arrays: the mode at index i is shown with the drawable at the same index; a mode
	 * outside these four leaves the icon unchanged.
	 */
	private String[] flash_name = new String[4];
	private int[] flash_src = new int[4];
	private String flashMode = "off";

	private ArrayList<String> flashList;

	private EffectCaptureModel captureModel;

	protected FlashControl(EffectCaptureModel captureModel, RotateImageView flashbtn) {
		this.captureModel = captureModel;
		this.butn_flash = flashbtn;
		flash_name[0] = "auto";
		flash_name[1] = "on";
		flash_name[2] = "off";
		flash_name[3] = "torch";

		flash_src[0] = R.drawable.top_flash_a_bg;
		flash_src[1] = R.drawable.top_flash_have_bg;
		flash_src[2] = R.drawable.top_flash_none_bg;
		flash_src[3] = R.drawable.top_flashlight_bg;
	}

	protected void initFlashModel(ArrayList<String> list, String FlashMode) {
		// models 10 and 9 only offer "off" and "torch"
		if (captureModel.getModel() != 10 && captureModel.getModel() != 9) {
			// The caller's list is kept as is here; in the else branch the restricted copy is
			// built first, and then the caller's list is emptied.
			flashList = list;
		} else {
			flashList = new ArrayList<String>();
			if (list.contains("off")) {
				flashList.add("off");
			}
			if (list.contains("torch")) {
				flashList.add("torch");
			}
			list.clear();
		}
		flashMode = FlashMode;
		// With fewer than two modes there is nothing to cycle, so the mode is forced to "off" and
		// the button is disabled.
		if (flashList != null && flashList.size() > 1) {
			setCurFlashModel(flashMode);
			butn_flash.setEnabled(true);
		} else {
			setCurFlashModel("off");
			butn_flash.setEnabled(false);
		}
	}

	private void showFlashView(String flash) {
		for (int i = 0; i < flash_name.length; i++) {
			if (flash_name[i].equals(flash)) {
				butn_flash.setImageResource(flash_src[i]);
				break;
			}
		}
	}

	private void setCurFlashModel(String flash) {
		flashMode = flash;
		showFlashView(flash);
		// The mode is saved first; the camera gets it only when one is attached.
		SharedPrefsUtil.saveString("CameraFlash", flash);
		if (captureModel.mCameraCapture != null) {
			captureModel.mCameraCapture.setFlashMode(flash);
		}
	}

	protected void switchFlash() {
		// Example: with [off, torch] and torch current, index (1 + 1) % 2 = 0 gives off. If the
		// current mode is not in the list, nothing changes.
		for (int i = 0; i < flashList.size(); i++) {
			if (flashMode.equals(flashList.get(i))) {
				int index = (i + 1) % flashList.size();
				String flash = flashList.get(index);
				setCurFlashModel(flash);
				break;
			}
		}
	}

	protected void setEnabled(boolean enabled) {
		// An empty list keeps the button disabled whatever is requested.
		if (flashList.size() != 0) {
			butn_flash.setEnabled(enabled);
		} else {
			butn_flash.setEnabled(false);
		}
	}
}

/*
 * Edits camera settings: whether photos are saved at high resolution, stored as
 * "save_high_resolution" with the device's high-end check as its default, and where photos are
 * stored, kept as "extenrnal_sdcard". Each row click builds a new choice dialog whose listener
 * writes the preference and closes the dialog. onResume refreshes the resolution label from the
 * stored value, and leaving by the back key or the out control returns RESULT_OK.
 */
package milero.activity.setting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.dialog.BaseDialog;
import app.dialog.ChoiceDialog;
import app.dialog.StorageChoiceDialog;
import app.util.ApplicationUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import com.talmetec.AnalyticsUtil;
import com.ui.CheckButton;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.capture.EffectCaptureLayout;

public class PhotoSettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BaseDialog.BaseListener {

	private CheckButton mCheckbutton;
	private ChoiceDialog resDialog;
	private TextView resolutionTv;// Resolution selection
	private StorageChoiceDialog storageDialog;

	private void initViews() {
		mCheckbutton = (CheckButton) super.findViewById(R.id.btn_highdef_save_switch);
		resolutionTv = (TextView) super.findViewById(R.id.tv_mp4);
		super.findViewById(R.id.rl_storage).setOnClickListener(this);
		mCheckbutton.setOnCheckedChangeListener(this);
		findViewById(R.id.rl_tv_setting).setOnClickListener(this);
	}

	private Dialog createResolutionDialog() {
		// The dialog opens on index 2 when high resolution is stored and on index 1 otherwise.
		int index = PrefsUtil.getBoolean("save_high_resolution",
				ApplicationUtils.isHighEndDevice()) == true ? 2 : 1;
		resDialog = new ChoiceDialog(this, index, new int[] { R.string.capture_no_ratation,
				R.string.no_rotation, R.string.capture_orientation }, new ChoiceDialog.ChoiceListener() {
			@Override
			public void onChoice(int choice) {
				// Only choice 0 stores false; choices 1 and 2 both store true, e.g. picking 1
				// saves true and shows the capture_orientation label.
				if (choice == 0) {
					PrefsUtil.putBoolean("save_high_resolution", false);
					resolutionTv.setText(R.string.no_rotation);
				} else {
					PrefsUtil.putBoolean("save_high_resolution", true);
					resolutionTv.setText(R.string.capture_orientation);
				}
				resDialog.dismiss();
			}
		});
		return resDialog;
	}

	private Dialog createStorageDialog() {
		storageDialog = new StorageChoiceDialog(this, true, null, false,
				new StorageChoiceDialog.StorageChoiceListener() {
			@Override
			public void onChoice(int index) {
				// Index 0 stores false and any other index stores true; in both cases the photo
				// path is saved after the flag is written.
				if (index == 0) {
					PrefsUtil.putBoolean("extenrnal_sdcard", false);
					MediaStorage.savePhotoPath(MediaStorage.getRootDir());
				} else {
					PrefsUtil.putBoolean("extenrnal_sdcard", true);
					MediaStorage.savePhotoPath(MediaStorage.getRootDir());
				}
				storageDialog.dismiss();
			}
		});
		return storageDialog;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonview, boolean ischeck) {
		buttonview.setChecked(ischeck);
		switch (buttonview.getId()) {
		case R.id.btn_highdef_save_switch:
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_out:// back to the camera
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.rl_storage:
			createStorageDialog().show();
			break;
		case R.id.rl_tv_setting:
			createResolutionDialog().show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_setting_photo);
		ApplicationUtils.setRepeatTileBackground(findViewById(R.id.titlebar));
		initViews();
		AnalyticsUtil.logAnalyticsGroupEvent("SettingAct", "camerasettings");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCheckbutton.release();
		mCheckbutton = null;
		// Each click replaces the dialog field, so only the most recent storage and resolution
		// dialogs are cancelled here.
		if (storageDialog != null) {
			storageDialog.cancel();
			storageDialog = null;
		}
		if (resDialog != null) {
			resDialog.cancel();
			resDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key finishes with RESULT_OK, the same result as the out control, and the
			// key event still passes to the superclass.
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResult(int index, Dialog dialog) {
		if (dialog != null)
			dialog.dismiss();
	}

	@Override
	protected void onResume() {
		// Sets the capture layout's static firstLaunch flag each time this screen resumes.
		EffectCaptureLayout.firstLaunch = true;
		// Rereads the preference with the same default the dialog uses, so the label matches the
		// stored value.
		if (PrefsUtil.getBoolean("save_high_resolution", ApplicationUtils.isHighEndDevice())) {
			resolutionTv.setText(R.string.capture_orientation);
		} else {
			resolutionTv.setText(R.string.no_rotation);
		}
		super.onResume();
	}}

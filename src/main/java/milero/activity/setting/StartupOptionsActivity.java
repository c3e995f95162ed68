/*
 * Lets the user choose what the app opens on at launch, stored as the "startup_option" integer
 * preference. The screen checks the box that matches the stored value. Tapping either row or its
 * checkbox stores the new value, checks only that box and closes the screen.
 */
package milero.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import app.util.PrefsUtil;

import milero.activity.BaseActivity;
import milero.activity.R;

/**
 * 启动项设置
 * 
 * 
 */
public class StartupOptionsActivity extends BaseActivity implements View.OnClickListener {

	private CheckBox firstOptionBox;
	private CheckBox secondOptionBox;
	private View backView;

	/**
	 * ItemStartup's values, which LaunchActivity reads: 1 opens the home screen and 2 the camera;
	 * 1 is also the default when nothing is stored.
	 */
	private int startupOption = ItemStartup.STARTUP_HOME;

	private void loadOption() {
		// This needs the boxes from initViews, so onCreate calls it second; a stored value that
		// matches neither constant leaves both boxes unchecked.
		startupOption = PrefsUtil.getInt("startup_option", ItemStartup.STARTUP_HOME);
		switch (startupOption) {
		case ItemStartup.STARTUP_HOME:
			firstOptionBox.setChecked(true);
			break;
		case ItemStartup.STARTUP_CAPTURE:
			secondOptionBox.setChecked(true);
			break;
		}
	}

	private void initViews() {
		firstOptionBox = (CheckBox) findViewById(R.id.startup_camera_checkBox);
		firstOptionBox.setOnClickListener(this);
		secondOptionBox = (CheckBox) findViewById(R.id.startup_latest_checkBox);
		secondOptionBox.setOnClickListener(this);
		backView = findViewById(R.id.setting_back);
		backView.setOnClickListener(this);

		findViewById(R.id.startup_camera).setOnClickListener(this);
		findViewById(R.id.startup_latest).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startup_camera:
		case R.id.startup_camera_checkBox:
			// The startup_camera row and box store STARTUP_HOME, while the startup_latest pair
			// below stores STARTUP_CAPTURE.
			startupOption = ItemStartup.STARTUP_HOME;
			secondOptionBox.setChecked(false);
			firstOptionBox.setChecked(true);
			PrefsUtil.putInt("startup_option", startupOption);
			finish();
			break;
		case R.id.startup_latest:
		case R.id.startup_latest_checkBox:
			startupOption = ItemStartup.STARTUP_CAPTURE;
			firstOptionBox.setChecked(false);
			secondOptionBox.setChecked(true);
			PrefsUtil.putInt("startup_option", startupOption);
			finish();
			break;
		// Back closes without writing the preference.
		case R.id.setting_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_settings_startup);
		initViews();
		loadOption();
	}
}

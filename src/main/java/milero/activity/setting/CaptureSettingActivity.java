/*
 * Settings screen for two camera preferences stored in PrefsUtil: the "camera_meter_flag" toggle
 * and the "preview" quick-save mode. Each time the screen shows, onResume reads both values into
 * the views. The toggle writes its value as it changes, and a ChoiceDialog rewrites "preview"
 * along with its label. Leaving through the back view or the Back key sets RESULT_OK before
 * finishing.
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
import app.util.ApplicationUtils;
import app.util.PrefsUtil;

import com.talmetec.AnalyticsUtil;
import com.ui.CheckButton;

import milero.R;
import milero.activity.BaseActivity;
import milero.activity.capture.EffectCaptureLayout;

public class CaptureSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BaseDialog.BaseListener {
    private ChoiceDialog dialog;
    private TextView mQuickSaveTextView;
    private CheckButton meterCheckBox;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored value is read back from meterCheckBox, which is the only view this activity
        // registers with this listener.
        buttonView.setChecked(isChecked);
        switch (buttonView.getId()) {
            case R.id.camera_meter_control:
                if (meterCheckBox.isChecked()) {
                    PrefsUtil.putBoolean("camera_meter_flag", true);
                } else {
                    PrefsUtil.putBoolean("camera_meter_flag", false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.quicksave_content:
            createDialog().show();
            break;
        }
    }

    private void initViews() {
        meterCheckBox = (CheckButton)findViewById(R.id.camera_meter_control);
        mQuickSaveTextView = (TextView)findViewById(R.id.quicksave_value);
        findViewById(R.id.quicksave_content).setOnClickListener(this);
        meterCheckBox.setOnCheckedChangeListener(this);
    }

    private Dialog createDialog() {
        int[] items = {
                R.string.preview_save_text,
                R.string.quicksave_save_text, R.string.quicksave_notify_text};
        // Passes 2 to ChoiceDialog when "preview" is true, which is also the value when it is
        // unset, and 1 when it is false.
        int defaultItem = PrefsUtil.getBoolean("preview", true) ? 2 : 1;
        // Each call builds a new dialog and stores it in the field, so onDestroy cancels only the
        // latest one.
        dialog = new ChoiceDialog(this, defaultItem, items, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onChoice(int which) {
                int stringId = -1;
                // Index 0 turns "preview" off and shows the save label. Index 1 or 2 turns it on
                // and shows the notify label, the same label mapping onResume uses.
                if (which == 0) {
                    PrefsUtil.putBoolean("preview", false);
                    stringId = R.string.quicksave_save_text;
                } else {
                    PrefsUtil.putBoolean("preview", true);
                    stringId = R.string.quicksave_notify_text;
                }
                mQuickSaveTextView.setText(stringId);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.capture_setting_activity);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.capture_title_rl));
        initViews();
        AnalyticsUtil.logAnalyticsGroupEvent("SettingAct", "camerasettings");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the field is nulled afterwards so the activity no longer
        // refers to the view.
        meterCheckBox.release();
        meterCheckBox = null;
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                break;
        }
        // Back is not consumed here: after finish, the event still goes on to super.onKeyDown.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Sets a static flag on EffectCaptureLayout every time this screen resumes.
        EffectCaptureLayout.firstLaunch = true;
        // An unset meter flag reads as false, while an unset preview value reads as true.
        meterCheckBox.setChecked(PrefsUtil.getBoolean("camera_meter_flag", false));
        if (PrefsUtil.getBoolean("preview", true)) {
            mQuickSaveTextView.setText(R.string.quicksave_notify_text);
        } else {
            mQuickSaveTextView.setText(R.string.quicksave_save_text);
        }
        super.onResume();
    }

    @Override
    public void onResult(int result, Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

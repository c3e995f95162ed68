/*
 * Drives the global settings screen. Each check button writes its state to PrefsUtil as it
 * changes, while onResume reads every preference back into the controls and labels. Two choice
 * dialogs store the startup option and the volume-key mode. The update button starts a version
 * check whose result codes are decoded in handleMessage. The clear button wipes caches, database
 * rows and preferences, then re-runs onResume with the change listeners detached. The remaining
 * buttons open sub-settings screens, feedback, the market chooser or the share task list.
 */
package milero.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.BaseDialog;
import app.dialog.ChoiceDialog;
import app.dialog.MessageDialog;
import app.effect.EffectManager;
import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import com.baidu.android.feedback.FeedbackManager;
import com.talmetec.AnalyticsUtil;
import com.database.FilterDbManager;
import com.database.ImageDataBaseHelper;
import com.ui.CheckButton;

import milero.activity.setting.AboutActivity;
import milero.activity.setting.CaptureSettingActivity;
import milero.activity.setting.InstantSettingActivity;
import milero.activity.setting.PhotoSettingActivity;
import milero.activity.setting.ProductPlacardActivity;
import milero.activity.share.ShareTasksActivity;
import milero.update.CheckUpdate;

/*
 * 全局设置Activity
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, BaseDialog.BaseListener, Handler.Callback {

    private CheckButton gridCheck;
    private CheckButton saveOriginalCheck;
    private CheckButton timeStampCheck;
    private TextView startupText;
    private TextView volumeText;
    private ProgressDialog progressDialog;
    /**
     * Built with this activity, which implements Handler.Callback, and handed to CheckUpdate;
     * handleMessage decodes the codes it delivers.
     */
    private Handler handler = new ActivityHandler(this);
    /**
     * Set only when the update button is pressed; handleMessage reads its current version, URL and
     * change log when a newer version is reported.
     */
    private CheckUpdate updater;
    /**
     * Rebuilt each time it opens so its preselection reflects the stored value. It is kept in a
     * field so its own listener can dismiss it and onDestroy can cancel it.
     */
    private ChoiceDialog startupDialog;
    private ChoiceDialog volumeDialog;

    private void initViews() {
        gridCheck = (CheckButton) findViewById(R.id.grid);
        saveOriginalCheck = (CheckButton) findViewById(R.id.save_original_check);
        timeStampCheck = (CheckButton) findViewById(R.id.time_stamp_check);
        startupText = (TextView) findViewById(R.id.startup_option_text);
        volumeText = (TextView) findViewById(R.id.volume_function_text);

        gridCheck.setOnCheckedChangeListener(this);
        saveOriginalCheck.setOnCheckedChangeListener(this);
        timeStampCheck.setOnCheckedChangeListener(this);

        findViewById(R.id.item_select_startup_option).setOnClickListener(this);
        findViewById(R.id.item_select_volume_function).setOnClickListener(this);

        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_product_placard).setOnClickListener(this);
        findViewById(R.id.btn_fastshare).setOnClickListener(this);
        findViewById(R.id.btn_feedback_about).setOnClickListener(this);
        findViewById(R.id.btn_camera).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_comment).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
    }

    private Dialog createStartupDialog() {
        // The stored option is 1 or 2, defaulting to 1, and doubles as the preselected index into
        // the three labels: index 1 is option_1 and index 2 is option_2.
        int option = PrefsUtil.getInt("startup_option", 1);
        startupDialog = new ChoiceDialog(this, option, new int[] { R.string.startup_option_3, R.string.startup_option_1,
                R.string.startup_option_2 }, new ChoiceDialog.ChoiceListener() {

            @Override
            public void onChoice(int choice) {
                // Choice 0 is stored as 1 and every other choice as 2, so the stored value stays 1
                // or 2 whatever index the dialog reports.
                if (choice == 0) {
                    PrefsUtil.putInt("startup_option", 1);
                    startupText.setText(R.string.startup_option_1);
                } else {
                    PrefsUtil.putInt("startup_option", 2);
                    startupText.setText(R.string.startup_option_2);
                }
                startupDialog.dismiss();
            }
        });
        return startupDialog;
    }

    private Dialog createVolumeDialog() {
        boolean isPhotoVolume = PrefsUtil.getBoolean("volume_as_photo", true);
        // true preselects index 1 and false preselects index 2, mirroring the label layout of the
        // startup dialog.
        volumeDialog = new ChoiceDialog(this, isPhotoVolume ? 1 : 2, new int[] { R.string.volume_function_3,
                R.string.volume_function_1, R.string.volume_function_2 }, new ChoiceDialog.ChoiceListener() {

            @Override
            public void onChoice(int choice) {
                // Choice 0 sets volume_as_photo to true; any other choice sets it to false.
                if (choice == 0) {
                    PrefsUtil.putBoolean("volume_as_photo", true);
                    volumeText.setText(R.string.volume_function_1);
                } else {
                    PrefsUtil.putBoolean("volume_as_photo", false);
                    volumeText.setText(R.string.volume_function_2);
                }
                volumeDialog.dismiss();
            }
        });
        return volumeDialog;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The progress dialog from the update button is closed before decoding, whatever code
        // arrives, and nulled so the next check creates a fresh one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        switch (msg.what) {
            // version data received, arg1 holds the latest version code
            case 4128: {
                int version = msg.arg1;
                // For example, with installed version 12, an arg1 of 13 opens the update dialog,
                // while an arg1 of 12 or lower shows the no-newer-version toast.
                if (updater.getCurrentVersion() < version) {
                    CheckUpdate.showDialog(updater.getUpdateUrl(), updater.getChangeLog());
                } else {
                    ToastUtil.showResId(this, R.string.no_more_version, Toast.LENGTH_LONG);
                }

                break;
            }
            // no newer version available
            case 4129: {
                ToastUtil.showResId(this, R.string.no_more_version, Toast.LENGTH_LONG);
                break;
            }
            // Any code other than the two above shows the generic failure toast.
            default: {
                ToastUtil.showResId(this, R.string.failed, Toast.LENGTH_LONG);
                break;
            }
        }
        // Returning true marks the message as handled, so the Handler does not pass it on to its
        // own handleMessage.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reapplies the reported state to the button before the cases below read it back through
        // isChecked.
        buttonView.setChecked(isChecked);
        int id = buttonView.getId();
        switch (id) {
            case R.id.grid: {
                // The grid preference is stored as 3 when on and 0 when off; onResume maps back
                // only these two values.
                if (gridCheck.isChecked()) {
                    PrefsUtil.putInt("grid", 3);
                } else {
                    PrefsUtil.putInt("grid", 0);
                }
                break;
            }
            case R.id.save_original_check: {
                if (saveOriginalCheck.isChecked()) {
                    PrefsUtil.putBoolean("save_original_photo", true);
                } else {
                    // The stored value is read before it is overwritten below. The warning
                    // therefore appears only when the stored value was still true.
                    if (PrefsUtil.getBoolean("save_original_photo", false)) {
                        MessageDialog dialog = new MessageDialog(this, R.style.dialog_custom);
                        dialog.setMessage(R.string.save_original_warning);
                        dialog.getSecondButton().setVisibility(View.GONE);
                        // The warning shows only its first button, and onResult below just
                        // dismisses it.
                        dialog.setListener(this);
                        dialog.show();
                    }
                    PrefsUtil.putBoolean("save_original_photo", false);
                }
                break;
            }
            case R.id.time_stamp_check: {
                if (timeStampCheck.isChecked()) {
                    PrefsUtil.putBoolean("time_stamp", true);
                } else {
                    PrefsUtil.putBoolean("time_stamp", false);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_camera: {
                Intent intent = new Intent(this, CaptureSettingActivity.class);
                startActivity(intent);
            }
                break;
            case R.id.btn_photo: {
                Intent intent = new Intent(this, PhotoSettingActivity.class);
                startActivity(intent);
            }
                break;
            case R.id.btn_product_placard: {
                Intent intent = new Intent(this, ProductPlacardActivity.class);
                startActivity(intent);
            }
                break;
            case R.id.btn_fastshare: {
                Intent intent = new Intent(this, InstantSettingActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_feedback_about: {
                AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(about)");
                FeedbackManager.getInstance(this).startFeedbackActivity();
                break;
            }
            case R.id.btn_comment: {
                ApplicationUtils.openMarketChooser(this);
                break;
            }
            case R.id.btn_about: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_share: {
                startActivity(new Intent(this, ShareTasksActivity.class));
                break;
            }
            case R.id.left_button:
                finish();
                break;
            case R.id.clear: {
                MessageDialog dialog = new MessageDialog(this, R.style.dialog_custom);
                dialog.setMessage(R.string.settings_clear_text);
                dialog.setFirstButtonText(R.string.settings_clear);
                dialog.setSecondButtonText(R.string.cancel);
                dialog.setListener(new BaseDialog.BaseListener() {
                    @Override
                    public void onResult(int which, Dialog dialog) {
                        dialog.dismiss();
                        // Index 0 is the button labelled with the clear text; cancel only
                        // dismisses the dialog.
                        if (which == 0) {
                            ApplicationUtils.clearCache();
                            FilterDbManager.getInstance().getDbHelper().deleteCustomFavorites();

                            ImageDataBaseHelper dBHelper = FilterDbManager.getInstance().getDbHelper();
                            // The listener is registered before deleteAll, so a type 1 callback
                            // from the deletion resets the effect states.
                            dBHelper.setOnClearListener(new ImageDataBaseHelper.OnClearListener() {

                                @Override
                                public void onClear(int type) {
                                    if (type == 1) {
                                        EffectManager.resetEffectStates();
                                    }
                                }
                            });
                            dBHelper.deleteAll();
                            // Preferences are cleared after the database work, so the onResume
                            // call below reads only default values.
                            PrefsUtil.clearPrefs();

                            // Listeners are detached while onResume pushes the default values into
                            // the buttons, so any change callback raised by setChecked cannot
                            // write prefs or raise the save-original warning. They are attached
                            // again right after.
                            saveOriginalCheck.setOnCheckedChangeListener(null);
                            timeStampCheck.setOnCheckedChangeListener(null);
                            gridCheck.setOnCheckedChangeListener(null);
                            // Called directly to refresh every control and label from the cleared
                            // preferences.
                            onResume();
                            gridCheck.setOnCheckedChangeListener(SettingActivity.this);
                            saveOriginalCheck.setOnCheckedChangeListener(SettingActivity.this);
                            timeStampCheck.setOnCheckedChangeListener(SettingActivity.this);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case R.id.update: {
                // The progress dialog is kept in a field so handleMessage can close it. updater is
                // assigned before checkNewVersion runs, so it is already set when a result is
                // decoded.
                progressDialog = ProgressDialog.show(this, null, getString(R.string.now_check_update));
                updater = new CheckUpdate(this, handler);
                updater.checkNewVersion();
                break;
            }
            case R.id.item_select_startup_option: {
                // A new dialog is built on every tap so its preselection matches the current
                // prefs.
                createStartupDialog().show();
                break;
            }
            case R.id.item_select_volume_function: {
                createVolumeDialog().show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_setting);
        AnalyticsUtil.logAnalyticsGroupEvent("SettingAct", "globalsettings");

        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.main_container));
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check buttons are released and nulled after super.onDestroy, and any open choice
        // dialogs are cancelled so they are not left showing.
        gridCheck.release();
        gridCheck = null;
        saveOriginalCheck.release();
        saveOriginalCheck = null;
        timeStampCheck.release();
        timeStampCheck = null;
        if (startupDialog != null) {
            startupDialog.cancel();
            startupDialog = null;
        }
        if (volumeDialog != null) {
            volumeDialog.cancel();
            volumeDialog = null;
        }
    }

    @Override
    protected void onResume() {
        timeStampCheck.setChecked(PrefsUtil.getBoolean("time_stamp", false));
        // A stored 0 unchecks the grid and a stored 3 checks it; any other value leaves the button
        // as it is.
        if (PrefsUtil.getInt("grid", 0) == 0) {
            gridCheck.setChecked(false);
        } else if (PrefsUtil.getInt("grid", 0) == 3) {
            gridCheck.setChecked(true);
        }

        boolean isPhotoVolume = PrefsUtil.getBoolean("volume_as_photo", true);
        if (isPhotoVolume) {
            volumeText.setText(R.string.volume_function_1);
        } else {
            volumeText.setText(R.string.volume_function_2);
        }

        saveOriginalCheck.setChecked(PrefsUtil.getBoolean("save_original_photo", false));
        int option = PrefsUtil.getInt("startup_option", 1);
        // Startup option 1 shows option_1; any other stored value shows option_2.
        if (option == 1) {
            startupText.setText(R.string.startup_option_1);
        } else {
            startupText.setText(R.string.startup_option_2);
        }
        super.onResume();
    }

    @Override
    public void onResult(int which, Dialog mdialog) {
        // Shared listener for the save-original warning: it only dismisses the dialog, and a null
        // dialog is ignored.
        if (mdialog != null) {
            mdialog.dismiss();
        }
    }
}

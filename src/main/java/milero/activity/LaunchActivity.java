package milero.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.PrefsUtil;

import milero.activity.setting.ItemStartup;
import milero.mall.MallService;
import milero.update.UpdateService;

/**
 * The launcher: opens the screen that the startup option (set in Settings) asks
 * for, the home screen by default or the camera, then finishes. It also starts UpdateService,
 * which fetches the remote config that the home screen and the ads read, and MallService, which
 * fetches the filter mall's package list.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, UpdateService.class));
        startService(new Intent(this, MallService.class));
        int option = PrefsUtil.getInt("startup_option", ItemStartup.STARTUP_HOME);
        Class<?> target = option == ItemStartup.STARTUP_CAPTURE ? CaptureActivity.class : HomeActivity.class;
        // The home screen plays its splash intro only when it is opened from the launcher.
        startActivity(new Intent(this, target).putExtra("firstStartHome", true));
        finish();
    }
}

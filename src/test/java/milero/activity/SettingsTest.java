/*
 * Drives the settings screens under Robolectric against a local StubServer. The tests check three
 * things: the startup option chosen in Settings decides which screen LaunchActivity opens, the
 * title-bar back controls finish each settings screen, and the update check ends in either the
 * update dialog or a toast. setUp starts the server, registers the settings handlers on it and
 * publishes its address as the "milero.server" property before any activity is built. tearDown
 * undoes all three and clears stored preferences, so each test starts from defaults.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SettingsHandlers;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    /**
     * Controls the version the server reports, so one test can set it differently between two
     * update checks.
     */
    private SettingsHandlers handlers;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        handlers = SettingsHandlers.register(server);
        // Published as a system property; tearDown clears it so a later test never reaches a
        // stopped server.
        System.setProperty("milero.server", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // PrefsUtil keeps the first test's preferences for the whole run.
        PrefsUtil.clearPrefs();
        System.clearProperty("milero.server");
        server.stop();
    }

    @Test
    public void startupOptionChosenInSettingsOpensTheCamera() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Robolectric only records the intent and does not launch the screen, so the test builds
        // SettingActivity itself on the next lines.
        home.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.item_select_startup_option).performClick();
        // The second row of the choice dialog: the camera.
        ShadowDialog.getLatestDialog().findViewById(2131231258).performClick();
        // The default of 1 is returned only when nothing was stored, so reading 2 proves the
        // dialog row wrote the option.
        assertEquals(2, PrefsUtil.getInt("startup_option", 1));

        // Built fresh after the option is stored; its first started activity shows which screen
        // the option selects.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleBarBackButtonsCloseTheSettingsScreens() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Camera settings and photo settings, each opened from its row, then Settings itself.
        int[][] rowAndBack = { { R.id.btn_camera, R.id.back }, { R.id.btn_photo, R.id.setting_out } };
        for (int[] ids : rowAndBack) {
            settings.findViewById(ids[0]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            // Built from the recorded intent so the screen receives the same component and extras
            // Settings sent.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            screen.findViewById(ids[1]).performClick();
            assertTrue(screen.isFinishing());
        }
        // Last, Settings' own back control finishes Settings itself.
        settings.findViewById(R.id.left_button).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Clicks update, then polls for up to 10 seconds. It returns once a toast appears or once a
     * dialog other than the one shown before the click is showing and is not a progress dialog.
     * Each pass idles the main looper so results posted from background threads reach the UI, and
     * sleeps 20 ms to give those threads time. On timeout it returns quietly and the caller's
     * assertion fails.
     */
    private void checkForUpdate(SettingActivity settings) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.update).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && ShadowToast.getLatestToast() == null
                && (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void updateCheckShowsTheDialogForANewerVersionAndSaysSoWhenVersionsMatch() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With version 2 and a note the check must end in DialogUpdate; with version 1 it must end
        // in the no_more_version toast.
        handlers.setLatestVersion(2, "sharper night shots");
        checkForUpdate(settings);
        assertEquals(milero.dialog.DialogUpdate.class, ShadowDialog.getLatestDialog().getClass());

        // Clears the latest dialog so the second check's before value is null and the first
        // check's DialogUpdate cannot end its wait early.
        ShadowDialog.reset();
        handlers.setLatestVersion(1, "");
        checkForUpdate(settings);
        assertEquals(settings.getString(R.string.no_more_version), ShadowToast.getTextOfLatestToast());
    }
}

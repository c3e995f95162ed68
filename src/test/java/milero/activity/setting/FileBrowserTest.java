/*
 * Follows the photo-folder setting from end to end and checks what the folder browser lists. The
 * first test goes from Settings through photo settings into FileBrowserActivity and ticks a
 * folder. It then checks the stored "photo_path", the path shown back in photo settings, and that
 * a photo taken in CaptureActivity is written into that folder. The second test checks that hidden
 * folders and plain files are left out and that the app's own folder offers only the way up.
 * tearDown clears preferences so the chosen folder does not carry into the next test.
 */
package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.util.MediaStorage;
import app.util.PrefsUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.activity.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    @After
    public void tearDown() {
        // PrefsUtil keeps the first test's preferences, the chosen folder too, for the whole run.
        PrefsUtil.clearPrefs();
    }

    /**
     * Reads names from the adapter, not from child views, so entries not laid out on screen count
     * too; every item is taken to be a String.
     */
    private static List<String> listed(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Settings, photo settings, the browser: the ticked folder stays chosen and the next photo is saved in it. */
    @Test
    public void folderTickedInTheFileBrowserIsWhereTheNextPhotoGoes() throws Exception {
        File travel = new File(Environment.getExternalStorageDirectory(), "Travel");
        // mkdirs returns true only when it creates the folder, so this also shows "Travel" did not
        // exist before.
        assertTrue(travel.mkdirs());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_photo).performClick();
        assertEquals(PhotoSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        PhotoSettingActivity photo = Robolectric.buildActivity(PhotoSettingActivity.class).setup().get();
        photo.findViewById(R.id.setting_image_path).performClick();
        assertEquals(FileBrowserActivity.class.getName(),
                shadowOf(photo).getNextStartedActivity().getComponent().getClassName());

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.file_list);
        // Builds the row straight from the adapter; if "Travel" were missing, indexOf would give
        // -1 and the row would not be the folder's.
        View row = list.getAdapter().getView(listed(list).indexOf("Travel"), null, list);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on the checkbox is enough here: the next assertion checks that the
        // browser finished after it.
        row.findViewById(R.id.checkbox).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertTrue(browser.isFinishing());
        // The stored path ends with a separator, and the photo settings row shows the same string.
        String chosen = travel.getPath() + File.separator;
        assertEquals(chosen, PrefsUtil.getString("photo_path", null));

        photo = Robolectric.buildActivity(PhotoSettingActivity.class).setup().get();
        // The path text is the second child of the row's second child.
        ViewGroup pathRow = (ViewGroup) ((ViewGroup) photo.findViewById(R.id.setting_image_path)).getChildAt(1);
        assertEquals(chosen, ((TextView) pathRow.getChildAt(1)).getText().toString());

        // Set before CaptureActivity is built, for the capture that follows.
        PrefsUtil.putBoolean("preview", false);
        ActivityController<CaptureActivity> camera = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = camera.get();
        // Robolectric never creates the surface, so surfaceCreated is called by hand with the
        // holder of the camera's SurfaceView.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(2131231910)).getHolder());
        // Up to 50 rounds of run() until the mode layout exists; the mode button is pressed only
        // after that.
        for (int i = 0; i < 50 && capture.getModeHolder().getModelLayout() == null; i++) {
            run();
        }
        capture.findViewById(R.id.bottombar_mode_button).performClick();
        // Waits up to 100 rounds for the stored photo count to reach 1, which marks the capture as
        // done.
        for (int i = 0; i < 100 && PrefsUtil.getInt("phototakencount", 0) < 1; i++) {
            run();
        }
        // The camera is torn down before listing, and exactly one .jpg must be in the chosen
        // folder.
        camera.pause().stop().destroy();
        assertEquals(1, travel.listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    /**
     * Sleeps 20 ms of real time for background threads, then moves the paused main looper's clock
     * 100 ms ahead, running everything due by then.
     */
    private static void run() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void browserListsOnlyVisibleFoldersOutsideTheAppsOwn() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, "Travel").mkdirs();
        new File(sd, ".thumbs").mkdirs();
        new File(sd, "notes.txt").createNewFile();
        // Gives the app's own root folder a subfolder, so the test below can show it is still not
        // offered.
        new File(MediaStorage.getRootDir(), "cache").mkdirs();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.file_list);
        List<String> names = listed(list);
        // "..." is always the first entry, the way up.
        assertEquals("...", names.get(0));
        assertTrue(names.contains("Travel"));
        assertTrue(names.contains("MileRo"));
        assertFalse(names.contains(".thumbs"));
        assertFalse(names.contains("notes.txt"));

        // Inside the app's own folder nothing can be picked; only the way up is listed.
        shadowOf(list).performItemClick(names.indexOf("MileRo"));
        assertEquals(Arrays.asList("..."), listed(list));
    }
}

package milero.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.util.MediaStorage;
import app.util.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import milero.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private static List<String> listed(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    @Test
    public void folderTickedInTheFileBrowserIsSavedAsThePhotoPath() throws Exception {
        File travel = new File(Environment.getExternalStorageDirectory(), "Travel");
        assertTrue(travel.mkdirs());
        PhotoSettingActivity photo = Robolectric.buildActivity(PhotoSettingActivity.class).setup().get();
        photo.findViewById(R.id.setting_image_path).performClick();
        assertEquals(FileBrowserActivity.class.getName(),
                shadowOf(photo).getNextStartedActivity().getComponent().getClassName());

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.file_list);
        View row = list.getAdapter().getView(listed(list).indexOf("Travel"), null, list);
        long now = SystemClock.uptimeMillis();
        row.findViewById(R.id.checkbox).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertTrue(browser.isFinishing());
        assertEquals(travel.getPath() + File.separator, PrefsUtil.getString("photo_path", null));
    }

    @Test
    public void browserListsOnlyVisibleFoldersOutsideTheAppsOwn() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        new File(sd, "Travel").mkdirs();
        new File(sd, ".thumbs").mkdirs();
        new File(sd, "notes.txt").createNewFile();
        new File(MediaStorage.getRootDir(), "cache").mkdirs();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.file_list);
        List<String> names = listed(list);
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

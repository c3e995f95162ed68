package milero.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import milero.activity.gallery.drag.DragUtils;
import milero.activity.gallery.drag.StableIdAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the gallery's lists rest on: grouping photos by day, and reordering by drag. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalleryRulesTest {

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void photosOfOneDayShareTheirDayAndTheNextDayStartsAnother() {
        PhotoData morning = new PhotoData();
        morning.setTime(at(5, 0, 1));
        PhotoData night = new PhotoData();
        night.setTime(at(5, 23, 59));
        PhotoData nextDay = new PhotoData();
        nextDay.setTime(at(6, 0, 0));

        assertEquals(at(5, 0, 0), morning.getDayTime());
        assertEquals(morning.getDayTime(), night.getDayTime());
        assertNotEquals(night.getDayTime(), nextDay.getDayTime());
        assertEquals(at(5, 23, 59), night.getTime());
    }

    /** A grid adapter over strings, as the drag grids build theirs. */
    private static class Cells extends StableIdAdapter {
        final List<String> items;

        Cells(List<String> items) {
            this.items = items;
            addAll(items);
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
        @Override public void onItemMove(int from, int to) { DragUtils.move(items, from, to); }
        @Override public boolean canDrag(int position) { return true; }
        @Override public int getColumnCount() { return 4; }
    }

    @Test
    public void aDraggedCellMovesAndKeepsItsId() {
        Cells cells = new Cells(new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
        long idOfB = cells.getItemId(1);

        cells.onItemMove(1, 3);

        assertEquals(Arrays.asList("a", "c", "d", "b"), cells.items);
        assertEquals(idOfB, cells.getItemId(3));
        assertEquals(-1, cells.getItemId(4));
    }
}

/*
 * Checks three unrelated gallery building blocks, each on objects built inside its own test.
 * PhotoData must map a timestamp to the local midnight of its day. DynamicGridView must move a
 * dragged cell, report drag events through its listener and keep item ids on a Cells adapter.
 * BitmapCache must stay bounded and, on clear, recycle only the bitmaps it still holds.
 */
package milero.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.tools.BitmapCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import milero.activity.gallery.drag.DragUtils;
import milero.activity.gallery.drag.DynamicGridView;
import milero.activity.gallery.drag.StableIdAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the gallery's lists rest on: grouping photos by day, reordering by drag, and the
 * thumbnail cache letting go of its oldest bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    /**
     * Uses the default time zone; clear() zeroes seconds and milliseconds so values compare
     * exactly, e.g. at(5, 0, 0) is the midnight that starts March 5.
     */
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

        // A photo at 00:01 falls back to the midnight of its own day.
        assertEquals(at(5, 0, 0), morning.getDayTime());
        assertEquals(morning.getDayTime(), night.getDayTime());
        assertNotEquals(night.getDayTime(), nextDay.getDayTime());
        assertEquals(at(5, 23, 59), night.getTime());
    }

    /** A grid adapter over strings, as the drag grids build theirs: cells of 100 x 100. */
    private static class Cells extends StableIdAdapter {
        /**
         * The same list the test passes in, reordered in place by onItemMove, so the test reads
         * the order from it directly.
         */
        final List<String> items;

        Cells(List<String> items) {
            this.items = items;
            // Registers the items with StableIdAdapter, which gives out the ids read by getItemId;
            // the list is assigned first so getCount works from here on.
            addAll(items);
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View cell = new View(parent.getContext());
            cell.setLayoutParams(new AbsListView.LayoutParams(100, 100));
            return cell;
        }
        @Override public void onItemMove(int from, int to) { DragUtils.move(items, from, to); }
        @Override public boolean canDrag(int position) { return true; }
        /**
         * Matches setNumColumns(4) in the test, so the adapter and the grid agree on rows.
         */
        @Override public int getColumnCount() { return 4; }
    }

    @Test
    public void aCellDraggedOverAnotherMovesThereAndKeepsItsId() {
        Cells cells = new Cells(new ArrayList<String>(Arrays.asList("a", "b", "c", "d")));
        DynamicGridView grid = new DynamicGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(4);
        grid.setAdapter(cells);
        // An exact 400 x 100 measure gives one row of four 100-wide cells, so x = 350 lies in the
        // fourth cell, index 3.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 100);
        final List<Integer> reported = new ArrayList<Integer>();
        grid.setOnDragListener(new DynamicGridView.DragListener() {
            @Override public void onDragStarted(int position) { reported.add(position); }
            @Override public void onDragPositionsChanged(int oldPosition, int newPosition) {
                reported.add(oldPosition);
                reported.add(newPosition);
            }
        });
        // Read before the drag so the assertion can follow item b to its new position.
        long idOfB = cells.getItemId(1);

        // startDrag reports 1; the move to (350, 50) reports 1 to 3; together these give the [1,
        // 1, 3] asserted below.
        grid.startDrag(1);
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 350, 50, 0));
        grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 50, 0));

        assertEquals(Arrays.asList("a", "c", "d", "b"), cells.items);
        // The id moves with "b" from position 1 to 3, and position 4, past the four items, gives
        // -1.
        assertEquals(idOfB, cells.getItemId(3));
        assertEquals(-1, cells.getItemId(4));
        assertEquals(Arrays.asList(1, 1, 3), reported);
        assertFalse(grid.isDragging());
    }

    @Test
    public void theThumbnailCacheLetsGoOfItsOldestBitmapsOnceFull() {
        BitmapCache cache = new BitmapCache();
        List<Bitmap> added = new ArrayList<Bitmap>();
        for (int i = 0; i < 40; i++) {
            // 512 * 512 pixels * 4 bytes = 1,048,576 bytes a bitmap, so 40 of them outgrow the
            // cache.
            Bitmap thumb = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); // 1 MB each
            cache.add(thumb);
            added.add(thumb);
        }
        int kept = cache.getCount();
        // Only shows that the cache dropped some bitmaps; the exact limit is left open.
        assertTrue(kept < 40);
        // The newest bitmap is still held, and adding it again must not count it twice.
        cache.add(added.get(39));
        assertEquals(kept, cache.getCount());

        cache.clear();

        // The first bitmap was dropped earlier and clear leaves it alone, while the held newest
        // one is recycled.
        assertFalse(added.get(0).isRecycled());
        assertTrue(added.get(39).isRecycled());
        assertEquals(0, cache.getCount());
    }
}

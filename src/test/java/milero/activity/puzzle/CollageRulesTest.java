package milero.activity.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import animation.LayoutFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the collage layouts rest on: template cells, free-layout data and cell hit tests. */
@RunWith(RobolectricTestRunner.class)
public class CollageRulesTest {

    /** Every template variant keeps its cells inside the frame and apart, also on a wide frame. */
    @Test
    public void templateCellsStayInsideTheFrameWithoutOverlap() {
        for (Rect form : new Rect[] { new Rect(0, 0, 960, 960), new Rect(10, 20, 1930, 980) }) {
            for (int count = 1; count <= 7; count++) {
                LayoutFactory.Layout layout = LayoutFactory.createLayout(count);
                assertEquals(count, layout.getCellCount());
                for (int variant = 0; variant < LayoutFactory.cellCounts[count]; variant++) {
                    Rect[] cells = new Rect[count];
                    for (int i = 0; i < count; i++) {
                        cells[i] = layout.getCellBounds(i, new Rect(form), variant);
                        assertTrue(form.contains(cells[i]));
                        for (int j = 0; j < i; j++) {
                            assertFalse(count + "/" + variant, Rect.intersects(cells[i], cells[j]));
                        }
                    }
                }
            }
        }
    }

    /** On a frame twice as wide as tall the gap between cells side by side stays the 16 of a square. */
    @Test
    public void wideFrameKeepsTheGapBetweenCells() {
        LayoutFactory.Layout layout = LayoutFactory.createLayout(2);
        Rect left = layout.getCellBounds(0, new Rect(0, 0, 1920, 960), 1);
        Rect right = layout.getCellBounds(1, new Rect(0, 0, 1920, 960), 1);
        assertEquals(16, right.left - left.right);
        assertEquals(16, left.top);
        assertEquals(960 - 16, left.bottom);
    }
}

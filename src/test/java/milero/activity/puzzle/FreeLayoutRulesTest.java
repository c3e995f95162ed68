package milero.activity.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import app.util.BitmapHelper;

import java.io.File;
import java.nio.file.Files;

import milero.activity.collage.FreedomInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the free layout rests on: its template data, the cell shapes and tap hit tests. */
@RunWith(RobolectricTestRunner.class)
public class FreeLayoutRulesTest {

    /** The free layouts come from assets/puzzle/freedom.json: per photo count, groups of one marker a photo. */
    @Test
    public void freeLayoutsAreReadPerPhotoCount() {
        CompositionGuide guide = new CompositionGuide();
        assertEquals(240, guide.refWidth);
        assertEquals(320, guide.refHeight);
        for (int count = 1; count <= 7; count++) {
            assertFalse(guide.getLayout(count).isEmpty());
            for (CompositionGuide.GuideGroup group : guide.getLayout(count)) {
                assertEquals(count, group.markers.size());
            }
        }
        CompositionGuide.Marker marker = guide.getLayout(2).get(0).markers.get(1);
        assertEquals(new Point(102, 218), marker.center);
        assertEquals(15, marker.angle);
        assertEquals(90, marker.bounds.width());
        assertTrue(guide.getLayout(8).isEmpty());
    }

    /** A marker takes the photo's shape: a landscape photo keeps the width, a portrait one gets a 3:4 frame. */
    @Test
    public void freeCellsTakeThePhotosShapeAroundTheMarkerCentre() {
        CompositionGuide guide = new CompositionGuide();
        CompositionGuide.Marker marker = new CompositionGuide.Marker(new Rect(0, 0, 120, 0), new Point(120, 160), 0);
        Rect wide = DrawOrderCollage.placeMarker(marker, new BitmapHelper.ImageSize(400, 300), 480, 640, guide);
        assertEquals(new Rect(120, 230, 360, 410), wide);
        Rect tall = DrawOrderCollage.placeMarker(marker, new BitmapHelper.ImageSize(300, 400), 480, 640, guide);
        assertEquals(new Rect(120, 160, 360, 480), tall);
    }

    /** A tap is tested in the cell's own turned frame, and the topmost cell in draw order wins. */
    @Test
    public void tapsHitTheTopmostTurnedCell() {
        Rect cell = new Rect(0, 0, 200, 100);
        assertTrue(DrawOrderCollage.hitTest(cell, 0, 190, 10));
        assertFalse(DrawOrderCollage.hitTest(cell, 90, 190, 10));
        assertTrue(DrawOrderCollage.hitTest(cell, 90, 100, -40));

        DrawOrderCollage collage = new DrawOrderCollage(RuntimeEnvironment.getApplication());
        collage.onCellTapped(2);
        collage.getCellLocationMap().put(0, new Rect(0, 0, 100, 100));
        collage.getCellLocationMap().put(1, new Rect(50, 50, 150, 150));
        collage.getDrawOrder().add(1f);
        collage.getDrawOrder().add(0f);
        assertEquals(0, collage.findCell(75, 75));
        assertEquals(1, collage.findCell(140, 140));
        assertEquals(-1, collage.findCell(140, 10));
    }

    /** A picture that cannot be read keeps its free cell at the template's rect. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePictureKeepsTheTemplateRect() throws Exception {
        File broken = File.createTempFile("broken", ".jpg");
        Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
        Rect location = new Rect(0, 0, 120, 160);
        new FreedomInfo().updateRect(location, broken.getPath());
        assertEquals(new Rect(0, 0, 120, 160), location);
    }
}

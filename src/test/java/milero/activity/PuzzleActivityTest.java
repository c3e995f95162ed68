/*
 * Robolectric tests, with native graphics, that write two solid-colour JPEGs to mocked external
 * storage, open the collage screen on their paths, and judge each saved collage by where the two
 * colours land. open builds the activity and lets its posted work run; save clicks save, waits for
 * a new IMG_ file and for its JPEG to be complete, then decodes it. where and near find each
 * photo's pixels by a colour tolerance, since JPEG shifts colours slightly. The photos list is
 * filled before each test and read by open.
 */
package milero.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.util.MediaStorage;
import milero.activity.puzzle.NinePatchSeekBar;
import milero.activity.puzzle.PuzzleTemplateView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Two photos chosen for a collage: the collage screen lays them out and saves one JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleActivityTest {

    /**
     * Paths of the two test photos, red then blue; JUnit makes a new instance for each test, so
     * the list starts empty each time.
     */
    private final ArrayList<String> photos = new ArrayList<String>();

    @Before
    public void twoPhotos() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // Registers block counts for the storage directory so StatFs queries on it report nonzero
        // space.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        // 400x300 and 300x400 give one 4:3 and one 3:4 photo, which the join test's shape check
        // depends on.
        photos.add(photo(new File(dir, "red.jpg"), 400, 300, Color.RED));
        photos.add(photo(new File(dir, "blue.jpg"), 300, 400, Color.BLUE));
    }

    /**
     * Fills a bitmap with one colour and writes it as a JPEG of quality 95, returning the path to
     * put in the intent.
     */
    private static String photo(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file.getPath();
    }

    /** Opens the collage screen with the two photos. */
    private PuzzleActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
        intent.putStringArrayListExtra("image_paths", photos);
        PuzzleActivity activity = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
        // Advances the main looper two seconds so work the screen posts while starting has run
        // before the test touches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Opens the collage screen, switches to the given tab (0 for none), saves, and reads the JPEG. */
    private Bitmap saveCollage(int tabId) throws Exception {
        PuzzleActivity activity = open();
        // A tabId of 0 keeps the tab the screen opens on.
        if (tabId != 0) {
            activity.findViewById(tabId).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        return save(activity);
    }

    /** Saves the collage on the screen and reads the JPEG. */
    private Bitmap save(PuzzleActivity activity) throws Exception {
        File photoDir = new File(MediaStorage.getPhotoPath());
        // Names present before saving, so only a file created by this save is picked; list()
        // returns null for a missing directory, which counts as empty.
        String[] before = photoDir.list();
        java.util.List<String> old = before == null ? new ArrayList<String>() : java.util.Arrays.asList(before);
        activity.findViewById(R.id.puzzle_save).performClick();
        File saved = null;
        // Up to 100 rounds, each moving the looper 200 ms and sleeping 50 ms of real time so
        // background threads can write; if several new matching files appear, the last one listed
        // is taken.
        for (int i = 0; i < 100 && saved == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            File[] files = photoDir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (!old.contains(file.getName()) && file.getName().matches("IMG_.*\\.jpe?g")) {
                    saved = file;
                }
            }
        }
        assertNotNull("no collage saved", saved);
        // The file appears as soon as the save starts writing it: read it once its JPEG ends.
        for (int i = 0; i < 100 && !ends(saved); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(image);
        return image;
    }

    /** Mean position {x, y, count} of the pixels near one colour. */
    private static float[] where(Bitmap image, int color) {
        // Samples every second pixel in both directions, so each hit stands for a 2x2 block and
        // the count is multiplied by 4; a fully red 400x300 image gives 200*150 hits and a count
        // of 120000. With no hits the means are 0/0, i.e. NaN.
        float sx = 0, sy = 0, n = 0;
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                if (near(image.getPixel(x, y), color)) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return new float[] { sx / n, sy / n, n * 4 };
    }

    /** Whether the file ends with a JPEG's end-of-image marker. */
    private static boolean ends(File jpeg) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
        return bytes.length > 1 && bytes[bytes.length - 2] == (byte) 0xFF && bytes[bytes.length - 1] == (byte) 0xD9;
    }

    /**
     * Each of red, green and blue must differ by under 60; alpha is ignored. A JPEG pixel
     * (240,20,10) counts as red, a white (255,255,255) gap pixel does not.
     */
    private static boolean near(int p, int color) {
        return Math.abs(Color.red(p) - Color.red(color)) < 60 && Math.abs(Color.green(p) - Color.green(color)) < 60
                && Math.abs(Color.blue(p) - Color.blue(color)) < 60;
    }

    @Test
    public void templateCollageSavesOneImageOfTheTemplatesShapeWithEachPhotoInItsCell() throws Exception {
        Bitmap image = saveCollage(0);
        // the template page the screen opens on is 3:4, give or take the frame's alignment
        assertTrue(image.getWidth() + "x" + image.getHeight(),
                Math.abs(image.getWidth() * 4 - image.getHeight() * 3) <= image.getWidth() * 4 / 20);
        float[] red = where(image, Color.RED);
        float[] blue = where(image, Color.BLUE);
        float area = image.getWidth() * image.getHeight();
        // Each photo must cover more than a tenth of the image, so neither is cropped away.
        assertTrue(red[2] > area / 10 && blue[2] > area / 10);
        // Manhattan distance between the colour centres above a fifth of the width shows the
        // photos sit in separate cells.
        assertTrue(Math.abs(red[0] - blue[0]) + Math.abs(red[1] - blue[1]) > image.getWidth() / 5);
    }

    @Test
    public void joinCollageStacksThePhotos() throws Exception {
        Bitmap image = saveCollage(R.id.puzzle_tab_join);
        float[] red = where(image, Color.RED);
        float[] blue = where(image, Color.BLUE);
        // 4:3 and 3:4 at one width (less the frame's random inset): about twice as tall as wide,
        // the first photo on top
        assertTrue(image.getWidth() + "x" + image.getHeight(), image.getHeight() > image.getWidth() * 3 / 2);
        assertTrue(red[1] < blue[1]);
        // At the same width the portrait photo covers about 1.33W² against 0.75W², so blue
        // outweighs red.
        assertTrue(blue[2] > red[2]);
    }

    /** First view under root that is of the given class, depth first. */
    private static <T> T find(View root, Class<T> type) {
        // Checks the root before its children, so the first match in depth-first order is
        // returned; non-groups fail the instanceof test and skip the loop, and null comes back
        // when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** With the border slider at its end, the saved gap between the cells keeps the shown one's share. */
    @Test
    public void templateGapBetweenCellsIsSavedAsShown() throws Exception {
        PuzzleActivity activity = open();
        // Both calls go to the first NinePatchSeekBar in depth-first order, leaving it at 100.
        find(activity.getWindow().getDecorView(), NinePatchSeekBar.class).setProgress(90);
        find(activity.getWindow().getDecorView(), NinePatchSeekBar.class).setProgress(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PuzzleTemplateView template = find(activity.getWindow().getDecorView(), PuzzleTemplateView.class);
        View a = template.getCell(0), b = template.getCell(1);
        // The largest of the four edge-to-edge distances is the gap on the axis where the cells
        // are apart; the other three come out negative.
        float shownGap = Math.max(Math.max(b.getLeft() - a.getRight(), a.getLeft() - b.getRight()),
                Math.max(b.getTop() - a.getBottom(), a.getTop() - b.getBottom()));
        // Divides the gap by the distance between cell centres so the figure does not depend on
        // pixel size: cells 100 wide side by side with a 10 gap give 10/110, about 0.09.
        float shown = shownGap / (float) Math.hypot((a.getLeft() + a.getRight() - b.getLeft() - b.getRight()) / 2f,
                (a.getTop() + a.getBottom() - b.getTop() - b.getBottom()) / 2f);
        Bitmap image = save(activity);
        float[] red = where(image, Color.RED);
        float[] blue = where(image, Color.BLUE);
        float length = (float) Math.hypot(blue[0] - red[0], blue[1] - red[1]);
        int savedGap = 0;
        // Steps one pixel at a time from the red centre to the blue centre, counting pixels that
        // are neither colour; savedGap/length is the same ratio in the saved image.
        for (int i = 0; i < length; i++) {
            int p = image.getPixel((int) (red[0] + (blue[0] - red[0]) * i / length), (int) (red[1] + (blue[1] - red[1]) * i / length));
            if (!near(p, Color.RED) && !near(p, Color.BLUE)) {
                savedGap++;
            }
        }
        // The saved ratio must be within a third of the shown one, and the screen must show a real
        // gap.
        assertTrue(shown + " shown, " + savedGap / length + " saved", shownGap > 0 && Math.abs(savedGap / length - shown) < shown / 3);
    }

    /** Free layout's strip of built-in backgrounds shows a picture on each of them. */
    @Test
    public void freeLayoutStripShowsEachBuiltInBackground() throws Exception {
        PuzzleActivity activity = open();
        activity.findViewById(R.id.puzzle_tab_freedom).performClick();
        // the id the collage screen fills its background strip under
        ViewGroup strip = (ViewGroup) activity.findViewById(2131231070);
        // Polls until the strip has been filled, since its items are added after the tab switch.
        for (int i = 0; i < 100 && strip.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Names of the assets under "freedom"; the strip must hold more items than that.
        String[] builtIn = activity.getAssets().list("freedom");
        assertTrue(strip.getChildCount() > builtIn.length);
        for (int i = 0; i < builtIn.length; i++) {
            View item = strip.getChildAt(i);
            // Each of the first builtIn.length items is measured, laid out and drawn at 60x60 off
            // screen; an opaque centre pixel shows a picture was drawn.
            item.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            item.layout(0, 0, 60, 60);
            Bitmap shot = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            item.draw(new android.graphics.Canvas(shot));
            assertTrue("background " + i, Color.alpha(shot.getPixel(30, 30)) != 0);
        }
    }
}

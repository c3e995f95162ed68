/*
 * Robolectric tests drive the gallery screens, either from the launcher through Home's tiles or
 * directly by intent. Photos are either inserted into Robolectric's media store, each backed by a
 * small JPEG written where the store says its file lives, or written straight into the MileRo
 * folder on shadowed external storage. setUp mounts storage, registers free space and makes the
 * paused AsyncTask shadow run background work on the calling thread; tearDown restores the shadow.
 * Helpers find views by walking the tree, lay the decor out at 320x470, and poll the main looper
 * until a condition holds. Some tests release the DataBaseManager singleton or remove a shared
 * preference, because these outlive a single test.
 */
package milero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.database.DBContent;

import androidx.viewpager.widget.ViewPager;

import milero.activity.gallery.AlbumAdapter;
import milero.activity.gallery.LoadGalleryListAsyncTask;
import milero.activity.share.ShareJobsTest;
import milero.gallery.NewGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The gallery's jobs over photos and videos in Robolectric's media store and the app's folder:
 * the albums with their counts, deleting selected photos, the pickers handing on the chosen
 * photos, the photo pager with its info, and sharing a photo from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A mounted card with room on it, which the album loader checks for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The album loader's background pass runs as soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // reset drops the executor override, so AsyncTasks outside this class run as Robolectric
        // normally runs them.
        ShadowPausedAsyncTask.reset();
    }

    /** Adds an entry to the media store and writes a small JPEG where the store put its file. */
    private Uri addMedia(Uri table, String folder, String name, String mime, String bucketId, long taken)
            throws Exception {
        // The bucket id groups entries into albums and DATE_TAKEN orders them; the tests below
        // give newer photos larger values.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        // The store picks the entry's file path from RELATIVE_PATH and DISPLAY_NAME; pathOf reads
        // that path back, so the JPEG lands where the screens will look for it.
        Uri uri = resolver.insert(table, values);
        File file = new File(pathOf(uri));
        file.getParentFile().mkdirs();
        // A black 40x30 image: the "40 * 30" resolutions asserted below come from these sizes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return uri;
    }

    /** The file of the entry at uri, or null once the entry is gone. */
    private String pathOf(Uri uri) {
        // Looks the row up by the id in the uri's last segment and returns its DATA column; the
        // try closes the cursor, and a null cursor or a missing row gives null.
        try (Cursor c = resolver.query(IMAGES, new String[] { MediaStore.MediaColumns.DATA },
                MediaStore.MediaColumns._ID + "=?", new String[] { uri.getLastPathSegment() }, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void idle() {
        // Runs only messages that are already due; unlike ShadowLooper.idleMainLooper it does not
        // move the clock, so delayed messages stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's background loading finish (up to five seconds). */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep and an idle; the final assertion fails the test if
        // the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Screens are measured and laid out at exactly 320x470, so later height checks compare against
     * 470.
     */
    private static void layOut(android.app.Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 470);
        idle();
    }

    /** The album grid of AlbumActivity's second page. */
    private static GridView albumGrid(View view) {
        // The album grid is told apart by its AlbumAdapter rather than by an id; the walk is
        // depth-first and returns the first match or null.
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof AlbumAdapter) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = albumGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the program's start: the launcher opens Home, whose tile (on its first page) opens the next screen. */
    private static Intent fromHomeTile(int tile) {
        // Storage is granted first, so the tile opens its screen instead of asking for permission
        // as in the grant test below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launch).getNextStartedActivity())
                .setup().get();
        // Advances Home's clock by three seconds, so messages it posts with a delay run before the
        // tile is tapped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The pager's first child is taken as the grid of mode tiles; performItemClick gets a cell
        // built by the adapter, with position and id both set to tile.
        GridView modes = (GridView) ((ViewPager) home.findViewById(R.id.pager)).getChildAt(0);
        modes.performItemClick(modes.getAdapter().getView(tile, null, modes), tile, tile);
        // Consumes Home's started intent; it is null if the tile started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Home's gallery tile, the third, opens the albums. */
    private static AlbumActivity openAlbumsFromTheStart() {
        Intent next = fromHomeTile(2);
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
        idle();
        layOut(activity);
        return activity;
    }

    /** From the start to the albums tab: its first album's first photo opens in the pager. */
    private static NewGalleryActivity openFirstPhotoFromTheStart() throws InterruptedException {
        AlbumActivity albums = openAlbumsFromTheStart();
        GridView grid = albumGrid(albums.getWindow().getDecorView());
        // Switch to the albums tab and open the first album in the same grid, then tap position 3:
        // in the day-grouped grid, positions 0 to 2 are the newest day's header row, so 3 is its
        // first photo.
        albums.findViewById(R.id.other_album_tab).performClick();
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 3, 0);
        final NewGalleryActivity activity = Robolectric.buildActivity(NewGalleryActivity.class,
                shadowOf(albums).getNextStartedActivity()).setup().get();
        idleUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        layOut(activity);
        return activity;
    }

    private AlbumActivity openAlbums() {
        // Built without an intent, skipping Launch and Home.
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        idle();
        layOut(activity);
        return activity;
    }

    /** Without storage access the gallery tile asks for it; the grant opens the albums. */
    @Test
    public void theGalleryTileOpensTheAlbumsOnceStorageIsGranted() {
        // No permission is granted here, unlike in fromHomeTile, so the tile's click ends in a
        // permission request.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launch).getNextStartedActivity())
                .setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        GridView modes = (GridView) ((ViewPager) home.findViewById(R.id.pager)).getChildAt(0);
        modes.performItemClick(modes.getAdapter().getView(2, null, modes), 2, 2);
        // The request the tile made; its code and permissions are passed back unchanged below, as
        // the system would pass them.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(home).getNextStartedActivity(); // the system's permission dialog
        // the system's part: the user grants it in the dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent albums = shadowOf(home).getNextStartedActivity();
        assertTrue("nothing opened after the grant", albums != null);
        assertEquals(AlbumActivity.class.getName(), albums.getComponent().getClassName());
    }

    @Test
    public void albumsAreListedFromTheMediaStoreWithTheirCounts() throws Exception {
        // Two photos share bucket 11 under Pictures/Trip, and a video has bucket 22 under
        // Movies/Party; the expected titles name each top folder with its count, so the video
        // forms its own album.
        addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000);
        addMedia(IMAGES, "Pictures/Trip/", "b.jpg", "image/jpeg", "11", 1000);
        addMedia(VIDEOS, "Movies/Party/", "c.mp4", "video/mp4", "22", 3000);

        AlbumActivity activity = openAlbumsFromTheStart();

        GridView albums = albumGrid(activity.getWindow().getDecorView());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < albums.getAdapter().getCount(); i++) {
            View cell = albums.getAdapter().getView(i, null, albums);
            titles.add(((TextView) cell.findViewById(R.id.bucket_name)).getText().toString());
        }
        // Sorted, so the assertion does not depend on the adapter's order.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Movies (1)", "Pictures (2)"), titles);
    }

    /** The app folder's last photo is deleted elsewhere: back on the albums, its grid is empty. */
    @Test
    public void theAppsPhotosGridEmptiesWhenItsLastPhotoIsGone() throws Exception {
        // Written straight into the app's MileRo folder, not the media store, for the photo_grid
        // that shows the app's photos.
        File photo = new File(Environment.getExternalStorageDirectory(), "MileRo/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ActivityController<AlbumActivity> albums = Robolectric.buildActivity(AlbumActivity.class, fromHomeTile(2)).setup();
        idle();
        GridView grid = (GridView) albums.get().findViewById(R.id.photo_grid);
        assertTrue(grid.getAdapter().getCount() > 0);

        assertTrue(photo.delete());
        // Pause then resume makes the screen reload; the grid reference from before is reused, so
        // the assertion sees the same GridView updated in place.
        albums.pause().resume();
        idle();
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void anAlbumsGridGroupsItsPhotosByDayAndOpensTheTappedOne() throws Exception {
        // clear() zeroes every field first, so the times are exactly local noon; a and b are a
        // minute apart on one day, and c is on the next day.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2024, java.util.Calendar.MARCH, 5, 12, 0);
        addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", c.getTimeInMillis());
        addMedia(IMAGES, "Pictures/Trip/", "b.jpg", "image/jpeg", "11", c.getTimeInMillis() + 60000);
        c.add(java.util.Calendar.DATE, 1);
        String newest = pathOf(addMedia(IMAGES, "Pictures/Trip/", "c.jpg", "image/jpeg", "11", c.getTimeInMillis()));
        AlbumActivity activity = openAlbums();
        GridView grid = albumGrid(activity.getWindow().getDecorView());
        activity.findViewById(R.id.other_album_tab).performClick();
        grid.performItemClick(null, 0, 0);

        // Each day: a header row, its photos, blanks to the end of the row.
        List<String> cells = new ArrayList<String>();
        // Text cells are recorded by their text (empty for blanks), any other view as "photo".
        // With rows of three, the newer day gives date, weekday, blank, its one photo and two
        // blanks; the older day gives its header row, two photos and one blank.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(cell instanceof TextView ? ((TextView) cell).getText().toString() : "photo");
        }
        assertEquals(Arrays.asList("2024-03-06", "Wednesday", "", "photo", "", "",
                "2024-03-05", "Tuesday", "", "photo", "photo", ""), cells);
        // Position 3 is the newer day's only photo, c.jpg.
        grid.performItemClick(null, 3, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The intent carries the whole path list plus the tapped photo's index into it, so the
        // path at that index must be c.jpg's.
        int position = opened.getIntExtra("image_position", -1);
        assertEquals(newest, opened.getStringArrayListExtra("image_path_list").get(position));
    }

    @Test
    public void thePickerHandsBackTheChosenPhoto() throws Exception {
        String chosen = pathOf(addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000));
        // As the editor asks for one photo.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), LoadPictureActivity.class);
        pick.putExtra("supported_mimes", EditActivity.SUPPORTED_MIMES);
        pick.putExtra("selectOne", true);
        final LoadPictureActivity activity = Robolectric.buildActivity(LoadPictureActivity.class, pick).setup().get();
        final ListView folders = (ListView) activity.findViewById(R.id.view_folder_list);
        // The folder list fills in the background, so the taps wait until it has a row.
        idleUntil(() -> folders.getAdapter().getCount() > 0);

        folders.performItemClick(null, 0, 0);
        idle();
        // The first folder is titled Pictures, the top folder of Pictures/Trip/.
        assertEquals("Pictures", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        AbsListView photos = (AbsListView) activity.findViewById(R.id.view_image_grid);
        photos.performItemClick(null, 0, 0);

        // Picking one photo in selectOne mode ends the picker at once, handing the path back under
        // newImage with result code 1.
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(chosen, shadowOf(activity).getResultIntent().getStringExtra("newImage"));
    }

    @Test
    public void aPhotoOpensInThePagerMovesToTheNextAndIsDeletedThroughTheDialog() throws Exception {
        ArrayList<String> photos = new ArrayList<String>();
        for (String name : new String[] { "IMG_0001.jpg", "IMG_0002.jpg" }) {
            File file = new File(Environment.getExternalStorageDirectory(), "MileRo/" + name);
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
            photos.add(file.getPath());
        }
        // As the albums open a photo.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewGalleryActivity.class);
        // A copy of the list is passed, so photos stays as created for the file checks below.
        open.putStringArrayListExtra("image_path_list", new ArrayList<String>(photos));
        open.putExtra("comeMode", "Album");
        final NewGalleryActivity activity = Robolectric.buildActivity(NewGalleryActivity.class, open).setup().get();
        idleUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        layOut(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        TextView counter = (TextView) activity.findViewById(R.id.text_counter);
        // The counter shows the current page as index plus one over the list's size.
        assertEquals("1/2", counter.getText().toString());

        pager.setCurrentItem(1);
        idle();
        assertEquals("2/2", counter.getText().toString());
        activity.findViewById(R.id.button_delete).performClick();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Confirms the delete in the popup that the button showed, which is the latest popup the
        // application made.
        dialog.getContentView().findViewById(R.id.confirm).performClick();
        idle();

        // Only the current page's file is deleted, and the adapter drops to one page.
        assertFalse(new File(photos.get(1)).exists());
        assertTrue(new File(photos.get(0)).exists());
        assertEquals(1, pager.getAdapter().getCount());
    }

    /** The photo on the pager's current page. */
    private static android.graphics.Bitmap shownPhoto(ViewPager pager) {
        // The current page is the child whose left edge equals the pager's scroll offset; its
        // first child is the ImageView whose bitmap is returned, or null if no page lines up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                android.widget.ImageView photo = (android.widget.ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
                return ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    @Test
    public void aPageFarIntoALongGalleryGetsItsFullPhotoWhenTurnedTo() throws Exception {
        ArrayList<String> photos = new ArrayList<String>();
        // 140 files, so page 130, where the gallery opens, is far from page 0; the pager is then
        // moved one page on.
        for (int i = 0; i < 140; i++) {
            File file = new File(Environment.getExternalStorageDirectory(), "MileRo/IMG_" + (1000 + i) + ".jpg");
            file.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
            photos.add(file.getPath());
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewGalleryActivity.class);
        open.putStringArrayListExtra("image_path_list", photos);
        open.putExtra("image_position", 130);
        final NewGalleryActivity activity = Robolectric.buildActivity(NewGalleryActivity.class, open).setup().get();
        idleUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        layOut(activity);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

        // A garbage collection comes between opening the gallery and turning the page.
        System.gc();
        // No smooth scroll, so the page becomes current at once and the next layout places it at
        // the scroll offset.
        pager.setCurrentItem(131, false);
        layOut(activity);
        // The bitmap shown first; the loop below compares by identity until a different bitmap
        // replaces it.
        final android.graphics.Bitmap small = shownPhoto(pager);
        // The full-size decode replaces the small one shortly after the page settles.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        idleUntil(() -> shownPhoto(pager) != small);
    }

    @Test
    public void aPausedPhotoPagerShowsNoRecycledBackground() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "MileRo/IMG_0001.jpg");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewGalleryActivity.class);
        open.putStringArrayListExtra("image_path_list", new ArrayList<String>(Collections.singletonList(file.getPath())));
        ActivityController<NewGalleryActivity> screen = Robolectric.buildActivity(NewGalleryActivity.class, open).setup();
        final NewGalleryActivity activity = screen.get();
        idleUntil(() -> activity.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        layOut(activity);

        // Paused but still partly visible, the screen may be drawn again: what it shows must be drawable.
        screen.pause();
        // Reads the background's bitmap right after pause; the check passes if the bitmap is null
        // or not recycled.
        android.graphics.Bitmap background = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                activity.findViewById(R.id.image_background)).getDrawable()).getBitmap();
        assertTrue(background == null || !background.isRecycled());
    }

    @Test
    public void twoPhotosSelectedInAnAlbumAreDeletedThroughTheDialog() throws Exception {
        // DATE_TAKEN values of 3000, 2000 and 1000 ms order a, b and c newest first, all on one
        // day, so the album grid has its header row at positions 0 to 2 and the photos at 3, 4 and
        // 5.
        Uri kept = addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 3000);
        Uri[] deleted = { addMedia(IMAGES, "Pictures/Trip/", "b.jpg", "image/jpeg", "11", 2000),
                addMedia(IMAGES, "Pictures/Trip/", "c.jpg", "image/jpeg", "11", 1000) };
        final File[] files = { new File(pathOf(deleted[0])), new File(pathOf(deleted[1])) };
        AlbumActivity activity = openAlbumsFromTheStart();
        GridView grid = albumGrid(activity.getWindow().getDecorView());
        activity.findViewById(R.id.other_album_tab).performClick();
        grid.performItemClick(null, 0, 0);
        // The long click puts the grid into select mode; the taps at 4 and 5 then select b and c.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.performItemClick(null, 4, 0);
        grid.performItemClick(null, 5, 0);
        // Select mode settles (the pager makes room for the bar it shows) and the screen is laid out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(activity);
        View delete = activity.findViewById(R.id.ll_picture_delete_id);
        // Delete must be visible and enabled, and the grid must still have height after the select
        // bar takes room.
        assertTrue(delete.isShown() && delete.isEnabled());
        assertTrue(grid.getHeight() > 0);

        delete.performClick();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dialog.isShowing());
        dialog.getContentView().findViewById(R.id.confirm).performClick();
        // The progress dialog deletes the files and their rows on its own thread.
        idleUntil(() -> !files[0].exists() && !files[1].exists()
                && pathOf(deleted[0]) == null && pathOf(deleted[1]) == null);
        // After the wait, both rows are gone from the store and the newest photo's file is
        // untouched.
        assertEquals(null, pathOf(deleted[0]));
        assertEquals(null, pathOf(deleted[1]));
        assertTrue(new File(pathOf(kept)).exists());
        layOut(activity); // select mode left: the pager's rule is cleared again
    }

    @Test
    public void thePagerShowsAPhotosInfoAndATapOnThePhotoBringsBackItsBars() throws Exception {
        addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000);
        addMedia(IMAGES, "Pictures/Trip/", "b.jpg", "image/jpeg", "11", 1000);
        NewGalleryActivity activity = openFirstPhotoFromTheStart();
        View bar = activity.findViewById(R.id.top_bar);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);

        // Info: the photo takes the whole screen and its details are filled in below it.
        activity.findViewById(R.id.photos_info).performClick();
        layOut(activity);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(470, pager.getHeight());
        assertTrue(((TextView) activity.findViewById(R.id.text_size)).getText().toString().endsWith("KB"));
        assertEquals("40 * 30", ((TextView) activity.findViewById(R.id.text_resolution)).getText().toString());

        // A tap on the photo brings the bars back.
        View photo = null;
        // The same current-page test as shownPhoto: the child lined up with the scroll offset
        // supplies the photo view.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                photo = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        // Down and up at one point 50 ms apart make a tap; the second of idling then runs anything
        // the tap handling posts with a delay.
        long now = android.os.SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(activity);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With the bars back, the pager is shorter than the screen but still laid out.
        assertTrue(pager.getHeight() < 470 && pager.getHeight() > 0);
    }

    @Test
    public void theCollagePickerHandsTwoChosenPhotosToTheCollage() throws Exception {
        String first = pathOf(addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000));
        String second = pathOf(addMedia(IMAGES, "Pictures/Trip/", "b.jpg", "image/jpeg", "11", 1000));
        // Home's Stitch tile, the second.
        Intent pick = fromHomeTile(1);
        final LoadPictureActivity activity = Robolectric.buildActivity(LoadPictureActivity.class, pick).setup().get();
        final ListView folders = (ListView) activity.findViewById(R.id.view_folder_list);
        idleUntil(() -> folders.getAdapter().getCount() > 0);

        // Opens the first folder; in this mode each tap on a photo adds it to the chosen strip
        // instead of ending the picker as selectOne does.
        folders.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(activity);
        AbsListView photos = (AbsListView) activity.findViewById(R.id.view_image_grid);
        photos.performItemClick(null, 0, 0);
        photos.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(activity);
        // The strip of chosen photos shows both.
        assertEquals(2, ((android.widget.Gallery) activity.findViewById(R.id.gallery)).getChildCount());
        // The bottom bar's right button hands the chosen list on.
        activity.findViewById(R.id.btn_bottommenu_right).performClick();

        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), collage.getComponent().getClassName());
        List<String> chosen = collage.getStringArrayListExtra("image_paths");
        // The list keeps picking order, the grid's first item then its second, and holds both
        // inserted paths.
        assertEquals(Arrays.asList(photos.getAdapter().getItem(0), photos.getAdapter().getItem(1)), chosen);
        assertTrue(chosen.contains(first) && chosen.contains(second));
    }

    @Test
    public void aPhotoSharedThroughTheShareSheetsMoreGoesOutAsAContentUri() throws Exception {
        String photo = pathOf(addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000));
        NewGalleryActivity activity = openFirstPhotoFromTheStart();
        Thread.sleep(250); // the screen takes no share tap within 200 ms of showing
        activity.findViewById(R.id.share).performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The sheet's more button goes through the system chooser instead of a named app.
        sheet.getContentView().findViewById(R.id.share_more_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT; that intent's stream is a
        // content uri under the app's file provider authority, not a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("milero.activity.fileProvider", stream.getAuthority());
        // The provider serves the photo's bytes under that uri.
        try (java.io.InputStream in = resolver.openInputStream(stream)) {
            // Reading through the resolver returns exactly the file's length in bytes.
            assertEquals(new File(photo).length(), in.readAllBytes().length);
        }
    }

    /** A photo's info dialog over the albums closes at a touch on its OK. */
    @Test
    public void aPhotosInfoDialogClosesAtATouchOnItsOk() throws Exception {
        String photo = pathOf(addMedia(IMAGES, "Pictures/Trip/", "a.jpg", "image/jpeg", "11", 2000));
        // The dialog needs an activity, so the albums screen is opened just to host it; setText
        // takes the photo's path and fills in its details.
        milero.dialog.DialogInfo dialog = new milero.dialog.DialogInfo(openAlbums(), R.style.DialogStyle);
        dialog.setText(photo);
        idle();
        assertEquals("40 * 30", ((TextView) dialog.findViewById(R.id.dialog_resolution)).getText().toString());
        ShareJobsTest.tap(dialog.findViewById(R.id.dialog_butn_ok));
        assertFalse(dialog.isShowing());
    }

    /** One photo in the app's camera folder. */
    private static File onePhotoInTheCameraFolder() throws Exception {
        // A process singleton: the class's earlier tests ran in this JVM and left it open on their database.
        com.database.DataBaseManager.release();
        // The file goes into MileRo/, where the grid tests below expect to find their one photo.
        File photo = new File(Environment.getExternalStorageDirectory(), "MileRo/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    /** The grid with its one photo selected. */
    private static GalleryGridActivity gridWithItsPhotoSelected() throws Exception {
        // As the photo viewer's grid button opens it (no screen on the way from the start does).
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GalleryGridActivity.class).putExtra("image_position", 0);
        final GalleryGridActivity activity = Robolectric.buildActivity(GalleryGridActivity.class, open).setup().get();
        // totalImageCount is read straight from the activity, which the shared package allows; it
        // reaching 1 means the scan found the one file.
        idleUntil(() -> activity.totalImageCount == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Enters select mode, then taps the cell tagged 0, the one photo.
        ShareJobsTest.tap(activity.findViewById(R.id.button_select));
        ShareJobsTest.tap(activity.gallery_list.findViewWithTag(0));
        return activity;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoSelectedInTheGalleryGridGoesToTheShareTargetTouchedInItsPopup() throws Exception {
        File photo = onePhotoInTheCameraFolder();
        // A package is installed under the name the popup tags its target with, so the popup has a
        // view tagged with that name to touch.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        GalleryGridActivity activity = gridWithItsPhotoSelected();
        ShareJobsTest.tap(activity.findViewById(R.id.button_share));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ShareJobsTest.tap(popup.getContentView().findViewWithTag("com.whatsapp"));

        // Touching the target closes the popup and sends one ACTION_SEND aimed at that package,
        // whose stream uri's path equals the photo's file path.
        assertFalse(popup.isShowing());
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(photo.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoSelectedInTheGalleryGridGoesToTheCollageAndIsDeletedThroughItsPopup() throws Exception {
        File photo = onePhotoInTheCameraFolder();
        GalleryGridActivity activity = gridWithItsPhotoSelected();
        ShareJobsTest.tap(activity.findViewById(R.id.button_collage));
        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), collage.getComponent().getClassName());
        // The collage gets exactly the one selected path.
        assertEquals(Arrays.asList(photo.getPath()), collage.getStringArrayListExtra("image_paths"));

        // Select mode and the tap on the photo are repeated before the delete.
        ShareJobsTest.tap(activity.findViewById(R.id.button_select));
        ShareJobsTest.tap(activity.gallery_list.findViewWithTag(0));
        ShareJobsTest.tap(activity.findViewById(R.id.button_delete));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShareJobsTest.tap(popup.getContentView().findViewById(R.id.popup_delete));
        // The deletion finishes off the main thread; the count falling to 0 ends the wait, after
        // which the file is gone and the empty-state layout shows.
        idleUntil(() -> activity.totalImageCount == 0);
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_none).getVisibility());
        com.utils.SharedPrefsUtil.remove("load_version_db"); // as below: later tests scan their folder again
    }

    @Test
    public void aGalleryListLoadCancelledMidScanStopsThere() {
        // Only created, not started or resumed; the activity just hosts the task.
        GalleryGridActivity activity = Robolectric.buildActivity(GalleryGridActivity.class).create().get();
        final LoadGalleryListAsyncTask task = new LoadGalleryListAsyncTask(activity);
        // Ten photos whose files are gone; the screen is left (onPause cancels the task) as the scan reaches the
        // second. The scan runs on this thread here, so the cancel does not interrupt it.
        List<DBContent> photos = new java.util.AbstractList<DBContent>() {
            // Asking for index 1 cancels the task; because the list is read lazily, the cancel
            // lands while the scan is between entries 0 and 1.
            public DBContent get(int i) {
                if (i == 1) {
                    task.cancel(false);
                }
                DBContent photo = new DBContent();
                photo.path = "/gone/IMG_" + i + ".jpg";
                photo.id = i;
                return photo;
            }

            public int size() {
                return 10;
            }
        };
        // With setUp's executor, the whole background pass runs inside execute. Only id 0 is
        // recorded as dirty, so the scan stops before recording the entry it was fetching when the
        // task was cancelled.
        task.execute(photos, true);
        assertEquals(Arrays.asList(0), task.getDirtyImageIDList());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoSelectedInTheGalleryGridGoesToTheMailAppAsAContentUri() throws Exception {
        File photo = onePhotoInTheCameraFolder();
        // A mail app is resolved for ACTION_SEND_MULTIPLE of message/rfc822 so the share popup can
        // offer mail; the test touches that entry by its tag "com.mail", not by the resolved
        // package name.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mailApp);
        GalleryGridActivity activity = gridWithItsPhotoSelected();
        ShareJobsTest.tap(activity.findViewById(R.id.button_share));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ShareJobsTest.tap(popup.getContentView().findViewWithTag("com.mail"));

        // The started intent wraps the send intent under EXTRA_INTENT; its first stream is a
        // content uri whose reading returns the whole file.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", stream.getScheme());
        try (java.io.InputStream in = resolver.openInputStream(stream)) {
            assertEquals(photo.length(), in.readAllBytes().length);
        }
        // The prefs are a process singleton too: the class's later tests scan their own folder again.
        com.utils.SharedPrefsUtil.remove("load_version_db");
    }
}

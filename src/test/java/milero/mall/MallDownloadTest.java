/*
 * Drives the filter store end to end against a stub mall server. It covers the package list,
 * downloads through FilterDownloader and FileDownloader with cancel, resume and failure, cache
 * clearing, and the full path from LaunchActivity through Home and the store to the camera drawing
 * and shooting with a downloaded filter. setUp nulls the app's static singletons by reflection and
 * re-initialises the preference helpers for the new application. Background work is awaited by
 * polling a condition while advancing the main looper. follow plays the system's part by starting
 * whichever activity a screen asked for, and it records every controller in opened so that
 * tearDown can destroy each one.
 */
package milero.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.ApplicationUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import com.alletro.effect.LutOverlayFilter;

import com.android.volley.Response;
import com.database.DataBaseManager;
import com.database.FilterDbManager;
import com.utils.SharedPrefsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.net.http.RequestManager;
import app.net.http.request.JsonRequest;
import milero.activity.CaptureActivity;
import milero.activity.HomeActivity;
import milero.activity.LaunchActivity;
import milero.activity.R;
import milero.mall.download.FileDownloader;
import milero.mall.download.FilterDownloader;
import milero.mall.download.ProgressListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.MallHandlers;
import stubs.server.StubServer;

/**
 * Filter packages from the mall server: listing, download (with resume and failure) and removal,
 * and from the program's start, their filters in the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MallDownloadTest {
    private StubServer server;
    private MallHandlers mall;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        mall = MallHandlers.register(server);
        // Tests that call MallService.serverUrl() or open the store reach the stub through this
        // property.
        System.setProperty("milero.server", server.getBaseUrl());
        // The app keeps these as process-wide singletons; each test has a new application.
        for (Class<?> c : new Class<?>[] { FilterDbManager.class, FilterDownloader.class, DataBaseManager.class, PrefsUtil.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // SharedPrefsUtil keeps its singleton under a different field name, so it is reset
        // separately.
        java.lang.reflect.Field settings = SharedPrefsUtil.class.getDeclaredField("shareprefsUtil");
        settings.setAccessible(true);
        settings.set(null, null);
        // Both helpers are initialised again right away, because the tests write and read prefs
        // before any activity exists.
        PrefsUtil.init(RuntimeEnvironment.getApplication());
        SharedPrefsUtil.CreateShareprefsUtilSington(RuntimeEnvironment.getApplication());
        // The shared request queue is dropped as well; listPackages later reaches a queue through
        // RequestManager.getQueue().
        java.lang.reflect.Field q = RequestManager.class.getDeclaredField("queue");
        q.setAccessible(true);
        q.set(null, null);
    }

    @After
    public void tearDown() {
        // Every activity still alive is driven through pause, stop and destroy before the server
        // stops, so no screen keeps working against a closed port.
        for (ActivityController<? extends Activity> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("milero.server");
    }

    /**
     * Checks the condition and, while it is false, sleeps 20 ms and advances the main looper by
     * 100 ms of virtual time, for at most 15 real seconds. Advancing the clock lets delayed posts
     * and timeouts fire. The condition is checked once more at the end, so a timeout fails the
     * test instead of passing silently.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    /**
     * Builds a zip in memory with one entry per name, in the given order.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // A filter's lookup table is one of the app's own (identity) tables.
                out.write(name.endsWith(".flt") ? Files.readAllBytes(new File("src/main/assets/NewFilters/L4L/Leo.flt").toPath())
                        : ("data of " + name).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A free package with filters f_a "Alpha" and f_b "Beta", its demo and filter zips served. */
    private String serveFreePackage(int id, String title) throws Exception {
        // A package with the two filters f_a and f_b. The demo zip has a png for each filter, the
        // filter zip has a png and a .flt for each, and the filter zip's URL is returned for tests
        // that download it directly or compare it with the listed URL.
        MallHandlers.FilterPackage p = new MallHandlers.FilterPackage(id, 0, title);
        p.filters.put("f_a", "Alpha");
        p.filters.put("f_b", "Beta");
        mall.addPackage(p);
        mall.putFile("demo_" + id + ".zip", zip("f_a.png", "f_b.png"));
        mall.putFile("filter_" + id + ".zip", zip("f_a.png", "f_a.flt", "f_b.png", "f_b.flt"));
        return mall.fileUrl("filter_" + id + ".zip");
    }

    /**
     * Returns null when the id is not in the effect list, which the cache test uses to show that a
     * filter is gone.
     */
    private static EffectInfo listedEffect(int id) {
        for (EffectInfo e : EffectManager.getEffectList(10000, 10)) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Activities the test opened; each is closed after it (an open mall runs its banner thread). */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    /** The host's part: closes what the app finished and starts the activity that it opened. */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the next intent the activity started and asserts its target class, so an
        // unexpected screen fails here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Screens that have finished are destroyed before the next one is built, as the system
        // would do.
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Built from the started intent, so its extras reach the new activity.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** From the program's start to the home screen, with the camera, microphone and card allowed. */
    private HomeActivity startHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Auto review off: a shot is finished on the camera screen.
        PrefsUtil.putBoolean("preview", false);
        // Launch must hand over to Home.
        HomeActivity home = follow(Robolectric.buildActivity(LaunchActivity.class).setup().get(), HomeActivity.class);
        // Three seconds of virtual time let Home's delayed main-thread posts run before the test
        // taps anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return home;
    }

    /** Home's store button, then the row of the store's package list that shows the title. */
    private MallActivity openPackage(HomeActivity home, String title) throws Exception {
        home.findViewById(R.id.btn_mall).performClick();
        MallActivity mall = follow(home, MallActivity.class);
        ListView list = mall.findViewById(R.id.list_filter);
        // One-element arrays let the lambda record a result while its captured variables stay
        // effectively final.
        final View[] row = new View[1];
        // Waits until a visible row shows the title; if several match, the last one wins.
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.pack_title);
                if (t != null && title.equals(t.getText().toString())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        return mall;
    }

    /** The camera screen's surface comes up, as the window system's part. */
    private static void showSurface(CaptureActivity camera) throws Exception {
        // The surface callback is invoked by hand, then the test waits until the mode holder has
        // built its model layout.
        camera.surfaceCreated(camera.getPreviewSurface().getHolder());
        await(() -> camera.getModeHolder().getModelLayout() != null);
    }

    /** Taps the effect in the camera's effect grid, found by the id each cell carries. */
    private static void chooseEffect(CaptureActivity camera, int effectId) throws Exception {
        // Cells are matched by their Integer tag equal to the effect id, not by position.
        GridView grid = camera.findViewById(R.id.effect_grid);
        final int[] cell = {-1};
        await(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (Integer.valueOf(effectId).equals(grid.getChildAt(i).getTag())) cell[0] = i;
            }
            return cell[0] >= 0;
        });
        // The child index counts only visible cells, so the adapter position is the first visible
        // position plus that index.
        grid.performItemClick(grid.getChildAt(cell[0]), grid.getFirstVisiblePosition() + cell[0], 0);
    }

    /**
     * Walks up from the object's own class until a class declares the field. NoSuchFieldException
     * is rethrown only once the search reaches a class with no superclass, so the loop always ends
     * in a return or a throw.
     */
    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The effect whose lookup table the camera's preview draws with, 0 for none. */
    private static int drawnEffect(CaptureActivity camera) throws Exception {
        // The preview counts as drawing an effect only when its current filter is a
        // LutOverlayFilter whose source holds a bitmap; otherwise the result is 0.
        Object filter = field(field(camera.getCameraController(), "renderer"), "currentFilter");
        if (!(filter instanceof LutOverlayFilter)) return 0;
        Object table = field(filter, "source");
        return field(table, "mBitmap") == null ? 0 : (Integer) field(table, "mEffectID");
    }

    /**
     * From the start, twice: Home -> Store -> a free package -> download -> Apply -> camera. The
     * camera has drawn the first package's filter when the second is downloaded; the second's
     * other filter, chosen in the camera's effect grid, draws and is shot.
     */
    @Test
    public void freePackageDownloadedInTheMallIsChosenInTheCameraAndShot() throws Exception {
        // Two free packages are served, and the loop below goes through the store once for each.
        serveFreePackage(5, "Five");
        serveFreePackage(6, "Six");
        HomeActivity home = startHome();
        MallActivity mall = null;
        CaptureActivity camera = null;
        for (int id = 5; id <= 6; id++) {
            mall = openPackage(home, id == 5 ? "Five" : "Six");
            DetailFiltersActivity detail = follow(mall, DetailFiltersActivity.class);
            final TextView title = detail.findViewById(R.id.textView_title);
            // The detail screen is ready once its title shows the first filter's name.
            await(() -> "Alpha".equals(title.getText().toString()));
            final TextView button = detail.findViewById(R.id.textView_download);
            button.performClick();
            // The download button's text turns into the "apply" string when the download ends, and
            // by then the progress for "filter_<id>" must be 100.
            await(() -> detail.getString(R.string.apply).equals(button.getText().toString()));
            assertEquals(100, ApplicationUtils.getDownloadProgress("filter_" + id));
            // A second tap on the same button now applies the package and opens the camera.
            button.performClick();
            final CaptureActivity shown = camera = follow(detail, CaptureActivity.class);
            showSurface(shown);
            // Expected id of the package's first filter: 5 * 20 + 4296 = 4396 for package 5 and 6
            // * 20 + 4296 = 4416 for package 6.
            final int first = id * 20 + 4296;
            await(() -> drawnEffect(shown) == first);
        }
        // A final copy of the last camera, for use inside the lambdas.
        final CaptureActivity shown = camera;
        // One more than package 6's first id, 4417, is its second filter, "Beta".
        chooseEffect(camera, 6 * 20 + 4296 + 1);
        await(() -> drawnEffect(shown) == 6 * 20 + 4296 + 1);
        // The mode button takes the shot. The shot is counted once "phototakencount" reaches 1,
        // and the chosen effect id is saved under "effect_type_id".
        camera.findViewById(R.id.bottombar_mode_button).performClick();
        await(() -> PrefsUtil.getInt("phototakencount", 0) == 1);
        assertEquals(6 * 20 + 4296 + 1, PrefsUtil.getInt("effect_type_id", 0));
        assertEquals("Beta", EffectManager.getEffectNameById(6 * 20 + 4296 + 1));

        // The store's back button closes it.
        mall.findViewById(R.id.btn_back).performClick();
        // The store stays open under the camera, and its back button must finish it.
        assertTrue(mall.isFinishing());
    }

    /**
     * From the start: five photos taken (level 2) unlock the personal package's first filter;
     * Home -> Store -> the package -> its filter downloaded -> "use it" -> the camera's grid.
     */
    @Test
    public void unlockedPersonalFilterDownloadsToTheNameTheCameraReadsAndShowsInItsGrid() throws Exception {
        // Package 1 serves one zip per filter under filter_1/, unlike the single filter zip of the
        // free packages.
        MallHandlers.FilterPackage p = new MallHandlers.FilterPackage(1, 1, "Mine");
        p.filters.put("p_a", "Own A");
        p.filters.put("p_b", "Own B");
        mall.addPackage(p);
        mall.putFile("demo_1.zip", zip("p_a.png", "p_b.png"));
        mall.putFile("filter_1/p_a.zip", zip("p_a.png", "p_a.flt"));
        mall.putFile("filter_1/p_b.zip", zip("p_b.png", "p_b.flt"));
        // Five photos taken and level 2 are stored before start, so the store unlocks only the
        // first filter.
        PrefsUtil.putInt("phototakencount", 5);
        PrefsUtil.putInt("viplevel", 2);
        MallActivity mall = openPackage(startHome(), "Mine");
        PersonalFiltersActivity personal = follow(mall, PersonalFiltersActivity.class);
        ListView list = personal.findViewById(R.id.listviewfilters);
        // A single row means exactly one filter is unlocked.
        await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        TextView action = row.findViewById(R.id.btn_action);
        // The first tap on the row's action downloads the filter; the test then waits for the
        // button text to become the "use it" string.
        row.findViewById(R.id.layout_action).performClick();
        await(() -> personal.getString(R.string.use_it).equals(action.getText().toString()));
        // The package's (shuffled) first filter, saved as the camera reads it: filter_1/<name>.zip.
        String name = "Own A".equals(((TextView) row.findViewById(R.id.filter_title)).getText().toString()) ? "p_a" : "p_b";
        // The file lands under the filters dir as "1/filter_1/<name>.zip".
        assertTrue(new File(MediaStorage.getFiltersDir() + "1/filter_1/" + name + ".zip").isFile());
        // Once the demo is in, the bar with the title and back stays.
        assertTrue(personal.findViewById(R.id.return_capture).isShown());
        assertEquals("Mine", ((TextView) personal.findViewById(R.id.tv_gallery_title)).getText().toString());

        // The second tap on the same action opens the camera.
        row.findViewById(R.id.layout_action).performClick();
        CaptureActivity camera = follow(personal, CaptureActivity.class);
        showSurface(camera);
        // 1 * 20 + 4296 = 4316, the id of package 1's first filter; choosing it stores that id.
        chooseEffect(camera, 4316);
        assertEquals(4316, PrefsUtil.getInt("effect_type_id", 0));

        // The bar's back button must finish the personal screen.
        personal.findViewById(R.id.return_capture).performClick();
        assertTrue(personal.isFinishing());
    }

    /** The mall's list from the server, loaded as MallActivity loads it. */
    private static PackageListAdapter listPackages() throws Exception {
        // Sends the list query with method 1, which is Volley's POST, asking for packages "from" 1
        // "to" 10, and collects the answer. There is no error listener, so a failed request shows
        // up only as an await timeout.
        final List<JSONObject> answer = new ArrayList<JSONObject>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", "1");
        params.put("to", "10");
        RequestManager.getQueue().add(new JsonRequest(1,
                MallService.serverUrl() + "/public/index.php?_url=/milero/filterPackageQuery",
                params, (Response.Listener<JSONObject>) answer::add, null));
        await(() -> !answer.isEmpty());
        PackageListAdapter adapter = new PackageListAdapter(RuntimeEnvironment.getApplication(), null);
        JSONArray packages = answer.get(0).getJSONArray("filterpackages");
        // The array and its length are passed as they arrived, so the adapter alone decides what
        // to show.
        adapter.loadPackages(packages, packages.length());
        return adapter;
    }

    @Test
    public void paidPackageStaysLockedInTheList() throws Exception {
        serveFreePackage(5, "Five");
        mall.addPackage(new MallHandlers.FilterPackage(6, 1, "Paid"));

        PackageListAdapter adapter = listPackages();

        // Two packages are served, but only the free one is listed, and its filters URL is the
        // served filter zip.
        assertEquals(1, adapter.getCount());
        assertEquals("Five", ((FilterPackageInfor) adapter.getItem(0)).getPackageTitle());
        assertEquals(mall.fileUrl("filter_5.zip"), filtersUrl(adapter));
        // Both are stored; the paid one is not offered.
        assertEquals("Paid", FilterDbManager.getInstance().getPackageTitle(6));
    }

    private static String filtersUrl(PackageListAdapter adapter) {
        return ((FilterPackageInfor) adapter.getItem(0)).getPackageFiltersPicUrl();
    }

    @Test
    public void mallServiceStoresThePackageCountAndTheFirstPackage() throws Exception {
        serveFreePackage(5, "Five");
        mall.addPackage(new MallHandlers.FilterPackage(1, 0, "One"));

        // Creating the service is enough to start its fetch; nothing else is called on it.
        Robolectric.buildService(MallService.class).create();
        // Waits both for the stored package count of 2 and for package 1's row, since the two may
        // be written at different times.
        await(() -> PrefsUtil.getInt("filterpackage_count", 0) == 2 && FilterDbManager.getInstance().getPackageTitle(1) != null);

        assertEquals("One", FilterDbManager.getInstance().getPackageTitle(1));
        // Only package 1 ("One") is stored; package 5 is not.
        assertEquals(null, FilterDbManager.getInstance().getPackageTitle(5));
    }

    @Test
    public void packageListParsingStopsAtABrokenEntry() throws Exception {
        // The middle entry has no version. Parsing stops there, so only package 2 is listed,
        // lastPackageId is 2, and package 4 is never stored.
        JSONArray packages = new JSONArray()
                .put(new JSONObject("{id:2,type:0,version:1,title:'Two',Descript:'d',DemoPic:'p',DownloadUrl:'u'}"))
                .put(new JSONObject("{id:3,type:0,title:'No version',Descript:'d',DemoPic:'p',DownloadUrl:'u'}"))
                .put(new JSONObject("{id:4,type:0,version:1,title:'Four',Descript:'d',DemoPic:'p',DownloadUrl:'u'}"));
        PackageListAdapter adapter = new PackageListAdapter(RuntimeEnvironment.getApplication(), null);

        adapter.loadPackages(packages, packages.length());

        assertEquals(1, adapter.getCount());
        assertEquals(2, adapter.lastPackageId());
        assertEquals(null, FilterDbManager.getInstance().getPackageTitle(4));
    }

    @Test
    public void clearingTheCacheRemovesDownloadedFilters() throws Exception {
        // Package 5 and its filter f_a are written straight into the database instead of coming
        // through the list, and then the zip is downloaded.
        String filtersUrl = serveFreePackage(5, "Five");
        Map<String, String> filters = new java.util.LinkedHashMap<String, String>();
        filters.put("f_a", "Alpha");
        FilterDbManager.getInstance().insertFilterPackage(5, "", filtersUrl, 0, 1, "Five", "", "", "");
        FilterDbManager.getInstance().insertDetailFilters(5, filters);
        final List<Integer> done = new ArrayList<Integer>();
        // The handler records each message code; 2 marks a finished download in this test, and -1
        // marks the failure in the missing-file test.
        FilterDownloader.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        });
        FilterDownloader.getInstance().download(filtersUrl, "filter_5", new File(MediaStorage.getFiltersDir() + 5));
        await(() -> done.contains(2));
        // 4396 = 5 * 20 + 4296, package 5's first filter, which must be listed as "Alpha" before
        // the cache is cleared.
        EffectManager.loadDownloadedEffects();
        assertEquals("Alpha", listedEffect(4396).name);

        // Afterwards the effect is gone and no package titles are available.
        ApplicationUtils.clearCache();

        assertEquals(null, listedEffect(4396));
        assertTrue(FilterDbManager.getInstance().getAvailablePackageTitles().isEmpty());
    }

    @Test
    public void interruptedDownloadResumesWhereItStopped() throws Exception {
        // Bytes of i * 7 (wrapping at 256) make a shifted or repeated part show up in the array
        // comparison.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        mall.putFile("filter_8.zip", data);
        String url = mall.fileUrl("filter_8.zip");
        File dir = new File(MediaStorage.getFiltersDir() + 8);
        final FileDownloader first = new FileDownloader(RuntimeEnvironment.getApplication(), "filter_8", url);
        // Cancelling on the first progress callback stops the download partway; got is the number
        // of bytes written by then.
        int got = first.download(dir, new ProgressListener() {
            @Override
            public void onProgress(int progress, int total) {
                first.cancel();
            }
        });
        assertTrue(got > 0 && got < 5000);
        // The stored progress is a whole percent of the total, for example 2048 bytes give 2048 *
        // 100 / 5000 = 40.
        assertEquals(got * 100 / 5000, ApplicationUtils.getDownloadProgress("filter_8"));

        // A new downloader with the same key, URL and folder picks up the partial file and returns
        // the full 5000 bytes; the file must match the data exactly.
        int resumed = new FileDownloader(RuntimeEnvironment.getApplication(), "filter_8", url).download(dir, null);

        assertEquals(5000, resumed);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "filter_8.zip").toPath()));
        assertEquals(100, ApplicationUtils.getDownloadProgress("filter_8"));
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeWritesTheWholeFileOnce() throws Exception {
        final byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // This server answers every request, a range too, with 200 and the whole body.
        server.register("/whole/", exchange -> {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        String url = server.getBaseUrl() + "/whole/filter_8.zip";
        File dir = new File(MediaStorage.getFiltersDir() + 8);
        final FileDownloader first = new FileDownloader(RuntimeEnvironment.getApplication(), "filter_8", url);
        int got = first.download(dir, (progress, total) -> first.cancel());
        assertTrue(got > 0 && got < 5000);

        // Even though the server sends the whole body again, the file must hold the data exactly
        // once, at 5000 bytes, and not the partial part plus a full copy.
        int resumed = new FileDownloader(RuntimeEnvironment.getApplication(), "filter_8", url).download(dir, null);

        assertEquals(5000, resumed);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "filter_8.zip").toPath()));
        assertEquals(100, ApplicationUtils.getDownloadProgress("filter_8"));
    }

    @Test
    public void missingPackageFileReportsAFailedDownload() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        FilterDownloader.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        });
        // No file was ever put under this name, so the server cannot serve it.
        String url = mall.fileUrl("filter_9.zip");

        FilterDownloader.getInstance().download(url, "filter_9", new File(MediaStorage.getFiltersDir() + 9));
        await(() -> !messages.isEmpty());

        // The failure message has what -1, the URL as obj and arg1 1. Afterwards the key is no
        // longer downloading and its stored progress is 0.
        assertEquals(-1, messages.get(0).what);
        assertEquals(url, messages.get(0).obj);
        assertEquals(1, messages.get(0).arg1);
        assertFalse(FilterDownloader.getInstance().isDownloading("filter_9"));
        assertEquals(0, ApplicationUtils.getDownloadProgress("filter_9"));
    }
}

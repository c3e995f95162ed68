package milero.mall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.util.ApplicationUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import com.android.volley.Response;
import com.database.FilterDbManager;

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

/** Filter packages from the mall server: listing, download (with resume and failure) and removal. */
@RunWith(RobolectricTestRunner.class)
public class MallDownloadTest {
    private StubServer server;
    private MallHandlers mall;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        mall = MallHandlers.register(server);
        System.setProperty("milero.server", server.getBaseUrl());
        // The app keeps these as process-wide singletons; each test has a new application.
        for (Class<?> c : new Class<?>[] { FilterDbManager.class, FilterDownloader.class }) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field q = RequestManager.class.getDeclaredField("queue");
        q.setAccessible(true);
        q.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("milero.server");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Package 5, free, with filters f_a "Alpha" and f_b "Beta", its demo and filter zips served. */
    private String serveFreePackage() throws Exception {
        MallHandlers.FilterPackage p = new MallHandlers.FilterPackage(5, 0, "Five");
        p.filters.put("f_a", "Alpha");
        p.filters.put("f_b", "Beta");
        mall.addPackage(p);
        mall.putFile("demo_5.zip", zip("f_a.png", "f_b.png"));
        mall.putFile("filter_5.zip", zip("f_a.png", "f_a.flt", "f_b.png", "f_b.flt"));
        return mall.fileUrl("filter_5.zip");
    }

    private static EffectInfo listedEffect(int id) {
        for (EffectInfo e : EffectManager.getEffectList(10000, 10)) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void freePackageDownloadsAndShowsInTheEffectList() throws Exception {
        serveFreePackage();
        String filtersUrl = filtersUrl(listPackages());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailFiltersActivity.class)
                .putExtra("packageid", 5).putExtra("type", 0).putExtra("packagefilterspicurl", filtersUrl);
        ActivityController<DetailFiltersActivity> controller = Robolectric.buildActivity(DetailFiltersActivity.class, intent).setup();
        final DetailFiltersActivity activity = controller.get();
        final TextView title = activity.findViewById(R.id.textView_title);
        await(() -> "Alpha".equals(title.getText().toString()));

        final TextView button = activity.findViewById(R.id.textView_download);
        button.performClick();
        await(() -> activity.getString(R.string.apply).equals(button.getText().toString()));

        assertEquals(100, ApplicationUtils.getDownloadProgress("filter_5"));
        assertTrue(new File(MediaStorage.getFiltersDir() + "5/filter_5/f_b.flt").isFile());
        EffectManager.loadDownloadedEffects();
        assertEquals("Alpha", listedEffect(5 * 20 + 4296).name);
        assertEquals("Beta", listedEffect(5 * 20 + 4296 + 1).name);
        controller.destroy();
    }

    /** The mall's list from the server, loaded as MallActivity loads it. */
    private static PackageListAdapter listPackages() throws Exception {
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
        adapter.loadPackages(packages, packages.length());
        return adapter;
    }

    @Test
    public void paidPackageStaysLockedInTheList() throws Exception {
        serveFreePackage();
        mall.addPackage(new MallHandlers.FilterPackage(6, 1, "Paid"));

        PackageListAdapter adapter = listPackages();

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
        serveFreePackage();
        mall.addPackage(new MallHandlers.FilterPackage(1, 0, "One"));

        Robolectric.buildService(MallService.class).create();
        await(() -> PrefsUtil.getInt("filterpackage_count", 0) == 2 && FilterDbManager.getInstance().getPackageTitle(1) != null);

        assertEquals("One", FilterDbManager.getInstance().getPackageTitle(1));
        assertEquals(null, FilterDbManager.getInstance().getPackageTitle(5));
    }

    @Test
    public void packageListParsingStopsAtABrokenEntry() throws Exception {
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
        String filtersUrl = serveFreePackage();
        Map<String, String> filters = new java.util.LinkedHashMap<String, String>();
        filters.put("f_a", "Alpha");
        FilterDbManager.getInstance().insertFilterPackage(5, "", filtersUrl, 0, 1, "Five", "", "", "");
        FilterDbManager.getInstance().insertDetailFilters(5, filters);
        final List<Integer> done = new ArrayList<Integer>();
        FilterDownloader.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done.add(msg.what);
            }
        });
        FilterDownloader.getInstance().download(filtersUrl, "filter_5", new File(MediaStorage.getFiltersDir() + 5));
        await(() -> done.contains(2));
        EffectManager.loadDownloadedEffects();
        assertEquals("Alpha", listedEffect(4396).name);

        ApplicationUtils.clearCache();

        assertEquals(null, listedEffect(4396));
        assertTrue(FilterDbManager.getInstance().getAvailablePackageTitles().isEmpty());
    }

    @Test
    public void interruptedDownloadResumesWhereItStopped() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        mall.putFile("filter_8.zip", data);
        String url = mall.fileUrl("filter_8.zip");
        File dir = new File(MediaStorage.getFiltersDir() + 8);
        final FileDownloader first = new FileDownloader(RuntimeEnvironment.getApplication(), "filter_8", url);
        int got = first.download(dir, new ProgressListener() {
            @Override
            public void onProgress(int progress, int total) {
                first.cancel();
            }
        });
        assertTrue(got > 0 && got < 5000);
        assertEquals(got * 100 / 5000, ApplicationUtils.getDownloadProgress("filter_8"));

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
                messages.add(Message.obtain(msg));
            }
        });
        String url = mall.fileUrl("filter_9.zip");

        FilterDownloader.getInstance().download(url, "filter_9", new File(MediaStorage.getFiltersDir() + 9));
        await(() -> !messages.isEmpty());

        assertEquals(-1, messages.get(0).what);
        assertEquals(url, messages.get(0).obj);
        assertEquals(1, messages.get(0).arg1);
        assertFalse(FilterDownloader.getInstance().isDownloading("filter_9"));
        assertEquals(0, ApplicationUtils.getDownloadProgress("filter_9"));
    }
}

/*
 * Runs AdManager against a stub config server and collects what it reports through a main-thread
 * Handler. It checks that one promotion is listed with its image URL and that its picture is saved
 * locally. A second load then reads the same cached file after the server has stopped. With the
 * server down from the start, the reported list is null.
 */
package app.advertisement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.MallHandlers;
import stubs.server.StubServer;

/** The share task list's promotions: fetched from the config server, their pictures cached. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdManagerTest {
    private StubServer server;
    private MallHandlers mall;
    private final List<Object> results = new ArrayList<Object>();
    /**
     * The manager reports through this handler, and each message's obj is recorded as one result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.obj);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        mall = MallHandlers.register(server);
        // The code under test takes its server address from this property, so it reaches the stub.
        System.setProperty("milero.server", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("milero.server");
    }

    @SuppressWarnings("unchecked")
    private List<AdItem> load(AdManager manager) throws Exception {
        results.clear();
        manager.reloadAds();
        long end = System.currentTimeMillis() + 10000;
        // Robolectric's main looper does not run by itself, so messages posted to the handler are
        // only delivered when the looper is idled. The loop idles it every 20 ms, for up to 10
        // seconds.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one report per reload is expected, whether it is a list or null.
        assertEquals(1, results.size());
        return (List<AdItem>) results.get(0);
    }

    @Test
    public void promotionsAreFetchedCachedAndReadBack() throws Exception {
        // A three-byte file is enough, since only the saved length is compared.
        mall.putFile("ad_01.png", new byte[] { 1, 2, 3 });
        mall.addPromotion("7", "ad_01.png");

        List<AdItem> ads = load(new AdManager(RuntimeEnvironment.getApplication(), handler));

        assertEquals(1, ads.size());
        assertEquals(mall.fileUrl("ad_01.png"), ads.get(0).getPortraitImage());
        File image = new File(ads.get(0).getLocalImagePath());
        // The saved file takes the image name without its extension.
        assertEquals("ad_01", image.getName());
        assertEquals(3, Files.readAllBytes(image.toPath()).length);

        // A later load reads the cache even when the server has nothing more to say.
        server.stop();
        // A new manager, so the result cannot come from state held in the first manager.
        List<AdItem> cached = load(new AdManager(RuntimeEnvironment.getApplication(), handler));
        assertEquals(image.getPath(), cached.get(0).getLocalImagePath());
    }

    @Test
    public void unreachableConfigGivesNoList() throws Exception {
        server.stop();

        // The failure is reported as a null list, not an empty one.
        assertEquals(null, load(new AdManager(RuntimeEnvironment.getApplication(), handler)));
    }
}

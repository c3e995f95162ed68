/*
 * Starts UpdateService against a local server whose settings handler returns a fixed JSON config.
 * It checks that the fetched text ends up in both static fields, configJson and CONFING_STRING.
 * setUp points the service at the server through the milero.server property and resets both
 * statics, because static fields outlive a single test.
 */
package milero.update;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.SettingsHandlers;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        SettingsHandlers.register(server).setConfig("{\"NativeAd_Home\":{\"URL\":\"market://details?id=a.b\"}}");
        System.setProperty("milero.server", server.getBaseUrl());
        // Cleared so the loop below waits for this run's fetch and not for a value left by an
        // earlier test.
        UpdateService.configJson = null;
        UpdateService.CONFING_STRING = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("milero.server");
        server.stop();
    }

    @Test
    public void startedServiceFetchesTheRemoteConfigUnderBothNames() throws Exception {
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // The loop idles no looper, so it expects the fetch to set configJson without main-thread
        // work; it gives up after 10 seconds.
        while (UpdateService.configJson == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("{\"NativeAd_Home\":{\"URL\":\"market://details?id=a.b\"}}", UpdateService.configJson);
        // Both names must hold the same fetched text.
        assertEquals(UpdateService.configJson, UpdateService.CONFING_STRING);
    }
}

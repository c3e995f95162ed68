/*
 * Runs an app download through DownLoader and DownLoadService against a stub file server. download
 * queues the task, takes the service start intent Robolectric recorded, and runs the service with
 * it. It then waits until the task's notification is no longer ongoing and returns the one the
 * notification manager holds under the task's id. The tests check the saved bytes and the
 * notification text, that tapping the finished notification opens a readable content uri, and that
 * a missing file ends in a network error notification with no file left. setUp resets the
 * downloader singleton by reflection.
 */
package com.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import milero.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.MallHandlers;
import stubs.server.StubServer;

/** An app download offered from the share popups: queued, run by DownLoadService, shown in a notification. */
@RunWith(RobolectricTestRunner.class)
public class DownLoaderTest {
    private StubServer server;
    private MallHandlers files;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        files = MallHandlers.register(server);
        app = RuntimeEnvironment.getApplication();
        // The downloader is a process-wide singleton; each test has a new application.
        Field f = DownLoader.class.getDeclaredField("mDownloader");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idles the main looper after each 20 ms sleep for up to 10 s, then asserts the condition, so
     * a timeout fails the test here.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Queues the task as the popups do and runs the service that DownLoader starts. */
    private Notification download(final DownloadTask task) throws Exception {
        DownLoader.getSington(app).addTask(task);
        // Robolectric records the service start instead of running it, so the test builds the
        // service from that intent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), started.getComponent().getClassName());
        // Start command with no flags and start id 1.
        Robolectric.buildService(DownLoadService.class, started).create().startCommand(0, 1);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress notifications are ongoing; the last one, finished or failed, is not.
        await(() -> task.getNotification() != null && (task.getNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        // The manager keeps one notification per id, so this is the last one posted for the task.
        return shadowOf(nm).getNotification(task.getNotiId());
    }

    @Test
    public void appIsDownloadedAndItsNotificationOpensIt() throws Exception {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            // The cast wraps, so the bytes run 0 to 255 over and over; an offset or cut copy would
            // fail the comparison.
            apk[i] = (byte) i;
        }
        files.putFile("app.apk", apk);
        File target = new File(app.getCacheDir(), "app.apk");

        Notification done = download(new DownloadTask(files.fileUrl("app.apk"), target.getPath(), "App", "logo.png"));

        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // The finished notification shows the target path as its text.
        assertEquals(target.getPath(), shadowOf(done).getContentText());
        assertNotNull(done.contentIntent);
    }

    @Test
    public void tappedNotificationHandsTheInstallerAContentUriToTheFile() throws Exception {
        files.putFile("app.apk", new byte[] {1, 2, 3});
        File target = new File(app.getCacheDir(), "app.apk");

        // send fires the notification's PendingIntent; Robolectric records the activity it starts.
        download(new DownloadTask(files.fileUrl("app.apk"), target.getPath(), "App", "logo.png")).contentIntent.send();

        // Another app may be handed no file:// uri (the platform throws); it gets a content uri it may read.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the uri resolves to the downloaded
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void missingFileEndsInAFailureNotification() throws Exception {
        File target = new File(app.getCacheDir(), "none.apk");

        // none.apk is never put on the server, so the request fails.
        Notification failed = download(new DownloadTask(files.fileUrl("none.apk"), target.getPath(), "None", "logo.png"));

        assertEquals(app.getString(R.string.networkError), shadowOf(failed).getContentText());
        // No partial file is left at the target after the failure.
        assertTrue(!target.exists());
    }
}

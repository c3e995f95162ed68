package milero.activity.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import milero.share.ShareTaskManager;
import milero.share.provider.ShareTargetFactory;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;
import wshz.share.utils.ShareTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ShareTaskServiceTest {
    private StubServer server;
    private ShareHandlers networks;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        networks = ShareHandlers.registerOn(server);
        System.setProperty("share.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("share.server");
        server.stop();
    }

    private void waitFor(ShareTask task, int state) throws Exception {
        for (int i = 0; i < 400 && task.getTaskState() != state; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(state, task.getTaskState());
        ShadowLooper.idleMainLooper();
    }

    /** The service the manager asked for, started as the system would. */
    private ServiceController<ShareTaskService> runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShareTaskService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(ShareTaskService.class, started).create().startCommand(0, 1);
    }

    /** The worker stops the service once the queue is empty; the system then destroys it. */
    private void destroyWhenStopped(ServiceController<ShareTaskService> service) throws Exception {
        Intent stopped = null;
        for (int i = 0; i < 200 && (stopped = shadowOf(app).getNextStoppedService()) == null; i++) {
            Thread.sleep(25);
        }
        assertEquals(ShareTaskService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void sharedPhotoGoesThroughServiceAndFailedUploadIsRetried() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Boolean> signedIn = new AtomicReference<Boolean>();
        ShareTargetFactory.getByName(activity, "sina").onLogon((id, ok) -> signedIn.set(ok), activity);
        for (int i = 0; i < 200 && signedIn.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Boolean.TRUE, signedIn.get());

        byte[] bytes = "photo-bytes".getBytes("UTF-8");
        File photo = new File(app.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        ShareTask task = new ShareTask(photo.getPath(), "sina", "Hello from the camera", "7");
        ArrayList<ShareTask> tasks = new ArrayList<ShareTask>();
        tasks.add(task);
        ShareTaskManager manager = ShareTaskManager.getInstance(app);

        networks.failNextUploads.set(1);
        assertTrue(manager.addAll(tasks));
        ServiceController<ShareTaskService> service = runStartedService();
        waitFor(task, -1);
        destroyWhenStopped(service);
        assertEquals(1, manager.getFailedCount());
        assertTrue(networks.uploads.isEmpty());

        task.setTaskState(2);
        manager.resubmit(task);
        runStartedService();
        waitFor(task, 1);
        assertEquals(1, manager.getSucceededCount());
        assertEquals(0, manager.getFailedCount());
        ShareHandlers.Upload up = networks.uploads.get(0);
        assertTrue(up.fields.get("status").startsWith("Hello from the camera"));
        assertArrayEquals(bytes, up.files.get("pic"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(1943) != null);
    }
}

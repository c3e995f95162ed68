package milero.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import milero.share.friends.FriendsManager;
import milero.share.model.Friend;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.SnsShareBase;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;
import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.sns.SinaHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.ShareTask;

@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {
    private StubServer server;
    private ShareHandlers networks;
    private Context app;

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

    /** Signs in to Sina through its sign-in dialog and returns the network. */
    private SnsShareBase signIn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnsShareBase sina = ShareTargetFactory.getByName(activity, "sina");
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        sina.onLogon((id, ok) -> result.set(ok), activity);
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Boolean.TRUE, result.get());
        return sina;
    }

    private File photo(byte[] bytes) throws Exception {
        File f = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void signedInTokenSurvivesRestart() throws Exception {
        SnsShareBase sina = signIn();
        String user = sina.getAccount();
        assertTrue(user.startsWith("user"));

        ShareHelper restarted = new SinaHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/sina");
        assertEquals(1, restarted.getOAuthState());
        assertEquals(user, restarted.getAccount());

        // Without the preference copy the token comes back from the token table.
        app.getSharedPreferences("sns_infos_v2", 0).edit().clear().commit();
        restarted = new SinaHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/sina");
        assertEquals(user, restarted.getAccount());

        sina.logout();
        assertFalse(sina.isAuthorized());
    }

    @Test
    public void photoSharedReachesServerAndFailureCanBeRetried() throws Exception {
        SnsShareBase sina = signIn();
        byte[] bytes = "jpeg-bytes-\u00ff".getBytes(StandardCharsets.ISO_8859_1);
        File file = photo(bytes);
        ShareTask task = new ShareTask(file.getPath(), "sina", "Hello @Bob Li", "39.9", "116.4", "Beijing", "1");

        networks.failNextUploads.set(1);
        assertFalse(sina.upload("Hello @Bob Li", file.getPath(), task, null));
        assertTrue(networks.uploads.isEmpty());

        assertTrue(sina.upload("Hello @Bob Li", file.getPath(), task, null));
        ShareHandlers.Upload up = networks.uploads.get(0);
        assertEquals("/2/statuses/upload.json", up.path);
        assertEquals("Hello @Bob Li", up.fields.get("status"));
        assertArrayEquals(bytes, up.files.get("pic"));
    }

    @Test
    public void multipartBodyCarriesFieldsAndFileAndReportsProgress() throws Exception {
        byte[] bytes = new byte[5000];
        File file = photo(bytes);
        ShareParameters params = new ShareParameters();
        params.add("status", "caf\u00e9");
        params.add("pic", file.getPath());
        params.add("note", "a/b is text");
        ShareTask task = new ShareTask(file.getPath(), "sina", "", "1");
        final long[] reported = new long[1];
        ShareHelper.ShareTaskListener listener = new ShareHelper.ShareTaskListener() {
            public void onAllTaskCleared() {}
            public void onAllTaskFinised() {}
            public void onProgress(ShareTask t) { reported[0] = t.getCurrentSize(); }
            public void onTaskAdded() {}
            public void onTaskDeleted(ShareTask t) {}
            public void onTaskFinished(ShareTask t, boolean ok) {}
            public void onTaskStarted() {}
        };
        MultipartEntity entity = HttpHelper.prepareEntity(params, listener, task);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"pic\"; filename=\"photo.jpg\""));
        assertTrue(body.contains("name=\"status\"") && body.contains("caf\u00e9"));
        assertTrue(body.contains("a/b is text"));
        assertEquals(out.size(), reported[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendListIsFetchedAndSearchedForMentions() throws Exception {
        SnsShareBase sina = signIn();
        final ArrayList<Message> got = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                Message copy = new Message();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        FriendsManager manager = FriendsManager.getInstance(handler, app);
        manager.requestFriends(sina, null, true);
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ArrayList<Friend> friends = (ArrayList<Friend>) got.get(0).obj;
        assertEquals(networks.friends.size(), friends.size());

        manager.updateFriends("sina", friends, "bo");
        for (int i = 0; i < 200 && got.size() < 2; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        ArrayList<Friend> found = (ArrayList<Friend>) got.get(1).obj;
        assertEquals(1000, got.get(1).arg1);
        assertEquals(1, found.size());
        assertEquals("Bob Li", found.get(0).getNickname());
        assertNotNull(found);
    }
}

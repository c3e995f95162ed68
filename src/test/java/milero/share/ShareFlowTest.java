/*
 * Exercises the share layer against handlers served by a local StubServer. The tests sign in to a
 * network through its dialog and check that the token survives a new helper, upload a file whose
 * name has a space, and build a multipart body that reports progress. setUp points the share code
 * at the local server through the share.server system property, and tearDown clears it, so the
 * property is set before any network object is built. signIn drives a network's onLogon with a
 * fresh activity and polls until its callback answers; it fails unless the answer is success.
 */
package milero.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
        // Set before any network object is built in a test, so every request in the test goes to
        // this server.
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
        return signIn("sina");
    }

    /** Signs in to the network through its sign-in dialog and returns it. */
    private SnsShareBase signIn(String network) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getByName picks the network's implementation from its name, such as sina or kanbox.
        SnsShareBase target = ShareTargetFactory.getByName(activity, network);
        // A null value means no answer yet; the AtomicReference makes a value set on another
        // thread visible to this loop.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        target.onLogon((id, ok) -> result.set(ok), activity);
        // 200 passes of 25 ms bound the wait to about five seconds; idling lets dialog and
        // callback work posted to the main thread run.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // A timeout leaves null and a refusal leaves FALSE, and both fail here.
        assertEquals(Boolean.TRUE, result.get());
        return target;
    }

    /**
     * Writes the bytes to photo.jpg in the cache directory, replacing any earlier file, and
     * returns that file.
     */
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
        // Only the prefix is known in advance, so the full name is kept and compared against the
        // restored helpers.
        assertTrue(user.startsWith("user"));

        // A new helper models a restart: it can only know what the first sign-in saved, and the
        // test expects OAuth state 1 and the same account.
        ShareHelper restarted = new SinaHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/sina");
        assertEquals(1, restarted.getOAuthState());
        assertEquals(user, restarted.getAccount());

        // Without the preference copy the token comes back from the token table.
        app.getSharedPreferences("sns_infos_v2", 0).edit().clear().commit();
        restarted = new SinaHelper(app, "YOUR_APP_KEY", "YOUR_APP_SECRET",
                "http://callback.milero.app/oauth/sina");
        assertEquals(user, restarted.getAccount());

        // logout must clear the authorised state of the object it is called on.
        sina.logout();
        assertFalse(sina.isAuthorized());
    }

    @Test
    public void photoWhoseNameHasASpaceIsUploadedToKanbox() throws Exception {
        SnsShareBase kanbox = signIn("kanbox");
        File file = new File(app.getCacheDir(), "my photo.jpg");
        // photo() writes photo.jpg, and renameTo moves it to a name containing a space.
        photo(new byte[100]).renameTo(file);
        assertTrue(kanbox.upload("Trips", file.getPath(), null, null));
        String path = networks.uploads.get(0).path;
        // The recorded path must keep the space after decoding; the part between my photo_ and
        // .jpg varies, so only the two ends are compared, and the path is the failure message.
        assertTrue(path, path.startsWith("/0/upload/Trips/my photo_") && path.endsWith(".jpg"));
    }

    @Test
    public void multipartBodyCarriesFieldsAndFileAndReportsProgress() throws Exception {
        // 5000 zero bytes; only the length matters to the checks.
        byte[] bytes = new byte[5000];
        File file = photo(bytes);
        ShareParameters params = new ShareParameters();
        // The accented character checks that field text is encoded as UTF-8, since the body is
        // decoded as UTF-8 below.
        params.add("status", "caf\u00e9");
        // pic holds a path, which prepareEntity turns into a file part named after the file,
        // photo.jpg.
        params.add("pic", file.getPath());
        // A value that contains a slash but names no file must stay a plain text field.
        params.add("note", "a/b is text");
        ShareTask task = new ShareTask(file.getPath(), "sina", "", "1");
        final long[] reported = new long[1];
        ShareHelper.ShareTaskListener listener = new ShareHelper.ShareTaskListener() {
            public void onAllTaskCleared() {}
            public void onAllTaskFinised() {}
            // Keeps only the latest reported size, so once writeTo returns it holds the final
            // count.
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
        // The last progress value must equal the whole body size in bytes, boundaries and part
        // headers included, not just the 5000 file bytes.
        assertEquals(out.size(), reported[0]);
    }
}

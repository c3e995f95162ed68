/*
 * Checks that ImageLoader fetches a package icon over HTTP from a local server, shows it in an
 * ImageView and writes it to its disk cache. It also checks that a missing file keeps the
 * placeholder, and that a cache entry left short by a cut download is fetched whole on the next
 * load. Each test gets a fresh StubServer with the mall handlers from setUp, and tearDown stops
 * it, so no server state carries over between tests. Tests that wait on loading poll the view and
 * idle the main looper, because Robolectric runs work posted there only when the looper is idled.
 */
package milero.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import milero.mall.imageloader.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.MallHandlers;
import stubs.server.StubServer;

/** The mall's package icons come from the server through ImageLoader and its disk cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class MallImageLoaderTest {
    private StubServer server;
    private MallHandlers mall;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; JUnit runs tearDown even when a test fails, so the server is
        // always stopped.
        server = StubServer.start();
        mall = MallHandlers.register(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Throws if the view has no drawable or a drawable that is not a BitmapDrawable, so the tests
     * rely on displayImage having set a placeholder before they call this.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void packageIconIsDownloadedShownAndCached() throws Exception {
        // Serves a real PNG from the app's resources, so decoding runs on actual image bytes; the
        // width check below depends on how this file decodes.
        mall.putFile("pic_2.png", Files.readAllBytes(Paths.get("src/main/res/drawable/filter_2.png")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File cacheDir = new File(activity.getCacheDir(), "mall");
        ImageLoader loader = new ImageLoader(activity, cacheDir.getPath());
        ImageView view = new ImageView(activity);
        String url = mall.fileUrl("pic_2.png");

        loader.displayImage(url, view);
        Bitmap placeholder = shown(view);
        // Polls for at most 10 seconds: each pass sleeps to let the background download progress,
        // then drains the main looper so any result posted there is applied to the view.
        long end = System.currentTimeMillis() + 10000;
        while (shown(view) == placeholder && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The loop ends either on the swap or on the timeout, and only this identity check tells
        // the two apart.
        assertNotSame(placeholder, shown(view));
        assertEquals(48, shown(view).getWidth());
        // A non-empty cache file shows the downloaded bytes were stored on disk, not only decoded
        // and shown.
        assertTrue(loader.fileCache.fileFor(url).length() > 0);
    }

    @Test
    public void missingIconKeepsThePlaceholder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(activity, new File(activity.getCacheDir(), "mall").getPath());
        ImageView view = new ImageView(activity);

        // No file named none.png was put on the server, so this address has nothing behind it.
        loader.displayImage(mall.fileUrl("none.png"), view);
        Bitmap placeholder = shown(view);
        // Gives the background load half a second to fail, then drains the looper once, so a
        // wrongly posted image would already have replaced the drawable.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(placeholder, shown(view));
        // 32 wide keeps the placeholder distinct from the 48-wide downloaded icon in the first
        // test.
        assertEquals(32, placeholder.getWidth());
    }

    @Test
    public void iconCutOffMidDownloadIsFetchedWholeNextTime() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/filter_2.png"));
        // A one-element array, because the lambda can only capture effectively final locals; it
        // still sees the flip to false before the second load.
        boolean[] cut = { true };
        // Chunked, and the connection drops after half the bytes while the first answer is cut.
        server.register("/cut/", ex -> {
            // A length of 0 makes the server send the body chunked with no declared length, so the
            // client cannot detect the short body from a header.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(png, 0, cut[0] ? png.length / 2 : png.length);
            ex.getResponseBody().flush();
            if (cut[0]) {
                // Throwing instead of closing ends the first answer after half the bytes, without
                // the final empty chunk.
                throw new IOException("dropped");
            }
            ex.close();
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoader loader = new ImageLoader(activity, new File(activity.getCacheDir(), "mall").getPath());
        String url = server.getBaseUrl() + "/cut/pic_2.png";

        // The test relies on loadBitmap returning only after its download has ended, so the first
        // call sees the cut answer and the second sees the whole one.
        loader.loadBitmap(url);
        cut[0] = false;
        loader.loadBitmap(url);

        // An equal length proves the second call replaced the half-written cache file rather than
        // reusing it.
        assertEquals(png.length, loader.fileCache.fileFor(url).length());
    }
}

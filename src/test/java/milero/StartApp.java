package milero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.MallHandlers;
import stubs.server.SettingsHandlers;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;

/**
 * Starts the app the way its host would: the launcher activity (or -Dstart.activity, with
 * -Dstart.extras=key=value,key=value as string extras), then each activity that it opens (and
 * each service started on the way), and
 * saves a PNG of every screen under target/screens. The servers that the app talks to are the
 * local stand-in (StubServer), and the app's server settings point at it. Run with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(System.getProperty("start.activity", "milero.activity.LaunchActivity")));
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; intent != null && step <= 5; step++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
            showSurfaces(activity.getWindow().getDecorView());
            // Work started on other threads (the camera opens on one) gets real time to finish.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                frame(activity);
            }
            save(activity, new File(dir, step + "-" + cls.getSimpleName() + ".png"));
            // The user's tap: -Dstart.click names a view id (by default the privacy panel's Agree).
            int click = activity.getResources().getIdentifier(System.getProperty("start.click", "cancellation"), "id",
                    activity.getPackageName());
            View button = click == 0 ? null : activity.findViewById(click);
            if (button != null && button.isShown()) {
                button.performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                save(activity, new File(dir, step + "-" + cls.getSimpleName() + "-clicked.png"));
            }
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }

    /**
     * The host's part before a start: the local server stand-in with the app's server settings pointing at it, the
     * permissions granted, and a mounted card with room on it.
     */
    static StubServer host() throws IOException {
        StubServer server = StubServer.start();
        SettingsHandlers.register(server);
        ShareHandlers.registerOn(server);
        MallHandlers.register(server).addSamples();
        System.setProperty("milero.server", server.getBaseUrl());
        System.setProperty("share.server", server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // A mounted card with room on it: the screens that save or list photos check for one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        return server;
    }

    /** The window system's part: each SurfaceView's surface is created at the view's size. */
    static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The display's and window system's part: a frame of the screen, drawn at the frame's time
     * (Robolectric leaves it at 0, so view animations would stay at their first frame and a view
     * removed with a fade would stay drawn); null before the screen has a size.
     */
    private static Bitmap frame(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Activity activity, File png) throws Exception {
        Bitmap bitmap = frame(activity);
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getPath());
        }
    }
}

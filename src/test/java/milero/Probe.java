package milero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.MallHandlers;
import stubs.server.SettingsHandlers;
import stubs.server.ShareHandlers;
import stubs.server.StubServer;

/**
 * THROWAWAY probe for issue 32 (delete before the final merge). On a 360x740 dp screen, starts
 * -Dprobe.activity (default LaunchActivity) with -Dprobe.extras=k=v,k=v, then touches through the
 * window each view of -Dprobe.touches=idName,idName,... (an entry "back" presses Back, "wait"
 * idles one more second, "text:Label" touches the shown TextView whose text is Label, "@x,y"
 * touches the top window at x,y). After the start and after each touch it saves, per window,
 * target/probe/NN-Name.png and NN-Name.txt: each shown view with class, id, bounds on screen,
 * text, and flags ZERO (0 px), OFF (outside its window), COVERED (a touch at its centre lands on
 * another clickable view), for clickable or text views. Run:
 * mvn -B -q test -Dtest=Probe -Dsurefire.failIfNoSpecifiedTests=false -Dprobe.touches=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Probe {

    private int step;
    private File dir = new File(System.getProperty("probe.dir", "target/probe"));
    private Activity current;

    @Test
    public void probe() throws Exception {
        StubServer server = StubServer.start();
        SettingsHandlers.register(server);
        ShareHandlers.registerOn(server);
        MallHandlers.register(server).addSamples();
        System.setProperty("milero.server", server.getBaseUrl());
        System.setProperty("share.server", server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Decode once on the main thread (host quirk).
        android.graphics.BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                android.R.drawable.ic_menu_camera);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(System.getProperty("probe.activity", "milero.activity.LaunchActivity")));
        for (String pair : System.getProperty("probe.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        dir.mkdirs();
        open(intent);
        dump();
        String touches = System.getProperty("probe.touches", "");
        for (String t : touches.split(",")) {
            if (t.isEmpty()) {
                continue;
            }
            if (t.equals("back")) {
                topActivityOrDialogBack();
            } else if (t.equals("wait")) {
                settle(10);
            } else {
                View target = find(t);
                if (target == null) {
                    System.out.println("PROBE: no shown view for " + t);
                    break;
                }
                touch(target);
            }
            settle(10);
            Intent next;
            while ((next = shadowOf(current).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("PROBE: implicit intent " + next);
                    continue;
                }
                open(next);
            }
            dump();
        }
        server.stop();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
        showSurfaces(current.getWindow().getDecorView());
        settle(15);
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            } catch (Exception e) {
                System.out.println("PROBE: service " + e);
            }
        }
        settle(5);
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        }
    }

    private void settle(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private void topActivityOrDialogBack() {
        List<View> roots = roots();
        View top = roots.get(roots.size() - 1);
        long now = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0));
        top.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK, 0));
    }

    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> out = new ArrayList<>();
            for (View v : (List<View>) f.get(global)) {
                if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) {
                    out.add(v);
                }
            }
            return out;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private View find(String t) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found;
            if (t.startsWith("@")) {
                return roots.get(i);
            } else if (t.startsWith("text:")) {
                found = byText(roots.get(i), t.substring(5));
            } else {
                int id = current.getResources().getIdentifier(t, "id", current.getPackageName());
                found = id == 0 ? null : byId(roots.get(i), id);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View byId(View v, int id) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byId(((ViewGroup) v).getChildAt(i), id);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View byText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A tap through the window at the view's centre. */
    private void touch(View target) {
        View root = target.getRootView();
        int[] rl = new int[2];
        int[] vl = new int[2];
        root.getLocationOnScreen(rl);
        target.getLocationOnScreen(vl);
        float x = vl[0] - rl[0] + target.getWidth() / 2f;
        float y = vl[1] - rl[1] + target.getHeight() / 2f;
        String spec = System.getProperty("probe.at");
        System.out.println("PROBE: touch " + name(target) + " at " + x + "," + y);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void dump() throws Exception {
        step++;
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            View root = roots.get(r);
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                continue;
            }
            String base = String.format("%02d-%d-%s", step, r, current.getClass().getSimpleName());
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(root);
            if (info != null) {
                Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
                drawingTime.setAccessible(true);
                drawingTime.setLong(info, SystemClock.uptimeMillis());
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, base + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter w = new PrintWriter(new File(dir, base + ".txt"))) {
                int[] rl = new int[2];
                root.getLocationOnScreen(rl);
                w.println("window " + root.getClass().getSimpleName() + " at " + rl[0] + "," + rl[1] + " " + root.getWidth() + "x" + root.getHeight());
                tree(w, root, root, "");
            }
            System.out.println("PROBE: " + new File(dir, base + ".png"));
        }
    }

    private void tree(PrintWriter w, View root, View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            w.println(indent + name(v) + (v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE"));
            return;
        }
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int[] rl = new int[2];
        root.getLocationOnScreen(rl);
        StringBuilder s = new StringBuilder(indent).append(name(v)).append(" [")
                .append(l[0] - rl[0]).append(',').append(l[1] - rl[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(" \"").append(((TextView) v).getText().toString().replace('\n', ' ')).append('"');
        }
        boolean matters = v.isClickable() || v.isLongClickable() || (v instanceof TextView && ((TextView) v).getText().length() > 0);
        if (v.isClickable()) {
            s.append(" clickable");
        }
        if (matters) {
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                s.append(" ZERO");
            } else {
                Rect vis = new Rect();
                boolean any = v.getGlobalVisibleRect(vis);
                Rect win = new Rect(rl[0], rl[1], rl[0] + root.getWidth(), rl[1] + root.getHeight());
                if (!any || !Rect.intersects(vis, win)) {
                    s.append(" OFF");
                } else if (vis.width() < v.getWidth() || vis.height() < v.getHeight()) {
                    s.append(" CLIPPED(").append(vis.width()).append('x').append(vis.height()).append(')');
                }
                if (v.isClickable() && any) {
                    View hit = hit(root, vis.centerX() - rl[0], vis.centerY() - rl[1]);
                    if (hit != null && !isRelated(hit, v)) {
                        s.append(" COVERED by ").append(name(hit));
                    }
                }
            }
        }
        w.println(s);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tree(w, root, ((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private static boolean isRelated(View a, View b) {
        for (View p = a; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == b) {
                return true;
            }
        }
        for (View p = b; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == a) {
                return true;
            }
        }
        return false;
    }

    /** The deepest clickable shown view at x,y of the window, last drawn first. */
    private static View hit(View v, int x, int y) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] l = new int[2];
        v.getLocationInWindow(l);
        if (x < l[0] || y < l[1] || x >= l[0] + v.getWidth() || y >= l[1] + v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View h = hit(g.getChildAt(i), x, y);
                if (h != null) {
                    return h;
                }
            }
        }
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    static String name(View v) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = "#" + Integer.toHexString(v.getId());
            }
        }
        return v.getClass().getSimpleName() + id;
    }

    private static void showSurfaces(View view) {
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
}

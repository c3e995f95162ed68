/*
 * The walk starts the app against a stub host from StartApp, follows the launch screen to home,
 * and taps Agree. walk then checks the controls of each screen, taps those that pass, and recurses
 * into three places: controls newly shown in the same window, windows added on top, and activities
 * whose start intents Robolectric recorded. Reachability failures are collected in faults rather
 * than thrown, so one run reports them all. Taps and checks send synthetic touches through the
 * root view and idle the main looper so handlers run.
 */
package milero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import milero.activity.HomeActivity;
import milero.activity.R;
import stubs.server.StubServer;

/**
 * The walk from the start on a phone of 360 by 740 dp: the privacy panel's Agree, then each control and tile of the home
 * screen, then each control of the screens, windows and panels that it opens, and what those open in turn. Every shown
 * control that the code listens to must have a size, lie on the screen (or in a list or pager that scrolls to it) and
 * take a touch at its centre through the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    private StubServer server;
    /**
     * Keeps faults in the order found; identical messages collapse into one.
     */
    private final Set<String> faults = new LinkedHashSet<>();
    /**
     * Screen class names already opened at the third touch; consulted only when touch is 3.
     */
    private final Set<String> seen = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        server = StartApp.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void everyControlWithinThreeTouchesOfTheStartIsShownAndTakesATouch() throws Exception {
        // follow settles the launch activity, builds the screen it started, and settles again.
        Activity home = follow(Robolectric.buildActivity(milero.activity.LaunchActivity.class).setup().get());
        assertTrue(home instanceof HomeActivity);
        View agree = home.findViewById(R.id.cancellation);
        assertReachable("start", agree);
        tap(agree);
        // Agree is expected to leave the search view gone.
        assertEquals(View.GONE, home.findViewById(R.id.searchView).getVisibility());
        List<View> controls = controls(home.getWindow().getDecorView());
        // Tiles of the pager's first page are added by hand, whether or not controls() would pick
        // them up.
        AdapterView<?> tiles = (AdapterView<?>) ((ViewGroup) home.findViewById(R.id.pager)).getChildAt(0);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            controls.add(tiles.getChildAt(i));
        }
        // The walk starts at touch 2, since Agree was the first.
        walk("home", controls, 2);
        if (!faults.isEmpty()) {
            fail(String.join("\n", faults));
        }
    }

    /**
     * Checks the controls of a screen that the touch before this one opened; up to the third touch, taps each and walks
     * the windows and screens that it opens.
     */
    private void walk(String path, List<View> controls, int touch) throws Exception {
        // Only controls that pass the check are tapped; failing ones are already in faults.
        for (View control : check(path, controls)) {
            // Touch 4 marks controls shown in place by a tap: they are checked but never tapped. A
            // control hidden by an earlier tap in this loop is skipped.
            if (touch > 3 || !control.isShown()) {
                continue;
            }
            // Windows from this index on are those the tap added, since windows() lists the top
            // one last.
            int before = windows().size();
            tap(control);
            String here = path + " " + name(control) + " >";
            // A tab or panel that the touch shows in the same window: its new controls.
            List<View> shown = controls(control.getRootView());
            // View equality is identity, so this leaves only controls that were not there before
            // the tap.
            shown.removeAll(controls);
            walk(here, shown, 4);
            List<View> windows = windows();
            for (int w = before; w < windows.size(); w++) {
                // The window system's part: the window that opens on top takes the focus.
                windows.get(w).dispatchWindowFocusChanged(true);
                ShadowLooper.idleMainLooper();
                walk(here + " window", controls(windows.get(w)), touch + 1);
                // Sends back to the window, expecting it to close before the next control is
                // tapped.
                back(windows.get(w));
            }
            // Takes each recorded activity start in turn until none remain.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // && binds tighter than ||, so seen.add runs only at touch 3. A class is opened
                // once at the third touch, but every time at earlier ones; intents with no
                // component are skipped.
                if (next.getComponent() == null || touch == 3 && !seen.add(next.getComponent().getClassName())) {
                    continue;
                }
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                StartApp.showSurfaces(screen.get().getWindow().getDecorView());
                settle();
                walk(here + " " + screen.get().getClass().getSimpleName(), controls(screen.get().getWindow().getDecorView()), touch + 1);
                // Torn down before the next intent, so opened screens do not stay alive.
                screen.pause().stop().destroy();
            }
        }
    }

    /** The shown windows, the last one on top. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        // Reads WindowManagerGlobal's private mViews list of root views by reflection and keeps
        // those attached and VISIBLE.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        for (View root : (List<View>) views.get(global.getMethod("getInstance").invoke(null))) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
                shown.add(root);
            }
        }
        return shown;
    }

    /**
     * A back key down and up with the same time stamp, sent straight to the window root, then up
     * to a second of main-looper time for the result.
     */
    private static void back(View window) {
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Expects the activity to have started another; with none recorded, next is null and this
     * throws.
     */
    private static Activity follow(Activity activity) throws Exception {
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        settle();
        return opened;
    }

    /**
     * Fifteen rounds of a 100 ms sleep plus 100 ms of looper time, about 1.5 s of wall time, so
     * work on other threads can post results to the main thread.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The shown, enabled views that the code set a click listener on. */
    private static List<View> controls(View view) {
        List<View> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so none of its children are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Clickable views and views with a touch listener count too. A disabled view is not
        // listed, but its children are still searched.
        if ((view.isClickable() || view.hasOnClickListeners() || touchListener(view) != null) && view.isEnabled()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(controls(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The controls that pass; each fault is added to faults. */
    private List<View> check(String screen, List<View> controls) {
        // A failing control's message goes to faults and the loop moves on.
        List<View> reachable = new ArrayList<>();
        for (View control : controls) {
            try {
                assertReachable(screen, control);
                reachable.add(control);
            } catch (AssertionError e) {
                faults.add(e.getMessage());
            }
        }
        return reachable;
    }

    /** 0 px, off the screen, or a touch at its centre that another view takes. */
    private static void assertReachable(String screen, View control) {
        String name = screen + " " + name(control);
        assertTrue(name + " is 0 px", control.getWidth() > 0 && control.getHeight() > 0);
        Rect shown = new Rect();
        // False when no part of the control is visible. Such a control passes only with a
        // scrolling ancestor, and then no touch is tried.
        if (!control.getGlobalVisibleRect(shown)) {
            assertTrue(name + " is off the screen", inScroller(control));
            return;
        }
        // The window's touch reaches the control when a listener, set here for the one touch on it and its insides,
        // sees it.
        List<View> parts = parts(control);
        List<View.OnTouchListener> listeners = new ArrayList<>();
        // A one-element array, so the lambda can set it.
        boolean[] reached = new boolean[1];
        for (View part : parts) {
            listeners.add(touchListener(part));
            // The listener returns true, so the first part that sees the touch consumes it.
            part.setOnTouchListener((v, event) -> reached[0] = true);
        }
        View root = control.getRootView();
        long now = SystemClock.uptimeMillis();
        // DOWN at the centre of the visible rect, then CANCEL rather than UP, so the check itself
        // fires no click.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        // Read between DOWN and CANCEL, to name the view that took the touch if the control did
        // not.
        View pressed = pressed(root);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, shown.exactCenterX(), shown.exactCenterY(), 0));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < parts.size(); i++) {
            // Puts back each part's own listener, which may be null, so later taps reach the app's
            // handlers.
            parts.get(i).setOnTouchListener(listeners.get(i));
        }
        assertTrue(name + " is not reached by a touch" + (pressed == null ? "" : ": " + name(pressed) + " takes it"),
                reached[0] || parts.contains(pressed));
    }

    /**
     * The view plus all its descendants, depth first.
     */
    private static List<View> parts(View view) {
        List<View> parts = new ArrayList<>();
        parts.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                parts.addAll(parts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return parts;
    }

    /**
     * View has no public getter for its touch listener, so this reads mListenerInfo and its
     * mOnTouchListener by reflection; it is null when no listener info exists. A reflection
     * failure becomes an AssertionError, which check records as a fault.
     */
    private static View.OnTouchListener touchListener(View view) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            if (listeners == null) {
                return null;
            }
            Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return (View.OnTouchListener) touch.get(listeners);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A full DOWN and UP at the centre of the visible rect, 50 ms apart, then up to a second of
     * looper time so the click and what it posts can run.
     */
    private static void tap(View control) {
        Rect shown = new Rect();
        control.getGlobalVisibleRect(shown);
        View root = control.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * True when any ancestor is a ScrollView, HorizontalScrollView, AbsListView or ViewPager; the
     * loop stops at the view root, whose parent is not a View.
     */
    private static boolean inScroller(View view) {
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof AbsListView || p instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches children before the view itself, so it returns the deepest pressed view, the first
     * found in child order.
     */
    private static View pressed(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = pressed(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return view.isPressed() ? view : null;
    }

    /**
     * The class name, plus #entry when the view has an id; a TextView with id searchView gives
     * TextView#searchView.
     */
    private static String name(View view) {
        return view.getClass().getSimpleName() + (view.getId() == View.NO_ID ? ""
                : "#" + view.getResources().getResourceEntryName(view.getId()));
    }
}

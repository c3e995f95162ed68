package stubs.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's GL thread and surface, which the host lacks (Robolectric's own
 * GLSurfaceView never calls its Renderer). Like the real view, setRenderer starts a render thread
 * that runs the view's Renderer: onSurfaceCreated and onSurfaceChanged (with the view's size)
 * once the view is attached to a window and laid out, then onDrawFrame on requestRender, or
 * continuously in RENDERMODE_CONTINUOUSLY; queueEvent runs its task on that thread; onPause stops
 * drawing and loses the surface, onResume brings it back; the thread ends when the view leaves
 * its window. There is no GL driver: the Renderer gets a GL10 whose calls do nothing, and
 * android-all's GLES natives already do nothing under Robolectric.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class GlRendererShadow extends ShadowSurfaceView {
    private static final Set<GlRendererShadow> running =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GlRendererShadow, Boolean>()));
    private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                Class<?> t = method.getReturnType();
                if (t == boolean.class) return false;
                if (t == int.class) return 0;
                if (t == float.class) return 0f;
                return method.getName().equals("toString") ? "GL10 stand-in" : null;
            });

    @RealObject private GLSurfaceView view;
    private final Object lock = new Object();
    private final List<Runnable> events = new ArrayList<Runnable>();
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean requested = true;
    private boolean paused;
    private boolean exit;
    private boolean drawing;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        Thread thread = new Thread(this::loop, "GLThread");
        thread.setDaemon(true);
        running.add(this);
        thread.start();
    }

    @Implementation
    protected void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            requested = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) throw new IllegalArgumentException("r must not be null");
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    /** Returns once the render thread has stopped drawing, as the real one waits for its thread. */
    @Implementation
    protected void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
            while (drawing) waitLock(0);
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            paused = false;
            requested = true;
            lock.notifyAll();
        }
    }

    // The holder's callbacks would reach the missing GL thread; the loop watches the view instead.
    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {}

    @Implementation
    protected void surfaceRedrawNeeded(SurfaceHolder holder) {}

    @Resetter
    public static void reset() {
        for (GlRendererShadow shadow : new ArrayList<GlRendererShadow>(running)) {
            synchronized (shadow.lock) {
                shadow.exit = true;
                shadow.lock.notifyAll();
            }
        }
        running.clear();
    }

    private void waitLock(long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            exit = true;
        }
    }

    private void loop() {
        boolean wasAttached = false;
        boolean created = false;
        int width = 0, height = 0;
        while (true) {
            Runnable event = null;
            boolean created0 = false, changed = false, draw = false;
            int w, h;
            synchronized (lock) {
                if (exit) break;
                boolean attached = view.isAttachedToWindow();
                if (wasAttached && !attached) break;
                wasAttached |= attached;
                w = view.getWidth();
                h = view.getHeight();
                if (!events.isEmpty()) {
                    event = events.remove(0);
                } else if (paused || !attached || w <= 0 || h <= 0) {
                    created &= !paused;
                    waitLock(20);
                    continue;
                } else {
                    created0 = !created;
                    changed = created0 || w != width || h != height;
                    draw = requested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                    if (!created0 && !changed && !draw) {
                        waitLock(20);
                        continue;
                    }
                    requested = false;
                    drawing = true;
                }
            }
            if (event != null) {
                event.run();
                continue;
            }
            try {
                if (created0) renderer.onSurfaceCreated(NO_GL, null);
                if (changed) renderer.onSurfaceChanged(NO_GL, w, h);
                created = true;
                width = w;
                height = h;
                if (draw) renderer.onDrawFrame(NO_GL);
            } finally {
                synchronized (lock) {
                    drawing = false;
                    lock.notifyAll();
                }
            }
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        running.remove(this);
    }
}

/*
 * Runs a dedicated render thread that owns an EGL display, context and window surface for this
 * view and drives a Renderer through its created, changed, draw and destroyed callbacks.
 * surfaceCreated starts the thread and waits only until it is running. The thread then sets up
 * EGL, calls onSurfaceCreated and blocks until surfaceChanged reports a nonzero size; later size
 * changes reach it as queued events. Frames are drawn only after requestRender and while not
 * paused. surfaceDestroyed interrupts the thread and waits until EGL is torn down, with four
 * semaphores, recreated per surface, enforcing this order.
 */
package com.lannonia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "GLSurfaceView";

    private static final boolean DEBUG = true;
    private static final String TAG_RENDER_RUNNABLE = "GLSurfaceView.RenderRunnable";

    /**
     * Zero means no size has been reported for the current surface, which makes surfaceChanged
     * take its first-size path; surfaceDestroyed resets both to zero.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private RenderRunnable renderRunnable;
    /**
     * Every semaphore starts with zero permits. This one is released by the render thread as soon
     * as it runs, letting surfaceCreated return.
     */
    private Semaphore renderThreadStartSemaphore;
    /**
     * Released once when the render thread exits, whether init failed, it was interrupted or the
     * loop ended; surfaceDestroyed waits on it.
     */
    private Semaphore renderThreadDestroySemaphore;
    /**
     * Released by the first nonzero surfaceChanged; the render thread waits on it before the first
     * onSurfaceChanged and the main loop.
     */
    private Semaphore surfaceReadySemaphore;
    /**
     * Released by the render thread once EGL init has finished or failed; the first nonzero
     * surfaceChanged waits on it.
     */
    private Semaphore glInitializeSemaphore;
    private Renderer renderer;


    public GLSurfaceView(Context context) {
        super(context);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // RGBA_8888 matches the 8-bit red, green and blue config that initEGL requests.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    }
    
    /**
     * Sets a new display renderer for this view.
     *
     * @param renderer the renderer that draws the GL scene
     */
    public void setRenderer(Renderer renderer) {
        // Read by the render thread at each callback, so a renderer set after the surface exists
        // misses onSurfaceCreated for that surface.
        this.renderer = renderer;
    }

    /**
     * One instance per surface lifetime. The EGL fields are used by run, by the events it drains,
     * and by initEGL and destroyEGL, all on the render thread.
     */
    private class RenderRunnable implements Runnable {

        private Thread renderThread;

        private EGL10         egl;
        private EGLDisplay 	  eglDisplay;
        private EGLConfig     eglConfig;
        private EGLContext    eglContext;
        private EGLSurface    eglSurface;
        private GL10          gl;

        /**
         * Set true only just before the main loop. queueEvent, requestRender, resume and pause do
         * nothing while it is false, so calls made before the first nonzero surfaceChanged are
         * dropped.
         */
        private final AtomicBoolean rendering     = new AtomicBoolean(false);
        /**
         * Set by requestRender and cleared just before each draw, so several requests made before
         * one draw collapse into a single frame.
         */
        private final AtomicBoolean requestRender = new AtomicBoolean(false);
        private final AtomicBoolean paused        = new AtomicBoolean(false);

        /**
         * FIFO queue guarded by its own monitor, separate from the one the loop waits on.
         */
        private final ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

        public void run() {
            // Recorded before the start permit is released, so once surfaceCreated returns,
            // destroy can interrupt this thread.
            renderThread = Thread.currentThread();
            renderThreadStartSemaphore.release();

            boolean success = initEGL();
            if (!success) {
                if (DEBUG) {
                    Log.e(TAG_RENDER_RUNNABLE, "initEGL() failed. GL Thread exiting...");
                }
                // Both permits are released even on failure so that surfaceChanged and
                // surfaceDestroyed do not block forever on a thread that has already gone.
                glInitializeSemaphore.release();
                renderThreadDestroySemaphore.release();
                return;
            }

            if (DEBUG) {
                Log.d(TAG_RENDER_RUNNABLE, "EGL initialized");
            }

            if (renderer != null) {
                renderer.onSurfaceCreated(gl, eglConfig);
            }

            // Released only after onSurfaceCreated, so the first surfaceChanged cannot return
            // before the renderer has set up its GL state.
            glInitializeSemaphore.release();

            try {
                // An interrupt here means destroy arrived before any size was reported; EGL is
                // torn down without entering the loop.
                surfaceReadySemaphore.acquire();
                if (DEBUG) {
                    Log.d(TAG_RENDER_RUNNABLE, "Surface ready. Resizing GL scene then entering main loop...");
                }
                if (renderer != null) {
                    renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
                }
            } catch (InterruptedException e) {
                if (DEBUG) {
                    Log.d(TAG_RENDER_RUNNABLE, "GL Thread interrupted on waiting for surface ready");
                }
                destroyEGL();
                renderThreadDestroySemaphore.release();
                return;
            }

            rendering.set(true);
            renderLoop:
            while (rendering.get()) {
                // Events run on the render thread with the context current, in queue order, while
                // the queue lock is held, so a concurrent queueEvent blocks until the drain
                // finishes.
                synchronized (eventQueue) {
                    while (eventQueue.size() > 0) {
                        Runnable e = eventQueue.remove(0);
                        e.run();
                    }
                }

                synchronized (this) {
                    // Sleeps while paused or while no frame is requested; requestRender, resume and
                    // queueEvent wake it under the same lock. An interrupt from destroy() leaves the loop.
                    while (needToWait() && !hasEvents()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            if (DEBUG) {
                                Log.d(TAG_RENDER_RUNNABLE, "GL Thread interrupted on paused state");
                            }
                            break renderLoop;
                        }
                    }
                    // Reached when woken only by an event while paused or with no request; e.g. a
                    // ResizeEvent arriving while paused runs on the next pass but no frame is
                    // drawn.
                    if (needToWait()) {
                        continue;
                    }
                }

                // Cleared before drawing, so a requestRender arriving during onDrawFrame sets it
                // again and produces one more frame.
                requestRender.set(false);
                if (renderer != null) {
                    renderer.onDrawFrame(gl);
                    egl.eglSwapBuffers(eglDisplay, eglSurface);
                }
            }

            if (DEBUG) {
                Log.d(TAG_RENDER_RUNNABLE, "GL Thread exiting...");
            }

            // Reached when destroy cleared the rendering flag or interrupted the wait; both
            // release the EGL objects before signalling surfaceDestroyed.
            destroyEGL();
            renderThreadDestroySemaphore.release();
        }

        /**
         * True while paused or while no frame has been requested; the loop then sleeps unless
         * events are pending.
         */
        private boolean needToWait() {
            return (paused.get() || !requestRender.get());
        }

        private boolean hasEvents() {
            synchronized (eventQueue) {
                return !eventQueue.isEmpty();
            }
        }
        
        /**
         * Dropped silently unless the loop is running. The notifyAll uses the same monitor the
         * loop waits on, so a sleeping loop wakes to run the event.
         */
        public void queueEvent(Runnable e) {
            if (rendering.get()) {
                synchronized (eventQueue) {
                    eventQueue.add(e);
                }
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        /**
         * Runs on the render thread via ResizeEvent. gl is re-fetched from the live context before
         * the renderer gets the size stored by surfaceChanged.
         */
        public void onSurfaceChanged() {
            if (DEBUG) {
                Log.d(TAG_RENDER_RUNNABLE, "Surface ready. Resizing GL scene then entering main loop...");
            }
            if (renderer != null) {
            	if(eglContext != null) gl = (GL10) eglContext.getGL();
            	
                renderer.onSurfaceChanged(gl, surfaceWidth, surfaceHeight);
            }
        }

        /**
         * Notifies only on the false-to-true transition; repeated requests before a draw do not
         * wake the loop again.
         */
        public void requestRender() {
            if (rendering.get()) {
                synchronized (this) {
                    if (!requestRender.get()) {
                        requestRender.set(true);
                        this.notifyAll();
                    }
                }
            }
        }

        public void resume() {
            if (rendering.get()) {
                synchronized (this) {
                    if (paused.get()) {
                        paused.set(false);
                        this.notifyAll();
                    }
                }
            }
        }

        /**
         * No notify is needed: the loop checks the flag before each draw and sleeps there, though
         * a frame already past that check still finishes.
         */
        public void pause() {
            if (rendering.get()) {
                synchronized (this) {
                    if (!paused.get()) {
                        paused.set(true);
                    }
                }
            }
        }

        /**
         * Clearing the flag ends the loop at its next check and makes later requests no-ops. The
         * interrupt breaks a wait in the loop or the blocked surface-ready acquire.
         */
        public void destroy() {
            rendering.set(false);
            if (renderThread != null) {
                renderThread.interrupt();
            }
        }

        /**
         * Each step is checked in order: display, initialize, choose config, context, window
         * surface, make current. The first failure logs, tears down what exists through destroyEGL
         * and returns false. version receives the major and minor numbers.
         */
        private boolean initEGL() {
            boolean success = true;

            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (EGL10.EGL_NO_DISPLAY == eglDisplay) {
                if (DEBUG) {
                    Log.e(TAG_RENDER_RUNNABLE, "eglGetDisplay() failed");
                }
                success = false;
                destroyEGL();
            } else {

                int[] version = new int[2];
                if (egl.eglInitialize(eglDisplay, version)) {
                    if (DEBUG) {
                            Log.d(TAG_RENDER_RUNNABLE, "EGL version = " + version[0] + "." + version[1]);
                    }

                    int[] configAttribs = {
                            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_DEPTH_SIZE, 16,
                            EGL10.EGL_NONE,
                            };

                    // Asks for at most one matching config; numConfigs[0] of 0 means none matched
                    // and is treated as failure.
                    EGLConfig[] eglConfigs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    if (egl.eglChooseConfig(eglDisplay, configAttribs, eglConfigs, 1, numConfigs) &&
                            numConfigs[0] > 0) {
                        eglConfig = eglConfigs[0];
                        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
                        if (EGL10.EGL_NO_CONTEXT == eglContext) {
                            if (DEBUG) {
                                Log.e(TAG_RENDER_RUNNABLE, "eglCreateContext() failed");
                            }
                            success = false;
                            destroyEGL();
                        } else {
                            gl = (GL10) eglContext.getGL();

                            // The window surface is built on this view's holder, so it is valid
                            // only between surfaceCreated and the end of surfaceDestroyed.
                            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
                            if (EGL10.EGL_NO_SURFACE == eglSurface) {
                                if (DEBUG) {
                                    Log.e(TAG_RENDER_RUNNABLE, "eglCreateWindowSurface() failed");
                                }
                                success = false;
                                destroyEGL();
                            } else {
                                // Binding the context to this thread is what lets the renderer's
                                // GL calls, and eglSwapBuffers in the loop, work here.
                                if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                                    if (DEBUG) {
                                        Log.e(TAG_RENDER_RUNNABLE, "eglMakeCurrent() failed");
                                    }
                                    success = false;
                                    destroyEGL();
                                }
                            }
                        }
                    } else {
                        if (DEBUG) {
                            Log.e(TAG_RENDER_RUNNABLE, "eglChooseConfig() failed");
                        }
                        success = false;
                        destroyEGL();
                    }
                } else {
                    if (DEBUG) {
                        Log.e(TAG_RENDER_RUNNABLE, "eglInitialize() failed");
                    }
                    success = false;
                    destroyEGL();
                }
            }

            return success;
        }

        /**
         * The renderer is told first, while any context is still current, so it can free GL
         * objects. The context is then unbound before the surface and context are destroyed and
         * the display is terminated. Fields are nulled so the checks skip objects already
         * released.
         */
        private void destroyEGL() {
            if (renderer != null) {
                renderer.onSurfaceDestroyed(gl, eglConfig);
            }

            if (egl != null) {
                if (null != eglDisplay && EGL10.EGL_NO_DISPLAY != eglDisplay) {
                    egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

                    if (null != eglSurface && EGL10.EGL_NO_SURFACE != eglSurface) {
                        egl.eglDestroySurface(eglDisplay, eglSurface);
                        eglSurface = null;
                    }

                    if (null != eglContext && EGL10.EGL_NO_CONTEXT != eglContext) {
                        egl.eglDestroyContext(eglDisplay, eglContext);
                        eglContext = null;
                    }

                    egl.eglTerminate(eglDisplay);
                    eglDisplay = null;
                }

                egl = null;
                gl = null;
            }
        }

    }

    /**
     * A fresh RenderRunnable and fresh zero-permit semaphores are made for each surface, so
     * permits from a previous surface cannot leak into this one.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (DEBUG) {
            Log.d(TAG, "pre surfaceCreated()...");
        }

        renderRunnable = new RenderRunnable();
        renderThreadStartSemaphore = new Semaphore(0);
        renderThreadDestroySemaphore = new Semaphore(0);
        surfaceReadySemaphore = new Semaphore(0);
        glInitializeSemaphore = new Semaphore(0);

        Thread GLThread = new Thread(renderRunnable, "GL_Thread");
        GLThread.start();
        // Waits only for the thread to start, not for EGL init; that wait happens in the first
        // surfaceChanged.
        renderThreadStartSemaphore.acquireUninterruptibly();

        if (DEBUG) {
            Log.d(TAG, "post surfaceCreated()");
        }
    }

    /**
     * Blocks the caller until the render thread has exited and destroyed its EGL surface, so EGL
     * never outlives the surface it draws to. The size reset makes the next surface's first change
     * take the first-size path.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (DEBUG) {
            Log.d(TAG, "pre surfaceDestroyed()...");
        }

        surfaceWidth = 0;
        surfaceHeight = 0;

        renderRunnable.destroy();
        renderThreadDestroySemaphore.acquireUninterruptibly();

        if (DEBUG) {
            Log.d(TAG, "post surfaceDestroyed()");
        }
    }

    /**
     * Zero sizes and unchanged sizes are ignored. With a stored size of 0, e.g. a first call with
     * 1080x1920, it waits for GL init and then releases the render thread. A later 1920x1080
     * stores the new size and queues a ResizeEvent instead.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            if (width != surfaceWidth || height != surfaceHeight) {
                if (surfaceWidth != 0 && surfaceHeight != 0) {
                    surfaceWidth = width;
                    surfaceHeight = height;
                    Log.d(TAG, "Surface resize: w = " + surfaceWidth + ", h = " + surfaceHeight);
                    renderRunnable.queueEvent(new ResizeEvent());
                } else {
                    surfaceWidth = width;
                    surfaceHeight = height;
                    // Blocks the calling thread until EGL init on the render thread has finished
                    // or failed.
                    glInitializeSemaphore.acquireUninterruptibly();
                    Log.d(TAG, "Surface ready: w = " + surfaceWidth + ", h = " + surfaceHeight);
                    surfaceReadySemaphore.release();
                }
            }
        }
    }
    
    private class ResizeEvent implements Runnable {

        public void run() {
            if (renderRunnable != null) {
                renderRunnable.onSurfaceChanged();
            }
        }

    }

    /**
     * Before the first surfaceCreated there is no runnable, so these forwarding calls do nothing.
     */
    public void requestRender() {
        if (renderRunnable != null) {
            renderRunnable.requestRender();
        }
    }

    public void onPause() {
        if (renderRunnable != null) {
            renderRunnable.pause();
        }
    }

    public void onResume() {
        if (renderRunnable != null) {
            renderRunnable.resume();
        }
    }

}

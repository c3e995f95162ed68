package com.alletro.effect;

import android.opengl.GLES20;

import java.util.LinkedList;

/**
 * Base of the camera effect filters: the shader sources, one init and destroy each, the tasks
 * queued for the GL thread's next draw, and the hooks by which a filter binds its extra textures
 * from a texture unit on and unbinds them again.
 */
public class GlFilterBase {
    private final LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
    protected String vertexShader;
    protected String fragmentShader;
    protected boolean initialized;

    public GlFilterBase(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        if (initialized) {
            return;
        }
        onInit();
        initialized = true;
        onInitialized();
    }

    protected void onInit() {
    }

    protected void onInitialized() {
    }

    public void destroy() {
        initialized = false;
        onDestroy();
    }

    protected void onDestroy() {
    }

    /** Drops what the filter built for drawing; the base holds nothing. */
    public void onReset() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** A filter that must be drawn a second time over the first pass says so. */
    public boolean usesOwnDraw() {
        return false;
    }

    /** Binds the filter's extra textures from unit index on; returns the next free unit. */
    public int adjustTextureIndex(boolean secondPass, int index) {
        return index;
    }

    /** Unbinds what adjustTextureIndex bound, from unit index down; returns the unit below. */
    public int adjustTexture(int index) {
        return index;
    }

    protected void runOnDraw(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.addLast(task);
        }
    }

    public void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst().run();
            }
        }
    }

    protected void setFloatUniform(final int location, final float value) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }
}

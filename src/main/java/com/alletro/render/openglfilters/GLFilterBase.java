package com.alletro.render.openglfilters;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base of the preview filters: holds the shader sources, runs init and destroy once each, and
 * queues work that must run on the GL thread at the next draw.
 */
public class GLFilterBase {
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    protected String mVertexShader;
    protected String mFragmentShader;
    protected boolean mIsInitialized;

    public GLFilterBase(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public final void init() {
        if (mIsInitialized) {
            return;
        }
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    protected void onInit() {
    }

    protected void onInitialized() {
    }

    public final void destroy() {
        mIsInitialized = false;
        onDestroy();
    }

    protected void onDestroy() {
    }

    /** Frees what the filter holds outside GL; the base holds nothing. */
    public void releaseNonUIRelativeRC() {
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getProgram() {
        return -1;
    }

    public boolean Is2Pass() {
        return false;
    }

    public void adjustImageScaling(boolean flipHorizontal, int width, int height) {
    }

    public void draw(int[] textureIds, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, boolean secondPass) {
    }

    /** Binds extra textures from unit index on; returns the next free unit. */
    public int onDrawArraysPre(boolean secondPass, int index) {
        return index;
    }

    /** Unbinds what onDrawArraysPre bound, from unit index down; returns the unit below. */
    public int onDrawArraysPost(int index) {
        return index;
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    public void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void setInteger(final int location, final int value) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1i(location, value);
            }
        });
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(value));
            }
        });
    }
}

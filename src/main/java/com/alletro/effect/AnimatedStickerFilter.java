package com.alletro.effect;

import java.util.Random;

/**
 * A decoration whose frames are built by a worker thread (animThread) and uploaded at the next
 * draw. running asks the worker to stop; in offscreen mode (looping) a frame is built on the
 * calling thread instead.
 */
public class AnimatedStickerFilter extends ImageFilter {
    private final Random random = new Random();
    protected volatile boolean running;
    protected boolean looping;
    protected boolean textureValid;
    protected Thread animThread;

    public AnimatedStickerFilter(int programId) {
        setTextureId(programId);
    }

    public void setOffscreenMode(boolean offscreen) {
        looping = offscreen;
    }

    /** A value from min to max, both included. */
    protected int randomInt(int min, int max) {
        return max <= min ? min : min + random.nextInt(max - min + 1);
    }

    protected float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /** Stops the worker and waits up to a second for it, so a later draw may start a new one. */
    protected void stopThread() {
        Thread thread = animThread;
        if (thread != null) {
            running = true;
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            animThread = null;
        }
        running = false;
    }
}

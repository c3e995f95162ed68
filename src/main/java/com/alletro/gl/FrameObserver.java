package com.alletro.gl;

/**
 * Told by a FrameRenderer each time a frame has been drawn.
 */
public interface FrameObserver {
    void onFrameRendered();
}

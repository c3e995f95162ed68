package com.alletro.gl;

import com.alletro.render.PreviewRenderer;
import com.rensabex.EffectEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the camera renderer: a PreviewRenderer whose settings go by the camera's names. It keeps
 * the rotation (mode), flips, zoom mapping, the frame sink and the listeners that get the drawn
 * frames, and tells its observers when a frame has been drawn.
 */
public abstract class FrameRenderer extends PreviewRenderer {

    /** Gets the drawn frame, halved, as ARGB pixels. */
    public interface FrameListener {
        void onFrame(int[] data, int width, int height);
    }

    /** Gets each drawn frame for recording, with its colour format. */
    public interface RenderListener {
        void onBuffer(ByteBuffer buffer, int format);
    }

    protected int mode;
    protected int zoom;
    protected boolean flipX;
    protected boolean flipY;
    protected FrameSink frameSink;
    protected FrameListener sizeListener;
    protected RenderListener bufferListener;
    private final List<FrameObserver> observers = new ArrayList<FrameObserver>();

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /** 0 none, 1 left-right, 2 upside down, 3 both. */
    public void setFlipMode(int flip) {
        flipX = flip == 1 || flip == 3;
        flipY = flip == 2 || flip == 3;
    }

    @Override
    public void setRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        mode = rotation;
        flipX = flipHorizontal;
        flipY = flipVertical;
    }

    public void setFrameSink(FrameSink sink) {
        frameSink = sink;
    }

    public void resetFrames() {
        FrameSink sink = frameSink;
        if (sink != null) {
            sink.clear();
        }
    }

    public void setFrameListener(FrameListener listener) {
        sizeListener = listener;
    }

    public void setRenderListener(RenderListener listener) {
        bufferListener = listener;
    }

    /** A recorder set by the preview renderer's name gets the drawn frames as the render listener. */
    @Override
    public void setFrameCallbackListener(final PreviewFrameListen listener) {
        super.setFrameCallbackListener(listener);
        bufferListener = listener == null ? null : new RenderListener() {
            public void onBuffer(ByteBuffer buffer, int format) {
                listener.onFrameCallback(buffer, format);
            }
        };
    }

    @Override
    public void setFragmentFrameCallbackListener(final FragmentFrameListen listener) {
        super.setFragmentFrameCallbackListener(listener);
        sizeListener = listener == null ? null : new FrameListener() {
            public void onFrame(int[] data, int width, int height) {
                listener.onFragmentFrameCallback(data, width, height);
            }
        };
    }

    public void addObserver(FrameObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(FrameObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Tells the observers a frame was drawn; they may remove themselves while told. */
    protected void notifyFrameRendered() {
        List<FrameObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<FrameObserver>(observers);
        }
        for (FrameObserver observer : copy) {
            observer.onFrameRendered();
        }
    }

    public int getWidth() {
        return getSurfaceWidth();
    }

    public int getHeight() {
        return getSurfaceHeight();
    }

    public abstract int getSurfaceWidth();

    public abstract int getSurfaceHeight();

    public abstract void setSpecialEffectId(int id);

    public abstract void setPointValue(float x, float y);

    public abstract void uploadBytes(byte[] data, int width, int height, int format);

    public abstract void getParamArray(int[] data);

    public abstract void setModeValue(int value);

    public abstract void setRectValue(int[] data);

    public abstract void onResume();

    public void bindTexture(int effectId) {
        setSpecialEffectId(effectId);
    }

    @Override
    public synchronized void release() {
    }

    // The preview renderer's names, answered by the camera's.

    @Override
    public void setPreviewData(byte[] data, int width, int height, int format) {
        uploadBytes(data, width, height, format);
    }

    @Override
    public void setPreviewEffect(int effectId) {
        setSpecialEffectId(effectId);
    }

    @Override
    public void setEffectPercent(int percent) {
        setModeValue(percent);
    }

    @Override
    public void setEffectPosition(float x, float y) {
        setPointValue(x, y);
    }

    @Override
    public void setEffectColor(int[] rgba) {
        setRectValue(rgba);
    }

    @Override
    public void getEffectColor(int[] rgba) {
        getParamArray(rgba);
    }

    @Override
    public EffectEngine getCurrentEffectEngine() {
        return null;
    }
}

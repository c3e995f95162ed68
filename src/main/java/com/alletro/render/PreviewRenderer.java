/*
 * Holds the display settings shared by preview renderers (scale type, rotation, flips), the frame
 * buffer and callback listeners, and acts as an observable subject. Subclasses supply the GL
 * callbacks and the abstract frame and effect methods. The setters here only store values, and
 * setRotation then calls adjustImageScaling, which does nothing in this class. postMessage marks a
 * change and notifies a snapshot of the registered observers, so update runs outside the lock.
 */
package com.alletro.render;

import android.opengl.GLSurfaceView;

import com.rensabex.EffectEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class PreviewRenderer implements GLSurfaceView.Renderer, WSSubject {

	public static final int CENTER_INSIDE = 0;
	public static final int CENTER_CROP = 1;

	/**
	 * The callback interface for application to process preview frame data
	 */
	public static interface PreviewFrameListen {
		/**
		 * The host implement this method to process the preview frame data
		 */
		void onFrameCallback(final ByteBuffer data, final int format);
	}
	protected PreviewFrameListen mFrameListener;

	/**
	 * The callback interface for fragment frame data processing
	 */
	public static interface FragmentFrameListen {
		void onFragmentFrameCallback(final int[] rgba, final int w, final int h);
	}
	protected FragmentFrameListen mFragFrameListener;

	protected PreviewDataBuffer mPreviewDataBuffer;
	protected int mScaleType = CENTER_CROP;
	/**
	 * reset() sets this to 1; setPreviewRotate stores the caller's degrees here without
	 * conversion.
	 */
	protected int mRotation = 1;
	protected boolean mFlipHorizontal = false;
	protected boolean mFlipVertical = false;

	/**
	 * reset is public and overridable, so a subclass override runs before that subclass's field
	 * initialisers.
	 */
	public PreviewRenderer() {
		reset();
	}

	public void setFrameCallbackListener(PreviewFrameListen lister) {
		mFrameListener = lister;
	}

	public void setFragmentFrameCallbackListener(FragmentFrameListen lister) {
		mFragFrameListener = lister;
	}

	/**
	 * Starts true, so the first notifyObservers call goes through even without postMessage.
	 */
	private boolean m_bChanged = true;   
    private final Object MUTEX= new Object();  
    private List<WSObserver> m_observers = new ArrayList<WSObserver>();  

	@Override
	public void register(WSObserver obj) {
		// Null is rejected and duplicates are ignored, so each observer appears at most once.
		if(obj == null) {   
            throw new NullPointerException("Null WSObserver");   
        }   
        synchronized(MUTEX) {   
            if(!m_observers.contains(obj))   m_observers.add(obj);  
        } 
	}

	@Override
	public void unregister(WSObserver obj) {
		synchronized(MUTEX)  {   
            m_observers.remove(obj);   
        } 
	}

	@Override
	public void notifyObservers() {  
        List<WSObserver> snapshot = null; 
        synchronized(MUTEX) {
            // Without a pending change the call does nothing, so repeated calls after one
            // postMessage notify only once.
            if (!m_bChanged)   
                return;   
            // The copy is iterated outside the lock, so an update() that registers or unregisters
            // does not disturb this pass; such changes apply from the next notification.
            snapshot = new ArrayList<WSObserver>(this.m_observers);   
            this.m_bChanged = false;   
        } 
        for (WSObserver obj : snapshot) {   
            obj.update();
        }   
    }
	
	public void postMessage(){
		// Sets the change flag so the following notifyObservers delivers to the current observers.
		this.m_bChanged = true;  
        notifyObservers();   
	}

	public boolean isFlippedHorizontally() {
		return mFlipHorizontal;
	}

	public boolean isFlippedVertically() {
		return mFlipVertical;
	}

	public void runOnDraw(final Runnable runnable) {
	}

	protected synchronized void release() {
	}

	public synchronized void deleteImage() {
	}

	public void reset() {
		mScaleType = CENTER_CROP;
		mRotation = 1;
		mFlipHorizontal = false;
		mFlipVertical = false;
	}

	public synchronized void setPreviewDataBuffer(final PreviewDataBuffer buffer) {
		mPreviewDataBuffer = buffer;
	}

	public synchronized void setPreviewRotate(final int degrees) {
		mRotation = degrees;
	}

	public synchronized void adjustImageScaling() {
	}

	/**
	 * Not synchronized itself; only the adjustImageScaling call takes the renderer's lock.
	 */
	public void setRotation(final int rotation, final boolean flipHorizontal, final boolean flipVertical) {
		mRotation = rotation;
		mFlipHorizontal = flipHorizontal;
		mFlipVertical = flipVertical;
		adjustImageScaling();
	}

	public synchronized void setPreviewFlip(final int flipType) {
		// Maps 0 to no flip, 1 to horizontal, 2 to vertical and 3 to both; any other value leaves
		// both flags as they were.
		switch (flipType) {
		case 0:
			mFlipHorizontal = false;
			mFlipVertical = false;
			break;
		case 1:
			mFlipHorizontal = true;
			mFlipVertical = false;
			break;
		case 2:
			mFlipHorizontal = false;
			mFlipVertical = true;
			break;
		case 3:
			mFlipHorizontal = true;
			mFlipVertical = true;
			break;
		}
	}

	public synchronized void setScaleType(final int scaleType) {
		this.mScaleType = scaleType;
	}

	/**
	 * Both sizes are 0 in this class unless a subclass overrides them.
	 */
	public int getOutputWidth() {
		return 0;
	}

	public int getOutputHeight() {
		return 0;
	}

	/**
	 * Hooks each subclass must implement; both shown subclasses leave them empty.
	 */
	public abstract void setPreviewData(final byte[] data, final int width, final int height, final int format);
	public abstract void setPreviewEffect(int effectId);
	public abstract void setEffectPercent(int percent);
	public abstract void setEffectPosition(float x, float y);
	public abstract void setEffectColor(int[] rgba);
	public abstract void getEffectColor(int[] rgba);
	public abstract EffectEngine getCurrentEffectEngine();
}

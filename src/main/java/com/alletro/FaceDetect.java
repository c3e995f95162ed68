/*
 * Runs face detection on a worker thread, one camera frame at a time, and posts the results to a
 * Handler. An AtomicInteger state goes from Create to Pause when run() sets up the FaceEngine. It
 * goes from Pause to Running when deliver() copies a frame, and back to Pause after detection.
 * release() sets Stop, after which the loop ends and releases the engine. Frames that arrive in
 * any state other than Pause are dropped.
 */
package com.alletro;

import android.os.Handler;
import android.os.Message;

import com.rensabex.FaceEngine;
import com.utils.SharedPrefsUtil;

import java.util.concurrent.atomic.AtomicInteger;

class FaceDetect implements Runnable {
	protected static final int KStateDestroy = 0;
	protected static final int KStateCreate  = 1;
	protected static final int KStateRunning= 2;
	protected static final int KStatePause   = 3;
	protected static final int KStateStop    = 4;
	private final FaceEngine faceEngine    = new FaceEngine();
	private final AtomicInteger atomicState= new AtomicInteger(KStateCreate);
	private final Handler  handler;
	private final int  message;
	private byte[] image;
	private int  width;
	private int  height;
	private int  flip;
	private int  angle;
	FaceDetect(Handler handler, int message, int width, int height) {
		this.handler = handler;
		this.message = message;
		this.width = width;
		this.height= height;
	}
	
	/**
	 * Notifying under the lock wakes run() if it is waiting in Pause, so it sees Stop and leaves
	 * the loop.
	 */
	protected void release() {
		if(atomicState.get() != KStateStop) {
			atomicState.set(KStateStop);
			synchronized (this) {
				notify();
			}
		}
	}
	protected void deliver(byte[] image, int width, int height, int flip, int angle) {
		if(image != null && atomicState.get() == KStatePause) {
			int length = width * height;
			// The buffer is reused and grows only when a larger frame arrives; only the first
			// width*height bytes are copied.
			if(this.image == null || this.image.length < length) {
				this.image = new byte[length];
			}
			this.width = width;
			this.height= height;
			this.flip = flip;
			this.angle = angle; 
			System.arraycopy(image, 0, this.image, 0, length);
			atomicState.compareAndSet(KStatePause, KStateRunning);
			synchronized (this) {
				notify();
			}
		}
	}
	@Override
	public void run() {
		int[] faces = new int[640];
		for(int status;(status = atomicState.get()) != KStateStop;) {
			if(status == KStateCreate) {
				int sensitivity = SharedPrefsUtil.getInt("smile_detection_sensitivity", 1);
				faceEngine.create(width, height, sensitivity);
				atomicState.set(KStatePause);
			}else if(status == KStateRunning) {
				if(image != null) {
					int size = faceEngine.detect(image, width, height, flip, angle, faces);
					if(handler!= null) {
						// Removing still-queued results first leaves the handler with only the
						// newest detection; each face takes five ints, so the 640-int buffer has
						// room for 128.
						handler.removeMessages(message);
						Message m = handler.obtainMessage();
							m.what = message;
							m.arg1 = size;
							if(size > 0) {
								m.obj = new int[size * 5];
								System.arraycopy(faces, 0, m.obj, 0, size * 5);
							}
						handler.sendMessage(m);
					}
				}
				atomicState.compareAndSet(KStateRunning, KStatePause);
			}else if(status == KStatePause) {
				try {
					// re-check under the lock so a notify between the read and the wait is not lost
					synchronized (this) {
						if(atomicState.get() == KStatePause) {
							wait();
						}
					}
				}catch (Exception e) {
				}
			}
		}
		if(atomicState.get() == KStateStop) {
			faceEngine.release();
			image = null;
		}
	}
}

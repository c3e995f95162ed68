/*
 * Holds one photo as three bitmaps: a source decoded from path to fit the size given by setSize, a
 * mutable display copy the editor draws, and a blurred backdrop sized to the screen's short side
 * on both axes. decodeSource must run first, because renderEffect, blur and rotate all build from
 * sourceBitmap. Effects are written in place through applyEffectTo, while rotations produce a new
 * bitmap and recycle the old one. The Callback hears onBitmapInvalidated before a shown display
 * bitmap is dropped, and onBitmapReady with its successor.
 */
package milero.activity.autoreview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;

import com.rensabex.BitmapEngine;

import java.lang.ref.WeakReference;

public class BitmapHolder {
	
	public interface Callback {
		void onBitmapReady(Bitmap result);
		void onBitmapInvalidated();
	}
	
	private String path;
	private int width, height;
	private Bitmap displayBitmap, sourceBitmap, blurredBitmap;
	private Callback callbackTask;
	
	public BitmapHolder(String path) {
		BitmapHelper.recycleBitmap(sourceBitmap);
		sourceBitmap = null;
		this.path = path;
	}
	
	/**
	 * Warns the callback only when there is a display bitmap to lose, so it can stop drawing it
	 * before rotateOrBlur swaps it out.
	 */
	private void notifyReady() {
		if(displayBitmap != null && callbackTask != null) {
			callbackTask.onBitmapInvalidated();
		}
	}
	
	/**
	 * Rebuilds displayBitmap as a fresh mutable copy of sourceBitmap, discarding earlier display
	 * edits; it expects decodeSource to have produced a source. The invalidation comes before the
	 * recycle, so the editor is never left drawing a recycled bitmap.
	 */
	private void refreshDisplay() {
		try {
			if(displayBitmap != null) {
				// notify the editor that the bitmap will be destroyed
				if(callbackTask != null) {
					callbackTask.onBitmapInvalidated();
				}
			}
			BitmapHelper.recycleBitmap(displayBitmap);
			displayBitmap = sourceBitmap.copy(
					ApplicationUtils.isHighEndDevice() ? Config.ARGB_8888 : Config.RGB_565, true);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}	
	}
	
	public void setSize(int w, int h) {
		width = w;
		height = h;
	}
	
	public synchronized void release() {
		BitmapHelper.recycleBitmap(sourceBitmap);
		BitmapHelper.recycleBitmap(displayBitmap);
		BitmapHelper.recycleBitmap(blurredBitmap);
		sourceBitmap = null;
		displayBitmap = null;
		callbackTask = null;
	}
	
	public void setCallback(Callback callback) {
		callbackTask = callback;
	}
	
	public Bitmap getBlurred() {
		return blurredBitmap;
	}
	
	public void decodeSource() {
		try {
			// A zero width or height, as before setSize is called, leaves the previous source in
			// place.
			if(width * height != 0) {
				BitmapHelper.recycleBitmap(sourceBitmap);
				sourceBitmap = BitmapHelper.decodeFit(path, width, height, 
						ApplicationUtils.isHighEndDevice() ? Config.ARGB_8888 : Config.RGB_565);
			}
		} 
		catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds blurredBitmap by cropping the source to a centred square, shrinking it, blurring
	 * natively, then stretching the result to the screen's short side on both axes.
	 */
	public void blur(int radius) {
		if(sourceBitmap == null) {
			return;
		}
		
		radius = radius * 2;
		Bitmap blur = null;
		try {
			// Use square bitmap for blur
			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();
			int side = (height > width) ? width : height;
			Bitmap scaleBitmap = BitmapHelper.centerCropScaled(sourceBitmap, side, side);
			// transparent bitmap
			Bitmap copy = scaleBitmap.copy(Config.ARGB_8888, true);
			// centerCropScaled can hand back the source itself, and recycling it then would
			// destroy sourceBitmap.
			if(scaleBitmap != sourceBitmap) {
				BitmapHelper.recycleBitmap(scaleBitmap);
				scaleBitmap = null;
			}
			// The caller's radius is doubled, so the shrink factor falls as it grows: an input of
			// 4 becomes 8, giving 0.5 - 0.25*8/10 = 0.3. At an input of 10 the factor reaches 0,
			// createScaledBitmap rejects the zero size, and the catch leaves the previous
			// blurredBitmap in place.
			float amount = 0.5f - 0.25f * radius / 10;
			// small bitmap scale
			blur = Bitmap.createScaledBitmap(copy, (int)(width * amount), (int)(height * amount), true);
			BitmapHelper.recycleBitmap(copy);
			if(radius > 0) {
				BitmapEngine.nativeBlur(blur, radius);
			}
			BitmapHelper.recycleBitmap(blurredBitmap);
			blurredBitmap = null;
			blurredBitmap = Bitmap.createScaledBitmap(blur, ApplicationUtils.getScreenShortSide(), 
					ApplicationUtils.getScreenShortSide(), true);
			BitmapHelper.recycleBitmap(blur);
			blur = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * apply rotateAndFlip with the given value to displayBitmap and call back
	 * @param effectID
	 */
	public void processFilter(int effectID) {
		rotateOrBlur(0, effectID, true);	
	}
	
	/**
	 * apply the effect and the rotation to sourceBitmap and call back with displayBitmap
	 * NOTES: it should be run after set sourceBitmap
	 * @param effectId
	 * @param filter
	 * @param angle
	 */
	public void renderEffect(int effectId, WeakReference<EditTask> filter, int angle) {
		System.gc();
		try{
			if(sourceBitmap == null) {
				if(callbackTask != null) {
					callbackTask.onBitmapReady(null);
				}
				return;
			}
			// Uses the same rule as ProcessingController.enqueueInit: flip by effectId only for a
			// task that has no filter and whose value is not 22.
			if(filter.get().filter == null && filter.get().value != 22){
				BitmapEngine.flip(sourceBitmap, effectId);
			}
			applyEffectTo(sourceBitmap, new EditTask(filter.get()));
			
			Bitmap temp = BitmapHelper.rotateAndFlip(sourceBitmap, angle, 0);
			
			if(temp != null && temp != sourceBitmap) {
				sourceBitmap.recycle();
				sourceBitmap = null;
				sourceBitmap = temp;
			}
			
			// An existing display bitmap is kept as is, so the rotated source reaches it only
			// through a later refreshDisplay.
			if(displayBitmap == null) {
				displayBitmap = sourceBitmap.copy(ApplicationUtils.isHighEndDevice() ? 
						Config.ARGB_8888 : Config.RGB_565, true);
			}
			
			if(callbackTask != null) {
				callbackTask.onBitmapReady(displayBitmap);
			}
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			if(callbackTask != null) {
				callbackTask.onBitmapReady(null);
			}
		}
		
	}
	/**
	 * rotate displayBitmap and call back
	 */
	public synchronized void rotate(int last, int current) {
		if(callbackTask == null) {
			return;
		}
		
		refreshDisplay();
		// Java's % keeps the sign: going from 0 to 270 gives 270, which becomes -90, while going
		// from 90 to 0 already gives -90.
		int rotate = (- last + current) % 360;
		if(rotate == 270) {
			rotate = -90;
		}
		
		Bitmap temp = BitmapHelper.rotateAndFlip(displayBitmap, rotate, 0);
		if(temp != null && temp != displayBitmap) {
			displayBitmap.recycle();
			displayBitmap = null;
			displayBitmap = temp;
		}
		
		if(callbackTask != null && displayBitmap != null) {
			callbackTask.onBitmapReady(displayBitmap);
		}
	}

	public void renderAsync(WeakReference<EditTask> filter) {
		renderInBackground(filter, true);
	}
	
	private synchronized void rotateOrBlur(int command, int angle, boolean showProgress) {
		try {
			notifyReady();
			
			if(displayBitmap != null) {
				Bitmap temp = BitmapHelper.rotateAndFlip(displayBitmap, angle, command);
				if(temp != null && temp != displayBitmap) {
					displayBitmap.recycle();
					displayBitmap = null;
					displayBitmap = temp;
				}
				
				if(callbackTask != null && showProgress) {
					callbackTask.onBitmapReady(displayBitmap);
				}
			}
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
		} 
	}
	
	public void renderInBackground(WeakReference<EditTask> filter, boolean showProgress) {
		// The task is copied on the calling thread before the weak referent can be cleared;
		// onBitmapReady then runs on the new worker thread.
		final EditTask task = new EditTask(filter.get());
		final boolean callback = showProgress;
		Thread worker = new Thread() {
			public void run() {
				applyTaskToDisplay(task, callback);
			};
		};
		
		worker.start();
	}
	
	private synchronized void applyTaskToDisplay(EditTask task, boolean callback) {
		// Skips when release has already run and left the display null or recycled.
		if(displayBitmap == null || displayBitmap.isRecycled()) {
			return;
		}
		
		applyEffectTo(displayBitmap, task);
		if(callbackTask != null && callback) {
			callbackTask.onBitmapReady(displayBitmap);
		}
	}
	
	/**
	 * apply the task's effect to output
	 * @param output
	 * @param task
	 */
	public void applyEffectTo(Bitmap output, EditTask task) {
		if(output == null) {
			return;
		}
		// The dispatch matches ProcessingController.applyTask: 1041 takes params, 75 and 63 take
		// region and point, and anything else goes through its filter.
		BitmapEngine.setEffectLevel(90);
		if (task.value == 1041) {
			BitmapEngine.applyEffectParams(output, null, task.value, task.params);
		}
		else if (task.value == 75 || task.value == 63) {
			BitmapEngine.applyEffectArrays(output, null, task.value, task.region, task.point);
		}
		else {
			BitmapEngine.applyEffect(task.filter, output, null, task.value);
		}
	}
}

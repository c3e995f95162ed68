/*
 * Applies edits to the full-resolution image on one worker thread that owns a native EditEngine,
 * fed by a blocking queue of Command values and EditTask copies. Callers queue INIT to reload the
 * image, then the edit tasks, then SAVE through save; release queues FINISH and waits up to a
 * second for the thread. Results reach the Listener on the main looper: what 0 is progress, 1 is
 * completion with arg1 0 for success and 1 for failure, and 2 is a preview refresh. The busy flag
 * brackets each engine call, and a call that finds it set is skipped rather than waited for,
 * except in releaseEngine.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import app.core.WatermarkSaver;

import com.alletro.CaptureInfo;
import com.rensabex.EditEngine;
import com.rensabex.EffectEngine;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcessingController {

	private Context context;
	private Listener listener;

	private Handler handler;
	private ProcessingThread worker;
	private CaptureInfo editor;
	/**
	 * True from the start of a save until the next applied edit or a failed save. save ignores
	 * calls while it is set, so saving twice with no edit in between does nothing.
	 */
	private boolean saving = false;
	private BlockingQueue<Object> commands = new LinkedBlockingQueue<Object>();
	private AtomicBoolean busy = new AtomicBoolean(false);
	private boolean fastSave = false;
	private int quality = 50;
	/**
	 * A private ARGB_8888 copy set by setOverlay; a fast save hands it to the engine once and then
	 * recycles it.
	 */
	private Bitmap overlay = null;

	public interface Listener {
		void onProgress(int delta);
		void onComplete(int code);
		void onPreviewUpdated();
	}

	public ProcessingController(Context context, String dir) {
		this.context = context;
		initHandler();
		startWorker(dir);
	}

	private void initHandler() {
		// Bound to the main looper, so Listener callbacks run on the UI thread whichever thread
		// posts the message.
		handler = new Handler(context.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (listener != null) {
					switch (msg.what) {
						case 0:
							listener.onProgress(msg.arg1);
							break;
						case 1:
							listener.onComplete(msg.arg1);
							break;
						case 2:
							listener.onPreviewUpdated();
							break;
					}
				}
			};
		};
	}

	public void setFastSave(boolean fast) {
		fastSave = fast;
	}

	public void setQuality(int q) {
		quality = q;
	}

	public void setOverlay(Bitmap overlay) {
		if (overlay == null || overlay.isRecycled()) return;
		this.overlay = overlay.copy(Bitmap.Config.ARGB_8888, true);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void release() {
		// Clearing first drops pending edits and commands, so FINISH is taken next rather than
		// after them.
		commands.clear();
		commands.offer(Command.FINISH);
		try {
			worker.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The worker copies handler into a local before each post, because these fields can be
		// cleared here while a save is still running.
		listener = null;
		handler = null;
		context = null;
		editor = null;
		worker = null;
	}

	public void save(CaptureInfo editor) {
		if (!saving) {
			handler.sendEmptyMessage(2);
			this.editor = editor;
			commands.offer(Command.SAVE);
		}
	}

	/**
	 * INIT reloads the image from the worker's path. Then these run in order: an optional flip
	 * task (type 2, using height as the flip mode), the caller's task, and a rotation (type 0, using
	 * width as the angle).
	 */
	public void enqueueInit(int width, int height, EditTask callback) {
		// Clearing discards anything still queued, including an unprocessed SAVE, so the reload
		// starts from a fresh image.
		commands.clear();
		commands.offer(Command.INIT);
		EditTask setsize = new EditTask(0, width);
		
		// The flip task is added only when the task carries no filter and its value is not 22.
		if(callback.filter == null && callback.value != 22) {
			EditTask seteffect = new EditTask(2, height);
			enqueue(new WeakReference<EditTask>(seteffect));
		}
		enqueue(new WeakReference<EditTask>(callback));
		enqueue(new WeakReference<EditTask>(setsize));
	}

	/**
	 * Same sequence as enqueueInit, but it first points the worker at dir. Here height is the
	 * angle and width the flip mode. Does nothing once the worker has been released.
	 */
	public void enqueueRestore(String dir,int width,int height, EditTask callback) {
		if (worker != null) {
			worker.setPath(dir);
			commands.clear();
			commands.offer(Command.INIT);
			EditTask setsize = new EditTask(0, height);
			
			if(callback.filter == null && callback.value != 22) {
				EditTask seteffect = new EditTask(2, width);
				enqueue(new WeakReference<EditTask>(seteffect));
			}
			enqueue(new WeakReference<EditTask>(callback));
			enqueue(new WeakReference<EditTask>(setsize));
		}
	}

	/**
	 * Stores a copy so the queued task survives the caller's referent being collected; a reference
	 * that is already cleared is dropped without notice.
	 */
	public void enqueue(WeakReference<EditTask> callback) {
		if (callback.get() != null) {
			commands.offer(new EditTask(callback.get()));
		}
	}

	private void startWorker(String dir) {
		worker = new ProcessingThread(dir);
		worker.start();
	}

	private enum Command {
		SAVE, DELETE, FINISH, INIT
	}

	private class ProcessingThread extends Thread {

		private EditEngine engine;
		private String path;
		private AtomicBoolean running;
		private int width, height;

		/**
		 * Reads the dimensions from the file. If they cannot be read they stay 0, which makes
		 * saveImage report failure and applyTask skip doEffect.
		 */
		ProcessingThread(String path) {
			this.path = path;
			running = new AtomicBoolean(true);
			ImageSize size = BitmapHelper.getImageSize(path);
			if (size != null) {
				width = size.width;
				height = size.height;
			}
		}

		private void releaseEngine() {
			try {
				// Unlike the other engine calls, this one waits, polling every 100 ms, until busy
				// clears, so the engine is not freed in the middle of a guarded call.
				while (busy.get()) {
					Thread.sleep(100);
				}
				busy.set(true);
				if (engine != null) {
					engine.releaseEffect();
					engine.releaseAll();
					engine = null;
				}
				busy.set(false);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private void saveImage() {
			if (editor != null && handler != null) {
				boolean error = true;
				if (!saving) {
					if (width == 0 || height == 0) {
						Message msg = handler.obtainMessage(1, 1, 0);
						handler.sendMessage(msg);
						return;
					}
					saving = true;
					// The stamp side is about 15% of the mean dimension, with a floor of 80. For
					// 4000x3000, 3500*0.25*0.618 = 540.75, cast to 540. For 200x100 the result is
					// 23, raised to 80. (w+h)/2 uses integer division.
					int side = (int) (((width + height) / 2) * 0.25 * 0.618);
					if (side < 80) side = 80;
					int pos = PrefsUtil.getInt("water_mark_location_position", 0);
					Bitmap origin = null;
					if (editor.applyOverlay) {
						// A non-zero position means the stamp is drawn plain and the watermark
						// separately at that position. At 0 the watermark, when enabled, is baked
						// into the stamp instead.
						if(pos != 0) {
							origin = WatermarkSaver.createStamp(side, null);
							int w = origin.getWidth();
							int h = origin.getHeight();
							int[] pixels = new int[w * h];
							origin.getPixels(pixels, 0, w, 0, 0, w, h);
							if (!busy.get()) {
								busy.set(true);
								engine.drawTimeStamp(pixels, w, h);
								busy.set(false);
							}
							origin.recycle();
							applyWatermark(pos, width, height);
						} else {
							Bitmap watermark2 = null;
							// check watermark
							if (PrefsUtil.getBoolean("water_mark", false)
									&& PrefsUtil.getInt("water_mark_position", 0) != 0) {
								watermark2 = loadWatermark(width, height);
								
							}
							origin = WatermarkSaver.createStamp(side, watermark2);
							// apply to c++
							int w = origin.getWidth();
							int h = origin.getHeight();
							int[] pixels = new int[w * h];
							origin.getPixels(pixels, 0, w, 0, 0, w, h);
							if (!busy.get()) {
								busy.set(true);
								engine.drawTimeStamp(pixels, w, h);
								busy.set(false);
							}
							origin.recycle();
							if (watermark2 != null) {
								watermark2.recycle();
							}
						}
					} else {
						// Without overlay, only the positioned watermark is drawn, and only if it
						// is enabled.
						applyWatermark(pos, width, height);
					}

					String output = editor.getTempPath();
					if (output == null) {
						output = MediaStorage.createPhotoPath(MediaStorage.jpgType);
					}
					if (!busy.get()) {
						busy.set(true);
						// The scaled large-image path runs only for fast saves that shrink the
						// image or are non-square. A square save at quality 100 or above goes
						// through the standard encoder at quality 95.
						if (fastSave && (quality < 100 || width != height)) {
							engine.setScaleValue(quality);
							if (overlay != null) {
								engine.setBackgroundBitmap(overlay);
								BitmapHelper.recycleBitmap(overlay);
								overlay = null;
							}
							error = !engine.saveLargeImage(output);
						}
						else {
							error = !engine.saveImageWithQuality(output, 95);
						}
						busy.set(false);
					}
					if (error) {
						// Clearing the flag lets the user retry; the completion below reports code
						// 1.
						saving = false;
					} else {
						CaptureInfo ed = editor;
						if (ed != null) {
							ed.setTempPath(output);
							ed.save();
							// release may have cleared editor during ed.save(); in that case the
							// save ends without posting completion.
							if (editor == null) {
								return;
							}
							// Pointing path at the saved file makes the next INIT reload the saved
							// result.
							path = ed.getTempPath();
						} else {
							Handler h = handler;
							if (h != null) {
								Message msg = h.obtainMessage(1, 1, 0);
								h.sendMessage(msg);
							}
							return;
						}
					}
				}
				Handler h = handler;
				if (h != null) {
					Message msg = h.obtainMessage(1, error ? 1 : 0, 0);
					h.sendMessage(msg);
				}
			}
		}

		public void setPath(String path) {
			this.path = path;
			ImageSize size = BitmapHelper.getImageSize(path);
			if (size != null) {
				this.width = size.width;
				this.height = size.height;
			}
		}

		@Override
		public void run() {
			Command cmd;
			Object rec;
			while (running.get()) {
				rec = null;
				try {
					// Blocks until something is queued. An interrupted take yields null, which
					// ends the loop through the else branch below.
					rec = commands.take();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					rec = null;
				}

				// handle task first
				if (rec instanceof EditTask) {
					EditTask task = (EditTask) rec;
					applyTask(task);
				} else if(rec instanceof Command) {
					cmd = (Command) rec;
					switch (cmd) {
						case INIT:
							if (!busy.get()) {
								busy.set(true);
								// The engine is created on the first INIT; every INIT then clears
								// its state and reloads the image from path.
								if (engine == null) {
									engine = new EditEngine();
									engine.getOrCreateHandle();
								}

								if (engine != null) {
									engine.releaseAll();
									engine.setText(path, 0);
									// Re-reading the size resets width and height to the file's
									// unrotated dimensions, undoing swaps made by earlier
									// rotations.
									setPath(path);
								}
								busy.set(false);
							}
							break;

						case DELETE:
							closeEditor();
							break;

						case SAVE:
							saveImage();
							break;

						case FINISH:
							releaseEngine();
							running.set(false);
							break;
					}
				} else {
					break;
				}
			}
			running = null;
			commands.clear();
			commands = null;
			busy = null;
		}

		private void applyTask(EditTask task) {
			// When busy is already set, the task is dropped, not retried; any task that does run
			// re-enables saving.
			if(!busy.get()) {
				busy.set(true);

				saving = false;
				// apply editor task
				if (task.type == 0) {
					engine.rotate(task.value);
					// Only quarter turns swap the stored size: 90 on 4000x3000 leaves 3000x4000,
					// while 180 keeps it.
					if (task.value == 90 || task.value == 270) {
						int temp = width;
						width = height;
						height = temp;
					}
				} else if(task.type == 2) {
					engine.flip(task.value);
				}
				else {
					long key = engine.ensureEffect(task.value);
					// set parameters
					if (task.value == 1041 && task.params != null && task.params.length == 5) {
						final int x = task.params[0];
						final int y = task.params[1];
						final int slope = task.params[2];
						final int fx = task.params[3];
						final int alpha = task.params[4];
						EffectEngine.setPairParam(key, x, y);
						EffectEngine.setParam512(key, slope);
						EffectEngine.setParam2048(key, alpha);
						EffectEngine.setAuxParam(key, fx);
					} 
					else if((task.value == 75 || task.value == 63)
							&& task.point != null && task.point.length == 2
							&& task.region != null && task.region.length == 4) {
						// point seems unused....
						if(task.region != null) {
							EffectEngine.setRectParam(key, task.region[0], task.region[1], task.region[2], task.region[3]);
						}
						else {
							EffectEngine.setPointParam(key, (float) task.point[0], (float) task.point[1]);
						}
					}
					// apply task
					if(width != 0 && height != 0) {
						engine.doEffect(90, width, height, task.filter);
					}
					engine.releaseEffect();
				}
				
				busy.set(false);
			}
		}
		
		/**
		 * Draws the selected watermark at pos only when both watermark preferences are on. Its
		 * pixels are copied out as ARGB ints for the engine, and the bitmap is recycled
		 * afterwards.
		 */
		private void applyWatermark(int pos, float width, float height) {
			if (PrefsUtil.getInt("water_mark_position", 0) != 0
					&& PrefsUtil.getBoolean("water_mark", false)) {
				Bitmap bitmap = loadWatermark(width, height);
				// apply to c++
				if (bitmap == null || bitmap.isRecycled())
					return;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
				if (!busy.get()) {
					busy.set(true);
					engine.drawWaterMark(pixels, w, h, pos);
					busy.set(false);
				}
				bitmap.recycle();
			}

		}
		
		private Bitmap loadWatermark(float width, float height) {
			Bitmap watermark = BitmapFactory.decodeResource(
					context.getResources(),
					WatermarkAdapter.getSelectedRes());
			Bitmap center_watermark = null;
			if (watermark != null) {
				int w = watermark.getWidth();
				int h = watermark.getHeight();
				if (w > 0 && h > 0) {
					Matrix matrix2 = new Matrix();
					// The watermark's width becomes a quarter of the shorter image side: 4000x3000
					// with a 600-wide resource gives 0.25*3000/600 = 1.25. The ratio never drops
					// below 0.01, and a resource that fails to decode or has zero size yields
					// null.
					float ratio = 0.25f * (width > height ? height : width) / w;
					if (ratio < 0.01f) {
						ratio = 0.01f;
					}
					matrix2.postScale(ratio, ratio);
					center_watermark = Bitmap.createBitmap(watermark,
							0, 0, w,
							h, matrix2,
							true);
					watermark.recycle();
				}
			}
			return center_watermark;
		}

		/**
		 * DELETE releases the editor and posts progress with a delta of 1.
		 */
		private void closeEditor() {
			if (editor != null) {
				editor.release();
				if (handler != null)
					handler.sendMessage(handler.obtainMessage(0, 1, 0));
				editor = null;
			}
		}

	}
}

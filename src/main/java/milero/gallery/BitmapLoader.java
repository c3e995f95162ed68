/*
 * Loads large images off the UI thread in two stages. addTask posts a delayed message to a handler
 * on the given looper, and when it fires the handler moves the task into a blocking queue that
 * run() drains on this background thread. Each decoded bitmap is posted back to that looper as a
 * RefreshImageRunnable, which hands it to the fragment only if the fragment is still reachable.
 * stopThread ends the loop, and recycle also drops the handler so that no further results are
 * posted.
 */
package milero.gallery;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BitmapLoader extends Thread{
	private BlockingQueue<LoadBitmapTask> effectQueue = new LinkedBlockingQueue<LoadBitmapTask>(); // 图片加载任务队列
	private Handler handler;
	private AtomicBoolean stopThread = new AtomicBoolean();
	
	// 运行在UI线程上
	private class UIHandler extends Handler {
		/**
		 * Weak, so a pending message does not by itself keep the queue alive; if the queue has
		 * been collected, the task is dropped.
		 */
		private WeakReference<BlockingQueue<LoadBitmapTask>> blockingQueueRef; // 任务队列的弱引用

		public UIHandler(Looper looper, BlockingQueue<LoadBitmapTask> blockingQueue) {
			super(looper);
			blockingQueueRef = new WeakReference<BlockingQueue<LoadBitmapTask>>(blockingQueue);
		}

		@Override
		public void handleMessage(Message msg) {
			LoadBitmapTask bitmapTask = (LoadBitmapTask) msg.obj;
			final BlockingQueue<LoadBitmapTask> queue = blockingQueueRef.get();
			if (bitmapTask != null && queue != null)
				queue.offer(bitmapTask);
		}
	}
	
	BitmapLoader(Looper looper) {
		this.handler = new UIHandler(looper, effectQueue);
	}
	
	// 添加延时任务
	void addTask(String path, ImageFragment imageFragment, long delayMillis, boolean clearBefore) {
		// Clearing both the queue and the pending what-0 messages means only tasks added from now
		// on get decoded, so rapid requests don't pile up stale work.
		if (clearBefore) {
			effectQueue.clear(); // 去掉队列里原来的任务
			handler.removeMessages(0); // 去掉dispatch消息
		}
		
		// 延时后把任务放入任务队列
		Message msg = handler.obtainMessage(0,
				new LoadBitmapTask(path, new WeakReference<ImageFragment>(imageFragment)));
		// The task reaches the queue only after delayMillis, so a later call with clearBefore
		// inside that window cancels it before any decoding.
		handler.sendMessageDelayed(msg, delayMillis);
	}
	// 销毁线程资源
	void stopThread() {
		// The flag is tested only at the top of the loop, so the sentinel offered below is what
		// lets a thread blocked in take() see it.
		stopThread.set(true);
		effectQueue.offer(new LoadBitmapTask(null, null)); //放入一个空任务，使run()里阻塞的take()返回
	}
	
	void recycle() {
		stopThread();
		// run() copies handler into a local before testing it, so once this is null, decoded
		// bitmaps are discarded instead of posted.
		handler = null;
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		// 该线程做的事情：
		// 1.循环执行，直到线程被停止
		// 2.从任务队列取出任务，获取任务的Bitmap
		// 3.如果获取到Bitmap，就发送到UI线程更新图片，如果没有就不做处理
		//   （投放到UI线程时fragRef可能已被回收，需要判断）
		
		while (!stopThread.get()) {
			// 因为effectQueue是阻塞队列，没有任务就会阻塞线程
			LoadBitmapTask bitmapTask = null;
			try {
				bitmapTask = effectQueue.take(); // 2.取任务
			} catch (InterruptedException e) {
				// On interrupt, bitmapTask stays null and the loop returns to checking the stop
				// flag.
				e.printStackTrace();
			}

			// 在使用bitmapTask前需要判断是否为null
			if (bitmapTask != null && bitmapTask.path != null) {
				// The null-path sentinel from stopThread never gets here, and a null result from
				// getSuitBitmap posts nothing.
				Bitmap bmp = ImageFragment.getSuitBitmap(bitmapTask.path);
				final Handler h = handler;
				if (bmp != null && h != null) {
					// 3.投放到UI线程更新图片
					h.post(new RefreshImageRunnable(bitmapTask, bmp));
				}
			}
		}
	}
	
	// 运行在UI线程上
	private class RefreshImageRunnable implements Runnable {
		private LoadBitmapTask bitmapTask;
		private Bitmap bmp;

		RefreshImageRunnable(LoadBitmapTask bitmapTask, Bitmap bmp) {
			this.bitmapTask = bitmapTask;
			this.bmp = bmp;
		}

		@Override
		public void run() {
			ImageFragment fragment = bitmapTask.fragRef == null ? null : bitmapTask.fragRef.get();
			// The recycled check keeps a bitmap that was recycled before this runnable ran from
			// being set on the fragment.
			if (fragment != null && bmp != null && !bmp.isRecycled()) {
				fragment.setLargeImageBitmap(bmp);
			}
		}
	}
	
	private class LoadBitmapTask {
		private String path;
		private WeakReference<ImageFragment> fragRef;	//当前ImageFragment的弱引用
		private LoadBitmapTask(String path, WeakReference<ImageFragment> fragRef) {
			this.path = path;
			this.fragRef = fragRef;
		}
	}
}

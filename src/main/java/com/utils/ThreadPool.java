/*
 * Singleton pool of three worker threads that take Runnables in FIFO order from one shared queue.
 * Workers start when getInstance first builds the pool, poll every 20 ms while the queue is empty
 * or the pool is suspended, and run each task on their own thread. suspend and start only gate
 * taking new tasks; destroy stops workers after their current task and drops queued ones.
 */
package com.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ThreadPool {
	private static final String TAG = "ThreadPool";
	
    public static final int SYSTEM_BUSY_TASK_COUNT = 150;
    private static int taskCounter = 0;

	private List<Runnable> taskQueue = null;// 任务队列
	private PoolWorker[] workers = null;// 工作线程
	private int worker_num = 3;// 默认线程数

	private volatile boolean isSuspend = false;

    public boolean systemIsBusy = false;
	private static ThreadPool instance = null;

	private ThreadPool() {
		// addTask and the workers also lock the list itself, so contains-then-add and
		// empty-check-then-remove are each atomic, and the list serves as the wait/notify monitor.
		taskQueue = Collections.synchronizedList(new LinkedList<Runnable>());
		workers = new PoolWorker[worker_num];
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new PoolWorker(i);
		}

	}

	public static synchronized ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	public void start() {
		isSuspend = false;
	}

	public void suspend() {
		isSuspend = true;
	}

	public void addTask(Runnable newTask) {

		synchronized (taskQueue) {

			// A task already queued (by equals) is dropped; one already taken by a worker can be
			// queued again.
			if (taskQueue.contains(newTask)) {
				Log.i(TAG, "task in taskQueueList, return. ");
				return;
			}

			taskQueue.add(newTask);
			// 唤醒等待任务的工作线程
			taskQueue.notifyAll();
		}
	}

	/**
	 * 销毁线程池
	 */
	public synchronized void destroy() {
		// Workers finish the task in hand and exit at their next isRunning check; threads are not
		// interrupted or joined, and a later getInstance builds a fresh pool.
		for (int i = 0; i < worker_num; i++) {
			workers[i].stopWorker();// 设置所有线程为停止状态
			workers[i] = null;
		}
		workers = null;
		taskQueue.clear();// 清空任务队列
		instance = null;
	}

	/**
	 * 内部类
	 */
	private class PoolWorker extends Thread {
		private int index = -1; // 线程索引
		private volatile boolean isRunning = true;// 是否继续运行线程
		
        private boolean isWaiting = true;

		public PoolWorker(int index) {
			this.index = index;
			// Starting in the constructor means all three workers run as soon as the pool exists;
			// isSuspend starts false, so they take tasks immediately.
			start();
		}

		private void stopWorker() {
			isRunning = false;
		}
		
        private boolean isWaiting() {
            return isWaiting;
        }

		public void run() {
			Runnable go = null;

			// isRunning is checked between tasks and in the wait loop below, so a stopped idle
			// worker also exits.
			while (isRunning) {

				synchronized (taskQueue) {
					// The 20 ms timed wait lets a worker notice start(), suspend() or destroy()
					// within about 20 ms, since none of them calls notifyAll.
					while (isRunning && (isSuspend || taskQueue.isEmpty())) {
						try {
							taskQueue.wait(20);
						} catch (InterruptedException e) {
							Log.e(TAG, "taskQueue wait");
						}
					}
					if (!isRunning) {
						break;
					}
					// Removing index 0 takes the oldest task, giving first-in first-out order
					// across all workers.
					go = taskQueue.remove(0);
				}

				if (go != null) {
				    isWaiting = false;
					try {
						// Exceptions thrown by a task are logged and swallowed so one failing task
						// cannot end the worker; Errors still propagate.
						go.run();// 此处不能用go.start();
					} catch (Exception e) {
						Log.e(TAG, "task run");
					}
                    isWaiting = true;
				}
				go = null;
			}
		}
	}
}

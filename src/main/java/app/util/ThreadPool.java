/*
 * Runs queued Runnables on a lazily created singleton pool of three worker threads, each of which
 * starts as soon as it is constructed. addTask appends to a shared list and notifies the workers.
 * Each worker takes the head of the list under its lock and runs it outside the lock, logging any
 * exception so that the worker survives. shutdown stops the workers, empties the queue and drops
 * the singleton, so the next getInstance builds a new pool.
 */
package app.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ThreadPool {
    private static ThreadPool instance;
    private List<Runnable> taskQueue;
    private volatile boolean paused = false;
    private int poolSize = 3;
    private Worker[] workers = null;

    private class Worker extends Thread {
        private volatile boolean running = true;

        public Worker(int num) {
            start();
        }

        @Override
        public void run() {
            while (running) {
                Runnable task;
                synchronized (taskQueue) {
                    // Waits in 20 ms slices, so a worker also notices termination or a lifted
                    // pause without a notify.
                    while (running && (paused || taskQueue.isEmpty())) {
                        try {
                            taskQueue.wait(20L);
                        } catch (InterruptedException e) {
                            Logger.error("ThreadPool", "taskQueue wait");
                        }
                    }
                    if (!running) {
                        break;
                    }
                    task = taskQueue.remove(0);
                }
                if (task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        Logger.error("ThreadPool", "task run");
                    }
                }
            }
        }

        private void terminate() {
            running = false;
        }
    }

    private ThreadPool() {
        taskQueue = Collections.synchronizedList(new LinkedList<Runnable>());
        workers = new Worker[poolSize];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Worker(i);
        }
    }

    public static synchronized ThreadPool getInstance() {
        if (null == instance) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void addTask(Runnable task) {
        synchronized (taskQueue) {
            // Duplicates are rejected by equals, so re-adding a task that is still waiting does
            // nothing. A task already taken by a worker can be queued again.
            if (taskQueue.contains(task)) {
                Logger.info("ThreadPool", "task in taskQueueList, return. ");
                return;
            }
            taskQueue.add(task);
            taskQueue.notifyAll();
        }
    }

    /**
     * Workers see running as false only at their next check, so a task already in progress
     * finishes first.
     */
    public synchronized void shutdown() {
        for (int i = 0; i < poolSize; i++) {
            workers[i].terminate();
            workers[i] = null;
        }
        workers = null;
        taskQueue.clear();
        instance = null;
    }
}

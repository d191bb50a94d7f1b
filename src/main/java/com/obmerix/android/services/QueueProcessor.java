/*
 * Drains a concurrent queue on the thread pool: addElement and start both call schedule, which
 * launches a runner only while started, the queue is non-empty and fewer than maxRun runners hold
 * a slot. Each runner polls elements until the queue is empty or stop clears the flag, releases
 * its slot, then schedules again.
 */
package com.obmerix.android.services;

import com.obmerix.android.core.Log;
import com.obmerix.android.util.concurrent.AbstractRunnable;
import com.obmerix.android.util.concurrent.ThreadPool;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queue whose elements are processed on a thread pool, by at most maxRun runs at a time, in the
 * order they were added. Elements added while it is stopped wait until it starts.
 */
public abstract class QueueProcessor<T> {

    private final String _name;
    private final ThreadPool _threadPool;
    private final int _maxRun;
    private final ConcurrentLinkedQueue<T> _queue = new ConcurrentLinkedQueue<T>();
    private final AtomicInteger _running = new AtomicInteger();
    private volatile boolean _started;

    public QueueProcessor(String name, ThreadPool threadPool, int maxRun) {
        _name = name;
        _threadPool = threadPool;
        _maxRun = maxRun;
    }

    public abstract void processElement(T element) throws Exception;

    public void addElement(T element) {
        _queue.add(element);
        schedule();
    }

    public void start() {
        _started = true;
        schedule();
    }

    public void stop() {
        _started = false;
        _queue.clear();
    }

    private void schedule() {
        int running = _running.get();
        // The compare-and-set reserves a slot. If it loses a race (maxRun 1, two adders both read
        // 0), the loser returns and its element waits in the queue for the winner's loop.
        if (_started && !_queue.isEmpty() && running < _maxRun && _running.compareAndSet(running, running + 1)) {
            _threadPool.execute(new AbstractRunnable(_name) {
                public void run() {
                    try {
                        T element;
                        while (_started && (element = _queue.poll()) != null) {
                            try {
                                processElement(element);
                            } catch (Throwable e) {
                                Log.e(_name, "Could not process " + element, e);
                            }
                        }
                    } finally {
                        _running.decrementAndGet();
                    }
                    // Rechecks after releasing the slot, so an element added between the last
                    // empty poll and the decrement still gets a runner.
                    schedule();
                }
            });
        }
    }
}

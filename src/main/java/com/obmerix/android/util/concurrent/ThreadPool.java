package com.obmerix.android.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of named daemon threads, up to a maximum; what comes past it waits in line.
 */
public class ThreadPool extends ThreadPoolExecutor {

    public ThreadPool(final String name, int maxThreads) {
        super(maxThreads, maxThreads, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger _count = new AtomicInteger();

            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + _count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        allowCoreThreadTimeOut(true);
    }
}

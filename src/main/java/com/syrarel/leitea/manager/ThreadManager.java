/*
 * Provides one process-wide, lazily built thread pool for background work. The singleton is
 * created when the class loads. createCpuPool builds the ThreadPoolProxy on first use, and the
 * proxy builds its ThreadPoolExecutor on the first execute and rebuilds it if it has been shut
 * down.
 */
package com.syrarel.leitea.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理：网络请求等后台任务交给 CPU 线程池执行
 */
public class ThreadManager {

    private static ThreadManager mInstance = new ThreadManager();

    private ThreadPoolProxy mCpuPool;

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return mInstance;
    }

    /**
     * CPU 线程池，线程数为 CPU 核数 * 2 + 1
     */
    public synchronized ThreadPoolProxy createCpuPool() {
        if (mCpuPool == null) {
            // On a 4-core device this gives 4 * 2 + 1 = 9 threads.
            int size = Runtime.getRuntime().availableProcessors() * 2 + 1;
            mCpuPool = new ThreadPoolProxy(size, size, 5000L);
        }
        return mCpuPool;
    }

    public static class ThreadPoolProxy {
        private ThreadPoolExecutor mPool;
        private final int mCorePoolSize;
        private final int mMaximumPoolSize;
        private final long mKeepAliveTime;

        private ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
            mCorePoolSize = corePoolSize;
            mMaximumPoolSize = maximumPoolSize;
            mKeepAliveTime = keepAliveTime;
        }

        public synchronized void execute(Runnable run) {
            if (run == null) {
                return;
            }
            if (mPool == null || mPool.isShutdown()) {
                // Core and maximum sizes are equal and the queue is unbounded, so the pool never
                // grows past the core size and extra tasks wait in the queue.
                mPool = new ThreadPoolExecutor(mCorePoolSize, mMaximumPoolSize, mKeepAliveTime,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            }
            mPool.execute(run);
        }

        /**
         * 取消还在排队、尚未执行的任务
         */
        public synchronized void cancel(Runnable run) {
            if (mPool != null && !mPool.isShutdown() && !mPool.isTerminated()) {
                // Removal matches by equals, so the caller must pass the same Runnable it
                // submitted; a task already running is not affected.
                mPool.getQueue().remove(run);
            }
        }
    }
}

// Stand-in for the Kingdee Cosmic platform (kd.bos): the platform's thread pools, one cached pool whose running tasks can be awaited.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "kd-threadpool");
        thread.setDaemon(true);
        return thread;
    });

    private static final Object LOCK = new Object();

    private static int running;

    /** Runs the task once on a pool thread; the stand-in hands it the caller's request context. */
    public static void executeOnce(String taskName, Runnable task) {
        submit(new RequestContextRunnable(task, RequestContext.get()));
    }

    public static void executeOnceIncludeRequestContext(String taskName, Runnable task) {
        submit(new RequestContextRunnable(task, RequestContext.get()));
    }

    /** The same on the one pool of the stand-in: the group names the platform's pool. */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task, String group) {
        executeOnceIncludeRequestContext(taskName, task);
    }

    /** Waits until every task handed to the pools has ended; false when the timeout came first. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (running > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
        }
        return true;
    }

    private static void submit(Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        });
    }
}

// Stand-in for the Kingdee Cosmic platform (kd.bos): thread life-cycle hooks; the stand-in has none and hands back what it gets.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ExecutorService es) {
        return es;
    }

    public static Runnable wrapRunnable(Runnable r) {
        return r;
    }
}

/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread created
 * on first use. execute lazily creates the shared runner under the class lock. post drops null
 * tasks and wraps each task so that an exception is logged rather than held unseen in the Future
 * that submit returns.
 */
package app.account;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import log.Logger;

public class SerialTaskRunner {

    private static SerialTaskRunner instance;

    private ExecutorService executor;

    private SerialTaskRunner() {
    }

    private void post(Runnable task) {
        if (task == null) return;
        ensureExecutor();
        // 切到后台串行执行
        Runnable r = () -> run(task);
        executor.submit(r);
    }

    // 串行任务
    public static void execute(Runnable task) {
        synchronized (SerialTaskRunner.class) {
            if (instance == null) instance = new SerialTaskRunner();
        }
        instance.post(task);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    /**
     * 按需创建单线程执行器
     */
    private synchronized void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }
}

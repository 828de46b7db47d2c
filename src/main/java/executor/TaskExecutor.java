/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread owned
 * by a lazily created shared instance; callers get it through getInstance and pass work to
 * execute.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @Package executor
 * @Description: 任务执行线程池
 */
public class TaskExecutor {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile TaskExecutor instance;
    /**
     * 单线程池
     */
    private final ExecutorService executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "TD.TaskExecuteThread");
                        }
                    });

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }

            }
        }

        return instance;
    }

    /**
     * 提交任务，提交时的异常会被捕获
     */
    public void execute(Runnable command) {
        try {
            // The queue is unbounded, so a task waits behind the running one rather than being
            // refused for lack of room.
            executor.execute(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

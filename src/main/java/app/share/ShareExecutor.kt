/*
 * Runs caller-supplied work on one shared background daemon thread and reports the outcome on the
 * main thread. Tasks therefore execute one at a time, in the order they were submitted.
 */
package app.share

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object ShareExecutor {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "demoapp-share-media").apply {
            isDaemon = true
        }
    }

    /** Runs [background] on the worker thread and reports its result on the main thread. */
    fun <T> execute(
        background: () -> T,
        onSuccess: (T) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        worker.execute {
            // runCatching captures anything thrown by background, so it reaches onFailure instead
            // of ending the worker thread.
            val result = runCatching(background)
            mainHandler.post {
                result.onSuccess(onSuccess).onFailure(onFailure)
            }
        }
    }
}

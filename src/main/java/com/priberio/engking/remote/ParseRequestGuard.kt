/*
 * Races an asynchronous request against a main-thread timer. run schedules the timeout, then hands
 * start a complete callback; a shared AtomicBoolean lets only the first of timeout, completion or
 * a thrown exception take effect, and later ones are ignored.
 */
package com.priberio.engking.remote

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

internal object ParseRequestGuard {

    const val DEFAULT_TIMEOUT_MS = 5_000L

    /**
     * Runs [start] and calls [onTimeout] if it neither completes within [timeoutMillis] nor throws;
     * only the first of completion, timeout or failure takes effect.
     */
    fun run(
        timeoutMillis: Long = DEFAULT_TIMEOUT_MS,
        onTimeout: () -> Unit,
        start: (complete: (() -> Unit) -> Unit) -> Unit
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        val finished = AtomicBoolean(false)
        val timeoutRunnable = Runnable {
            if (finished.compareAndSet(false, true)) {
                onTimeout()
            }
        }

        mainHandler.postDelayed(timeoutRunnable, timeoutMillis)

        val complete: (() -> Unit) -> Unit = { result ->
            if (finished.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                // Runs the result inline when already on the main thread, otherwise posts it
                // there, so results always run on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    result()
                } else {
                    mainHandler.post(result)
                }
            }
        }

        try {
            start(complete)
        } catch (_: Exception) {
            // A throw from start ends the request like a timeout, but onTimeout then runs on the
            // caller's thread.
            if (finished.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                onTimeout()
            }
        }
    }
}

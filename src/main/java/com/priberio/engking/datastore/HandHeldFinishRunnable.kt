/*
 * Ends a sampling window: unregisters the listener, turns the collected magnitude changes into a
 * standard deviation and resumes the waiting coroutine.
 */
package com.priberio.engking.datastore

import android.hardware.SensorManager
import kotlin.coroutines.resume
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class HandHeldFinishRunnable(
    private val scope: CoroutineScope,
    private val readings: List<Float>,
    private val continuation: CancellableContinuation<Boolean>,
    private val sensorManager: SensorManager,
    private val listener: HandHeldSensorListener,
) : Runnable {
    override fun run() {
        runCatching { sensorManager.unregisterListener(listener) }
        // Hand-held when the magnitude changes vary by more than the threshold (standard deviation).
        val isHandHeld = if (readings.isEmpty()) {
            // Fewer than two sensor events leave the list empty, giving false.
            false
        } else {
            val mean = readings.average()
            val variance = readings.map { sample -> (sample - mean).pow(2) }.average()
            // Example: changes 0.0 and 0.1 give mean 0.05, variance 0.0025 and deviation 0.05, so
            // true.
            sqrt(variance) > 0.04
        }
        // Resuming is skipped if the continuation was already cancelled.
        if (continuation.isActive) {
            continuation.resume(isHandHeld)
        }
    }
}

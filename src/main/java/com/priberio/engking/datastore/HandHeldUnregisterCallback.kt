/*
 * Runs when the sampling coroutine is cancelled: removes the not-yet-run finish runnable from the
 * handler and unregisters the listener, ignoring any exception from unregistering.
 */
package com.priberio.engking.datastore

import android.hardware.SensorManager
import android.os.Handler
import kotlinx.coroutines.CoroutineScope

internal class HandHeldUnregisterCallback(
    private val handler: Handler,
    private val finish: Runnable,
    private val scope: CoroutineScope,
    private val sensorManager: SensorManager,
    private val listener: HandHeldSensorListener,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handler.removeCallbacks(finish)
        runCatching { sensorManager.unregisterListener(listener) }
    }
}

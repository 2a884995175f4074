/*
 * Suspends for about one second while sampling the accelerometer, then returns whether the device
 * seems held in hand. HandHeldSensorListener fills a shared list with magnitude changes,
 * HandHeldFinishRunnable posted on the main looper reduces it to the verdict, and
 * HandHeldUnregisterCallback stops sampling if the coroutine is cancelled.
 */
package com.priberio.engking.datastore

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun CoroutineScope.detectHandHeld(context: Context): Boolean {
    return suspendCancellableCoroutine { continuation ->
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without a sensor service or accelerometer the result is false at once, with no waiting.
        if (sensorManager == null || accelerometer == null) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        val samples = mutableListOf<Float>()
        val listener = HandHeldSensorListener(samples)

        val handler = Handler(Looper.getMainLooper())
        val finish = HandHeldFinishRunnable(this@detectHandHeld, samples, continuation, sensorManager, listener)

        val registered = sensorManager.registerListener(
            listener,
            accelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
        if (!registered) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        // The timer is posted only after registration succeeds, so every sample predates the
        // verdict.
        handler.postDelayed(finish, 1_000L)
        // On cancellation the pending timer is removed and the listener is unregistered, so
        // sampling stops.
        continuation.invokeOnCancellation(
            HandHeldUnregisterCallback(handler, finish, this@detectHandHeld, sensorManager, listener)
        )
    }
}

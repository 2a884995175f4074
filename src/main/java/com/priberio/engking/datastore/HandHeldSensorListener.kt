/*
 * Collects, into the list it shares with the finishing runnable, the absolute change in
 * acceleration magnitude between successive sensor events.
 */
package com.priberio.engking.datastore

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.math.abs

internal class HandHeldSensorListener(
    private val readings: MutableList<Float>,
) : SensorEventListener {
    /**
     * Null until the first event, which only seeds it, so n events yield n−1 readings.
     */
    private var lastMagnitude: Float? = null

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val magnitude = Math.sqrt(
            (x * x + y * y + z * z).toDouble(),
        ).toFloat()
        lastMagnitude?.let { previous ->
            readings += abs(magnitude - previous)
        }
        lastMagnitude = magnitude
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}

/*
 * Requests a fresh device location from the GPS and network providers and reports it through a
 * success or failure callback on the main looper. start calls cancel first, registers one listener
 * with each enabled provider, then posts a 20-second timeout. An accepted fix and the timeout both
 * call cancel before their callback, which removes the listener from every provider and drops the
 * pending timeout.
 */
package com.mironix.android

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

internal class NativeLocationRequest(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var listener: LocationListener? = null

    fun cancel() {
        listener?.let { runCatching { manager.removeUpdates(it) } }
        listener = null
        handler.removeCallbacksAndMessages(null)
    }

    @Suppress("MissingPermission", "DEPRECATION")
    fun start(success: (Location) -> Unit, failure: () -> Unit) {
        cancel()
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Ignore fixes older than 30 seconds
                if ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) <= 30_000_000_000L) {
                    cancel()
                    success(location)
                }
            }
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        listener = locationListener
        // Stays false when no provider is enabled or when every request throws.
        var requested = false
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper())
                    requested = true
                }
            } catch (_: Exception) {}
        }
        if (!requested) {
            cancel(); failure(); return
        }
        handler.postDelayed({ cancel(); failure() }, 20_000)
    }
}

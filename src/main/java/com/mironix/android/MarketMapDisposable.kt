/*
 * Tears down a map effect: it marks the effect as no longer alive, detaches the lifecycle
 * observer, cancels the location request, then takes the map view through pause, stop and destroy.
 */
package com.mironix.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView
import java.util.concurrent.atomic.AtomicBoolean

internal class MarketMapDisposable(
    private val alive: AtomicBoolean,
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val location: NativeLocationRequest,
    private val view: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        alive.set(false)
        lifecycle.lifecycle.removeObserver(observer)
        location.cancel()
        // The map view is paused and stopped before it is destroyed.
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}

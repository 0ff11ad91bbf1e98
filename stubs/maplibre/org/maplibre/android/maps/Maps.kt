// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class MapView(context: Context) : FrameLayout(context) {
    private var map: MapLibreMap? = null
    private var destroyed = false
    private val failureListeners = mutableListOf<OnDidFailLoadingMapListener>()

    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }

    fun onCreate(savedInstanceState: Bundle?) { map = MapLibreMap() }
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() { destroyed = true; map = null; failureListeners.clear() }
    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failureListeners += listener }
    /** The map is ready at once: there is no renderer to wait for. */
    fun getMapAsync(callback: OnMapReadyCallback) { if (!destroyed) map?.let(callback::onMapReady) }
}

class MapLibreMap internal constructor() {
    var cameraPosition: CameraPosition = CameraPosition.Builder().target(LatLng(0.0, 0.0)).build()
    private val markers = mutableListOf<Marker>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private var infoWindowClickListener: OnInfoWindowClickListener? = null
    private var style: Style? = null

    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker): Boolean }

    /**
     * Here the style exists and its callback runs at once, with nothing fetched from uri. MapLibre
     * loads a style asynchronously and calls back once it has loaded.
     */
    fun setStyle(uri: String, callback: Style.OnStyleLoaded) { style = Style(uri).also(callback::onStyleLoaded) }
    fun getStyle(callback: Style.OnStyleLoaded) { style?.let(callback::onStyleLoaded) }
    fun moveCamera(update: CameraUpdate) { update.getCameraPosition(this)?.let { cameraPosition = it } }
    fun addMarker(options: MarkerOptions): Marker = options.marker.also { markers += it }
    fun getMarkers(): List<Marker> = markers.toList()
    fun clear() = markers.clear()
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { infoWindowClickListener = listener }
    fun getOnInfoWindowClickListener(): OnInfoWindowClickListener? = infoWindowClickListener
    /** Stands in for a tap on the rendered map: the listeners run in order until one consumes it. */
    fun performMapClick(point: LatLng): Boolean = clickListeners.any { it.onMapClick(point) }
}

class Style internal constructor(val uri: String) {
    private val sources = mutableMapOf<String, Source>()
    private val layers = mutableListOf<Layer>()

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
    fun addSource(source: Source) { require(source.id !in sources) { "Source ${source.id} already exists" }; sources[source.id] = source }
    fun addLayer(layer: Layer) { layers += layer }
}

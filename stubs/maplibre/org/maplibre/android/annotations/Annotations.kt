// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class Marker internal constructor(val position: LatLng?, val title: String?, val snippet: String?)

class MarkerOptions {
    private var position: LatLng? = null
    private var title: String? = null
    private var snippet: String? = null
    fun position(position: LatLng): MarkerOptions = apply { this.position = position }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun snippet(snippet: String?): MarkerOptions = apply { this.snippet = snippet }
    internal val marker: Marker get() = Marker(position, title, snippet)
}

// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var geoJson = geoJson; private set
    fun setGeoJson(json: String) { geoJson = json }
}

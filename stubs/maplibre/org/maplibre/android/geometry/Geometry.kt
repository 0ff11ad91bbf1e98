// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(latLngs: List<LatLng>): Builder = apply { points += latLngs }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from fewer than 2 points" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}

// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()
        @JvmStatic fun getInstance(context: Context): MapLibre = instance
    }
}

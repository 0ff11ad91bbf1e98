// A plain stand-in for the MapLibre Android SDK, whose native renderer runs only on Android: only the
// members the app calls, keeping real state (camera, markers, style, listeners) and drawing nothing.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}

abstract class Layer(val id: String) {
    val properties = mutableMapOf<String, Any?>()
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { values.forEach { properties[it.name] = it.value } }
}

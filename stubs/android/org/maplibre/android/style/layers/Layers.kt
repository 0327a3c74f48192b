// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls. Layers hold their properties; nothing is drawn.
package org.maplibre.android.style.layers

abstract class Layer(val id: String) {
    val properties = mutableListOf<PropertyValue<*>>()
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { properties += values }
}

class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T)

object PropertyFactory {
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    @JvmStatic fun lineJoin(join: String) = PropertyValue("line-join", join)
}

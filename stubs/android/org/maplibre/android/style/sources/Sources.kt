// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls. The source holds its GeoJSON (the real org.maplibre.geojson
// types); nothing is drawn.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature

abstract class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var feature: Feature? = null
        private set

    fun setGeoJson(feature: Feature) { this.feature = feature }
}

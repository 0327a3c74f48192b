// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls, drawing nothing.
package org.maplibre.android

import android.content.Context

/** The one-time library initialisation the app performs before creating a MapView. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}

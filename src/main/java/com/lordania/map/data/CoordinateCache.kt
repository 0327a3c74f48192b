/*
 * Resolves property ids to coordinates with an in-memory map in front of private
 * SharedPreferences, calling the API's details only on misses. resolve runs lookups concurrently
 * and writes each result through remember, so later calls and restarts can skip the network.
 */
package com.lordania.map.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class CoordinateCache(context: Context, private val api: LordaniaApi) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lordania_coordinates", Context.MODE_PRIVATE)
    /**
     * A stored null looks the same as an absent key to cached, so ids without coordinates are
     * looked up again on each resolve.
     */
    private val memory = mutableMapOf<String, GeoPoint?>()

    // Caps the number of concurrent detail lookups.
    private val limit = Semaphore(4)

    fun cached(id: String): GeoPoint? =
        memory[id] ?: read(id)

    suspend fun resolve(ids: List<String>): Map<String, GeoPoint> =
        coroutineScope {
            // Duplicates are dropped so each id is looked up at most once per call; ids without a
            // point are left out of the result.
            ids.distinct().map { id ->
                async {
                    cached(id)?.let { return@async id to it }
                    limit.withPermit {
                        // A failed request is treated like missing coordinates: point becomes
                        // null.
                        val point = runCatching { api.details(id) }.getOrNull()
                            ?.let { property ->
                                val latitude = property.latitude
                                val longitude = property.longitude
                                if (latitude != null && longitude != null) GeoPoint(latitude, longitude) else null
                            }
                        remember(id, point)
                        point?.let { id to it }
                    }
                }
            }.awaitAll().filterNotNull().toMap()
        }

    fun remember(id: String, point: GeoPoint?) {
        memory[id] = point
        // Stored as "latitude,longitude".
        if (point != null) prefs.edit().putString(id, "${point.latitude},${point.longitude}").apply()
    }

    private fun read(id: String): GeoPoint? {
        val value = prefs.getString(id, null) ?: return null
        val parts = value.split(',')
        // Relies on the "latitude,longitude" format written by remember; a malformed value throws.
        return GeoPoint(parts[0].toDouble(), parts[1].toDouble()).also { memory[id] = it }
    }
}

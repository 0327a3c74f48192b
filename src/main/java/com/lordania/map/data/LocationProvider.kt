package com.lordania.map.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** The device position from the platform [LocationManager], over the enabled providers. */
class LocationProvider(private val context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** True when either the fine or the coarse location permission is granted. */
    fun granted(): Boolean = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** The newest last known fix, else the next fix within 10 s; null without permission. Never throws. */
    suspend fun current(): GeoPoint? = if (!granted()) null else runCatching {
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let(::point)
            ?: withTimeoutOrNull(10_000L) { updates(1_000L).first() }
    }.getOrNull()

    /** Fixes as they arrive, until the collector stops; nothing without permission. */
    fun updates(intervalMs: Long): Flow<GeoPoint> = callbackFlow {
        val listener = LocationListener { trySend(point(it)) }
        if (granted()) manager.getProviders(true).forEach {
            manager.requestLocationUpdates(it, intervalMs, 0f, listener, Looper.getMainLooper())
        }
        awaitClose { manager.removeUpdates(listener) }
    }

    private fun point(l: Location) = GeoPoint(l.latitude, l.longitude)
}

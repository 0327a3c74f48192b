/*
 * Fetches a route between two points from an OSRM routing service and turns the JSON reply into a
 * RouteInfo, or null. The request runs on the IO dispatcher. The first route supplies distance,
 * duration and geometry, and decodePolyline turns that geometry into GeoPoints. Each step of the
 * first leg goes through step, which uses kind and instruction to map the OSRM maneuver. A failed
 * status, a code other than Ok, a missing field or any thrown exception yields null rather than an
 * error.
 */
package com.lordania.map.data

import com.lordania.map.BuildConfig
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Routing via a public OSRM instance (open-source routing; map data © OSM
 * contributors). [enabled] stays true, and a failed request degrades to
 * “no routes” instead of an error.
 */
class RoutesClient {
    val enabled: Boolean = true
    private val client = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun route(from: GeoPoint, to: GeoPoint, mode: TravelMode): RouteInfo? = withContext(Dispatchers.IO) {
        // OSRM expects longitude before latitude. Locale.ROOT keeps the decimal separator a dot,
        // since a comma locale would write 49.867 as 49,867 and break the coordinate list.
        val coords = String.format(Locale.ROOT, "%.6f,%.6f;%.6f,%.6f", from.longitude, from.latitude, to.longitude, to.latitude)
        val req = Request.Builder()
            .url("${BuildConfig.ROUTING_BASE}/${mode.path}/route/v1/driving/$coords" +
                "?overview=full&geometries=polyline&steps=true")
            .header("User-Agent", "Meridian-Map/${BuildConfig.VERSION_NAME} (+https://meridian-maps.example)")
            .build()
        // Exceptions from the call, the JsonObject cast or parsing become null through getOrNull.
        // The return@withContext exits leave the whole block with null too.
        runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val root = json.parseToJsonElement(resp.body!!.string()) as JsonObject
                if (Parse.str(root["code"]) != "Ok") return@withContext null
                val routes = root["routes"] ?: return@withContext null
                val r = Parse.array(routes).firstOrNull() as? JsonObject ?: return@withContext null
                val dist = Parse.num(r["distance"]) ?: return@withContext null
                val dur = Parse.num(r["duration"]) ?: return@withContext null
                val geom = Parse.str(r["geometry"]) ?: ""
                // Only the first leg's steps are read. Entries without a maneuver object are
                // dropped by mapNotNull.
                val steps = Parse.array((Parse.array(r["legs"]).firstOrNull() as? JsonObject)?.get("steps"))
                    .mapNotNull { step(it as? JsonObject) }
                RouteInfo(mode, dist.toInt(), dur.toLong(), decodePolyline(geom), steps)
            }
        }.getOrNull()
    }

    private fun step(o: JsonObject?): RouteStep? {
        val man = o?.get("maneuver") as? JsonObject ?: return null
        // OSRM gives location as [longitude, latitude], so index 1 becomes latitude. A non-numeric
        // entry falls back to 0.0, and any other array size leaves at null.
        val loc = Parse.array(man["location"])
        val at = if (loc.size == 2)
            GeoPoint(Parse.num(loc[1]) ?: 0.0, Parse.num(loc[0]) ?: 0.0) else null
        val street = Parse.str(o?.get("name"))?.takeIf { it.isNotBlank() }
        val type = Parse.str(man["type"])
        val mod = Parse.str(man["modifier"])
        return RouteStep(kind(type, mod), instruction(type, mod), street, Parse.num(o?.get("distance"))?.toInt() ?: 0, at)
    }

    companion object {
        fun kind(type: String?, mod: String?): String {
            // Any modifier containing left, such as slight left, gives left. Everything else,
            // including null, gives right, so a fork with no modifier becomes fork_right.
            val side = if (mod?.contains("left") == true) "left" else "right"
            return when (type) {
                "depart" -> "depart"
                "arrive" -> "arrive"
                "roundabout", "rotary" -> "roundabout"
                "exit roundabout", "exit rotary" -> "exit_roundabout"
                "merge" -> "merge"
                "on ramp" -> "ramp_on"
                "off ramp" -> "ramp_off"
                "fork" -> "fork_$side"
                "end of road" -> "end_$side"
                else -> when (mod) {
                    "sharp right" -> "sharp_right"
                    "sharp left" -> "sharp_left"
                    "slight right" -> "slight_right"
                    "slight left" -> "slight_left"
                    "right" -> "right"
                    "left" -> "left"
                    "uturn" -> "uturn"
                    else -> "straight"
                }
            }
        }

        /** OSRM maneuver → Azərbaycanca təlimat. */
        fun instruction(type: String?, mod: String?): String {
            // dir is used only by fork, end of road and unlisted types such as turn. For example,
            // type turn with modifier right yields "Sağa dönün" after the first letter is
            // capitalised.
            val dir = when (mod) {
                "sharp right" -> "kəskin sağa dönün"
                "sharp left" -> "kəskin sola dönün"
                "slight right" -> "bir az sağa dönün"
                "slight left" -> "bir az sola dönün"
                "right" -> "sağa dönün"
                "left" -> "sola dönün"
                "uturn" -> "geri dönün"
                else -> "düz gedin"
            }
            return when (type) {
                "depart" -> "Yola çıxın"
                "arrive" -> "Təyinat yerinə çatdınız"
                "roundabout", "rotary" -> "Dairəvi yola daxil olun"
                "exit roundabout", "exit rotary" -> "Dairəvi yoldan çıxın"
                "merge" -> "Yola qoşulun"
                "on ramp" -> "Magistrala çıxın"
                "off ramp" -> "Magistraldan çıxın"
                "fork" -> "Ayrıcda $dir"
                "end of road" -> "Yolun sonunda $dir"
                else -> dir.replaceFirstChar { it.uppercase() }
            }
        }

        /**
         * Decodes encoded-polyline text with precision 5. Each point is two zigzag-encoded
         * varints, latitude then longitude, and each is a delta added to a running total.
         */
        fun decodePolyline(encoded: String): List<GeoPoint> {
            val out = ArrayList<GeoPoint>()
            var i = 0
            var lat = 0
            var lng = 0
            while (i < encoded.length) {
                for (coord in 0..1) {
                    var shift = 0
                    var result = 0
                    var b: Int
                    do {
                        // After subtracting 63, each character carries 5 data bits. Bit 0x20 marks
                        // that another chunk follows.
                        b = encoded[i++].code - 63
                        result = result or ((b and 0x1f) shl shift)
                        shift += 5
                    } while (b >= 0x20 && i < encoded.length)
                    // A set low bit means negative: result 3 gives inv(3) shr 1 = -2, while 4
                    // gives 2.
                    val delta = if (result and 1 != 0) result.inv() shr 1 else result shr 1
                    if (coord == 0) lat += delta else lng += delta
                }
                // Running totals are in units of 1e-5 degrees, so 4050000 becomes 40.5.
                out.add(GeoPoint(lat / 1e5, lng / 1e5))
            }
            return out
        }
    }
}

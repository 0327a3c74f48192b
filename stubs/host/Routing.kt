// Replacement for the public OSRM routing server that data/RoutesClient calls: it cannot be reached from
// this machine, so this small HTTP server answers the same OSRM v1 route request with a route computed
// from the two given points: an L-shaped path (car: east/west first; foot: north/south first) with
// depart / turn / arrive steps, timed by the profile's speed, its geometry a point about every 50 m.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt

class Routing {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    /** Metres per second by profile path. */
    private val speeds = mapOf("routed-car" to 11.0, "routed-foot" to 1.4)

    fun start() = apply {
        // One request at a time, so the tests can hold answers back (holdingRouting in Host.kt).
        server.createContext("/") { ex -> synchronized(this) {
            val m = Regex("/([^/]+)/route/v1/[^/]+/([-0-9.]+),([-0-9.]+);([-0-9.]+),([-0-9.]+)").matchEntire(ex.requestURI.path)
            val speed = m?.let { speeds[it.groupValues[1]] }
            val c = m?.groupValues?.drop(2)?.map { it.toDoubleOrNull() }
            val ok = speed != null && c != null && c.none { it == null }
            val body = if (!ok) j(mapOf("code" to "InvalidUrl", "message" to "URL string malformed"))
                else j(route(c!![1]!!, c[0]!!, c[3]!!, c[2]!!, speed!!, m!!.groupValues[1] == "routed-car"))
            val out = body.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(if (ok) 200 else 400, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        } }
        server.start()
    }

    private fun route(lat1: Double, lng1: Double, lat2: Double, lng2: Double, speed: Double, lngFirst: Boolean): Map<String, Any?> {
        val corner = if (lngFirst) lat1 to lng2 else lat2 to lng1
        val points = listOf(lat1 to lng1, corner, lat2 to lng2).distinct().let { if (it.size == 1) it + it else it }
        val legs = points.zipWithNext { a, b -> haversineKm(a.first, a.second, b.first, b.second) * 1000 }
        val steps = points.mapIndexed { i, p ->
            val type = when (i) { 0 -> "depart"; points.lastIndex -> "arrive"; else -> "turn" }
            val metres = legs.getOrElse(i) { 0.0 }
            val maneuver = mapOf("type" to type, "location" to listOf(p.second, p.first),
                "modifier" to if (type == "turn") turn(points[i - 1], p, points[i + 1]) else null)
            mapOf("maneuver" to maneuver, "name" to "", "distance" to round1(metres), "duration" to round1(metres / speed))
        }
        val distance = legs.sum()
        return mapOf("code" to "Ok", "routes" to listOf(mapOf("distance" to round1(distance), "duration" to round1(distance / speed),
            "geometry" to encode(along(points)), "legs" to listOf(mapOf("distance" to round1(distance), "duration" to round1(distance / speed), "steps" to steps)))),
            "waypoints" to listOf(points.first(), points.last()).map { mapOf("name" to "", "location" to listOf(it.second, it.first)) })
    }

    private fun round1(x: Double) = (x * 10).roundToInt() / 10.0

    /** The corner points with points between them about every 50 m, as a road router's geometry has at every bend. */
    private fun along(points: List<Pair<Double, Double>>) = points.zipWithNext { a, b ->
        val n = ceil(haversineKm(a.first, a.second, b.first, b.second) * 1000 / 50).toInt().coerceAtLeast(1)
        (0 until n).map { k -> a.first + (b.first - a.first) * k / n to a.second + (b.second - a.second) * k / n }
    }.flatten() + points.last()

    /** "left" or "right", from the change of heading at [b] (headings clockwise from north). */
    private fun turn(a: Pair<Double, Double>, b: Pair<Double, Double>, c: Pair<Double, Double>): String {
        fun heading(p: Pair<Double, Double>, q: Pair<Double, Double>) =
            Math.toDegrees(atan2((q.second - p.second) * cos(Math.toRadians(p.first)), q.first - p.first))
        val delta = ((heading(b, c) - heading(a, b)) % 360 + 540) % 360 - 180
        return if (delta > 0) "right" else "left"
    }

    /** Google encoded polyline, precision 1e5, latitude then longitude. */
    private fun encode(points: List<Pair<Double, Double>>): String {
        val sb = StringBuilder()
        var last = 0 to 0
        for ((lat, lng) in points) {
            val cur = (lat * 1e5).roundToInt() to (lng * 1e5).roundToInt()
            for (delta in listOf(cur.first - last.first, cur.second - last.second)) {
                var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f)) + 63).toChar()); v = v shr 5 }
                sb.append((v + 63).toChar())
            }
            last = cur
        }
        return sb.toString()
    }
}

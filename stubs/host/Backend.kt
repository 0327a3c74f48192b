// Replacement for the Lordania backend that data/LordaniaApi calls (cookie session + CSRF): the real
// server cannot be reached from this machine, so this small in-memory HTTP server, seeded from
// seed.json, serves the same endpoints and works out every answer
// from its input. Sign-in and deletion codes are printed to stdout (the server's log).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.*
import kotlinx.serialization.json.*

private val ZONE = ZoneId.systemDefault()
private fun now(): OffsetDateTime = OffsetDateTime.now(ZONE).withNano(0)
private fun today(): LocalDate = LocalDate.now(ZONE)
private const val ID = "([^/]+)"

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
private fun JsonObject.d(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
private fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.a(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
private fun JsonObject.ss(k: String) = a(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
private fun JsonObject.o(k: String) = this[k] as? JsonObject ?: JsonObject(emptyMap())

/** Plain Kotlin values (maps, lists, strings, numbers, dates) → JSON; null map entries are left out. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

internal fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
    return 6371.0088 * 2 * asin(sqrt(h).coerceAtMost(1.0))
}

private fun round2(x: Double) = (x * 100).roundToInt() / 100.0

internal class Fail(val status: Int, msg: String) : Exception(msg)

class Backend {
    private class Account(val id: String, val email: String) {
        var firstName: String? = null; var lastName: String? = null; var phone: String? = null
        var dateOfBirth: String? = null; var gender: String? = null; var countryCode: String? = null
        var password: String? = null; var avatar: Pair<ByteArray, String>? = null
        val memberSince = now()
        val favorites = linkedSetOf<String>()
        val notices = mutableListOf<Msg>()
        val tickets = mutableListOf<Ticket>()
        var complaints = listOf<Map<String, Any?>>()
        var tourStatus: String? = null
        val settings = mutableMapOf<String, Any>("language" to "az", "currency" to "AZN", "emailNotifications" to true,
            "smsNotifications" to false, "reviewReminders" to true, "marketingConsent" to false)
        fun user() = mapOf("id" to id, "email" to email, "firstName" to firstName, "lastName" to lastName)
    }
    /** A chat line, support message or notification (title = kind for notifications). */
    private class Msg(val kind: String, val body: String, val title: String? = null, val link: String? = null) {
        val id = UUID.randomUUID().toString(); val at = now(); var read = false
    }
    private class Booking(val id: String, val code: String, val account: Account, val prop: JsonObject, val room: JsonObject,
        val checkIn: LocalDate, val checkOut: LocalDate, val adults: Int, val children: Int, val arrival: String?,
        val requests: String?, var status: String, val key: String?) {
        val messages = mutableListOf<Msg>()
        var review: MutableMap<String, Any?>? = null
        val nights get() = (checkOut.toEpochDay() - checkIn.toEpochDay()).toInt()
        /** pending / confirmed / in_progress / completed / cancelled, by the status and today's date. */
        val state get() = when {
            status == "cancelled" -> "cancelled"
            !checkOut.isAfter(today()) -> "completed"
            !checkIn.isAfter(today()) -> "in_progress"
            else -> status
        }
        val canCancel get() = state == "pending" || state == "confirmed"
        val unread get() = messages.count { it.kind != "customer" && !it.read }
    }
    private class Ticket(val id: String, val code: String, val subject: String, val category: String, val bookingCode: String?) {
        val createdAt = now(); var updatedAt = createdAt; var status = "open"; val messages = mutableListOf<Msg>()
    }
    private class Session(val token: String, val account: Account, var ua: String?, val ip: String) {
        val id = UUID.randomUUID().toString(); val csrf = UUID.randomUUID().toString(); val createdAt = now(); var lastSeen = createdAt
    }
    private class Challenge(val email: String, val code: String, val accountId: String?)

    private val seed = Json.parseToJsonElement(Backend::class.java.getResource("/seed.json")!!.readText()) as JsonObject
    private val cities = seed.a("cities").map { it as JsonObject }.associateBy { it.s("key")!! }
    private val props = seed.a("properties").map { it as JsonObject }
    private val rooms = props.flatMap { p -> p.a("rooms").map { r -> (r as JsonObject).s("id")!! to (p to r) } }.toMap()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val codes = mutableMapOf<String, String>()
    private val bookings = mutableListOf<Booking>()
    private val visits = mutableListOf<Map<String, Any?>>()
    private val random = SecureRandom()
    private var seq = 1000
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The version code served in /download/talamap.json; tests may raise it to offer an update. */
    @get:Synchronized @set:Synchronized
    var latestVersion: Int = seed.i("latestVersionCode")!!
    val port: Int get() = server.address.port

    /** The last sign-in or deletion code sent to [email] (also printed to stdout). */
    @Synchronized fun lastCode(email: String): String? = codes[email.trim().lowercase()]
    /** Every visit ping received: p, r, v, a, c, userAgent, at. */
    @Synchronized fun visits(): List<Map<String, Any?>> = visits.toList()
    /** The property answers in a booking's chat, as its staff would. */
    @Synchronized fun propertyReply(bookingId: String, text: String) {
        bookings.first { it.id == bookingId }.messages += Msg("property", text)
    }
    /** Support staff answer a ticket: the reply appears in the thread and the ticket is marked answered. */
    @Synchronized fun staffReply(ticketId: String, text: String) {
        val t = accounts.values.flatMap { it.tickets }.first { it.id == ticketId }
        t.messages += Msg("staff", text); t.status = "pending"; t.updatedAt = now()
    }

    fun start() = apply {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    // ── transport ────────────────────────────────────────────────────────────
    private inner class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val q: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }
        val raw: ByteArray = ex.requestBody.readBytes()
        val body: JsonObject by lazy {
            if (raw.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(String(raw)) as JsonObject }.getOrElse { throw Fail(400, "Sorğu JSON deyil.") }
        }
        val session: Session? = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("tv_session=") }?.let { sessions[it.removePrefix("tv_session=")] }
            ?.also { it.lastSeen = now(); it.ua = ex.requestHeaders.getFirst("User-Agent") ?: it.ua }
        val setCookies = mutableListOf<String>()

        fun user(): Account = session?.account ?: throw Fail(401, "Giriş tələb olunur.")
        fun csrf(): Account = user().also {
            if (ex.requestHeaders.getFirst("X-CSRF-Token") != session!!.csrf) throw Fail(403, "CSRF nişanı yanlışdır.")
        }
        fun str(k: String, what: String = k) = body.s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$what boş ola bilməz.")
        fun date(v: String?, k: String): LocalDate =
            v?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() } ?: throw Fail(400, "$k tarixi yanlışdır.")
        fun num(k: String): Double? = q[k]?.let { it.toDoubleOrNull() ?: throw Fail(400, "$k yanlışdır.") }
    }

    private class Raw(val type: String, val bytes: ByteArray)

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        var out: ByteArray
        var cookies = emptyList<String>()
        try {
            val c = Call(ex)
            cookies = c.setCookies
            when (val r = route(c)) {
                is Raw -> { type = r.type; out = r.bytes }
                is Unit -> { status = 204; out = ByteArray(0) }
                else -> out = j(r).toString().toByteArray()
            }
        } catch (e: Fail) {
            status = e.status
            out = j(mapOf("error" to e.message, "message" to e.message)).toString().toByteArray()
        }
        cookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(c: Call): Any {
        fun at(method: String, pattern: String): List<String>? =
            if (method != c.method) null else Regex(pattern).matchEntire(c.path)?.groupValues?.drop(1)
        at("GET", "/api/search")?.let { return search(c) }
        at("GET", "/api/rooms/property/$ID")?.let { (id) -> return mapOf("rooms" to prop(id).a("rooms").map { roomInfo(it as JsonObject) }) }
        at("GET", "/api/properties/$ID")?.let { (id) -> return mapOf("property" to details(prop(id))) }
        at("GET", "/media/$ID\\.png")?.let { (name) -> return Raw("image/png", png(name)) }
        at("GET", "/api/v1/bookings/quote")?.let { return quote(c) }
        at("GET", "/api/v1/bookings/options")?.let { return mapOf("arrivalWindows" to seed.a("arrivalWindows")) }
        at("POST", "/api/v1/customer/bookings")?.let { return summary(book(c)) }
        at("GET", "/api/v1/customer/bookings")?.let { return mine(c).map(::summary) }
        at("POST", "/api/v1/customer/bookings/$ID/cancel")?.let { (id) -> return cancel(c, id) }
        at("GET", "/api/bookings")?.let { return mapOf("bookings" to mine(c).map(::reservation)) }
        at("GET", "/api/bookings/$ID")?.let { (id) -> return mapOf("booking" to reservation(own(c, id))) }
        at("GET", "/api/v1/customer/bookings/$ID/messages")?.let { (id) ->
            return own(c, id).messages.onEach { if (it.kind != "customer") it.read = true }.map { m ->
                mapOf("id" to m.id, "mine" to (m.kind == "customer"), "body" to m.body, "status" to if (m.read) "read" else "sent", "createdAt" to m.at)
            }
        }
        at("POST", "/api/v1/customer/bookings/$ID/messages")?.let { (id) ->
            c.csrf(); val b = own(c, id); b.messages += Msg("customer", c.str("text", "Mesaj")); return Unit
        }
        at("GET", "/api/v1/customer/messages")?.let { return conversations(c) }
        at("GET", "/api/v1/customer/dashboard")?.let { return dashboard(c) }
        auth(c, ::at)?.let { return it }
        cabinet(c, ::at)?.let { return it }
        support(c, ::at)?.let { return it }
        at("POST", "/api/visit")?.let {
            visits += mapOf("p" to c.body.s("p"), "r" to c.body.s("r"), "v" to c.body.i("v"), "a" to c.body.i("a"),
                "c" to c.body.s("c"), "userAgent" to c.ex.requestHeaders.getFirst("User-Agent"), "at" to now().toString())
            return Unit
        }
        at("GET", "/download/talamap.json")?.let { return mapOf("versionCode" to latestVersion) }
        at("GET", "/privacy.html")?.let { return Raw("text/html; charset=utf-8", seed.s("privacy")!!.toByteArray()) }
        throw Fail(404, "Tapılmadı: ${c.method} ${c.path}")
    }

    // ── search, properties, rooms ────────────────────────────────────────────
    private fun prop(id: String) = props.firstOrNull { it.s("id") == id } ?: throw Fail(404, "Obyekt tapılmadı.")
    private fun city(p: JsonObject) = cities[p.s("city")]!!
    private fun photos(o: JsonObject) = (1..(o.i("photos") ?: 0)).map { "/media/${o.s("id")}-$it.png" }
    private fun left(room: JsonObject, from: LocalDate, to: LocalDate) = room.i("units")!! - bookings.count {
        it.room === room && it.status != "cancelled" && it.checkIn.isBefore(to) && from.isBefore(it.checkOut)
    }
    /** The beds of a room in words, as a server sends them: "1 × İkinəfərlik çarpayı + 1 × Divan-çarpayı". */
    private fun bedsText(r: JsonObject) = r.a("beds").joinToString(" + ") { val b = it as JsonObject; "${b.i("count") ?: 1} × ${seed.o("bedLabels").s(b.s("type")!!) ?: b.s("type")}" }

    private fun fold(s: String) = s.lowercase().replace('ə', 'e').replace('ı', 'i').replace('ş', 's').replace('ç', 'c')
        .replace('ğ', 'g').replace('ö', 'o').replace('ü', 'u')

    private fun search(c: Call): Map<String, Any?> {
        val type = c.q["type"]
        val text = c.q["q"]?.trim()?.takeIf { it.isNotEmpty() }?.let(::fold)
        val lat = c.num("lat"); val lng = c.num("lng"); val radius = c.num("radius") ?: 10.0
        val from = c.q["checkIn"]?.let { c.date(it, "checkIn") }; val to = c.q["checkOut"]?.let { c.date(it, "checkOut") }
        if (from != null && to != null && !to.isAfter(from)) throw Fail(400, "Çıxış tarixi girişdən sonra olmalıdır.")
        val guests = c.num("guests")?.toInt() ?: 1
        val found = props.filter { p -> type == null || p.s("type") == type }
            .filter { p -> text == null || (listOf(p.s("name"), p.s("district"), p.s("address")) + city(p).ss("names")).any { it != null && fold(it).contains(text) } }
            .map { p -> p to (if (lat != null && lng != null) haversineKm(lat, lng, p.d("lat")!!, p.d("lng")!!) else null) }
            .filter { (p, km) -> (km == null || km <= radius) && p.a("rooms").any { (it as JsonObject).i("capacity")!! >= guests } }
            .let { list -> if (c.q["sort"] == "distance") list.sortedBy { it.second } else list.sortedByDescending { it.first.d("rating") } }
        return mapOf("results" to found.map { (p, km) -> listing(p, km, guests, from, to) },
            "facilityLabels" to seed["facilityLabels"], "facilityGroups" to seed["facilityGroups"])
    }

    private fun listing(p: JsonObject, km: Double?, guests: Int, from: LocalDate?, to: LocalDate?): Map<String, Any?> {
        val fit = p.a("rooms").map { it as JsonObject }.filter { it.i("capacity")!! >= guests }
        val offers = fit.map { r ->
            val left = if (from != null && to != null) left(r, from, to) else null
            mapOf("id" to r.s("id"), "name" to r.s("name"), "capacity" to r.i("capacity"), "pricePerNight" to r.d("price"),
                "available" to left?.let { it > 0 }, "left" to left)
        }
        val cheapest = fit.minBy { it.d("price")!! }
        val views = fit.mapNotNull { it.s("view") }.distinct()
        return mapOf("id" to p.s("id"), "type" to p.s("type"), "name" to p.s("name"), "city" to city(p).s("name"),
            "district" to p.s("district"), "address" to p.s("address"), "cover" to photos(p).firstOrNull(),
            "distanceKm" to km?.let(::round2), "rating" to p.d("rating"), "reviewCount" to p.i("reviewCount"),
            "minPrice" to cheapest.d("price"), "available" to if (from != null && to != null) offers.any { it["available"] == true } else null,
            "facilities" to p.ss("facilities"), "breakfastIncluded" to (p.b("breakfast") == true), "viewerDiscount" to p.d("discount"),
            "roomAmenities" to fit.flatMap { it.ss("amenities") }.distinct(),
            "bedTypes" to fit.flatMap { r -> r.a("beds").mapNotNull { (it as JsonObject).s("type") } }.distinct(),
            "views" to views.map { mapOf("key" to it, "label" to seed.o("viewLabels").s(it)) },
            "petsAllowed" to (p.b("pets") == true), "isNew" to (p.b("isNew") == true), "stars" to p.i("stars"),
            "cheapestRoom" to mapOf("beds" to bedsText(cheapest), "name" to cheapest.s("name"), "sizeSqm" to cheapest.d("sizeSqm")),
            "distances" to mapOf("cityCenterKm" to round2(haversineKm(p.d("lat")!!, p.d("lng")!!, city(p).d("lat")!!, city(p).d("lng")!!))),
            "rooms" to offers)
    }

    private fun roomInfo(r: JsonObject) = mapOf("id" to r.s("id"), "name" to r.s("name"), "description" to r.s("description"),
        "capacity" to r.i("capacity"), "details" to mapOf("sizeSqm" to r.d("sizeSqm"), "beds" to listOf(r.a("beds")),
            "breakfastIncluded" to (r.b("breakfast") == true), "view" to r.s("view")),
        "amenities" to r.ss("amenities"), "custom_amenities" to r.ss("custom"),
        "photos" to photos(r).map { mapOf("url" to it) })

    private fun details(p: JsonObject) = mapOf("id" to p.s("id"), "name" to p.s("name"), "type" to p.s("type"),
        "latitude" to p.d("lat"), "longitude" to p.d("lng"), "address" to "${p.s("address")}, ${city(p).s("name")}",
        "description" to p.s("description"), "photos" to photos(p).map { mapOf("url" to it) },
        "facilities" to p.ss("facilities"), "details" to mapOf("page" to mapOf("checkIn" to p.s("checkIn"), "checkOut" to p.s("checkOut"))))

    /** A solid placeholder picture: one light disc on a colour picked from the name. */
    private fun png(name: String, w: Int = 240, h: Int = 160): ByteArray {
        if (props.none { p -> (listOf(p) + p.a("rooms").map { it as JsonObject }).any { name.startsWith(it.s("id") + "-") } })
            throw Fail(404, "Şəkil tapılmadı.")
        val palette = intArrayOf(0x4F7CAC, 0x7FB069, 0xE3A857, 0xC8553D, 0x6C5B7B, 0x3FA7A0)
        val bg = palette[Math.floorMod(name.hashCode(), palette.size)]
        val rows = ByteArrayOutputStream()
        for (y in 0 until h) {
            rows.write(0)
            for (x in 0 until w) {
                val c = if ((x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < 45 * 45) 0xF4F1EA else bg
                rows.write(c shr 16); rows.write(c shr 8 and 255); rows.write(c and 255)
            }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, bytes: ByteArray) {
            val td = type.toByteArray() + bytes
            data.writeInt(bytes.size); data.write(td); data.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(rows.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ── booking engine ───────────────────────────────────────────────────────
    private fun room(id: String?) = rooms[id] ?: throw Fail(404, "Otaq tapılmadı.")
    private fun nightly(p: JsonObject, r: JsonObject) = r.d("price")!! * (1 - (p.d("discount") ?: 0.0) / 100)

    /** Why the room can't be had for these dates and guests, or null when it can. */
    private fun refusal(r: JsonObject, from: LocalDate, to: LocalDate, guests: Int): String? = when {
        !to.isAfter(from) -> "Çıxış tarixi girişdən sonra olmalıdır."
        from.isBefore(today()) -> "Keçmiş tarixə rezervasiya olunmur."
        guests > r.i("capacity")!! -> "Bu otaq ən çox ${r.i("capacity")} nəfər üçündür."
        left(r, from, to) <= 0 -> "Bu tarixlərdə boş otaq yoxdur."
        else -> null
    }

    private fun quote(c: Call): Map<String, Any?> {
        val (p, r) = room(c.q["roomId"])
        val from = c.date(c.q["checkIn"], "checkIn"); val to = c.date(c.q["checkOut"], "checkOut")
        val guests = (c.num("adults") ?: 1.0).toInt() + (c.num("children") ?: 0.0).toInt()
        val nights = (to.toEpochDay() - from.toEpochDay()).toInt().coerceAtLeast(0)
        val reason = refusal(r, from, to, guests)
        return mapOf("available" to (reason == null), "unavailableReason" to reason, "nights" to nights,
            "total" to round2(nightly(p, r) * nights), "oldAmount" to p.d("discount")?.let { round2(r.d("price")!! * nights) },
            "discountPercent" to (p.d("discount") ?: 0.0), "currency" to "AZN")
    }

    private fun book(c: Call): Booking {
        val a = c.csrf()
        val key = c.ex.requestHeaders.getFirst("Idempotency-Key")
        bookings.firstOrNull { key != null && it.key == key && it.account === a }?.let { return it }
        val (p, r) = room(c.body.s("roomId"))
        val from = c.date(c.body.s("checkIn"), "checkIn"); val to = c.date(c.body.s("checkOut"), "checkOut")
        val adults = c.body.i("adults") ?: 1; val children = c.body.i("children") ?: 0
        if (adults < 1 || children < 0) throw Fail(400, "Qonaq sayı yanlışdır.")
        val arrival = c.body.s("arrivalWindow")
        if (arrival != null && arrival !in seed.ss("arrivalWindows")) throw Fail(400, "Gəliş vaxtı yanlışdır.")
        refusal(r, from, to, adults + children)?.let { throw Fail(409, it) }
        val b = Booking(UUID.randomUUID().toString(), "LM-${++seq}", a, p, r, from, to, adults, children, arrival,
            c.body.s("specialRequests"), if (p.b("instant") == true) "confirmed" else "pending", key)
        bookings += b
        notify(b, if (b.status == "pending") "Rezervasiya obyektin təsdiqini gözləyir" else "Rezervasiya təsdiqləndi")
        return b
    }

    private fun mine(c: Call) = c.user().let { a -> bookings.filter { it.account === a }.sortedByDescending { it.checkIn } }
    private fun own(c: Call, id: String) = mine(c).firstOrNull { it.id == id } ?: throw Fail(404, "Rezervasiya tapılmadı.")

    private fun cancel(c: Call, id: String) {
        c.csrf()
        val b = own(c, id)
        if (c.body.s("reason") !in listOf("plans_changed", "found_alternative", "property_request", "other")) throw Fail(400, "Səbəb seçin.")
        if (!b.canCancel) throw Fail(409, "Bu rezervasiyanı ləğv etmək olmur.")
        b.status = "cancelled"
        notify(b, "Rezervasiya ləğv olundu")
    }

    private fun notify(b: Booking, title: String) {
        b.account.notices += Msg("booking", "${b.prop.s("name")} · ${b.checkIn} – ${b.checkOut} · ${b.code}", title, "/cabinet/bookings/${b.id}")
    }

    private fun total(b: Booking) = round2(nightly(b.prop, b.room) * b.nights)

    private fun summary(b: Booking) = mapOf("id" to b.id, "code" to b.code, "propertyName" to b.prop.s("name"),
        "city" to city(b.prop).s("name"), "roomName" to b.room.s("name"), "checkIn" to b.checkIn, "checkOut" to b.checkOut,
        "nights" to b.nights, "totalAmount" to total(b), "currency" to "AZN", "status" to b.state, "canCancel" to b.canCancel)

    private fun reservation(b: Booking): Map<String, Any?> {
        val p = b.prop
        val freeUntil = b.checkIn.minusDays((p.i("freeCancelDays") ?: 0).toLong()).atTime(23, 59).atZone(ZONE).toOffsetDateTime()
        return mapOf("id" to b.id, "code" to b.code, "status" to if (b.state == "completed") "completed" else b.status,
            "displayStatus" to b.state,
            "category" to when (b.state) { "cancelled" -> "cancelled"; "completed" -> "past"; "in_progress" -> "active"; else -> "upcoming" },
            "propertyId" to p.s("id"), "propertyName" to p.s("name"),
            "property" to mapOf("id" to p.s("id"), "type" to p.s("type"), "cover" to photos(p).firstOrNull(),
                "address" to p.s("address"), "city" to city(p).s("name"), "rating" to p.d("rating"), "reviewCount" to p.i("reviewCount")),
            "room" to mapOf("name" to b.room.s("name"), "cover" to photos(b.room).firstOrNull(),
                "beds" to bedsText(b.room), "amenities" to b.room.ss("amenities"), "breakfastIncluded" to (b.room.b("breakfast") == true)),
            "roomName" to b.room.s("name"), "checkIn" to b.checkIn, "checkOut" to b.checkOut,
            "stayTimes" to mapOf("checkIn" to p.s("checkIn"), "checkOut" to p.s("checkOut")),
            "nights" to b.nights, "adults" to b.adults, "children" to b.children, "totalAmount" to total(b),
            "discountPercent" to p.d("discount"), "arrivalWindow" to b.arrival, "specialRequests" to b.requests,
            "canCancel" to b.canCancel, "cancellation" to mapOf("freeUntil" to freeUntil.takeIf { b.canCancel }, "freeNow" to (b.canCancel && now().isBefore(freeUntil))),
            "rules" to mapOf("cancellation" to "Girişdən ${p.i("freeCancelDays") ?: 0} gün əvvələdək pulsuz ləğv."),
            "payment" to seed["payment"], "gallery" to photos(p),
            "location" to mapOf("lat" to p.d("lat"), "lng" to p.d("lng")),
            "nightly" to (0 until b.nights).map { mapOf("day" to b.checkIn.plusDays(it.toLong()), "amount" to round2(nightly(p, b.room))) },
            "unread" to b.unread, "noShow" to false)
    }

    private fun conversations(c: Call) = mine(c).map { b -> b to (b.messages.lastOrNull()?.at) }
        .sortedByDescending { it.second }
        .map { (b, last) -> mapOf("bookingId" to b.id, "propertyName" to b.prop.s("name"), "lastMessageAt" to last,
            "unread" to b.unread) }

    private fun canReview(b: Booking) = b.state == "completed" && b.review == null

    private fun dashboard(c: Call): Map<String, Any?> {
        val a = c.user(); val list = mine(c)
        return mapOf("upcomingBookings" to list.count { it.state in listOf("pending", "confirmed", "in_progress") },
            "unreadNotifications" to a.notices.count { !it.read },
            "unreadMessages" to list.sumOf { it.unread },
            "favorites" to a.favorites.size, "pendingReviews" to list.count(::canReview))
    }

    // ── sign-in, session, account ────────────────────────────────────────────
    private fun challenge(email: String, accountId: String?, what: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        val id = UUID.randomUUID().toString()
        challenges[id] = Challenge(email, code, accountId)
        codes[email] = code
        println("[stub-backend] $what code for $email: $code")
        return id
    }

    private fun newSession(c: Call, a: Account): Session {
        val s = Session(UUID.randomUUID().toString().replace("-", ""), a, c.ex.requestHeaders.getFirst("User-Agent"),
            c.ex.remoteAddress.address.hostAddress.split('.', ':').take(2).joinToString(".") + ".*.*")
        sessions[s.token] = s
        c.setCookies += "tv_session=${s.token}; Max-Age=2592000; Path=/; HttpOnly; SameSite=Lax"
        return s
    }

    /** The body's challenge with its code checked, used up; [ok] tells whether it fits this request. */
    private fun useChallenge(c: Call, ok: (Challenge) -> Boolean): Challenge {
        val ch = challenges[c.body.s("challenge")]?.takeIf(ok) ?: throw Fail(400, "Kod vaxtı keçib, yenisini istəyin.")
        if (c.body.s("code")?.trim() != ch.code) throw Fail(400, "Kod yanlışdır.")
        return ch.also { challenges.remove(c.body.s("challenge")) }
    }

    private fun endOthers(c: Call, a: Account) =
        sessions.values.filter { it.account === a && it !== c.session }.onEach { sessions.remove(it.token) }.size

    private fun endSession(c: Call) { c.session?.let { sessions.remove(it.token) }; c.setCookies += "tv_session=; Max-Age=0; Path=/" }

    private fun newAccount(email: String): Account {
        val a = Account(UUID.randomUUID().toString(), email)
        val tpl = seed.o("newAccount")
        val stay = tpl.o("pastStay")
        val (p, r) = room(stay.s("roomId"))
        val from = today().minusDays(stay.i("daysAgo")!!.toLong())
        val past = Booking(UUID.randomUUID().toString(), "LM-${++seq}", a, p, r, from, from.plusDays(stay.i("nights")!!.toLong()),
            r.i("capacity")!!, 0, null, null, "confirmed", null)
        bookings += past
        a.complaints = tpl.a("complaints").map { it as JsonObject }.map { t ->
            mapOf("id" to UUID.randomUUID().toString(), "bookingId" to past.id, "reason" to t.s("reason"), "description" to t.s("description"),
                "status" to t.s("status"), "targetResponse" to t.s("targetResponse"), "createdAt" to now().minusDays(t.i("daysAgo")!!.toLong()))
        }
        a.tourStatus = tpl.s("tourStatus")
        accounts[a.id] = a
        return a
    }

    private fun auth(c: Call, at: (String, String) -> List<String>?): Any? {
        at("POST", "/api/auth/email/send")?.let {
            val email = c.str("email", "E-poçt").lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "E-poçt ünvanı yanlışdır.")
            return mapOf("challenge" to challenge(email, null, "sign-in"))
        }
        at("POST", "/api/auth/email/verify")?.let {
            val email = c.body.s("email")?.trim()?.lowercase()
            val existing = accounts.values.firstOrNull { it.email == email }
            if (existing == null && c.body.b("acceptTerms") != true) throw Fail(400, "Qeydiyyat üçün qaydaları qəbul edin.")
            useChallenge(c) { it.accountId == null && it.email == email }
            val a = existing ?: newAccount(email!!)
            val s = newSession(c, a)
            return mapOf("user" to a.user(), "csrf" to s.csrf)
        }
        at("GET", "/api/auth/session")?.let { return mapOf("user" to c.user().user(), "csrf" to c.session!!.csrf) }
        at("POST", "/api/auth/logout")?.let { c.csrf(); endSession(c); return Unit }
        at("POST", "/api/auth/password-reset/request")?.let {
            val email = c.str("email", "E-poçt").lowercase()
            if (accounts.values.any { it.email == email }) println("[stub-backend] password reset link for $email: /reset?token=${UUID.randomUUID()}")
            return Unit
        }
        at("POST", "/api/v1/account/password")?.let {
            val a = c.csrf()
            val new = c.body.s("newPassword") ?: ""
            if (a.password != null && c.body.s("currentPassword") != a.password) throw Fail(400, "Cari şifrə yanlışdır.")
            if (new.length < 8) throw Fail(400, "Yeni şifrə ən azı 8 simvol olmalıdır.")
            a.password = new
            endOthers(c, a)
            return Unit
        }
        at("GET", "/api/v1/account/sessions")?.let {
            val a = c.user()
            return sessions.values.filter { it.account === a }.sortedByDescending { it.lastSeen }.map { s ->
                mapOf("id" to s.id, "ipMasked" to s.ip, "userAgent" to s.ua, "createdAt" to s.createdAt, "lastSeenAt" to s.lastSeen,
                    "current" to (s === c.session))
            }
        }
        at("DELETE", "/api/v1/account/sessions/$ID")?.let { (id) ->
            val a = c.csrf()
            val s = sessions.values.firstOrNull { it.account === a && it.id == id } ?: throw Fail(404, "Sessiya tapılmadı.")
            sessions.remove(s.token)
            return Unit
        }
        at("POST", "/api/v1/account/sessions/revoke-others")?.let {
            return mapOf("revoked" to endOthers(c, c.csrf()))
        }
        at("POST", "/api/v1/customer/account/delete/code")?.let {
            val a = c.csrf()
            return mapOf("challenge" to challenge(a.email, a.id, "account deletion"),
                "email" to a.email.replace(Regex("(?<=^.)[^@]*(?=@)")) { "*".repeat(it.value.length) })
        }
        at("POST", "/api/v1/customer/account/delete")?.let {
            val a = c.csrf()
            useChallenge(c) { it.accountId == a.id }
            accounts.remove(a.id); bookings.removeIf { it.account === a }; sessions.values.removeIf { it.account === a }
            endSession(c)
            return Unit
        }
        return null
    }

    private fun cabinet(c: Call, at: (String, String) -> List<String>?): Any? {
        at("GET", "/api/v1/customer/notifications")?.let {
            return c.user().notices.reversed().map { n ->
                mapOf("id" to n.id, "title" to n.title, "body" to n.body, "link" to n.link, "isRead" to n.read, "createdAt" to n.at)
            }
        }
        at("POST", "/api/v1/customer/notifications/read-all")?.let { c.csrf().notices.forEach { it.read = true }; return Unit }
        at("POST", "/api/v1/customer/notifications/$ID/read")?.let { (id) ->
            (c.csrf().notices.firstOrNull { it.id == id } ?: throw Fail(404, "Bildiriş tapılmadı.")).read = true
            return Unit
        }
        at("DELETE", "/api/v1/customer/notifications/$ID")?.let { (id) ->
            if (!c.csrf().notices.removeIf { it.id == id }) throw Fail(404, "Bildiriş tapılmadı.")
            return Unit
        }
        at("POST", "/api/v1/customer/account/export")?.let {
            val a = c.csrf(); val list = mine(c)
            println("[stub-backend] account data export sent to ${a.email}: profile, ${list.size} bookings, " +
                "${list.count { it.review != null }} reviews, ${a.favorites.size} favourites, ${a.tickets.size} support tickets")
            return Unit
        }
        at("GET", "/api/v1/customer/favorites")?.let {
            return c.user().favorites.map(::prop).map { p ->
                mapOf("propertyId" to p.s("id"), "name" to p.s("name"), "city" to city(p).s("name"), "serviceKey" to p.s("type"),
                    "rating" to p.d("rating"), "reviewCount" to p.i("reviewCount"))
            }
        }
        at("PUT", "/api/v1/customer/favorites/$ID")?.let { (id) -> c.csrf().favorites += prop(id).s("id")!!; return Unit }
        at("DELETE", "/api/v1/customer/favorites/$ID")?.let { (id) -> c.csrf().favorites -= id; return Unit }
        at("GET", "/api/v1/customer/account")?.let {
            val a = c.user()
            return mapOf("email" to a.email, "phone" to a.phone, "firstName" to a.firstName, "lastName" to a.lastName,
                "memberSince" to a.memberSince, "emailVerified" to true, "hasAvatar" to (a.avatar != null),
                "dateOfBirth" to a.dateOfBirth, "gender" to a.gender, "countryCode" to a.countryCode)
        }
        at("PUT", "/api/v1/customer/account/profile")?.let {
            val a = c.csrf()
            val first = c.str("firstName", "Ad"); val last = c.str("lastName", "Soyad")
            val birth = c.body.s("dateOfBirth")?.also { c.date(it, "Doğum") }
            val country = c.body.s("countryCode")?.also { if (!Regex("[A-Z]{2}").matches(it)) throw Fail(400, "Ölkə kodu yanlışdır.") }
            a.firstName = first; a.lastName = last; a.dateOfBirth = birth; a.gender = c.body.s("gender")?.lowercase(); a.countryCode = country
            return Unit
        }
        at("GET", "/api/v1/customer/account/avatar")?.let {
            val (bytes, mime) = c.user().avatar ?: throw Fail(404, "Şəkil yoxdur.")
            return Raw(mime, bytes)
        }
        at("POST", "/api/v1/customer/account/avatar")?.let { c.csrf().avatar = upload(c); return Unit }
        at("DELETE", "/api/v1/customer/account/avatar")?.let { c.csrf().avatar = null; return Unit }
        at("GET", "/api/v1/customer/reviews/overview")?.let {
            return mapOf("bookings" to mine(c).filter { it.status != "cancelled" }.map { b ->
                mapOf("bookingId" to b.id, "code" to b.code, "propertyId" to b.prop.s("id"), "propertyName" to b.prop.s("name"),
                    "city" to city(b.prop).s("name"), "roomName" to b.room.s("name"), "checkIn" to b.checkIn.toString(),
                    "checkOut" to b.checkOut.toString(), "canReview" to canReview(b), "review" to b.review)
            })
        }
        at("POST", "/api/v1/customer/reviews")?.let {
            c.csrf()
            val b = own(c, c.str("bookingId"))
            if (!canReview(b)) throw Fail(409, "Bu qonaqlama üçün rəy yazmaq olmur.")
            b.review = mutableMapOf<String, Any?>("id" to UUID.randomUUID().toString()).also { writeReview(c, it) }
            return Unit
        }
        at("PUT", "/api/v1/customer/reviews/$ID")?.let { (id) -> c.csrf(); writeReview(c, review(c, id).review!!); return Unit }
        at("DELETE", "/api/v1/customer/reviews/$ID")?.let { (id) -> c.csrf(); review(c, id).review = null; return Unit }
        at("GET", "/api/v1/customer/complaints")?.let { return c.user().complaints }
        at("GET", "/api/v1/customer/tour-requests")?.let { return mapOf("status" to c.user().tourStatus) }
        at("GET", "/api/v1/customer/settings")?.let { return c.user().settings }
        at("PUT", "/api/v1/customer/settings")?.let {
            val a = c.csrf()
            for ((k, old) in a.settings.toMap()) {
                val v = c.body[k] as? JsonPrimitive ?: continue
                a.settings[k] = if (old is Boolean) v.booleanOrNull ?: throw Fail(400, "$k yanlışdır.") else c.str(k)
            }
            return a.settings
        }
        return null
    }

    private fun review(c: Call, id: String) = mine(c).firstOrNull { it.review?.get("id") == id } ?: throw Fail(404, "Rəy tapılmadı.")

    private fun writeReview(c: Call, r: MutableMap<String, Any?>) {
        val rating = c.body.i("rating")?.takeIf { it in 1..5 } ?: throw Fail(400, "Qiymət 1-dən 5-ə qədər olmalıdır.")
        r += mapOf("rating" to rating, "title" to c.body.s("title"), "comment" to c.body.s("comment"),
            "scores" to (c.body["scores"] as? JsonObject ?: JsonObject(emptyMap())), "status" to "pending")
    }

    /** The "file" part of a multipart/form-data upload, as (bytes, content type). */
    private fun upload(c: Call): Pair<ByteArray, String> {
        val boundary = c.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "Fayl göndərilməyib.")
        val text = String(c.raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"file\"") } ?: throw Fail(400, "Fayl göndərilməyib.")
        val head = part.substringBefore("\r\n\r\n")
        val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)?.trim()
        if (mime !in listOf("image/jpeg", "image/png", "image/webp")) throw Fail(415, "Yalnız JPEG, PNG və ya WEBP şəkil olar.")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) throw Fail(400, "Fayl boşdur.")
        return bytes to mime!!
    }

    // ── support tickets ──────────────────────────────────────────────────────
    private fun ticketJson(t: Ticket) = mapOf("id" to t.id, "code" to t.code, "subject" to t.subject, "category" to t.category,
        "status" to t.status, "bookingCode" to t.bookingCode, "createdAt" to t.createdAt, "updatedAt" to t.updatedAt)

    private fun ticket(c: Call, id: String) = c.user().tickets.firstOrNull { it.id == id } ?: throw Fail(404, "Müraciət tapılmadı.")

    private fun support(c: Call, at: (String, String) -> List<String>?): Any? {
        at("GET", "/api/v1/customer/support")?.let { return c.user().tickets.sortedByDescending { it.updatedAt }.map(::ticketJson) }
        at("POST", "/api/v1/customer/support")?.let {
            val a = c.csrf()
            val category = c.body.s("category")
            if (category !in listOf("booking", "payment", "reviews", "account", "property", "other")) throw Fail(400, "Mövzu seçin.")
            val subject = c.str("subject", "Mövzu"); val message = c.str("message", "Mesaj")
            val booking = c.body.s("bookingCode")?.let { v -> mine(c).firstOrNull { it.code == v || it.id == v } ?: throw Fail(400, "Rezervasiya tapılmadı.") }
            val t = Ticket(UUID.randomUUID().toString(), "S-${++seq}", subject, category!!, booking?.code)
            t.messages += Msg("customer", message)
            a.tickets += t
            return mapOf("id" to t.id, "code" to t.code)
        }
        at("GET", "/api/v1/customer/support/$ID")?.let { (id) ->
            val t = ticket(c, id)
            return mapOf("ticket" to ticketJson(t), "messages" to t.messages.map { m ->
                mapOf("id" to m.id, "kind" to m.kind, "body" to m.body, "createdAt" to m.at)
            })
        }
        at("POST", "/api/v1/customer/support/$ID/reply")?.let { (id) ->
            c.csrf()
            val t = ticket(c, id)
            if (t.status == "closed") throw Fail(409, "Müraciət bağlanıb.")
            t.messages += Msg("customer", c.str("message", "Mesaj")); t.status = "open"; t.updatedAt = now()
            return Unit
        }
        return null
    }
}

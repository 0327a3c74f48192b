/*
 * Wraps the backend's REST endpoints as suspend functions that build OkHttp requests and turn the
 * JSON replies into app models through Parse and CabinetParse. Each public call goes through get,
 * getElement, post or send, and all of them end in execute, which adds the User-Agent and hands
 * the request to runRequest on the IO dispatcher. The shared state is session: it is the cookie
 * jar and it holds the CSRF token. verifyEmailCode and currentAccount set that token, and mutating
 * calls read it, fetching it through currentAccount when it is missing. Some flows need calls in
 * order: sendEmailCode's challenge feeds verifyEmailCode, and accountDeletionCode's challenge
 * feeds deleteAccount.
 */
package com.lordania.map.data

import android.os.Build
import com.lordania.map.BuildConfig
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Thin client for the REST API. Uses the cookie session + CSRF. */
class LordaniaApi(private val session: SessionStore) {
    /**
     * ignoreUnknownKeys lets extra server fields through without failing, and isLenient accepts
     * relaxed JSON syntax; latestAppVersion parses with this instance too.
     */
    internal val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Prefix of every endpoint URL and of relative media paths; the paths appended here all start
     * with "/".
     */
    val base = BuildConfig.API_BASE

    /**
     * Because session is the cookie jar, cookies set by auth replies are stored and sent on every
     * later call, including the direct calls in visit, latestAppVersion and avatar.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(session)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    fun media(path: String?): String? {
        // Null, empty or whitespace-only paths give null, so callers can drop missing images with
        // mapNotNull.
        if (path.isNullOrBlank()) return null
        // Anything starting with "http" (which covers "https") is kept as an absolute URL;
        // otherwise "/uploads/a.jpg" becomes base + "/uploads/a.jpg".
        return if (path.startsWith("http")) path else base + path
    }

    // ── Search ───────────────────────────────────────────────────────────────
    suspend fun search(filter: SearchFilter, lat: Double?, lng: Double?): SearchResult {
        // Built with HttpUrl's builder so every query value is percent-encoded.
        val url = "$base/api/search".toHttpUrl().newBuilder().apply {
            filter.type?.let { addQueryParameter("type", it.key) }
            // The text query is trimmed and sent only when it is non-blank.
            if (filter.query.isNotBlank()) addQueryParameter("q", filter.query.trim())
            // Location parameters need both coordinates and an empty query, so typing a query
            // turns off the distance-sorted nearby search.
            if (lat != null && lng != null && filter.query.isBlank()) {
                // Locale.ROOT forces a dot as the decimal separator on any device locale; six
                // decimals turn 40.4093 into "40.409300".
                addQueryParameter("lat", String.format(Locale.ROOT, "%.6f", lat))
                addQueryParameter("lng", String.format(Locale.ROOT, "%.6f", lng))
                addQueryParameter("radius", filter.radiusKm.toString())
                addQueryParameter("sort", "distance")
            }
            filter.checkIn?.let { addQueryParameter("checkIn", it.toString()) }
            filter.checkOut?.let { addQueryParameter("checkOut", it.toString()) }
            // guests is always sent, even when no dates are set.
            addQueryParameter("guests", filter.totalGuests.toString())
        }.build()

        // get throws ApiException when the reply root is not a JSON object.
        val root = get(url.toString())
        // facilityLabels is read as a key-to-label map; entries that Parse.str returns null for
        // are dropped, and a missing or non-object field gives an empty map.
        val labels = (root["facilityLabels"] as? JsonObject)
            ?.mapNotNull { (k, v) -> Parse.str(v)?.let { k to it } }?.toMap()
            ?: emptyMap()
        // Each group needs a title, taken from "title" or else "label"; groups without either are
        // skipped. Its items come from "items", or from "keys" when "items" is absent.
        val groups = Parse.array(root["facilityGroups"]).mapNotNull { g ->
            val o = g as? JsonObject ?: return@mapNotNull null
            val title = Parse.str(o["title"]) ?: Parse.str(o["label"]) ?: return@mapNotNull null
            title to Parse.strings(o["items"] ?: o["keys"])
        }
        // Results that Parse.property cannot turn into a property are dropped, not reported.
        val properties = Parse.array(root["results"]).mapNotNull { Parse.property(it, this) }
        return SearchResult(properties, labels, groups)
    }

    // ── Rooms for a property ─────────────────────────────────────────────────
    suspend fun rooms(propertyId: String): List<RoomInfo> {
        // propertyId is placed into the path as given.
        val root = get("$base/api/rooms/property/$propertyId")
        return Parse.array(root["rooms"]).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val details = o["details"] as? JsonObject
            // Only the first entry of details.beds is used, and that entry is itself read as an
            // array of bed objects.
            val beds = Parse.array(details?.get("beds")).firstOrNull()
            // For example, [{type:"double"},{type:"single",count:2}] becomes "1 × <double label> +
            // 2 × <single label>". Labels come from RoomCatalog.bedTypes, with the raw type as the
            // fallback, and an empty join leaves beds null.
            val bedLabel = Parse.array(beds).filterIsInstance<JsonObject>().mapNotNull { b ->
                val t = Parse.str(b["type"]) ?: return@mapNotNull null
                // A bed without a count counts as one.
                val count = Parse.int(b["count"]) ?: 1
                "$count × ${RoomCatalog.bedTypes[t] ?: t}"
            }.joinToString(" + ").takeIf { it.isNotBlank() }
            // A room without an id is skipped by the return inside the id argument. Other missing
            // fields get defaults: name "", capacity 1, and breakfastIncluded true only when the
            // value is explicitly true.
            RoomInfo(
                id = Parse.str(o["id"]) ?: return@mapNotNull null,
                name = Parse.str(o["name"]) ?: "",
                description = Parse.str(o["description"]),
                capacity = Parse.int(o["capacity"]) ?: 1,
                sizeSqm = Parse.num(details?.get("sizeSqm")),
                beds = bedLabel,
                breakfastIncluded = Parse.bool(details?.get("breakfastIncluded")) == true,
                view = Parse.str(details?.get("view"))?.let { RoomCatalog.views[it] ?: it },
                amenities = Parse.strings(o["amenities"]),
                customAmenities = Parse.strings(o["custom_amenities"]),
                photos = Parse.array(o["photos"]).mapNotNull { ph ->
                    media(Parse.str((ph as? JsonObject)?.get("url")))
                },
            )
        }
    }

    // ── Property details ─────────────────────────────────────────────────────
    suspend fun details(id: String): PropertyDetails {
        val root = get("$base/api/properties/$id")
        // A missing "property" becomes a 404 ApiException. A present but non-object value makes
        // jsonObject throw IllegalArgumentException instead.
        val o = root["property"]?.jsonObject
            ?: throw ApiException("Obyekt tapılmadı.", 404)
        return Parse.details(o, this)
    }

    // ── v1 booking engine ────────────────────────────────────────────────────
    suspend fun quote(
        roomId: String, checkIn: LocalDate, checkOut: LocalDate, adults: Int, children: Int,
    ): Quote {
        // Hand-built query: the LocalDate values print as ISO yyyy-MM-dd and rooms is always 1.
        val url = "$base/api/v1/bookings/quote" +
            "?roomId=$roomId&checkIn=$checkIn&checkOut=$checkOut&adults=$adults&children=$children&rooms=1"
        return Parse.quote(get(url))
    }

    suspend fun arrivalWindows(): List<String> {
        val root = get("$base/api/v1/bookings/options")
        // Window entries that are not strings are dropped.
        return Parse.array(root["arrivalWindows"]).mapNotNull { Parse.str(it) }
    }

    // ── Authentication ───────────────────────────────────────────────────────
    suspend fun sendEmailCode(email: String): String {
        val body = buildJsonObject { put("email", email.trim()) }
        // No CSRF header, because a token only exists after sign-in.
        val root = post("$base/api/auth/email/send", body, csrf = false)
        // The returned challenge must be passed back to verifyEmailCode together with the code the
        // user received.
        return Parse.str(root["challenge"]) ?: throw ApiException("Kod göndərilmədi.")
    }

    suspend fun verifyEmailCode(
        email: String, challenge: String, code: String, acceptTerms: Boolean,
    ): Account {
        val body = buildJsonObject {
            put("email", email.trim()); put("challenge", challenge)
            put("code", code.trim()); put("acceptTerms", acceptTerms)
        }
        val root = post("$base/api/auth/email/verify", body, csrf = false)
        // Stores the token that later csrf = true posts and send calls read; a reply without
        // "csrf" sets it to null.
        session.csrf = Parse.str(root["csrf"])
        return Parse.account(root["user"]?.jsonObject)
    }

    /** Returns null when there is no live session (401), i.e. signed out. */
    suspend fun currentAccount(): Account? = try {
        val root = get("$base/api/auth/session")
        // Also refreshes the stored token, which is why send, post and uploadAvatar call this
        // method when session.csrf is null.
        session.csrf = Parse.str(root["csrf"])
        Parse.account(root["user"]?.jsonObject)
    } catch (e: ApiException) {
        // Only 401 means signed out; every other failure still propagates.
        if (e.status == 401) null else throw e
    }

    suspend fun logout() {
        // Any failure of the server logout is swallowed, so the local session.clear below runs
        // even offline and the app ends signed out.
        try {
            post("$base/api/auth/logout", JsonObject(emptyMap()), csrf = true)
        } catch (e: Exception) {
        }
        session.clear()
    }

    // ── Bookings ─────────────────────────────────────────────────────────────
    suspend fun createBooking(request: BookingRequest): BookingSummary {
        // bookingFor, businessTrip and rooms are fixed values. arrivalWindow is omitted when null,
        // and specialRequests is omitted when null or blank.
        val body = buildJsonObject {
            put("roomId", request.roomId)
            put("checkIn", request.checkIn.toString())
            put("checkOut", request.checkOut.toString())
            put("adults", request.adults)
            put("children", request.children)
            put("rooms", 1)
            request.arrivalWindow?.let { put("arrivalWindow", it) }
            put("bookingFor", "self")
            put("businessTrip", false)
            request.specialRequests?.takeIf { it.isNotBlank() }?.let { put("specialRequests", it) }
        }
        // The caller's key is sent as the Idempotency-Key header; the companion's
        // newIdempotencyKey creates one.
        val root = post("$base/api/v1/customer/bookings", body, csrf = true,
            idempotencyKey = request.idempotencyKey)
        return Parse.booking(root)
    }

    suspend fun myBookings(): List<BookingSummary> {
        val el = getElement("$base/api/v1/customer/bookings")
        // Accepts a bare array, or an object holding the list under "bookings", falling back to
        // "items" only when "bookings" is absent.
        val arr = el as? JsonArray
            ?: Parse.array((el as? JsonObject)?.let { it["bookings"] ?: it["items"] })
        // Non-object entries and entries Parse.booking rejects are skipped.
        return arr.mapNotNull { (it as? JsonObject)?.let(Parse::booking) }
    }

    suspend fun cancelBooking(id: String, reason: String) {
        post("$base/api/v1/customer/bookings/$id/cancel",
            buildJsonObject { put("reason", reason) }, csrf = true)
    }

    // ── Cabinet: reservations ────────────────────────────────────────────────
    suspend fun reservations(): List<Reservation> {
        // Separate endpoint and reply shape from myBookings: the list sits under the "bookings"
        // key of an object.
        val root = get("$base/api/bookings")
        return Parse.array(root["bookings"]).mapNotNull { el ->
            (el as? JsonObject)?.let { CabinetParse.reservation(it, this) }
        }
    }

    suspend fun reservation(id: String): Reservation {
        val root = get("$base/api/bookings/$id")
        // A missing or non-object "booking" becomes a 404 ApiException.
        return (root["booking"] as? JsonObject)?.let { CabinetParse.reservation(it, this) }
            ?: throw ApiException("Rezervasiya tapılmadı.", 404)
    }

    // ── Cabinet: dashboard ───────────────────────────────────────────────────
    suspend fun dashboard(): Dashboard {
        val root = get("$base/api/v1/customer/dashboard")
        return CabinetParse.dashboard(root)
    }

    // ── Cabinet: messages ────────────────────────────────────────────────────
    suspend fun conversations(): List<Conversation> {
        // getElement is used because this reply may be a bare array, which get would reject.
        val root = getElement("$base/api/v1/customer/messages")
        // The response's array items, and an empty list when the response is not an array.
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::conversation) }
    }

    suspend fun chat(bookingId: String): List<ChatMessage> {
        val root = getElement("$base/api/v1/customer/bookings/$bookingId/messages")
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::message) }
    }

    suspend fun sendChat(bookingId: String, text: String) {
        // The text is trimmed; this is a POST with a CSRF header, like the other chat and cabinet
        // writes.
        post("$base/api/v1/customer/bookings/$bookingId/messages",
            buildJsonObject { put("text", text.trim()) }, csrf = true)
    }

    // ── Cabinet: notifications ───────────────────────────────────────────────
    suspend fun notifications(): List<AppNotification> {
        val root = getElement("$base/api/v1/customer/notifications")
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::notification) }
    }

    suspend fun markNotificationRead(id: String) {
        // An empty JSON object is sent as the body, because post always needs one.
        post("$base/api/v1/customer/notifications/$id/read",
            JsonObject(emptyMap()), csrf = true)
    }

    suspend fun markAllNotificationsRead() {
        post("$base/api/v1/customer/notifications/read-all",
            JsonObject(emptyMap()), csrf = true)
    }

    suspend fun notificationsDelete(id: String) {
        // DELETE has no body; send still adds the CSRF header when a token can be found.
        send("DELETE", "$base/api/v1/customer/notifications/$id", null)
    }

    // ── Cabinet: favorites ───────────────────────────────────────────────────
    suspend fun favorites(): List<Favorite> {
        val root = getElement("$base/api/v1/customer/favorites")
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::favorite) }
    }

    suspend fun setFavorite(propertyId: String, on: Boolean) {
        // Switching on is a PUT with an empty object, because OkHttp rejects PUT with a null body.
        // Switching off is a bodiless DELETE.
        send(
            method = if (on) "PUT" else "DELETE",
            url = "$base/api/v1/customer/favorites/$propertyId",
            body = if (on) JsonObject(emptyMap()) else null,
        )
    }

    // ── Cabinet: profile & password ──────────────────────────────────────────
    suspend fun profile(): Profile = CabinetParse.profile(get("$base/api/v1/customer/account"))

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        dateOfBirth: String?,
        gender: String?,
        countryCode: String?,
    ) {
        send(
            "PUT",
            "$base/api/v1/customer/account/profile",
            buildJsonObject {
                // Names are trimmed and always sent.
                put("firstName", firstName.trim()); put("lastName", lastName.trim())
                // Blank or null optional fields are left out of the body rather than sent empty.
                dateOfBirth?.takeIf { it.isNotBlank() }?.let { put("dateOfBirth", it) }
                gender?.takeIf { it.isNotBlank() }?.let { put("gender", it) }
                // For example, " az" becomes "AZ"; Locale.ROOT keeps the uppercasing independent
                // of device locale rules such as Turkish dotted i.
                countryCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() }?.let { put("countryCode", it) }
            },
        )
    }

    suspend fun changePassword(current: String, new: String) {
        // Unlike most other text fields, passwords are sent untrimmed, exactly as typed.
        post("$base/api/v1/account/password", buildJsonObject {
            put("currentPassword", current)
            put("newPassword", new)
        }, csrf = true)
    }

    /** Asks the server to send the account's data to its e-mail address. */
    suspend fun exportAccount() {
        post("$base/api/v1/customer/account/export", JsonObject(emptyMap()), csrf = true)
    }

    suspend fun requestPasswordReset(email: String) {
        // No CSRF header, since a user resetting a password is normally signed out.
        post("$base/api/auth/password-reset/request",
            buildJsonObject { put("email", email.trim()) }, csrf = false)
    }

    // ── Cabinet: device sessions ─────────────────────────────────────────────
    suspend fun devices(): List<DeviceSession> {
        val root = getElement("$base/api/v1/account/sessions")
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::device) }
    }

    suspend fun signOutDevice(id: String) {
        send("DELETE", "$base/api/v1/account/sessions/$id", null)
    }

    suspend fun signOutOthers(): Int {
        val root = post(
            "$base/api/v1/account/sessions/revoke-others",
            JsonObject(emptyMap()),
            csrf = true,
        )
        // Reads "revoked" as a count, defaulting to 0 when it is missing.
        return Parse.int(root["revoked"]) ?: 0
    }

    /** Updates only the name; the other profile fields are resent from the current account. */
    suspend fun updateName(firstName: String, lastName: String) {
        // Costs two requests: the current account is read first, from the same endpoint profile()
        // uses.
        val current = get("$base/api/v1/customer/account")
        send("PUT", "$base/api/v1/customer/account/profile", buildJsonObject {
            put("firstName", firstName.trim())
            put("lastName", lastName.trim())
            // Stored values are resent as they are, without trimming or uppercasing; fields that
            // are missing or not strings are left out.
            Parse.str(current["dateOfBirth"])?.let { put("dateOfBirth", it) }
            Parse.str(current["gender"])?.let { put("gender", it) }
            Parse.str(current["countryCode"])?.let { put("countryCode", it) }
        })
    }

    // ── Cabinet: account deletion ────────────────────────────────────────────
    suspend fun accountDeletionCode(): Pair<String, String> {
        val root = post("$base/api/v1/customer/account/delete/code",
            JsonObject(emptyMap()), csrf = true)
        // The challenge is required; a missing email gives "", so the pair is always (challenge,
        // email or "").
        val challenge = Parse.str(root["challenge"]) ?: throw ApiException("Kod göndərilmədi.")
        return challenge to (Parse.str(root["email"]) ?: "")
    }

    suspend fun deleteAccount(challenge: String, code: String) {
        post("$base/api/v1/customer/account/delete", buildJsonObject {
            put("challenge", challenge)
            put("code", code.trim())
        }, csrf = true)
        // The session is cleared only after the delete call returns; if it throws, the session
        // stays intact.
        session.clear()
    }

    // ── Cabinet: visit tracking ──────────────────────────────────────────────
    /** Fire-and-forget visit ping. Never throws. */
    suspend fun visit(view: Boolean, deviceId: String) {
        // Runs on the IO dispatcher, and runCatching discards every failure, so the caller never
        // sees an error.
        withContext(Dispatchers.IO) {
            runCatching {
                val body = buildJsonObject {
                    // The body holds fixed values plus v (1 for a view, otherwise 0) and the
                    // device id under "c".
                    put("p", "/app/talamap"); put("r", "")
                    put("v", if (view) 1 else 0); put("a", 1); put("c", deviceId)
                }
                // Sent through client directly instead of execute, so no CSRF header is added and
                // the reply is not parsed; the User-Agent repeats execute's format.
                val req = Request.Builder().url("$base/api/visit")
                    .post(body.toString().toRequestBody(JSON_MEDIA))
                    .header("User-Agent",
                        "TalaMap/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; Mobile)")
                    .build()
                // close releases the connection, because the response body is never read.
                client.newCall(req).execute().close()
            }
        }
    }

    /** Latest published build, read from the `/download/talamap.json` manifest
     *  (`{"versionCode": N}`). Returns null if the manifest is unreachable or missing
     *  `versionCode`. */
    suspend fun latestAppVersion(): Int? = withContext(Dispatchers.IO) {
        // Any exception, including a parse failure, ends as null through getOrNull.
        runCatching {
            val req = Request.Builder()
                .url("$base/download/talamap.json?t=${System.currentTimeMillis() / 3_600_000}")
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                // A missing body becomes an empty string, and an unparsable body makes parsing
                // throw, which runCatching turns into null.
                val text = resp.body?.string() ?: ""
                // A root that is not an object, or a versionCode Parse.int can't read, also gives
                // null.
                Parse.int((json.parseToJsonElement(text) as? JsonObject)?.get("versionCode"))
            }
        }.getOrNull()
    }

    // ── Cabinet: avatar ──────────────────────────────────────────────────────
    /** Fetches the signed-in user's avatar bytes, or null when it can't be loaded. */
    suspend fun avatar(): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url("$base/api/v1/customer/account/avatar").get().build()
            // Sent without a CSRF header. A non-2xx reply or a missing body gives null instead of
            // an exception.
            client.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }

    suspend fun uploadAvatar(bytes: ByteArray, mime: String) {
        // Same token lookup as send and post: the cached token, or else a currentAccount refresh.
        // When signed out, no header is added.
        val csrf = session.csrf ?: currentAccount()?.let { session.csrf }
        // Only PNG and WebP are recognised; every other type, including "image/jpeg", gets the
        // "jpg" file name.
        val ext = when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        // One multipart part named "file". toMediaType throws IllegalArgumentException for a
        // malformed mime string.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "avatar.$ext", bytes.toRequestBody(mime.toMediaType()))
            .build()
        // Built by hand because send only takes JSON bodies; execute still adds the User-Agent and
        // runs it.
        val builder = Request.Builder().url("$base/api/v1/customer/account/avatar").post(body)
        csrf?.let { builder.header("X-CSRF-Token", it) }
        execute(builder)
    }

    suspend fun deleteAvatar() {
        send("DELETE", "$base/api/v1/customer/account/avatar", null)
    }

    // ── Cabinet: reviews ─────────────────────────────────────────────────────
    suspend fun myReviews(): List<MyStayReview> {
        val root = get("$base/api/v1/customer/reviews/overview")
        // Entries come from the "bookings" array of the overview reply, one per stay.
        return Parse.array(root["bookings"]).mapNotNull { (it as? JsonObject)?.let(CabinetParse::stayReview) }
    }

    suspend fun sendReview(bookingId: String, rating: Int, title: String, comment: String) {
        post("$base/api/v1/customer/reviews", buildJsonObject {
            put("bookingId", bookingId)
            put("rating", rating)
            // New reviews always send an empty scores object; only editReview lets the caller
            // supply scores.
            put("scores", JsonObject(emptyMap()))
            put("title", title.trim())
            put("comment", comment.trim())
        }, csrf = true)
    }

    suspend fun editReview(reviewId: String, rating: Int, title: String, comment: String, scores: JsonObject?) {
        send("PUT", "$base/api/v1/customer/reviews/$reviewId", buildJsonObject {
            put("rating", rating)
            // Null scores are sent as an empty object, not omitted.
            put("scores", scores ?: JsonObject(emptyMap()))
            put("title", title.trim())
            put("comment", comment.trim())
        })
    }

    suspend fun deleteReview(reviewId: String) {
        // Bodiless DELETE with the same CSRF lookup as the other send calls.
        send("DELETE", "$base/api/v1/customer/reviews/$reviewId", null)
    }

    // ── Cabinet: complaints & tour requests ──────────────────────────────────
    suspend fun complaints(): List<Complaint> {
        val root = getElement("$base/api/v1/customer/complaints")
        // Uses getElement for the same reason as conversations: the reply may be a bare array.
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::complaint) }
    }

    suspend fun tourRequestsPlanned(): Boolean =
        Parse.str(get("$base/api/v1/customer/tour-requests")["status"]) == "planned"

    // ── Cabinet: settings ────────────────────────────────────────────────────
    suspend fun settings(): CustomerSettings =
        CabinetParse.settings(get("$base/api/v1/customer/settings"))

    suspend fun saveSettings(s: CustomerSettings): CustomerSettings {
        // Returns the server's reply, parsed, not the values that were sent.
        val root = send("PUT", "$base/api/v1/customer/settings", buildJsonObject {
            put("language", s.language)
            put("currency", s.currency)
            put("emailNotifications", s.email)
            put("smsNotifications", s.sms)
            put("reviewReminders", s.reviewReminders)
            put("marketingConsent", s.marketing)
        }) as? JsonObject
        return CabinetParse.settings(root ?: JsonObject(emptyMap()))
    }

    // ── Cabinet: support tickets ─────────────────────────────────────────────
    suspend fun supportTickets(): List<SupportTicket> {
        val root = getElement("$base/api/v1/customer/support")
        return arrayItems(root).mapNotNull { (it as? JsonObject)?.let(CabinetParse::ticket) }
    }

    suspend fun openTicket(subject: String, category: String, message: String, bookingCode: String?): String {
        val root = post("$base/api/v1/customer/support", buildJsonObject {
            put("subject", subject.trim())
            put("category", category)
            put("message", message.trim())
            // The booking code is trimmed and left out when nothing remains.
            bookingCode?.trim()?.takeIf { it.isNotEmpty() }?.let { put("bookingCode", it) }
        }, csrf = true)
        // The new ticket's id is required, or ApiException is thrown.
        return Parse.str(root["id"]) ?: throw ApiException("Müraciət yaradılmadı.")
    }

    suspend fun ticket(id: String): Pair<SupportTicket?, List<SupportMessage>> {
        val root = get("$base/api/v1/customer/support/$id")
        // A missing or non-object ticket gives null, while its messages are still parsed
        // separately.
        val t = (root["ticket"] as? JsonObject)?.let(CabinetParse::ticket)
        val msgs = Parse.array(root["messages"]).mapNotNull { (it as? JsonObject)?.let(CabinetParse::supportMessage) }
        return t to msgs
    }

    suspend fun replyTicket(id: String, message: String) {
        // The reply text is trimmed before it is sent.
        post("$base/api/v1/customer/support/$id/reply",
            buildJsonObject { put("message", message.trim()) }, csrf = true)
    }

    // ── transport ────────────────────────────────────────────────────────────
    /** The element itself when it is an array, otherwise an empty list. */
    private fun arrayItems(element: JsonElement): List<JsonElement> = (element as? JsonArray) ?: emptyList()

    private suspend fun send(method: String, url: String, body: JsonObject?): JsonElement {
        // A null body gives a bodiless request, which suits DELETE; OkHttp throws here for PUT or
        // POST without a body.
        val req = Request.Builder().url(url).method(method, body?.toString()?.toRequestBody(JSON_MEDIA))
        // Unlike post, send always looks for a token; currentAccount refreshes session.csrf when
        // none is cached.
        val csrf = session.csrf ?: currentAccount()?.let { session.csrf }
        csrf?.let { req.header("X-CSRF-Token", it) }
        // The raw element is returned, so callers like saveSettings must check its shape
        // themselves.
        return execute(req)
    }

    private suspend fun get(url: String): JsonObject =
        getElement(url) as? JsonObject ?: throw ApiException("Serverdən gözlənilməz cavab gəldi.")

    private suspend fun getElement(url: String): JsonElement =
        execute(Request.Builder().url(url).get())

    private suspend fun post(
        url: String, body: JsonObject, csrf: Boolean, idempotencyKey: String? = null,
    ): JsonObject {
        val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON_MEDIA))
        // The flag lets the pre-sign-in auth calls skip the token lookup and the currentAccount
        // request it can trigger.
        if (csrf) {
            val token = session.csrf ?: currentAccount()?.let { session.csrf }
            token?.let { req.header("X-CSRF-Token", it) }
        }
        // Only createBooking passes a key.
        idempotencyKey?.let { req.header("Idempotency-Key", it) }
        // A reply that is not an object becomes an empty object, so callers reading fields get
        // nulls instead of a cast failure.
        return execute(req) as? JsonObject ?: JsonObject(emptyMap())
    }

    private suspend fun execute(req: Request.Builder): JsonElement = withContext(Dispatchers.IO) {
        // Every call through execute identifies itself with the app version name and the Android
        // release.
        req.header("User-Agent", "TalaMap/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; Mobile)")
        // Runs inside withContext, so the blocking call happens on the IO dispatcher; runRequest
        // produces the JSON element returned here.
        runRequest(req)
    }

    companion object {
        /**
         * Shared content type for every JSON body sent here.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * A random UUID string, so each call gives a new key; a retried submission has to reuse
         * the key it was first sent with.
         */
        fun newIdempotencyKey(): String = UUID.randomUUID().toString()
    }
}

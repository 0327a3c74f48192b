/*
 * Turns JSON objects from the customer cabinet payloads into the app's model types, and supplies
 * lookup tables and label functions that show codes as text. Each mapper reads keys through the
 * shared Parse helpers and fills in defaults such as empty strings, zero counts or false flags.
 * Every mapper with a nullable result returns null when its identifying key is absent. Timestamps
 * and days go through two private helpers that turn text they cannot parse into null. The label
 * functions at the end work only on already-built models or raw codes, and the object's only state
 * is its two constant maps.
 */
package com.lordania.map.data

import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// =====================================================================
// Cabinet mappers: JSON payloads → the models the screens render.
// Missing or malformed keys fall back to defaults instead of throwing.
// =====================================================================

object CabinetParse {

    /** Cancellation reasons: wire key → label. */
    val cancelReasons: LinkedHashMap<String, String> = linkedMapOf(
        "plans_changed" to "Planlarım dəyişdi",
        "found_alternative" to "Başqa yer tapdım",
        "property_request" to "Obyekt xahiş etdi",
        "other" to "Digər",
    )

    /**
     * Support ticket categories, wire key to label; being a LinkedHashMap, it iterates in the
     * order written here.
     */
    val supportCategories: LinkedHashMap<String, String> = linkedMapOf(
        "booking" to "Rezervasiya",
        "payment" to "Ödəniş",
        "reviews" to "Rəylər",
        "account" to "Hesab",
        "property" to "Obyekt",
        "other" to "Digər",
    )

    /**
     * OffsetDateTime.parse needs a zone offset in the text, so a timestamp without one, like any
     * other parse failure, is caught and becomes null instead of throwing.
     */
    private fun time(e: JsonElement?): OffsetDateTime? =
        Parse.str(e)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    /**
     * Keeps only the first ten characters before parsing, so a full timestamp yields just its
     * calendar day; shorter text is passed whole, and anything LocalDate.parse rejects becomes
     * null.
     */
    private fun day(e: JsonElement?): LocalDate? =
        Parse.str(e)?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    /**
     * Safe cast: an array, a primitive or JSON null at that key gives null, which the callers
     * carry through their ?. chains.
     */
    private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject

    /** One booking row → [Reservation]; null when the row has no id. */
    fun reservation(o: JsonObject, api: LordaniaApi): Reservation? {
        // The nested objects are read once up front; any that are missing or not objects leave the
        // fields read from them null or defaulted.
        val property = obj(o["property"])
        val room = obj(o["room"])
        val stay = obj(o["stayTimes"])
        val cancel = obj(o["cancellation"])
        val payment = obj(o["payment"])
        val loc = obj(o["location"])
        // Both coordinates must parse, otherwise location is left null when the model is built.
        val lat = Parse.num(loc?.get("lat"))
        val lng = Parse.num(loc?.get("lng"))

        // The id check sits inside the argument list: its return null leaves the function before a
        // Reservation is built. The other fields fall back instead: category to past, adults to 1,
        // counts to 0, and flags to false, because == true treats a missing boolean as false.
        // arrivalTime wins; otherwise arrivalWindow is used with its hyphens replaced by en
        // dashes.
        return Reservation(
            id = Parse.str(o["id"]) ?: return null,
            code = Parse.str(o["code"]),
            status = Parse.str(o["status"]) ?: "",
            displayStatus = Parse.str(o["displayStatus"]),
            category = Parse.str(o["category"]) ?: "past",

            propertyId = Parse.str(o["propertyId"]) ?: Parse.str(property?.get("id")),
            propertyName = Parse.str(o["propertyName"]) ?: "",
            propertyType = Parse.str(property?.get("type")),
            cover = api.media(Parse.str(property?.get("cover"))),
            address = Parse.str(property?.get("address")),
            city = Parse.str(property?.get("city")),
            rating = Parse.num(property?.get("rating")),
            reviewCount = Parse.int(property?.get("reviewCount")) ?: 0,

            roomName = Parse.str(room?.get("name")) ?: Parse.str(o["roomName"]),
            roomCover = api.media(Parse.str(room?.get("cover"))),
            beds = Parse.str(room?.get("beds")),
            roomAmenities = Parse.strings(room?.get("amenities")),
            breakfastIncluded = Parse.bool(room?.get("breakfastIncluded")) == true,

            checkIn = day(o["checkIn"]),
            checkOut = day(o["checkOut"]),
            checkInTime = Parse.str(stay?.get("checkIn")),
            checkOutTime = Parse.str(stay?.get("checkOut")),
            nights = Parse.int(o["nights"]) ?: 0,
            adults = Parse.int(o["adults"]) ?: 1,
            children = Parse.int(o["children"]) ?: 0,

            total = Parse.num(o["totalAmount"]),
            discountPercent = Parse.num(o["discountPercent"]),
            arrival = Parse.str(o["arrivalTime"])
                ?: Parse.str(o["arrivalWindow"])?.replace("-", "–"),
            specialRequests = Parse.str(o["specialRequests"]),

            canCancel = Parse.bool(o["canCancel"]) == true,
            freeCancelUntil = time(cancel?.get("freeUntil")),
            freeCancelNow = Parse.bool(cancel?.get("freeNow")) == true,
            cancellationRule = Parse.str(obj(o["rules"])?.get("cancellation")),

            paymentMethods = Parse.strings(payment?.get("methods")),
            paymentNotice = Parse.str(payment?.get("notice")),

            gallery = Parse.strings(o["gallery"]).mapNotNull { api.media(it) },
            location = if (lat != null && lng != null) GeoPoint(lat, lng) else null,
            nightly = Parse.array(o["nightly"]).mapNotNull { el ->
                val e = el as? JsonObject ?: return@mapNotNull null
                // A nightly entry that is not an object or has no parseable day is skipped, while
                // a missing amount is kept as a null price for that day.
                val date = day(e["day"]) ?: return@mapNotNull null
                date to Parse.num(e["amount"])
            },

            unread = Parse.int(o["unread"]) ?: 0,
            noShow = Parse.bool(o["noShow"]) == true,
        )
    }

    /**
     * Never returns null: each missing counter becomes 0.
     */
    fun dashboard(o: JsonObject) = Dashboard(
        upcoming = Parse.int(o["upcomingBookings"]) ?: 0,
        unreadNotifications = Parse.int(o["unreadNotifications"]) ?: 0,
        unreadMessages = Parse.int(o["unreadMessages"]) ?: 0,
        favorites = Parse.int(o["favorites"]) ?: 0,
        pendingReviews = Parse.int(o["pendingReviews"]) ?: 0,
    )

    /**
     * Threads are keyed by bookingId, so one without it gives null. lastMessageAt stays null when
     * the timestamp lacks an offset or does not parse.
     */
    fun conversation(o: JsonObject): Conversation? { return Conversation(
        bookingId = Parse.str(o["bookingId"]) ?: return null,
        propertyName = Parse.str(o["propertyName"]) ?: "",
        lastMessageAt = time(o["lastMessageAt"]),
        unread = Parse.int(o["unread"]) ?: 0,
    )
    }

    /**
     * The text comes from the body key and becomes an empty string when absent; mine is false
     * unless the payload sends true.
     */
    fun message(o: JsonObject): ChatMessage? { return ChatMessage(
        id = Parse.str(o["id"]) ?: return null,
        mine = Parse.bool(o["mine"]) == true,
        text = Parse.str(o["body"]) ?: "",
        status = Parse.str(o["status"]) ?: "",
        createdAt = time(o["createdAt"]),
    )
    }

    /**
     * isRead is true only when the key holds true, so a missing flag reads as unread.
     */
    fun notification(o: JsonObject): AppNotification? { return AppNotification(
        id = Parse.str(o["id"]) ?: return null,
        title = Parse.str(o["title"]) ?: "",
        body = Parse.str(o["body"]),
        link = Parse.str(o["link"]),
        isRead = Parse.bool(o["isRead"]) == true,
        createdAt = time(o["createdAt"]),
    )
    }

    /**
     * The property type comes from the serviceKey key. A missing rating stays null, while a
     * missing reviewCount becomes 0.
     */
    fun favorite(o: JsonObject): Favorite? { return Favorite(
        propertyId = Parse.str(o["propertyId"]) ?: return null,
        name = Parse.str(o["name"]) ?: "",
        city = Parse.str(o["city"]),
        type = Parse.str(o["serviceKey"]),
        rating = Parse.num(o["rating"]),
        reviewCount = Parse.int(o["reviewCount"]) ?: 0,
    )
    }

    /**
     * Never null, since every field is optional. gender is lowercased, so MALE and male give the
     * same value. dateOfBirth stays raw text, unlike memberSince, which is parsed.
     */
    fun profile(o: JsonObject) = Profile(
        email = Parse.str(o["email"]),
        phone = Parse.str(o["phone"]),
        firstName = Parse.str(o["firstName"]),
        lastName = Parse.str(o["lastName"]),
        memberSince = time(o["memberSince"]),
        emailVerified = Parse.bool(o["emailVerified"]) == true,
        hasAvatar = Parse.bool(o["hasAvatar"]) == true,
        dateOfBirth = Parse.str(o["dateOfBirth"]),
        gender = Parse.str(o["gender"])?.lowercase(),
        countryCode = Parse.str(o["countryCode"]),
    )

    fun stayReview(o: JsonObject): MyStayReview? {
        val bookingId = Parse.str(o["bookingId"]) ?: return null
        // When the nested review object is absent, every review field below is null. scores is
        // kept as the raw JsonObject, not mapped further.
        val review = obj(o["review"])
        return MyStayReview(
            bookingId = bookingId,
            code = Parse.str(o["code"]),
            propertyId = Parse.str(o["propertyId"]),
            propertyName = Parse.str(o["propertyName"]) ?: "",
            city = Parse.str(o["city"]),
            roomName = Parse.str(o["roomName"]),
            checkIn = Parse.str(o["checkIn"]),
            checkOut = Parse.str(o["checkOut"]),
            canReview = Parse.bool(o["canReview"]) == true,
            rating = review?.let { Parse.int(it["rating"]) },
            title = review?.let { Parse.str(it["title"]) },
            comment = review?.let { Parse.str(it["comment"]) },
            status = review?.let { Parse.str(it["status"]) },
            reason = review?.let { Parse.str(it["reason"]) },
            ownerReply = review?.let { Parse.str(it["ownerReply"]) },
            reviewId = review?.let { Parse.str(it["id"]) },
            scores = review?.get("scores") as? JsonObject,
        )
    }

    /**
     * ip is read from the ipMasked key; current is true only when the payload sends true.
     */
    fun device(o: JsonObject): DeviceSession? { return DeviceSession(
        id = Parse.str(o["id"]) ?: return null,
        ip = Parse.str(o["ipMasked"]),
        userAgent = Parse.str(o["userAgent"]),
        createdAt = time(o["createdAt"]),
        lastSeenAt = time(o["lastSeenAt"]),
        current = Parse.bool(o["current"]) == true,
    )
    }

    /**
     * The response comes from the targetResponse key. reason and status stay raw codes, and
     * complaintReason turns a reason into a label.
     */
    fun complaint(o: JsonObject): Complaint? { return Complaint(
        id = Parse.str(o["id"]) ?: return null,
        bookingId = Parse.str(o["bookingId"]),
        reason = Parse.str(o["reason"]) ?: "",
        description = Parse.str(o["description"]) ?: "",
        status = Parse.str(o["status"]) ?: "",
        response = Parse.str(o["targetResponse"]),
        createdAt = time(o["createdAt"]),
    )
    }

    /**
     * Defaults differ by flag. Email notifications and review reminders stay on unless the payload
     * sends false, because != false counts null as on. SMS and marketing stay off unless it sends
     * true. Missing language and currency become az and AZN.
     */
    fun settings(o: JsonObject) = CustomerSettings(
        language = Parse.str(o["language"]) ?: "az",
        currency = Parse.str(o["currency"]) ?: "AZN",
        email = Parse.bool(o["emailNotifications"]) != false,
        sms = Parse.bool(o["smsNotifications"]) == true,
        reviewReminders = Parse.bool(o["reviewReminders"]) != false,
        marketing = Parse.bool(o["marketingConsent"]) == true,
    )

    /**
     * updatedAt falls back to createdAt when updatedAt is missing or unparseable, and stays null
     * when neither parses.
     */
    fun ticket(o: JsonObject): SupportTicket? { return SupportTicket(
        id = Parse.str(o["id"]) ?: return null,
        code = Parse.str(o["code"]),
        subject = Parse.str(o["subject"]) ?: "",
        status = Parse.str(o["status"]) ?: "",
        updatedAt = time(o["updatedAt"]) ?: time(o["createdAt"]),
    )
    }

    /**
     * staff is true only for kind exactly equal to staff; any other kind, including a missing one,
     * gives false.
     */
    fun supportMessage(o: JsonObject): SupportMessage? { return SupportMessage(
        id = Parse.str(o["id"]) ?: return null,
        staff = Parse.str(o["kind"]) == "staff",
        body = Parse.str(o["body"]) ?: "",
        createdAt = time(o["createdAt"]),
    )
    }

    // ── Presentation maps ─────

    /** Label for the display status, falling back to the raw booking status. */
    fun statusLabel(r: Reservation): String = when (r.displayStatus ?: r.status) {
        "pending" -> "Təsdiq gözləyir"
        "confirmed" -> "Təsdiqləndi"
        "in_progress" -> "Hazırda qalırsınız"
        "completed" -> "Tamamlandı"
        "cancelled" -> "Ləğv olundu"
        "no_show" -> "Gəlmədi"
        "completed_pending" -> "Tamamlandı"
        "not_confirmed" -> "Təsdiqlənmədi"
        else -> Parse.statusLabel(r.status)
    }

    /**
     * The first matching branch wins. A cancelled or no-show booking is therefore bad even when
     * its category is past.
     */
    fun statusColorKey(r: Reservation): String = when {
        r.noShow || r.status == "cancelled" -> "bad"
        // Example: status pending with category past gives wait, because this branch is tested
        // before the past check.
        r.status == "pending" -> "wait"
        // A past booking that is not cancelled, no-show or pending gives done, whatever its status
        // string; otherwise completed also gives done.
        r.category == "past" || r.status == "completed" -> "done"
        else -> "ok"
    }

    /**
     * Maps a ticket status to its label. An unknown status is returned unchanged, so a new code
     * shows as raw text rather than failing.
     */
    fun supportStatus(s: String): String = when (s) {
        "open" -> "Cavab gözlənilir"
        "pending" -> "Cavab verilib"
        "resolved" -> "Həll edilib"
        "closed" -> "Bağlanıb"
        else -> s
    }

    /** A complaint's reason and a review's moderation status, as words; an unknown code is shown as it is. */
    fun complaintReason(s: String): String = when (s) {
        "noise" -> "Səs-küy"
        "cleanliness" -> "Təmizlik"
        "staff" -> "Personal"
        "other" -> "Digər"
        else -> s
    }

    /**
     * Takes the status that stayReview reads from the nested review object; that value may be
     * null, so callers must handle null first, because this parameter is non-null.
     */
    fun reviewStatus(s: String): String = when (s) {
        "pending" -> "Yoxlanılır"
        "approved" -> "Dərc olunub"
        "rejected" -> "Rədd edilib"
        else -> s
    }
}

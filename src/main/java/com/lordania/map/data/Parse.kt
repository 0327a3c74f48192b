/*
 * Turns loosely shaped kotlinx.serialization JSON into the app's data classes. Each field is read
 * through small helpers that return null or an empty value instead of throwing when a field is
 * missing or has the wrong JSON kind. property can reject a whole entry by returning null, while
 * details, quote, account and booking always build an object and fill gaps with defaults. Image
 * references pass through LordaniaApi.media, and statusLabel turns booking status codes into
 * display text.
 */
package com.lordania.map.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Defensive JSON readers — tolerant of missing or loosely typed fields instead of hard decoding.
 */
object Parse {
    /**
     * JsonNull is itself a JsonPrimitive whose content is the text null, so it is caught before
     * reading content. Numbers and booleans come back as their text, for example 5 gives "5",
     * while an empty string gives null.
     */
    fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content.takeIf(String::isNotEmpty) }
    fun num(e: JsonElement?): Double? = (e as? JsonPrimitive)?.doubleOrNull
    /**
     * intOrNull rejects fractional values, so 4.7 falls back to the double path and is truncated
     * toward zero to 4. Doubles beyond the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE.
     */
    fun int(e: JsonElement?): Int? = (e as? JsonPrimitive)?.intOrNull ?: num(e)?.toInt()
    fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.booleanOrNull
    /**
     * Null or non-array input becomes an empty array, so callers can map over it without null
     * checks.
     */
    fun array(e: JsonElement?): JsonArray = e as? JsonArray ?: JsonArray(emptyList())

    /**
     * Drops elements that str rejects, such as nulls, empty strings and nested objects.
     */
    fun strings(e: JsonElement?): List<String> = array(e).mapNotNull { str(it) }

    /**
     * Returns null when the element is not an object, its type has no Category, or it has no id.
     * The `?: return null` inside the constructor arguments leaves the whole function.
     */
    fun property(e: JsonElement, api: LordaniaApi): Property? {
        val o = e as? JsonObject ?: return null
        val category = Category.of(str(o["type"])) ?: return null   // skip un-mappable types
        // Breakfast counts as included if either the nested meals flag or the top-level flag is
        // literally true.
        val meals = o["meals"]?.takeIf { it is JsonObject }?.jsonObject
        // Beds of the cheapest room are taken as a plain string.
        val cheapest = o["cheapestRoom"]?.takeIf { it is JsonObject }?.jsonObject
        val bedsSummary = str(cheapest?.get("beds"))
        // Numeric extras stay null when absent, while reviewCount defaults to 0 and petsAllowed
        // and isNew are false unless true. Stars outside 1..5 become null, so 4.6 gives 4 but 7
        // gives null. A discount of zero or below becomes null.
        return Property(
            id = str(o["id"]) ?: return null,
            name = str(o["name"]).orEmpty(),
            category = category,
            city = str(o["city"]),
            district = str(o["district"]),
            address = str(o["address"]),
            cover = api.media(str(o["cover"])),
            distanceKm = num(o["distanceKm"]),
            rating = num(o["rating"]),
            reviewCount = int(o["reviewCount"]) ?: 0,
            minPrice = num(o["minPrice"]),
            available = bool(o["available"]),
            facilities = strings(o["facilities"]),
            breakfastIncluded = (bool(meals?.get("breakfast_included")) == true) || (bool(o["breakfastIncluded"]) == true),
            discountPercent = num(o["viewerDiscount"]).takeIf { it != null && it > 0 },
            roomAmenities = strings(o["roomAmenities"]),
            roomIncluded = strings(o["roomIncluded"]),
            bedTypes = strings(o["bedTypes"]),
            views = array(o["views"]).mapNotNull {
                val v = it as? JsonObject ?: return@mapNotNull null
                val key = str(v["key"]) ?: return@mapNotNull null
                // Views without a key are dropped, and a missing label falls back to the key
                // itself.
                key to (str(v["label"]) ?: key)
            },
            petsAllowed = bool(o["petsAllowed"]) == true,
            isNew = bool(o["isNew"]) == true,
            stars = int(o["stars"])?.takeIf { it in 1..5 },
            cheapestBeds = bedsSummary,
            cheapestRoomName = str(cheapest?.get("name")),
            cheapestSize = num(cheapest?.get("sizeSqm")),
            cityCenterKm = num((o["distances"] as? JsonObject)?.get("cityCenterKm")),
            rooms = array(o["rooms"]).mapNotNull { r ->
                val ro = r as? JsonObject ?: return@mapNotNull null
                // A room without an id is skipped. Otherwise capacity defaults to 1, price to 0.0
                // and availability to false, while left stays null.
                RoomOffer(
                    id = str(ro["id"]) ?: return@mapNotNull null,
                    name = str(ro["name"]).orEmpty(),
                    capacity = int(ro["capacity"]) ?: 1,
                    pricePerNight = num(ro["pricePerNight"]) ?: 0.0,
                    available = bool(ro["available"]) ?: false,
                    left = int(ro["left"]),
                )
            },
        )
    }

    /**
     * Never returns null. Alternate keys are tried in order: property_type then type,
     * verified_address then address, description then presentation_text.
     */
    fun details(o: JsonObject, api: LordaniaApi): PropertyDetails {
        // Photos arrive as objects with `url` or `src`, or as bare strings; each is passed
        // through api.media.
        val photos = array(o["photos"]).mapNotNull {
            // url is preferred over src, and a photo is dropped whenever api.media yields null for
            // it.
            if (it is JsonObject) api.media(str(it["url"]) ?: str(it["src"])) else api.media(str(it))
        }
        val details = o["details"]?.takeIf { it is JsonObject }?.jsonObject
        // Check-in and check-out come only from details.page, so if either level is not an object
        // both stay null.
        val page = details?.get("page")?.takeIf { it is JsonObject }?.jsonObject
        return PropertyDetails(
            id = str(o["id"]).orEmpty(),
            name = str(o["name"]).orEmpty(),
            category = Category.of(str(o["property_type"]) ?: str(o["type"])),
            latitude = num(o["latitude"]),
            longitude = num(o["longitude"]),
            address = str(o["verified_address"]) ?: str(o["address"]),
            description = str(o["description"]) ?: str(o["presentation_text"]),
            photos = photos,
            facilities = strings(o["facilities"]),
            checkInFrom = str(page?.get("checkIn")),
            checkOutUntil = str(page?.get("checkOut")),
        )
    }

    /**
     * Missing fields become an unavailable quote with 0 nights, a 0.0 total and discount, and AZN
     * as the currency, while oldAmount stays null.
     */
    fun quote(o: JsonObject) = Quote(
        available = bool(o["available"]) ?: false,
        unavailableReason = str(o["unavailableReason"]),
        nights = int(o["nights"]) ?: 0,
        total = num(o["total"]) ?: 0.0,
        oldAmount = num(o["oldAmount"]),
        discountPercent = num(o["discountPercent"]) ?: 0.0,
        currency = str(o["currency"]) ?: "AZN",
    )

    /**
     * Accepts a null object and then yields an Account with an empty id and null name and email.
     */
    fun account(o: JsonObject?) = Account(
        id = str(o?.get("id")).orEmpty(),
        email = str(o?.get("email")),
        firstName = str(o?.get("firstName")),
        lastName = str(o?.get("lastName")),
    )

    fun booking(o: JsonObject): BookingSummary {
        // The total is taken from top-level totalAmount first, then pricing.total, then
        // pricing.totalAmount. Currency likewise falls back from the top level to pricing and then
        // to AZN.
        val pricing = o["pricing"]?.takeIf { it is JsonObject }?.jsonObject
        return BookingSummary(
            id = str(o["id"]).orEmpty(),
            code = str(o["code"]),
            propertyName = str(o["propertyName"]),
            city = str(o["city"]),
            roomName = str(o["roomName"]),
            checkIn = str(o["checkIn"]),
            checkOut = str(o["checkOut"]),
            nights = int(o["nights"]),
            total = num(o["totalAmount"]) ?: num(pricing?.get("total")) ?: num(pricing?.get("totalAmount")),
            currency = str(o["currency"]) ?: str(pricing?.get("currency")) ?: "AZN",
            status = str(o["status"]).orEmpty(),
            canCancel = bool(o["canCancel"]) ?: false,
        )
    }

    /**
     * Only the five known codes are relabelled, and any other status is returned unchanged.
     */
    fun statusLabel(status: String) = when (status) {
        "pending" -> "Təsdiq gözləyir"; "confirmed" -> "Təsdiqləndi"
        "completed" -> "Tamamlandı"; "cancelled" -> "Ləğv olundu"; "no_show" -> "Gəlmədi"
        else -> status
    }
}

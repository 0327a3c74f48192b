/*
 * Checks, under Robolectric, the rules the app's classes keep: AppViewModel.matches against
 * SearchFilter, I18n translation and language choice, polyline decoding, the tolerant JSON
 * parsers, SessionStore cookie handling, and LordaniaApi error mapping and idempotent booking.
 * Stubs.start runs before every test, and the tests that call LordaniaApi get their responses
 * through it. Each test builds its own AppViewModel, SessionStore or LordaniaApi from the
 * application context. I18n and SessionStore still keep state beyond one instance, so the
 * translation test restores the language it found, and a fresh SessionStore sees what an earlier
 * one saved.
 */
package com.lordania.map

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.data.ApiException
import com.lordania.map.data.BookingRequest
import com.lordania.map.data.CabinetParse
import com.lordania.map.data.Category
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.I18n
import com.lordania.map.data.LordaniaApi
import com.lordania.map.data.Parse
import com.lordania.map.data.Property
import com.lordania.map.data.RoomOffer
import com.lordania.map.data.RoutesClient
import com.lordania.map.data.SearchFilter
import com.lordania.map.data.SessionStore
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.guestsText
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Stubs

/** The rules, branches and error paths the jobs rest on, using the app's classes directly. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * A getter, so each use asks ApplicationProvider again instead of holding a context captured
     * when the class was built.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Throws if the text is not a JSON object, so every fixture passed here must be one.
     */
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject

    @Before fun start() = Stubs.start()

    @Test fun clientFilterAppliesPriceRatingAvailabilityAndFeatures() {
        val vm = AppViewModel(ctx)
        // Base stay that each case below changes one field at a time with copy, so that only the
        // changed field decides the result.
        val p = Property("p", "P", Category.Hotel, null, null, null, null, null, 4.0, 0, 100.0, true, emptyList(), false, emptyList())
        fun ok(p: Property, f: SearchFilter) = vm.matches(p, f)
        // The promo price (100 - 20 % = 80) is the one the bounds see; no price fails either bound.
        assertTrue(ok(p.copy(discountPercent = 20.0), SearchFilter(maxPrice = 90)))
        // Without the discount the same stay costs 100, above the bound of 90.
        assertFalse(ok(p, SearchFilter(maxPrice = 90)))
        // The discounted 80 is below 85, so the promo price also governs the lower bound.
        assertFalse(ok(p.copy(discountPercent = 20.0), SearchFilter(minPrice = 85)))
        assertFalse(ok(p.copy(minPrice = null), SearchFilter(minPrice = 1)))
        assertFalse(ok(p.copy(minPrice = null), SearchFilter(maxPrice = 1000)))
        // A missing rating fails any minimum; the next case shows that a rating equal to the
        // minimum passes.
        assertFalse(ok(p.copy(rating = null), SearchFilter(minRating = 3.0)))
        assertTrue(ok(p.copy(rating = 4.5), SearchFilter(minRating = 4.5)))
        // Only available: an unknown unit count passes, none left or unknown availability fails.
        val only = SearchFilter(onlyAvailable = true)
        // The base stay has an empty room list, which counts as an unknown unit count.
        assertTrue(ok(p, only))
        // A single room with none left makes the whole stay fail.
        assertFalse(ok(p.copy(rooms = listOf(RoomOffer("r", "R", 2, 50.0, true, 0))), only))
        assertFalse(ok(p.copy(available = null), only))
        // The breakfast facility is met by the breakfast flag, not the other way round.
        assertTrue(ok(p.copy(breakfastIncluded = true), SearchFilter(facilities = setOf("breakfast"))))
        assertFalse(ok(p.copy(facilities = listOf("breakfast")), SearchFilter(breakfastIncluded = true)))
        // The base stay has none of these, so asking for any one of them excludes it.
        assertFalse(ok(p, SearchFilter(facilities = setOf("wifi"))))
        assertFalse(ok(p, SearchFilter(discountOnly = true)))
        assertFalse(ok(p, SearchFilter(petsAllowed = true)))
        assertFalse(ok(p, SearchFilter(newOnly = true)))
        // Room features are included + amenities; views match by key, not label.
        val rich = p.copy(bedTypes = listOf("double"), roomIncluded = listOf("towels"), roomAmenities = listOf("tv"), views = listOf("sea" to "Dəniz"))
        // Every requested bed type, room feature and view key is present, so the stay passes.
        assertTrue(ok(rich, SearchFilter(bedTypes = setOf("double"), roomFeatures = setOf("towels", "tv"), views = setOf("sea"))))
        assertFalse(ok(rich, SearchFilter(views = setOf("Dəniz"))))
        assertFalse(ok(rich, SearchFilter(bedTypes = setOf("single"))))
        val day = LocalDate.of(2030, 1, 10)
        // nights counts the days between check-in and check-out: 10 to 13 January gives 3.
        assertEquals(3, SearchFilter(checkIn = day, checkOut = day.plusDays(3)).nights)
        // With no check-out, nights is 0 rather than an error.
        assertEquals(0, SearchFilter(checkIn = day).nights)
    }

    @Test fun translationFillsPlaceholdersKeepsCaseAndMapsOldLanguageCodes() {
        // The default Locale and I18n.language are process-wide, so both are saved here and put
        // back in finally for the tests that follow.
        val saved = Locale.getDefault()
        val lang = I18n.language
        try {
            I18n.set(ctx, "az")
            // In Azerbaijani the source text is kept and only {x} is filled in.
            assertEquals("5 km", I18n.t("{x} km", 5))
            I18n.set(ctx, "en")
            // The count also picks the English plural: 3 gives guests.
            assertEquals("3 guests", I18n.t("{x} qonaq", 3))
            // A source string whose number is already filled in translates to the same result.
            assertEquals("3 guests", I18n.t("3 qonaq"))
            // guestsText output goes through t: one guest gives the singular, and one child with
            // the default adults gives 2 adults · 1 child.
            assertEquals(listOf("1 guest", "2 adults · 1 child"), listOf(SearchFilter(guests = 1), SearchFilter(children = 1)).map { I18n.t(guestsText(it)) })
            assertEquals("Check-in 14:00 · Check-out 12:00", I18n.t("Giriş 14:00 · Çıxış 12:00"))
            // The case of the source is kept: lower-case dil gives lower-case language.
            assertEquals("language", I18n.t("dil"))
            // Surrounding spaces survive translation.
            assertEquals(" Settings ", I18n.t(" Ayarlar "))
            // Text with no translation comes back unchanged.
            assertEquals("Naməlum söz", I18n.t("Naməlum söz"))
            // With no stored choice the system language is used; Android reports he/id as iw/in.
            ctx.getSharedPreferences("lordania_language", 0).edit().clear().commit()
            Locale.setDefault(Locale("iw"))
            I18n.init(ctx)
            // init maps the reported iw to he, and he is treated as right-to-left.
            assertEquals("he", I18n.language)
            assertTrue(I18n.isRtl)
            Locale.setDefault(Locale("in"))
            I18n.init(ctx)
            assertEquals("id", I18n.language)
        } finally {
            Locale.setDefault(saved)
            I18n.set(ctx, lang)
        }
    }

    /**
     * The encoded sample must decode to exactly these three points; an empty string gives an empty
     * list rather than an error.
     */
    @Test fun polylineDecodesToPoints() {
        assertEquals(listOf(GeoPoint(38.5, -120.2), GeoPoint(40.7, -120.95), GeoPoint(43.252, -126.453)),
            RoutesClient.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@"))
        assertTrue(RoutesClient.decodePolyline("").isEmpty())
    }

    @Test fun parsersDropRowsWithoutIdAndDefaultMissingFields() {
        // LordaniaApi supplies the base that relative media paths are resolved against.
        val api = LordaniaApi(SessionStore(ctx))
        // A row without an id is dropped.
        assertNull(Parse.property(obj("""{"type":"hotel"}"""), api))
        // A type outside Category is dropped too, even when an id is present.
        assertNull(Parse.property(obj("""{"id":"a","type":"castle"}"""), api))
        val p = Parse.property(obj("""{"id":"a","type":"villa","cover":"/m/1.png","views":[{"key":"sea"},{"label":"x"}],
            "rooms":[{"id":"r"},{"name":"no id"}],"viewerDiscount":0}"""), api)!!
        // A missing name defaults to the empty string.
        assertEquals("", p.name)
        // A relative cover path is prefixed with api.base.
        assertEquals("${api.base}/m/1.png", p.cover)
        // A view without a key is dropped, and a view with no label takes its key as the label.
        assertEquals(listOf("sea" to "sea"), p.views)
        // A room without an id is dropped; the kept room is filled with defaults: empty name, 1,
        // 0.0, false and null.
        assertEquals(listOf(RoomOffer("r", "", 1, 0.0, false, null)), p.rooms)
        // With viewerDiscount 0, discountPercent stays null.
        assertNull(p.discountPercent)
        // The numeric string 4.7 reads as 4.
        assertEquals(4, Parse.int(JsonPrimitive("4.7")))
        assertNull(Parse.str(JsonNull))
        // An empty quote reads as not available.
        assertFalse(Parse.quote(obj("{}")).available)
        // A reservation without an id is dropped.
        assertNull(CabinetParse.reservation(obj("""{"propertyName":"x"}"""), api))
        val r = CabinetParse.reservation(obj("""{"id":"b","location":{"lat":40.1},"cancellation":{"freeUntil":"soon"},
            "nightly":[{"day":"2030-01-02T00:00:00Z"},{"amount":5}]}"""), api)!!
        // A location holding only lat yields no location.
        assertNull(r.location)
        // A freeUntil that is not a date gives null.
        assertNull(r.freeCancelUntil)
        // The nightly entry without a day is dropped; the kept one takes the date part of its
        // timestamp, and its missing amount stays null.
        assertEquals(listOf(LocalDate.of(2030, 1, 2) to null), r.nightly)
        // adults defaults to 1.
        assertEquals(1, r.adults)
        val s = CabinetParse.settings(obj("{}"))
        // Empty settings default to email and review reminders on, SMS and marketing off.
        assertTrue(s.email && s.reviewReminders && !s.sms && !s.marketing)
        // A non-numeric count reads as 0.
        assertEquals(0, CabinetParse.dashboard(obj("""{"upcomingBookings":"x"}""")).upcoming)
        // A device row holding only ipMasked is dropped.
        assertNull(CabinetParse.device(obj("""{"ipMasked":"10.0.*.*"}""")))
    }

    @Test fun expiredCookieDeletesHeldOneAndOnlyPersistentCookiesSurvive() {
        val url = BuildConfig.API_BASE.toHttpUrl()
        val store = SessionStore(ctx)
        // One cookie with Max-Age and one with neither Max-Age nor Expires.
        store.saveFromResponse(url, listOf(Cookie.parse(url, "tv_session=abc; Max-Age=3600; Path=/")!!, Cookie.parse(url, "pref=1; Path=/")!!))
        assertTrue(store.hasSession)
        // A fresh SessionStore reloads only tv_session, so a cookie without an expiry is not kept
        // beyond the instance.
        assertEquals(listOf("tv_session"), SessionStore(ctx).loadForRequest(url).map { it.name })
        // Max-Age=0 makes the cookie already expired; saving it removes the held tv_session.
        store.saveFromResponse(url, listOf(Cookie.parse(url, "tv_session=; Max-Age=0; Path=/")!!))
        assertFalse(store.hasSession)
        // This instance still serves pref from memory.
        assertEquals(listOf("pref"), store.loadForRequest(url).map { it.name })
        // The deletion also holds for a newly built store.
        assertFalse(SessionStore(ctx).hasSession)
    }

    @Test fun errorBodiesBecomeApiExceptionsAndUnauthorisedMeansSignedOut() = runBlocking<Unit> {
        val api = LordaniaApi(SessionStore(ctx))
        // sendEmailCode suspends, so each call inside assertThrows runs in its own runBlocking.
        val bad = assertThrows(ApiException::class.java) { runBlocking { api.sendEmailCode("not-an-address") } }
        assertEquals(400, bad.status)
        // The server's message text is carried as the exception message.
        assertEquals("E-poçt ünvanı yanlışdır.", bad.message)
        // Without a session, dashboard fails with status 401.
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { api.dashboard() } }.status)
        // currentAccount reports the signed-out state as null instead of throwing.
        assertNull(api.currentAccount())
    }

    @Test fun sameIdempotencyKeyBooksOnce() = runBlocking<Unit> {
        val api = LordaniaApi(SessionStore(ctx))
        // nanoTime makes the address unique, so each run starts with a new account.
        val email = "idem-${System.nanoTime()}@example.com"
        // Signs in: sends a code, reads it back through Stubs, then verifies it.
        api.verifyEmailCode(email, api.sendEmailCode(email), Stubs.lastCode(email)!!, true)
        val before = api.myBookings().size
        // A start 200 to 499 days ahead that changes between runs, so bookings left by earlier
        // runs are unlikely to clash.
        val from = LocalDate.now().plusDays(200 + System.nanoTime() % 300)
        val request = BookingRequest("icheri-std", from, from.plusDays(2), 2, 0, null, null, LordaniaApi.newIdempotencyKey())
        val first = api.createBooking(request)
        // Sending the same request again returns the first booking's id.
        assertEquals(first.id, api.createBooking(request).id)
        // The two identical calls added only one booking.
        assertEquals(before + 1, api.myBookings().size)
        // A new key with the same dates creates a separate booking.
        assertNotEquals(first.id, api.createBooking(request.copy(idempotencyKey = LordaniaApi.newIdempotencyKey())).id)
    }
}

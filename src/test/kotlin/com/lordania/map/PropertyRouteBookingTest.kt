/*
 * Opens the old-town hotel's page from the map list, then covers the route preview, the route
 * screen with spoken guidance, booking and sign-in. Screen text is compared with values computed
 * through the same view model's routes and api. Route expectations come from calling routes.route
 * directly with the start and end the screen uses, so no distance or duration is written into the
 * test. Speech is read from Robolectric's TextToSpeech shadow after its init listener is called
 * with SUCCESS. Device moves go through HostRule.moveTo, where each fix is stamped later than the
 * last.
 */
package com.lordania.map

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.HostRule.Companion.BAKU_LAT
import com.lordania.map.HostRule.Companion.BAKU_LNG
import com.lordania.map.data.BookingRequest
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.LordaniaApi
import com.lordania.map.data.TravelMode
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.distanceText
import com.lordania.map.ui.durationText
import com.lordania.map.ui.money
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Stubs
import java.time.LocalDate

/** Property page, favourite, route preview and route screen with voice, booking and sign-in, driven from the map. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "az-w411dp-h891dp")
class PropertyRouteBookingTest {
    /**
     * Order 0, so the replacements, the permission and the Baku fix are set before the compose
     * rule launches the activity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private val hotel = "İçərişəhər Qapı Otel"
    private val hotelId = "icheri-gate-hotel"
    /**
     * Unique per test instance, so each signed-in test works on a new account.
     */
    private val email = "prb-${System.nanoTime()}@test.az"
    /**
     * A getter, so each use reads the view model of the activity that is currently running.
     */
    private val api get() = app.vm.api
    /**
     * Lazy lists expose a scroll axis range and scroll-to-index. The first vertical one is the
     * content being scrolled (the result list or the page), and the first horizontal one is the
     * photo gallery.
     */
    private val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToIndexAction()
    private val horizontal = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasScrollToIndexAction()

    /** From the map: list mode, then the hotel's card. */
    private fun openHotel() {
        // Waits up to 20 s for the hotel among the results, scrolls the list to its card and opens
        // the page, which is recognised by its distance-and-route text.
        app.waitUntil(20_000) { app.vm.properties.any { it.name == hotel } }
        app.onNodeWithContentDescription("Siyahı").performClick()
        app.onAllNodes(vertical).onFirst().performScrollToNode(hasText(hotel))
        app.onNodeWithText(hotel).performClick()
        app.waitForText("Məsafə və marşrut")
    }

    /**
     * Scrolls the page's first vertical list until a node contains the text; substring, because
     * some of these texts sit inside longer lines.
     */
    private fun scrollTo(text: String) = app.onAllNodes(vertical).onFirst().performScrollToNode(hasText(text, substring = true))

    /** On the page: "book" on the first room without dates, tomorrow in the dates dialog, on to the booking screen. */
    private fun bookFirstRoomTomorrow() {
        // With no dates set, "book" on the first room opens the dates dialog. Choosing tomorrow
        // for one night leads to the booking screen.
        openHotel()
        scrollTo("Rezerv et")
        app.onAllNodesWithText("Rezerv et").onFirst().performClick()
        app.onNodeWithText("Sabah").performClick()
        app.onNodeWithText("1 gecə · Təsdiq et").performClick()
        app.waitForText("Rezervasiya")
    }

    /**
     * Everything the latest TextToSpeech instance has spoken; last() is the most recent utterance.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test fun propertyPageShowsDetailsAndViewerOpensAtTappedPhoto() {
        openHotel()
        // The hotel has 3 photos; the rest checks the category, address, rating, a facility,
        // check-in/out times and the description.
        app.waitForText("3 şəkil", substring = true)
        app.onNodeWithText("OTEL").assertExists()
        app.onNodeWithText("Kiçik Qala küç. 12, Bakı").assertExists()
        app.onNodeWithText("4.7").assertExists()
        scrollTo("Restoran")
        scrollTo("Giriş: 14:00-dən · Çıxış: 12:00-dək")
        scrollTo("Qala divarlarının içində")
        // Scrolls back to the top so the gallery is on screen before it is touched.
        app.onAllNodes(vertical).onFirst().performScrollToIndex(0)
        val gallery = app.onAllNodes(horizontal).onFirst()
        gallery.performScrollToIndex(1)
        gallery.performTouchInput { click() }
        // The gallery was scrolled to index 1, so the viewer shows the tapped photo as "2 / 3": a
        // 1-based position out of the total.
        app.waitForText("2 / 3")
    }

    @Test fun heartAddsAndRemovesFavouriteAndSendsGuestToSignIn() {
        openHotel()
        // As a guest the heart leads to the sign-in screen instead of saving.
        app.onNodeWithContentDescription("Seçilmişlərə əlavə et").performClick()
        app.waitForText("Kod göndər")
        app.signIn(email)
        // After signing in through the helper, the arrow returns to the page, where the heart now
        // saves.
        app.onNodeWithText("←").performClick()
        app.onNodeWithContentDescription("Seçilmişlərə əlavə et").performClick()
        // Polls the replacement until the favourite is stored. The heart's description then flips
        // to the remove text used next.
        app.waitUntil(15_000) { runBlocking { api.favorites() }.any { it.propertyId == hotelId } }
        app.onNodeWithContentDescription("Seçilmişlərdən çıxar").performClick()
        app.waitUntil(15_000) { runBlocking { api.favorites() }.none { it.propertyId == hotelId } }
    }

    @Test fun routePreviewShowsStraightCarAndWalkAndOpensRouteScreen() {
        openHotel()
        val from = GeoPoint(BAKU_LAT, BAKU_LNG)
        val to = app.vm.points.getValue(hotelId)
        // The same calls the preview makes, from the Baku fix to the hotel's point. !! fails the
        // test if no route comes back.
        val drive = runBlocking { app.vm.routes.route(from, to, TravelMode.Drive) }!!
        val walk = runBlocking { app.vm.routes.route(from, to, TravelMode.Walk) }!!
        // The walking time appears last, so waiting for it means the preview has loaded.
        app.waitForText(durationText(walk.seconds))
        // The straight-line distance comes from haversineKm, so the preview shows it next to the
        // routed values.
        app.onNodeWithText(distanceText(AppViewModel.haversineKm(from, to))!!).assertExists()
        app.onNodeWithText(durationText(drive.seconds)).assertExists()
        // The driving distance text has to occur in exactly two nodes.
        assertEquals(2, app.onAllNodesWithText(distanceText(drive.meters / 1000.0)!!).fetchSemanticsNodes().size)
        scrollTo("Marşrut")
        app.onNodeWithText("Marşrut").performClick()
        // The route screen opens in driving mode and shows its label.
        app.waitForText(TravelMode.Drive.label)
    }

    @Test fun routeScreenGuidesByVoiceReroutesAndHandsOffToNavigator() {
        openHotel()
        val to = app.vm.points.getValue(hotelId)
        val routes = app.vm.routes
        val drive = runBlocking { routes.route(GeoPoint(BAKU_LAT, BAKU_LNG), to, TravelMode.Drive) }!!
        val walk = runBlocking { routes.route(GeoPoint(BAKU_LAT, BAKU_LNG), to, TravelMode.Walk) }!!
        scrollTo("Marşrut")
        app.onNodeWithText("Marşrut").performClick()
        app.waitForText(durationText(drive.seconds))
        app.onNodeWithText(distanceText(drive.meters / 1000.0)!!).assertExists()
        // Every driving step's instruction has to be listed.
        drive.steps.forEach { app.onAllNodesWithText(it.text).onFirst().assertExists() }
        // Calls the shadow's stored init listener with SUCCESS, so the screen treats the speech
        // engine as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Walking: departure, then along the route the turn ahead, the turn now, the arrival soon and the arrival.
        app.onNodeWithText(TravelMode.Walk.label).performClick()
        app.waitForText(durationText(walk.seconds))
        // Switching to walking announces departure first.
        assertEquals("Yola çıxın", spoken().last())
        // steps[1].at is the first turn after departure and the last step's point is the
        // destination. The !! requires both to carry a point.
        val turn = walk.steps[1].at!!
        val end = walk.steps.last().at!!
        // 0.0009° of latitude is about 100 m, and 0.0012° of longitude at about 40.4° N is about
        // 0.0012 × 111 km × cos 40.4° ≈ 100 m. Both points therefore fall in the band where the
        // 200 m announcement is made.
        listOf(
            GeoPoint(turn.latitude + 0.0009, turn.longitude) to "200 metrdən sonra ${walk.steps[1].text.lowercase()}",
            turn to "İndi ${walk.steps[1].text.lowercase()}",
            GeoPoint(end.latitude, end.longitude + 0.0012) to "200 metrdən sonra təyinat yerinə çatacaqsınız",
            end to "Təyinat yerinə çatdınız",
        ).forEach { (at, said) ->
            HostRule.moveTo(at.latitude, at.longitude)
            // Lets the location update and the speech run before the last utterance is read.
            app.waitForIdle()
            assertEquals(said, spoken().last())
        }
        // More than 150 m off the route: a new route from there.
        val off = GeoPoint(end.latitude + 0.01, end.longitude)
        // Computed before moving, so the screen's re-route from the same point can be matched by
        // its duration.
        val again = runBlocking { routes.route(off, to, TravelMode.Walk) }!!
        HostRule.moveTo(off.latitude, off.longitude)
        app.waitForText(durationText(again.seconds))
        // The re-route is announced as well as drawn.
        assertEquals("Marşrut yenidən hesablanır", spoken().last())
        // Off the route while that re-route is held back, then back on the route: the spinner goes.
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        // With routing held, a move another 0.01° north starts a re-route that cannot finish, so
        // the spinner shows. Moving back onto the new route must hide the spinner even though the
        // held request has not answered.
        holdingRouting {
            HostRule.moveTo(off.latitude + 0.01, off.longitude)
            app.waitUntil(5_000) { app.onAllNodes(spinner).fetchSemanticsNodes().isNotEmpty() }
            HostRule.moveTo(off.latitude, off.longitude)
            app.waitUntil(5_000) { app.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        }
        // The external navigator gets a geo: intent with the destination.
        val pm = shadowOf(app.activity.packageManager)
        val maps = ComponentName("com.example.maps", "com.example.maps.Nav")
        pm.addActivityIfNotPresent(maps)
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        // Picks the third clickable that shares a parent with the hotel name as the hand-off
        // button. This depends on the order of the buttons in that row.
        app.onAllNodes(hasClickAction() and hasAnySibling(hasText(hotel)))[2].performClick()
        // The app sends a chooser; EXTRA_INTENT holds the geo: intent inside it.
        val chooser = shadowOf(app.activity.application).nextStartedActivity
        @Suppress("DEPRECATION") val geo = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // startsWith, because more may follow the coordinates in the URI.
        assertTrue(geo.dataString!!.startsWith("geo:${to.latitude},${to.longitude}"))
    }

    @Test fun bookingShowsQuoteCreatesBookingAndListsIt() {
        app.signIn(email)
        bookFirstRoomTomorrow()
        val checkIn = LocalDate.now().plusDays(1)
        // The quote the screen should show, for room "icheri-std", tomorrow for one night, the
        // filter's guests capped at 2, and 0 children.
        val quote = runBlocking { api.quote("icheri-std", checkIn, checkIn.plusDays(1), app.vm.filter.guests.coerceAtMost(2), 0) }
        val window = runBlocking { api.arrivalWindows() }.first()
        // The booking screen shows the quote's total in its currency and offers the first arrival
        // window.
        app.waitForText(money(quote.total, quote.currency))
        app.waitForText(window)
        app.onNodeWithText(window).performClick()
        app.onNode(hasSetTextAction()).performTextInput("Gec gələcəyik")
        app.onNodeWithText("Rezervasiyanı təsdiqlə").performScrollTo().performClick()
        app.waitForText("Oxudum, bağla")
        // The only upcoming reservation is the one just created.
        val booked = runBlocking { api.reservations() }.single { it.category == "upcoming" }
        // The stored arrival uses an en dash where the window text has a hyphen; the replace evens
        // this out before comparing.
        assertEquals(window to "Gec gələcəyik", booked.arrival?.replace('–', '-') to booked.specialRequests)
        app.onNodeWithText("Oxudum, bağla").performClick()
        app.onNodeWithText(booked.code!!).assertExists()
        app.onNodeWithText("$checkIn → ${checkIn.plusDays(1)}").assertExists()
        // toInt drops any fraction, e.g. a total of 95.5 would be shown as "95 ₼".
        app.onNodeWithText("${quote.total.toInt()} ₼").assertExists()
        app.onNodeWithText("Təsdiqlənib").assertExists()
        // The reservations list shows the booking under the upcoming tab.
        app.onNodeWithText("Rezervasiyalarım").performScrollTo().performClick()
        app.waitForText("Gələcək", substring = true)
        app.waitForText(hotel)
    }

    @Test fun sameBookingRequestTwiceBooksOnce() {
        app.signIn(email)
        val day = LocalDate.now().plusDays(3)
        // One request object, so both calls carry the same idempotency key from newIdempotencyKey.
        val request = BookingRequest("fountain-private", day, day.plusDays(2), 1, 0, null, null, LordaniaApi.newIdempotencyKey())
        val before = runBlocking { api.myBookings() }.size
        // Both calls run one after the other. The second must return the first booking's id, and
        // the count grows by one.
        val (first, second) = runBlocking { api.createBooking(request) to api.createBooking(request) }
        assertEquals(first.id, second.id)
        assertEquals(before + 1, runBlocking { api.myBookings() }.size)
    }

    @Test fun guestBookingGoesToSignInByEmailCodeAndReturns() {
        bookFirstRoomTomorrow()
        // The guest's booking screen offers sign-in. Send code leads to the code step, recognised
        // by its change-email link.
        app.onNodeWithText("Daxil ol").performScrollTo().performClick()
        app.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        app.onNodeWithText("Kod göndər").performClick()
        app.waitForText("Emaili dəyiş")
        val code = Stubs.lastCode(email)!!
        // The one toggleable on the code step is switched on before the code is entered.
        app.onNode(isToggleable()).performClick()
        // Uses a code sure to differ from the real one: 222222 if the real code is 111111, 111111
        // otherwise.
        app.onNode(hasSetTextAction()).performTextInput(if (code == "111111") "222222" else "111111")
        app.onNodeWithText("Daxil ol").performClick()
        app.waitForText("Kod yanlışdır.")
        // Clears the wrong code first; performTextInput alone would append to it.
        app.onNode(hasSetTextAction()).performTextClearance()
        app.onNode(hasSetTextAction()).performTextInput(code)
        // After sign-in returns, navigation back to booking runs on the IO thread, so the wrapper
        // accepts that thread.
        navigatingFromIoThread {
            app.onNodeWithText("Daxil ol").performClick()
            app.waitForText("Rezervasiyanı təsdiqlə")
        }
        // The account signed in through the screens is the one the view model now holds.
        assertEquals(email, app.vm.account?.email)
    }
}

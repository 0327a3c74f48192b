/*
 * Drives the map screen of MainActivity against the backend replacement and checks results mostly
 * through the shared AppViewModel (properties, allResults, filter, selectedId, loading), with the
 * semantics tree used for what is on screen. Three rules run in a fixed order: HostRule starts the
 * replacements and grants location, the watcher then moves the device to the start point the test
 * needs, and only then does the compose rule launch the activity, so the first search already sees
 * that location. The helpers wait on view-model state instead of fixed delays: ready waits for a
 * first non-empty result, and waitIds waits for an exact id list in order.
 */
package com.lordania.map

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.data.I18n
import com.lordania.map.data.Property
import com.lordania.map.ui.distanceText
import com.lordania.map.ui.money
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.annotation.Config

/** The map screen's jobs, from central Baku (4 stays within 10 km) against the backend replacement. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MapScreenTest {
    /**
     * Order 0, so the stubs, the permissions and the cleared view-model factory are in place
     * before the other two rules run.
     */
    @get:Rule(order = 0) val host = HostRule()
    /** widenRadius starts ~13 km from the Mərdəkan villa and farther from every other stay. */
    @get:Rule(order = 1) val place = object : TestWatcher() {
        // starting() runs before the order-2 rule launches the activity, so this fix replaces the
        // Baku fix HostRule just set. widenRadius gets the far point and every other test gets the
        // central one, from which near lists the expected stays.
        override fun starting(d: Description) = if (d.methodName == "widenRadius") HostRule.moveTo(40.49, 50.30) else HostRule.moveTo(40.3765, 49.8420)
    }
    /**
     * Order 2: the activity starts only after the host and the location are set up, so its first
     * search uses this test's position.
     */
    @get:Rule(order = 2) val app = createAndroidComposeRule<MainActivity>()

    /**
     * The expected ids in the order allResults gives them from the central start point.
     * assertEquals on lists also compares order, so a change in result ordering fails browse.
     */
    private val near = listOf("fountain-square-hostel", "icheri-gate-hotel", "port-baku-residence", "yasamal-city-hotel")
    /**
     * Turns an Azerbaijani source string into the UI language for pills and buttons; card texts
     * are matched as written, as the note in dates says.
     */
    private fun t(s: String) = I18n.t(s)
    /**
     * Reads properties, the filtered list on screen, not allResults.
     */
    private fun ids() = app.vm.properties.map { it.id }
    /**
     * Requires loading to be finished and at least one property; an empty result times out after
     * 20 s instead of passing.
     */
    private fun ready() = app.waitUntil(20_000) { !app.vm.loading && app.vm.properties.isNotEmpty() }
    /**
     * Accepts only the exact ids in order while nothing is loading, so a list from a search still
     * in flight cannot match. The waitForIdle lets the UI recompose before node assertions.
     */
    private fun waitIds(vararg expected: String) { app.waitUntil(15_000) { !app.vm.loading && ids() == expected.toList() }; app.waitForIdle() }
    /** A price pin: a clickable whose only text is the price. */
    private fun pin(p: Property) = app.onNode(hasClickAction() and SemanticsMatcher("pin ${p.id}") {
        // A node matches only when its Text list is exactly one entry equal to money(minPrice). A
        // node carrying any other text next to the price does not match.
        it.config.getOrNull(SemanticsProperties.Text)?.map { s -> s.text } == listOf(money(p.minPrice))
    })

    @Test fun browse() {
        // The four nearby stays each have a pin. The port's name appears nowhere until its pin is
        // tapped, which sets selectedId and shows the name.
        ready()
        assertEquals(near, app.vm.allResults.map { it.id })
        app.vm.properties.forEach { pin(it).assertExists() }
        val port = app.vm.properties.first { it.id == "port-baku-residence" }
        // No node shows the name yet, so the later assertIsDisplayed proves the tap revealed it.
        app.onAllNodesWithText(port.name).assertCountEquals(0)
        pin(port).performClick()
        // Waits for the state change first, then for idle, because the selected card is composed
        // only after selectedId changes.
        app.waitUntil { app.vm.selectedId == port.id }
        app.waitForIdle()
        app.onNodeWithText(port.name).assertIsDisplayed()
    }

    @Test fun textSearch() {
        ready()
        // The Sheki stay is not among the four within 10 km, yet it becomes the only result. The
        // search therefore reaches past the nearby set.
        app.onNode(hasSetTextAction()).performTextInput("Sheki")
        // Submits with the IME action, as a keyboard's search key would.
        app.onNode(hasSetTextAction()).performImeAction()
        waitIds("sheki-caravanserai")
        app.onNodeWithText("Şəki Karvansaray").assertIsDisplayed()
        app.onAllNodesWithText("Fəvvarələr Hostel").assertCountEquals(0)
    }

    @Test fun categories() {
        ready()
        // The category pill, translated through t, narrows the four stays to the two hotels, in
        // that order.
        app.onNodeWithText(t("Otel")).performClick()
        waitIds("icheri-gate-hotel", "yasamal-city-hotel")
        app.onNodeWithText("İçərişəhər Qapı Otel").assertIsDisplayed()
        app.onAllNodesWithText("Fəvvarələr Hostel").assertCountEquals(0)
    }

    @Test fun dates() {
        ready()
        // The cards show their text as written (material3's Text), the pills in the UI language.
        app.onAllNodesWithText("Tarix seçin — boş yerlər").onFirst().assertIsDisplayed()
        // Picks tomorrow for one night in the dates dialog, using the texts shown on its buttons.
        app.onNodeWithText(t("Tarix seçin")).performClick()
        app.onNodeWithText("Sabah").performClick()
        app.onNodeWithText("1 gecə · Təsdiq et").performClick()
        val day = LocalDate.now().plusDays(1)
        // available stays null until a dated search returns. Waiting for it means the dates took
        // effect, not just the first load.
        app.waitUntil(15_000) { !app.vm.loading && app.vm.properties.firstOrNull()?.available != null }
        assertEquals(day, app.vm.filter.checkIn)
        // Built the way the pill builds it: each day formatted as "d MMM" in I18n.locale, joined
        // with an en dash, then passed through t.
        val f = DateTimeFormatter.ofPattern("d MMM", I18n.locale)
        app.onNodeWithText(t("${f.format(day)} – ${f.format(day.plusDays(1))}")).assertIsDisplayed()
        // Once dates are set, the cards no longer show the hint.
        app.onAllNodesWithText("Tarix seçin — boş yerlər").assertCountEquals(0)
    }

    @Test fun guests() {
        ready()
        // Starting from 2 guests, one more adult and one child give 3 adults and 1 child. Only
        // icheri-gate-hotel fits that party.
        app.onNodeWithText(t("2 qonaq")).performClick()
        app.onNodeWithContentDescription("Böyüklər +").performClick()
        app.onNodeWithContentDescription("Uşaqlar +").performClick()
        app.onNodeWithText(t("Tətbiq et")).performClick()
        waitIds("icheri-gate-hotel")
        app.onNodeWithText(t("3 böyük · 1 uşaq")).assertIsDisplayed()
        pin(app.vm.properties.single()).assertExists()
        // Exact double compare: with this party the minPrice is 210.0, and the pin check above
        // must find that price formatted by money.
        assertEquals(210.0, app.vm.properties.single().minPrice)
    }

    @Test fun filterSheet() {
        ready()
        app.onNodeWithContentDescription("Filter").performClick()
        // Each option's label carries its match count as a separate text (" · 2"). Two hasText
        // matchers joined with `and` need both texts on the same node.
        val breakfast = app.onNode(hasText(t("Səhər yeməyi daxildir")) and hasText(" · 2"))
        breakfast.performClick()
        app.onNode(hasText(t("Çox Bəyənilən")) and hasText(" · 2")).performScrollTo().performClick()
        // Takes the second SetProgress node as the price slider and sets its value to 130. If the
        // sliders in the sheet are reordered, this drives a different one.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(130f) }
        // Only the old-town hotel has breakfast, 4.5+ and a price up to 130 (Port Baku: 150 less 10%).
        app.onNodeWithText(t("1 nəticə göstər")).performScrollTo().performClick()
        // After applying, a single id is left.
        waitIds("icheri-gate-hotel")
        app.onAllNodesWithText("Port Baku Residence").assertCountEquals(0)
    }

    @Test fun listAndCards() {
        ready()
        // In list mode, the first property's card must show its name, its distance and its price
        // on one node. Tapping it opens the property page, which is recognised by its
        // distance-and-route heading.
        app.onNodeWithContentDescription("Siyahı").performClick()
        val p = app.vm.properties.first()
        // distanceText may return null; the !! fails the test if the first property has no
        // distance. The distance is matched as a substring because it sits inside longer text.
        app.onNode(hasText(p.name) and hasText(distanceText(p.distanceKm)!!, substring = true) and hasText(money(p.minPrice))).assertIsDisplayed().performClick()
        app.waitForText(t("Məsafə və marşrut"))
    }

    @Test fun myLocation() {
        ready()
        var map: MapLibreMap? = null
        // Depth-first search from the decor view that returns the first MapView it finds.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // getMapAsync is called on the UI thread, and map is set in a callback, so the next line
        // waits for it.
        app.runOnUiThread { find(app.activity.window.decorView)!!.getMapAsync { map = it } }
        app.waitUntil { map != null }
        // The camera target is compared with this LatLng exactly, so re-centring must use
        // myLocation's coordinates unchanged.
        val me = app.vm.myLocation!!.let { LatLng(it.latitude, it.longitude) }
        // Swipes 300 px, from centerX+150 to centerX-150, so the camera moves off the user's
        // position.
        app.onRoot().performTouchInput { swipeLeft(centerX + 150f, centerX - 150f) }
        app.waitForIdle()
        assertNotEquals(me, map!!.cameraPosition.target)
        // The my-location button is found as the one clickable with no text, no content
        // description and no editable text. A second such clickable would make onNode fail with
        // several matches.
        app.onNode(hasClickAction() and SemanticsMatcher("no label") { n ->
            listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.EditableText).none { it in n.config }
        }).performClick()
        app.waitForIdle()
        assertEquals(me, map!!.cameraPosition.target)
        // A delta of 0.0 requires zoom to be exactly 14.0.
        assertEquals(14.0, map!!.cameraPosition.zoom, 0.0)
    }

    @Test fun widenRadius() {
        // There is no ready() here because properties stay empty at this point. The test waits
        // only for loading to end and a location to exist.
        app.waitUntil(20_000) { !app.vm.loading && app.vm.myLocation != null }
        app.waitForText(t("Bu ərazidə uyğun obyekt tapılmadı"))
        // From the far start point nothing lies within the default radius, so the empty state
        // offers this button. After widening, radiusKm is 20 and the villa about 13 km away is the
        // only result.
        app.onNodeWithText(t("Radiusu artır")).performClick()
        waitIds("mardakan-garden-villa")
        assertEquals(20, app.vm.filter.radiusKm)
        app.onNodeWithText("Mərdəkan Bağ Evi").assertIsDisplayed()
    }
}

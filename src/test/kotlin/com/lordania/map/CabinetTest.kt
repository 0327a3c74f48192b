/*
 * Drives the customer cabinet through the UI and checks the results both on screen and through the
 * app view model's api client. Each test signs in as a new account and books what it needs through
 * that client. Stubs injects replies from the property or staff. The helpers click by visible
 * text, fill fields by label and wait for text.
 */
package com.lordania.map

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.data.BookingRequest
import com.lordania.map.data.LordaniaApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.Stubs

/** The customer cabinet, reached as a user does: the map's account button, then its menus. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "az-w400dp-h1400dp")
class CabinetTest {
    /**
     * Order 0 puts HostRule ahead of the activity rule that starts MainActivity.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val api get() = app.vm.api

    /**
     * nanoTime makes each address unique, so each test gets its own account.
     */
    private fun signIn() = app.signIn("cab-${System.nanoTime()}@test.az")

    /** A two-night stay in [room] on free future dates, made through the app's client. */
    private fun book(room: String = "icheri-std") = runBlocking {
        // The start falls 100 to 3000 days ahead, so random two-night stays rarely collide; a
        // start 500 days out books that day through two days later.
        val from = LocalDate.now().plusDays((100L..3000L).random())
        // One adult, no children, and a fresh idempotency key per call, so each call is a separate
        // booking and not a repeat.
        api.createBooking(BookingRequest(room, from, from.plusDays(2), 1, 0, null, null, LordaniaApi.newIdempotencyKey()))
    }

    private fun tap(text: String) {
        app.waitForText(text)
        // The first matching node is clicked, so a text that appears twice resolves to the first
        // node found.
        app.onAllNodesWithText(text)[0].performClick()
        app.waitForIdle()
    }

    /** Map's account button, then each menu entry in turn. */
    private fun open(vararg path: String) {
        app.onNodeWithContentDescription("Hesab").performClick()
        path.forEach(::tap)
    }

    /**
     * The field is matched by the text it shows, such as its label or placeholder, together with
     * accepting text input.
     */
    private fun type(field: String, value: String) = app.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(value)
    /** Waits for [text] outside any input field (typed text alone does not count). */
    private fun posted(text: String) = app.waitUntil(15_000) { app.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun back() = app.onAllNodesWithContentDescription("Geri")[0].performClick()

    @Test fun accountHomeShowsDashboardAndLogsOut() {
        signIn(); val b = book()
        Stubs.propertyReply(b.id, "Salam")
        open()
        app.waitForText("İçərişəhər Qapı Otel")
        // Badges from the dashboard: one upcoming stay, unread message, notification, stay to review.
        for (row in listOf("Rezervasiyalarım", "Mesajlar", "Bildirişlər", "Rəylərim"))
            // Each dashboard row must carry the count 1 on a clickable node; waitUntil retries for
            // up to 15 s while the dashboard loads.
            app.waitUntil(15_000) { app.onAllNodes(hasText(row) and hasText("1") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        for (row in listOf("Seçilmişlər", "Tur sorğularım", "Hesabım", "Ayarlar", "Dəstək")) app.waitForText(row)
        app.waitForText("Şəki Karvansaray")
        tap("Çıxış")
        // The session must end in the view model here and, below, on the backend as well, where
        // currentAccount returns null.
        app.waitUntil(15_000) { app.vm.account == null }
        open()
        app.waitForText("Daxil ol")
        assertNull(runBlocking { api.currentAccount() })
    }

    @Test fun reservationsGroupInTabsAndOpen() {
        signIn(); val b = book()
        open("Rezervasiyalarım")
        // The new account already holds one past stay besides the booked one, which
        // complaintsListAndOpenReservation also relies on.
        app.waitForText("Gələcək (1)"); app.waitForText("Keçmiş (1)"); app.waitForText("Ləğv olunmuş (0)")
        tap("İçərişəhər Qapı Otel")
        app.waitForText(b.code!!)
        app.waitForText("Ləğv şərti")
    }

    @Test fun reservationDetailCancelsAndRoutes() {
        signIn(); val b = book()
        open("Rezervasiyalarım", "İçərişəhər Qapı Otel")
        app.waitForText("Təsdiqləndi")
        app.waitForText(" · 2 gecə", substring = true)
        app.waitForText("Cəmi: 240 ₼")
        app.waitForText("Girişdən 2 gün əvvələdək pulsuz ləğv.")
        app.waitForText("Pulsuz ləğv:", substring = true)
        // The first photo of the header's gallery opens the viewer over all of them.
        app.onAllNodes(hasClickAction() and hasAnyAncestor(hasAnySibling(hasContentDescription("Back"))))[0].performClick()
        app.waitForText("1 / 3")
        app.onNodeWithContentDescription("Bağla").performClick()
        // Opens the cancel dialog, picks a reason and confirms; the backend status is then checked
        // directly.
        tap("Rezervi ləğv et"); tap("Başqa yer tapdım"); tap("Ləğv et")
        app.waitForText("Ləğv olundu")
        assertEquals("cancelled", runBlocking { api.reservation(b.id) }.status)
        tap("Marşrut")
        app.waitForText(" dəq", substring = true)
        app.waitForText("İçərişəhər Qapı Otel")
    }

    @Test fun chatKeepsSentMessagesAndShowsReplies() {
        signIn(); val b = book()
        open("Rezervasiyalarım", "İçərişəhər Qapı Otel", "Yazışma")
        type("Mesaj yazın", "Saat 22-də gələcəyik")
        app.onNodeWithContentDescription("Göndər").performClick()
        posted("Saat 22-də gələcəyik")
        Stubs.propertyReply(b.id, "Sizi gözləyirik")
        // Leaving and reopening the chat makes it reload, because the chat screen fetches its
        // thread only when it enters composition.
        back(); tap("Yazışma")
        app.waitForText("Saat 22-də gələcəyik"); app.waitForText("Sizi gözləyirik")
    }

    @Test fun messagesListConversationWithUnread() {
        signIn(); val b = book()
        Stubs.propertyReply(b.id, "Otağınız hazırdır"); Stubs.propertyReply(b.id, "Parkinq pulsuzdur")
        open("Mesajlar")
        // Two unanswered replies must show as the count 2 on the conversation row.
        app.waitUntil(15_000) { app.onAllNodes(hasText("İçərişəhər Qapı Otel") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        tap("İçərişəhər Qapı Otel")
        app.waitForText("Otağınız hazırdır"); app.waitForText("Parkinq pulsuzdur")
    }

    @Test fun notificationsOpenAndChangeOnBackend() {
        signIn(); val pending = book("port-1br"); val confirmed = book()
        // Cancelling through the client gives the confirmed booking a cancellation notice; the
        // port-1br booking is later found under the pending notice.
        runBlocking { api.cancelBooking(confirmed.id, "other") }
        open("Bildirişlər")
        app.waitForText("Rezervasiya ləğv olundu"); app.waitForText("Rezervasiya təsdiqləndi")
        app.onAllNodesWithContentDescription("Oxundu")[0].performClick()
        app.waitUntil(15_000) { runBlocking { api.notifications() }.count { it.isRead } == 1 }
        // A clickable sibling of the Bildirişlər header other than Geri, which must mark every
        // notification read.
        app.onNode(hasClickAction() and hasAnySibling(hasText("Bildirişlər")) and !hasContentDescription("Geri")).performClick()
        app.waitUntil(15_000) { runBlocking { api.notifications() }.all { it.isRead } }
        app.onAllNodesWithContentDescription("Sil")[0].performClick()
        // Deleting the first notification leaves two on the backend, and its text must leave the
        // screen.
        app.waitUntil(15_000) { runBlocking { api.notifications() }.size == 2 }
        app.waitUntil(15_000) { !shown("Rezervasiya ləğv olundu") }
        tap("Rezervasiya obyektin təsdiqini gözləyir")
        app.waitForText(pending.code!!)
    }

    @Test fun favouritesListOpensAndUnlikes() {
        signIn()
        runBlocking { api.setFavorite("icheri-gate-hotel", true); api.setFavorite("sheki-caravanserai", true) }
        // The favourites were set through the client alone, so the view model reloads them on the
        // UI thread before the menu opens.
        app.runOnUiThread { app.vm.loadFavorites() }
        app.waitUntil(15_000) { app.vm.favoriteIds.size == 2 }
        open("Seçilmişlər")
        app.waitForText("Bakı · Otel"); app.waitForText("★ 4.7 · 214")
        // The row goes at once, even while the list's refetch and the removal both wait on the backend.
        holdingBackend {
            app.onAllNodesWithContentDescription("Seçilmişlərdən çıxar")[0].performClick()
            // Exactly one of the two names must still be shown right after the tap.
            assertTrue(shown("İçərişəhər Qapı Otel") != shown("Şəki Karvansaray"))
        }
        app.waitUntil(15_000) { runBlocking { api.favorites() }.size == 1 }
        app.waitUntil(15_000) { shown("İçərişəhər Qapı Otel") != shown("Şəki Karvansaray") }
        // The remaining favourite is read from the backend, so the test does not depend on list
        // order.
        val left = runBlocking { api.favorites() }.single().name
        tap(left)
        app.waitForText("Məsafə və marşrut"); app.waitForText(left)
    }

    @Test fun reviewsWriteEditDelete() {
        signIn()
        open("Rəylərim")
        app.waitForText("Şəki Karvansaray")
        tap("Rəy yaz")
        type("Başlıq", "Gözəl"); type("Rəyiniz", "Çox rahat idi")
        tap("Göndər")
        app.waitForText("Düzəliş et")
        // The stay with a rating holds the review; single fails unless there is exactly one.
        assertEquals("Çox rahat idi", runBlocking { api.myReviews() }.single { it.rating != null }.comment)
        tap("Düzəliş et")
        type("Rəyiniz", "Səs-küy var idi"); tap("Göndər")
        app.waitForText("Düzəliş et"); app.waitForText("Yoxlanılır")
        val notice = "Rəyiniz göndərildi. GEOTRIP yoxlamasından sonra dərc olunacaq."
        app.waitForText(notice)
        assertEquals("Səs-küy var idi", runBlocking { api.myReviews() }.single { it.rating != null }.comment)
        // The second Sil node is the confirmation button in the dialog that the first one opens.
        tap("Sil"); app.onAllNodesWithText("Sil")[1].performClick()
        app.waitForText("Rəy yaz")
        assertTrue(!shown(notice))
        assertNull(runBlocking { api.myReviews() }.single().reviewId)
    }

    @Test fun complaintsListAndOpenReservation() {
        signIn()
        // The fresh account's only reservation is the past stay the complaint points to.
        val past = runBlocking { api.reservations() }.single()
        open("Şikayətlərim")
        app.waitForText("Cavab: Üzr istəyirik, səs izolyasiyasını yaxşılaşdırdıq.")
        app.waitForText("Səs-küy"); app.waitForText("Həll edilib · ", substring = true)
        tap("Gecə həyətdən səs gəlirdi.")
        app.waitForText(past.code!!)
    }

    @Test fun tourRequestsShowPlannedState() {
        signIn()
        open("Tur sorğularım")
        app.waitForText("Tur sorğuları tezliklə")
    }

    @Test fun supportTicketOpensListsAndGetsReply() {
        signIn(); val b = book()
        open("Dəstək", "Yeni müraciət")
        type("Mövzu", "Gec giriş")
        type("Rezervasiya kodu", b.code!!)
        type("Mesaj", "Gecə 2-də gələ bilərəmmi?")
        tap("Göndər")
        posted("Gecə 2-də gələ bilərəmmi?")
        val ticket = runBlocking { api.supportTickets() }.single()
        assertEquals("Gec giriş", ticket.subject)
        // Back on the ticket list the new subject must show before the staff reply is stubbed.
        back()
        app.waitForText("Gec giriş")
        Stubs.staffReply(ticket.id, "Bəli, resepsiya 24 saat açıqdır")
        tap("Gec giriş")
        app.waitForText("Bəli, resepsiya 24 saat açıqdır")
    }
}

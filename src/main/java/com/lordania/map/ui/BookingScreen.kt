/*
 * Shows the booking step for one room of one property and sends the booking once the user
 * confirms. BookingScreen finds the property and room in the view model. Whenever the room, dates
 * or guest counts change, it asks the API for a quote and then for the arrival-window options.
 * Quote, windows, error, sending and done are Compose state. The chosen window, the note and the
 * idempotency key use rememberSaveable, so they survive recreation. A successful createBooking
 * sets done, and the form is then replaced by BookingDone. The private helpers below draw the
 * summary card, the arrival chips and the fixed labels.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.BookingRequest
import com.lordania.map.data.BookingSummary
import com.lordania.map.data.I18n
import com.lordania.map.data.Quote
import com.lordania.map.data.LordaniaApi
import com.lordania.map.data.Property
import com.lordania.map.data.RoomOffer
import com.lordania.map.data.SearchFilter
import com.lordania.map.ui.theme.Brand
import kotlinx.coroutines.launch
import java.time.format.DateTimeFormatter

@Composable
fun BookingScreen(
    model: AppViewModel,
    propertyId: String,
    roomId: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Looks in the loaded property list first and falls back to model.selected only if its id
    // matches. If neither has the property, property and offer stay null and the summary card
    // shows empty text.
    val property = model.properties.find { it.id == propertyId } ?: model.selected?.takeIf { it.id == propertyId }
    val offer = property?.rooms?.find { it.id == roomId }
    val filter = model.filter

    var quote by remember { mutableStateOf<Quote?>(null) }
    var windows by remember { mutableStateOf<List<String>>(emptyList()) }
    var arrivalWindow by rememberSaveable { mutableStateOf<String?>(null) }
    var note by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<BookingSummary?>(null) }
    // The key is created once and saved across recreation, so every confirm tap on this screen
    // sends the same key with createBooking.
    val idempotencyKey = rememberSaveable { LordaniaApi.newIdempotencyKey() }

    // Mövcudluğu yoxla və gəliş vaxtı seçimlərini yüklə.
    LaunchedEffect(roomId, filter.checkIn, filter.checkOut, filter.guests, filter.children) {
        // If either date is missing, the effect ends without a request and quote stays null. The
        // body then shows the pick-dates message instead of a spinner.
        val ci = filter.checkIn ?: return@LaunchedEffect
        val co = filter.checkOut ?: return@LaunchedEffect
        try {
            // Adults are capped at the room capacity: 4 guests with capacity 2 sends 2. With no
            // offer, the cap is the guest count itself, so nothing changes. The quote is not
            // cleared when the keys change, so the old quote stays on screen until the new one
            // arrives.
            quote = model.api.quote(
                roomId = roomId, checkIn = ci, checkOut = co,
                adults = filter.guests.coerceAtMost(offer?.capacity ?: filter.guests),
                children = filter.children,
            )
            // The windows are requested only after the quote succeeds. A quote failure leaves the
            // windows empty, which hides the chip section.
            windows = model.api.arrivalWindows()
        } catch (e: Exception) {
            // The exception message is shown, or the fixed fallback text if the exception has
            // none.
            error = e.message
                ?: "Xəta"
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { RouteBackIcon() }
            Text(
                "Rezervasiya",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Brand.primaryDark,
            )
        }

        // Copied into a local val because a delegated var cannot be smart-cast. The return@Column
        // below skips the rest of the form once a booking exists.
        val finished = done
        if (finished != null) {
            BookingDone(booking = finished, onBookings = onDone, onProperty = onBack)
            return@Column
        }

        // Xülasə kartı — seçilmiş otaq və tarixlər
        Surface(shape = RoundedCornerShape(16.dp), color = Brand.soft, modifier = Modifier.fillMaxWidth()) {
            BookingSurfaceContent(property, offer, filter)
        }
        Spacer(Modifier.height(12.dp))

        // Returning here also keeps the confirm button from being composed, which the non-null
        // assertions in its handler rely on.
        if (filter.checkIn == null || filter.checkOut == null) {
            Text(
                "Əvvəlcə xəritə ekranında giriş və çıxış tarixini seçin.",
                color = Brand.danger,
            )
            return@Column
        }

        val q = quote
        // The spinner shows only while there is neither a quote nor an error. After a failure it
        // disappears and the error text further down takes its place.
        if (q == null) {
            if (error == null) CircularProgressIndicator()
        } else if (!q.available) {
            Text(q.unavailableReason ?: "Bu otaq seçilmiş tarixlərdə artıq boş deyil.",
                color = Brand.danger, fontWeight = FontWeight.SemiBold)
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Cəmi (${q.nights} gecə)", fontWeight = FontWeight.SemiBold)
                Column(horizontalAlignment = Alignment.End) {
                    q.oldAmount?.let {
                        Text(money(it, q.currency), fontSize = 12.sp, color = Brand.muted)
                    }
                    Text(
                        money(q.total, q.currency),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Brand.primaryDark,
                    )
                    // The percentage goes through toInt, so a fractional value such as 12.7 is
                    // shown as 12.
                    if (q.discountPercent > 0) {
                        Text("−${q.discountPercent.toInt()}% endirim", fontSize = 12.sp, color = Brand.success)
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Təxmini gəliş vaxtı
        if (windows.isNotEmpty()) {
            Text("Təxmini gəliş vaxtı", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ArrivalWindowChips(windows, arrivalWindow) { arrivalWindow = it }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Every edit is cut to 500 characters, so longer pasted text is trimmed.
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(500) },
            label = { NoteFieldLabel() },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
        )
        Spacer(Modifier.height(14.dp))

        error?.let {
            Text(it, color = Brand.danger)
            Spacer(Modifier.height(8.dp))
        }

        val account = model.account
        if (account == null) {
            Text("Rezervasiya üçün LORDANIA hesabınıza daxil olun.", color = Brand.primaryDark)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { LoginButtonLabel() }
        } else {
            // The button is disabled while a request is running and whenever the quote is missing
            // or unavailable; for example, q being null makes the check false.
            Button(
                enabled = !sending && q?.available == true,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                onClick = {
                    sending = true; error = null
                    scope.launch {
                        try {
                            // Both dates were checked as non-null before this button was composed.
                            val ci = filter.checkIn!!
                            val co = filter.checkOut!!
                            // The guest count is capped exactly as in the quote request, so the
                            // booking asks for the same adults that were priced.
                            val summary = model.api.createBooking(BookingRequest(
                                roomId = roomId, checkIn = ci, checkOut = co,
                                adults = filter.guests.coerceAtMost(offer?.capacity ?: filter.guests),
                                children = filter.children,
                                arrivalWindow = arrivalWindow, specialRequests = note,
                                idempotencyKey = idempotencyKey,
                            ))
                            done = summary
                        } catch (e: Exception) {
                            error = e.message ?: "Xəta"
                        } finally {
                            // Runs after both success and failure, so the button is enabled again
                            // and its label resets.
                            sending = false
                        }
                    }
                },
            ) { Text(if (sending) "Göndərilir…" else "Rezervasiyanı təsdiqlə", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(6.dp))
            Text(
                "Ödəniş obyektdə edilir, kart tələb olunmur.",
                fontSize = 12.sp, color = Brand.muted,
            )
        }
    }
}

/** The chosen property, room, dates and guests. */
@Composable
private fun BookingSurfaceContent(property: Property?, offer: RoomOffer?, filter: SearchFilter) {
    // Month names follow I18n.locale, using day, short month and four-digit year.
    val date = DateTimeFormatter.ofPattern("d MMM yyyy", I18n.locale)
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(property?.name.orEmpty(), color = Brand.primaryDark, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        offer?.let { Text("${it.name} · ${money(it.pricePerNight)} gecəlik", color = Brand.text) }
        // The date-range line appears only when the filter reports hasDates.
        if (filter.hasDates) Text("${date.format(filter.checkIn)} → ${date.format(filter.checkOut)} · ${filter.nights} gecə", color = Brand.muted)
        // The children part is added only for a count above zero, so 2 adults and 0 children shows
        // only the adults.
        Text("${filter.guests} böyük" + (if (filter.children > 0) ", ${filter.children} uşaq" else ""), color = Brand.muted)
    }
}

/**
 * Draws one chip per window; a chip is marked when it equals selected. Tapping the chip that is
 * already chosen passes the same value again, so it stays selected.
 */
@Composable
private fun ArrivalWindowChips(windows: List<String>, selected: String?, onSelect: (String) -> Unit) {
    windows.forEach { w -> FilterChip(selected = w == selected, onClick = { onSelect(w) }, label = { Text(w) }) }
}

@Composable
private fun NoteFieldLabel() = Text("Obyekt üçün qeyd (istəyə bağlı)")

@Composable
private fun LoginButtonLabel() = Text("Daxil ol", fontWeight = FontWeight.Bold)

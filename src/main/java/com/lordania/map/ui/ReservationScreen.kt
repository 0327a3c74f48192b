/*
 * Renders reservations as a status badge, a list card and a full detail screen. ReservationScreen
 * fetches one reservation into local state and shows only a header and any error until it arrives,
 * then lays out header, details, stay and cancellation items in a lazy column. A photo viewer and
 * a cancel dialog are drawn above the list from the viewer and cancelling states. Confirming the
 * dialog starts cancelReservation, and bumping reload fetches the reservation again.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lordania.map.data.CabinetParse
import com.lordania.map.data.I18n
import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** "12 Mar 2025 – 14 Mar 2025 · 2 gecə"; missing dates are left out. */
internal fun stayText(r: Reservation): String {
    // Month names follow I18n.locale. With only one date there is no dash, so check-in alone gives
    // "12 Mar 2025 · 2 gecə"; with neither date the text starts with " · ".
    val f = DateTimeFormatter.ofPattern("d MMM yyyy", I18n.locale)
    return listOfNotNull(r.checkIn, r.checkOut).joinToString(" – ") { it.format(f) } + " · ${r.nights} gecə"
}

/** Status pill: label from CabinetParse.statusLabel, colour from its statusColorKey. */
@Composable
fun StatusBadge(r: Reservation) {
    // Any other key, an unknown one included, falls to the success colour.
    val color = when (CabinetParse.statusColorKey(r)) { "bad" -> Brand.danger; "wait" -> Brand.gold; "done" -> Brand.muted; else -> Brand.success }
    Text(CabinetParse.statusLabel(r), Modifier.clip(RoundedCornerShape(10.dp)).background(color).padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}

/** One reservation in the account and reservations lists: cover, status, property, dates, total. */
@Composable
fun ReservationCard(r: Reservation, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // cover wins over roomCover; when both are null no image is loaded over the soft
            // background.
            AsyncImage(r.cover ?: r.roomCover, r.propertyName, Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)).background(Brand.soft), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                StatusBadge(r)
                Text(r.propertyName, color = Brand.primaryDark, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(stayText(r), color = Brand.muted, fontSize = 12.sp)
                Text(money(r.total), color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** One reservation: photos, property, the stay, chat and route, cancellation terms and cancel. */
@Composable
fun ReservationScreen(
    vm: AppViewModel,
    reservationId: String,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onOpenRoute: (String, String) -> Unit,
    onOpenProperty: (String) -> Unit,
) {
    // Stays null until the first fetch succeeds; a later failed fetch keeps the previous
    // reservation on screen.
    val res = remember { mutableStateOf<Reservation?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Index of the photo open in the viewer, or null while the viewer is closed.
    val viewer = remember { mutableStateOf<Int?>(null) }
    val cancelling = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Defaults to the first cancel reason key, and first() throws if cancelReasons is empty.
    // Closing the dialog does not reset it, so reopening shows the last pick.
    val reason = remember { mutableStateOf(CabinetParse.cancelReasons.keys.first()) }
    val scope = rememberCoroutineScope()
    // reload is bumped by a successful cancel, which fetches the new status.
    LaunchedEffect(reservationId, reload.intValue) {
        // error is only set here, never cleared; the cancellation item below shows the same state.
        runCatching { vm.api.reservation(reservationId) }.onSuccess { res.value = it }.onFailure { error.value = it.message }
    }
    val r = res.value
    // Early return: nothing below is composed until a reservation is loaded, so the dialog and the
    // viewer cannot open before then.
    if (r == null) {
        Column(Modifier.fillMaxSize().background(Brand.soft)) {
            PremiumHeader("Rezervasiya", null, onBack)
            error.value?.let { Text(it, Modifier.padding(16.dp), color = Brand.danger) }
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize().background(Brand.soft), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { ReservationHeaderItem(r, onBack, viewer)(this) }
        item { ReservationDetailsItem(r, onOpenProperty)(this) }
        item {
            PremiumCard(Modifier.padding(horizontal = 16.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stayText(r), color = Brand.primaryDark, fontWeight = FontWeight.ExtraBold)
                    // A missing check-in or check-out time shows as a dash.
                    Text("Giriş ${r.checkInTime ?: "—"} · Çıxış ${r.checkOutTime ?: "—"}", color = Brand.muted, fontSize = 13.sp)
                    // A null roomName is dropped, so the line may hold only the guest count.
                    Text(listOfNotNull(r.roomName, "${r.guests} qonaq").joinToString(" · "), fontSize = 13.sp)
                    Text("Cəmi: ${money(r.total)}", color = Brand.primaryDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ onOpenChat(r.id) }, Modifier.weight(1f)) { Text("Yazışma") }
                        // The route screen finds the place only through the coordinate cache.
                        r.propertyId?.let { pid ->
                            OutlinedButton({ r.location?.let { vm.coordinates.remember(pid, it) }; onOpenRoute(pid, r.propertyName) }, Modifier.weight(1f)) { Text("Marşrut") }
                        }
                    }
                }
            }
        }
        // The spacer and the cancellation card share one item, so the gap scrolls with the card.
        // cancelling and error are passed as state, so the card's button opens the dialog below
        // and fetch or cancel errors appear inside the card.
        item { Spacer(Modifier.height(10.dp)); ReservationCancellationItem(r, cancelling, error)(this) }
    }
    // The same fallback list as the header's photo row, so its indices match.
    viewer.value?.let { PhotoViewer(r.gallery.ifEmpty { listOfNotNull(r.cover) }, it, r.propertyName) { viewer.value = null } }
    // Confirm raises busy at once and so disables itself, and no second cancel can start while
    // busy stays true. Dismissing lowers only cancelling and leaves busy as it is.
    // cancelReservation receives reload, error, busy and cancelling to report its outcome.
    if (cancelling.value) AlertDialog(
        onDismissRequest = { cancelling.value = false },
        title = { Text("Rezervi ləğv et") },
        text = {
            Column {
                // Iterates the map in its own order; each row stores the key, shows the label, and
                // selects from either the row or its radio button.
                CabinetParse.cancelReasons.forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason.value = key }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason.value == key, { reason.value = key })
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { cancelReservation(vm, r, reason, reload, error, busy, cancelling) }
            }) { Text("Ləğv et", color = Brand.danger) }
        },
        dismissButton = { TextButton({ cancelling.value = false }) { Text("Geri") } },
    )
}

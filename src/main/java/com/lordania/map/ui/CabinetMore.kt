package com.lordania.map.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.AppNotification
import com.lordania.map.data.CabinetParse
import com.lordania.map.data.Conversation
import com.lordania.map.data.Favorite
import com.lordania.map.data.I18n
import com.lordania.map.data.Profile
import com.lordania.map.data.SupportMessage
import com.lordania.map.data.SupportTicket
import com.lordania.map.ui.theme.Brand
import kotlinx.coroutines.launch

// ========================= Compact cabinet sub-screens =========================

@Composable
internal fun Empty(s: String) = Text(s, modifier = Modifier.padding(vertical = 8.dp), color = Brand.muted)

// ========== Messages (all conversations) ==========

@Composable
fun ConversationsScreen(vm: AppViewModel, onBack: () -> Unit, openChat: (String) -> Unit) {
    var list by remember { mutableStateOf<List<Conversation>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition. A failure sets error, which also hides the
    // loading card below.
    LaunchedEffect(Unit) { runCatching { vm.api.conversations() }.onSuccess { list = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Mesajlar", "Obyektlərlə yazışma", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { item { Empty(it) } }
            // The loading card shows only while neither a result nor an error has arrived.
            if (list == null && error == null) item {
                PremiumEmpty(
                    "Mesajlar yüklənir…",
                    "Sorğunuz göndəriləndən sonra obyektlə bütün yazışma buradan davam edəcək.",
                    "MSG",
                    Brand.primaryIcon,
                )
            }
            if (list?.isEmpty() == true) item {
                PremiumEmpty(
                    "Hazırkı mesajınız yoxdur",
                    "Obyekt detalına girib sualınızı göndərdikdə təsdiq, cavab və köçürmə yenilənmələri yalnız sizə göstəriləcək.",
                    "MSG",
                    Brand.primaryIcon,
                )
            }
            // Unread conversations first, then the most recent ones.
            val ordered = (list ?: emptyList()).sortedWith(
                compareByDescending<Conversation> { it.userRead == "0" }.thenByDescending { it.lastMessage?.time ?: it.checkIn }
            )
            // bookingId must be unique across conversations, because LazyColumn rejects duplicate
            // keys. A conversation without a last message sorts and shows by its checkIn value.
            items(ordered, key = { it.bookingId }) { c ->
                ConversationItem(
                    initials = c.propertyName?.take(2)?.uppercase() ?: "MS",
                    name = c.propertyName ?: "Obyekt",
                    subtitle = c.lastMessage?.content ?: "Yazışmanı davam etdirmək üçün toxunun",
                    status = c.reservationStatus,
                    time = c.lastMessage?.time ?: c.checkIn,
                    hasAttention = c.userRead == "0",
                    onClick = { openChat(c.bookingId) },
                )
            }
        }
    }
}

// ========== Favorites ==========

@Composable
fun FavoritesScreen(vm: AppViewModel, onBack: () -> Unit, openProperty: (String) -> Unit) {
    var list by remember { mutableStateOf<List<Favorite>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Refetches whenever vm.favoriteIds changes to a different value, so a removal that changes it
    // also refreshes this list.
    LaunchedEffect(vm.favoriteIds) {
        runCatching { vm.api.favorites() }.onSuccess { list = it }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Seçilmişlər", "Bəyəndiyiniz obyektlər", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { item { Empty(it) } }
            if (list == null && error == null) item {
                PremiumEmpty(
                    "Seçilmişlər yüklənir…",
                    "Bəyəndiyiniz obyektlər hazır olduqda siyahı buradan açılacaq.",
                    "♡",
                    Brand.accent,
                )
            }
            if (list?.isEmpty() == true) item {
                PremiumEmpty(
                    "Hazırkı seçilmişlər siyahınız boşdur",
                    "Villa və ya otel detalındakı ürək işarəsinə toxunduqda obyekt burada toplanacaq.",
                    "♡",
                    Brand.accent,
                )
            }
            // propertyId must be unique per row, because LazyColumn rejects duplicate keys.
            items(list ?: emptyList(), key = { it.propertyId }) { f ->
                FavoriteItem(
                    initials = f.name?.take(2)?.uppercase() ?: "FV",
                    name = f.name ?: "Obyekt",
                    subtitle = listOfNotNull(f.regionName, f.typeName).joinToString(" · ").ifBlank { null },
                    price = vm.money(f.pricePerNight, "AZN"),
                    onClick = { openProperty(f.propertyId) },
                    onRemove = { vm.toggleFavorite(f.propertyId) },
                )
            }
        }
    }
}

// ========== Notifications ==========

@Composable
fun NotificationsScreen(vm: AppViewModel, onBack: () -> Unit, openReservation: (String) -> Unit) {
    val scope = rememberCoroutineScope(); var list by remember { mutableStateOf<List<AppNotification>?>(null) }
    // Incrementing this restarts the LaunchedEffect below, which refetches the list.
    var reload by remember { mutableIntStateOf(0) }
    // On failure the previous list is kept (or an empty one shown).
    LaunchedEffect(reload) { list = runCatching { vm.api.notifications() }.getOrElse { list ?: emptyList() } }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Bildirişlər", null, onBack = onBack, trailing = {
            IconButton(onClick = { scope.launch { runCatching { vm.api.notificationsReadAll() }.onFailure { vm.showError(it.message) }; reload++ } }) {
                // Flag icon in a 21dp box: a pole at x=5 from y=3 to y=18, and a pennant notched
                // at (11.5, 9.2).
                Canvas(Modifier.size(21.dp)) {
                    val stroke = Stroke(width = 2.1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    drawLine(Color.White, Offset(5.dp.toPx(), 3.dp.toPx()), Offset(5.dp.toPx(), 18.dp.toPx()), strokeWidth = 2.1.dp.toPx(), cap = StrokeCap.Round)
                    val path = Path().apply {
                        moveTo(5.dp.toPx(), 5.5f.dp.toPx())
                        lineTo(14.2f.dp.toPx(), 5.5f.dp.toPx())
                        lineTo(11.5f.dp.toPx(), 9.2f.dp.toPx())
                        lineTo(14.2f.dp.toPx(), 12.9f.dp.toPx())
                        lineTo(5.dp.toPx(), 12.9f.dp.toPx())
                        close()
                    }
                    drawPath(path, Color.White, style = stroke)
                }
            }
        })
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // null only before the first fetch returns. After that a failure yields the old or an
            // empty list, never null.
            if (list == null) item {
                PremiumEmpty(
                    "Bildirişlər yenilənir…",
                    "LUMERO sizin üçün yeni rezervasiya və yazışma yeniləmələri hazırlayır.",
                    "BİL",
                    Brand.primaryIcon,
                )
            }
            if (list?.isEmpty() == true) item {
                PremiumEmpty(
                    "Yeni bildiriş yoxdur",
                    "Səyahətinizə aid statuslar, köçürmə xatırlatmaları və sistem xəbərləri buraya düşəcək.",
                    "BİL",
                    Brand.primaryIcon,
                )
            }
            // Each action refreshes by bumping reload after its call, whether it succeeded or
            // failed. onOpen marks the notification read only when it is unread. It navigates
            // right away without waiting for that call, and only when targetId is non-null. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(list ?: emptyList(), key = { it.id }) { n ->
                NotificationItem(
                    initials = n.title.take(2).uppercase(),
                    title = n.title,
                    body = n.body,
                    time = CabinetParse.dateLabel(n.time),
                    unread = n.isRead == "0",
                    onRead = { scope.launch { runCatching { vm.api.notificationsMarkRead(n.id) }.onFailure { vm.showError(it.message) }; reload++ } },
                    onOpen = { if (n.isRead == "0") scope.launch { runCatching { vm.api.notificationsMarkRead(n.id) }.onFailure { vm.showError(it.message) }; reload++ }; n.targetId?.let { openReservation(it) } },
                    onDelete = { scope.launch { runCatching { vm.api.notificationsDelete(n.id) }.onFailure { vm.showError(it.message) }; reload++ } }
                )
            }
        }
    }
}

// ========== Profile ==========

@Composable
fun ProfileScreen(vm: AppViewModel, onBack: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope(); var me by remember { mutableStateOf<Profile?>(null) }
    var firstName by remember { mutableStateOf("") }; var lastName by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }; var gender by remember { mutableStateOf("") }; var country by remember { mutableStateOf("") }
    var saveMsg by remember { mutableStateOf<String?>(null) }; var error by remember { mutableStateOf<String?>(null) }; var deleteMsg by remember { mutableStateOf<String?>(null) }
    var typed by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Null profile fields become empty strings. If the load fails, the names stay empty and
        // saving remains disabled.
        runCatching { vm.api.profile() }.onSuccess { p -> me = p; firstName = p.firstName ?: ""; lastName = p.lastName ?: ""; dob = p.dateOfBirth ?: ""; gender = p.gender ?: ""; country = p.countryCode ?: "" }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        PremiumHeader("Hesabım", me?.email, onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The avatar falls back to vm.userName when both name fields are blank.
            item { Surface(Modifier.fillMaxWidth(), color = Brand.accent.copy(alpha = .08f)) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { ProfileAvatar((firstName + " " + lastName).trim().ifBlank { vm.userName }, vm.userPhoto, null, 40.dp); Column(Modifier.padding(start = 10.dp)) { Text((firstName + " " + lastName).trim(), fontWeight = FontWeight.Bold, color = Brand.ink, maxLines = 1, overflow = TextOverflow.Ellipsis); me?.email?.let { Text(it, color = Brand.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } } } }
            item { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, Color(0xFFE8EBF0)), color = Color.White) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Names are capped at 100 characters as typed.
                Row(verticalAlignment = Alignment.CenterVertically) { Card("Ad") { OutlinedTextField(value = firstName, onValueChange = { firstName = it.take(100) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }; Card("Soyad") { OutlinedTextField(value = lastName, onValueChange = { lastName = it.take(100) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) } }
                // The date of birth is neither validated nor length-limited. Gender is capped at
                // 20 characters.
                Row(verticalAlignment = Alignment.CenterVertically) { Card("Doğum tarixi") { OutlinedTextField(value = dob, onValueChange = { dob = it }, placeholder = { Text("ILLİK-AY-GÜN", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }; Card("Cins") { OutlinedTextField(value = gender, onValueChange = { gender = it.take(20) }, placeholder = { Text("kişi/qadın", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) } }
                // The first two characters are kept and uppercased, so typing "az" shows "AZ" and
                // a third character is dropped.
                Card("Ölkə kodu") { OutlinedTextField(value = country, onValueChange = { country = it.take(2).uppercase() }, placeholder = { Text("AZ", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }
                // Both names need at least two characters after trimming, so " A " does not count.
                val hasName = firstName.trim().length >= 2 && lastName.trim().length >= 2
                saveMsg?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                // Blank optional fields go to the server as null. On success the session name is
                // updated from the trimmed names, so a leftover single space is not stored.
                Button(onClick = { saveMsg = null; error = null; busy = true; scope.launch { runCatching { vm.api.updateProfile(firstName.trim(), lastName.trim(), dob.ifBlank { null }, gender.ifBlank { null }, country.ifBlank { null }) }.onSuccess { saveMsg = "Profil yeniləndi ✓"; vm.updateSessionProfile((firstName.trim() + " " + lastName.trim()).trim(), me?.email) }.onFailure { error = it.message }; busy = false } }, enabled = hasName && !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Yadda saxla", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } } }
            // The name-change request is separate from the save above and leaves the local name
            // fields untouched. These values live in the lazy item and reset if the item leaves
            // composition.
            item {
                // Coroutines in this scope are cancelled when the item leaves composition.
                val itemScope = rememberCoroutineScope()
                var newFirst by remember { mutableStateOf("") }; var newLast by remember { mutableStateOf("") }; var nameMsg by remember { mutableStateOf<String?>(null) }
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, Color(0xFFE8EBF0)), color = Color.White) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(value = newFirst, onValueChange = { newFirst = it }, label = { Text("Yeni ad", maxLines = 1) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                    OutlinedTextField(value = newLast, onValueChange = { newLast = it }, label = { Text("Yeni soyad", maxLines = 1) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                    nameMsg?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                    // Each new name needs at least two characters after trimming. A failure shows
                    // the server's message in place of the confirmation.
                    OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.changeName(newFirst.trim(), newLast.trim()) }.onSuccess { nameMsg = "Ad dəyişdirmə sorğusu göndərildi. Admin təsdiq edəcək." }.onFailure { nameMsg = it.message } } }, enabled = newFirst.trim().length >= 2 && newLast.trim().length >= 2, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Ad dəyişikliyi göndər", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                } }
            }
            item {
                val itemScope = rememberCoroutineScope()
                var info by remember { mutableStateOf<String?>(null) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both requests share one info line, so the later result replaces the earlier
                    // one.
                    Row(verticalAlignment = Alignment.CenterVertically) { OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.changePassword() }.onSuccess { info = "Şifrə sıfırlama istəyi göndərildi" }.onFailure { info = it.message } } }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Şifrə dəyiş", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }; OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.exportAccount() }.onSuccess { info = "Hesab məlumatları göndərildi ✓" }.onFailure { info = it.message } } }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Xülasə göndər", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
                    info?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                }
            }
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Hesabı sil", fontWeight = FontWeight.Bold, color = Color.Red)
                Text("Silmək üçün \"HESABI SİL\" yazın. Bu əməliyyat geri alınmır.", color = Brand.muted, fontSize = 12.sp)
                // The input is trimmed and passed through uppercase(), which ignores locale, so a
                // typed "i" becomes "I", not "İ". The phrase only matches when "İ" itself is
                // entered.
                OutlinedTextField(value = typed, onValueChange = { typed = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), placeholder = { Text("HESABI SİL", maxLines = 1, overflow = TextOverflow.Ellipsis) })
                deleteMsg?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
                // busy is shared with the save button, so neither request can start while the
                // other runs. onDeleted fires only on success. A failure shows its message under
                // the field.
                Button(onClick = { deleteMsg = null; error = null; busy = true; scope.launch { runCatching { vm.api.deleteAccount() }.onSuccess { onDeleted() }.onFailure { deleteMsg = it.message }; busy = false } }, enabled = !busy && typed.trim().uppercase() == "HESABI SİL", modifier = Modifier.fillMaxWidth(), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.Red), shape = RoundedCornerShape(12.dp)) { Text("Hesabı sil", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } }
            // Errors from the profile load, save and delete are all shown at the end of the list.
            error?.let { item { Empty(it) } }
        }
    }
}

// ========== Support ==========

@Composable
fun SupportScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Two-level navigation: single ticket → thread (with reply), else list+composer.
    var ticketId by remember { mutableStateOf<String?>(null) }
    // Copied to a local val because a delegated property cannot be smart-cast to non-null.
    val openId = ticketId
    // Opening a thread removes SupportList from composition and drops its remembered state. Coming
    // back refetches the tickets and starts with an empty composer draft.
    if (openId != null) SupportThread(vm, openId) { ticketId = null } else SupportList(vm, onBack) { ticketId = it }
}

@Composable
private fun SupportList(vm: AppViewModel, onBack: () -> Unit, openTicket: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var tickets by remember { mutableStateOf<List<SupportTicket>?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }; var bookingId by remember { mutableStateOf("") }; var category by remember { mutableStateOf("booking") }
    var subject by remember { mutableStateOf("") }; var message by remember { mutableStateOf("") }; var sending by remember { mutableStateOf(false) }
    // Booking and review requests are tied to a reservation.
    val needsBooking = category == "booking" || category == "reviews"
    LaunchedEffect(Unit) { runCatching { vm.api.supportTickets() }.onSuccess { tickets = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        PremiumHeader(
            "Dəstək",
            "LUMERO komandası cavab verir",
            onBack,
        )
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                SupportComposer(
                    creating = creating,
                    onCreatingChange = { creating = it },
                    needsBooking = needsBooking,
                    bookingId = bookingId,
                    onBookingChange = { bookingId = it },
                    category = category,
                    onCategoryChange = { category = it },
                    subject = subject,
                    onSubjectChange = { subject = it },
                    message = message,
                    onMessageChange = { message = it },
                    sending = sending,
                    reservations = vm.reservations,
                    onCreate = {
                        sending = true; error = null
                        scope.launch {
                            // bookingId is sent only for categories that need it. An id typed
                            // under another category is ignored. On success the draft is cleared
                            // and the new ticket opens, which swaps this list out.
                            runCatching { if (needsBooking) vm.api.createSupportTicket(category, subject.trim(), message.trim(), bookingId) else vm.api.createSupportTicket(category, subject.trim(), message.trim()) }
                                .onSuccess { id -> subject = ""; message = ""; bookingId = ""; creating = false; openTicket(id) }
                                .onFailure { error = it.message }
                            sending = false
                        }
                    },
                )
            }
            error?.let { item { Empty(it) } }
            // There is no loading card here. While tickets are null, only the composer shows.
            if (tickets?.isEmpty() == true) item {
                PremiumEmpty(
                    "Aktiv müraciətiniz yoxdur",
                    "Rezervasiya və ya hesab barədə müraciət yarandıqda yalnız özünüzün növbəti açıq müraciəti burada göstərilir.",
                    "?",
                    Brand.accent,
                )
            }
            items(tickets ?: emptyList(), key = { it.id }) { t ->
                SupportTicketItem(
                    initials = t.subject.take(2).uppercase(),
                    code = t.code,
                    subject = t.subject,
                    preview = t.lastPreview ?: t.category,
                    status = CabinetParse.supportStatus(t.status),
                    unread = t.userRead == "0" || (t.unread?.toIntOrNull() ?: 0) > 0,
                    onClick = { openTicket(t.id) },
                )
            }
        }
    }
}

@Composable
private fun SupportThread(vm: AppViewModel, id: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var ticket by remember { mutableStateOf<SupportTicket?>(null) }; var messages by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    var reply by remember { mutableStateOf("") }; var sent by remember { mutableIntStateOf(0) }
    // Keyed on id and sent, so each successful reply reloads the thread. Failures are ignored, and
    // the previous ticket and messages stay on screen.
    LaunchedEffect(id, sent) { runCatching { vm.api.ticket(id) }.onSuccess { t -> ticket = t.first; messages = t.second } }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        PremiumHeader(
            ticket?.subject ?: "Müraciət",
            ticket?.let { listOfNotNull(it.code, CabinetParse.supportStatus(it.status)).joinToString(" · ") },
            onBack,
        )
        // weight(1f) lets the messages take the leftover height and keeps the reply row at the
        // bottom.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(messages, key = { it.id }) { m ->
                SupportMessageItem(m.sender, m.content, CabinetParse.dateLabel(m.time))
            }
        }
        // The reply row appears only once the ticket has loaded, and never while its status is
        // "closed", so a failed load leaves the thread read-only.
        if (ticket != null && ticket?.status != "closed") {
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Replies are capped at 4000 characters as typed.
                OutlinedTextField(value = reply, onValueChange = { reply = it.take(4000) }, placeholder = { Text("Cavab yaz", maxLines = 1, overflow = TextOverflow.Ellipsis) }, maxLines = 4, modifier = Modifier.weight(1f), shape = RoundedCornerShape(18.dp))
                // The text is captured before launching, so what gets sent is the field's content
                // at the tap. The field is cleared only on success, which also wipes anything
                // typed while the request ran. Bumping sent re-runs the loader. The icon is an
                // arrow inside a 21dp box: a chevron from (4,4.5) through (11,12) to (4,19.5), a
                // shaft to x=18, and a head tipped at x=21.
                IconButton(enabled = reply.isNotBlank(), onClick = { val text = reply; scope.launch { runCatching { vm.api.reply(id, text) }.onSuccess { reply = ""; sent++ }.onFailure { vm.showError(it.message) } } }) { Canvas(Modifier.size(21.dp)) { val stroke = Stroke(width = 2.05f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round); val color = Color(0xFF4B5563); drawLine(color, Offset(11.dp.toPx(), 12.dp.toPx()), Offset(4.dp.toPx(), 4.5f.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); drawLine(color, Offset(11.dp.toPx(), 12.dp.toPx()), Offset(4.dp.toPx(), 19.5f.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); drawLine(color, Offset(5.8f.dp.toPx(), 12.dp.toPx()), Offset(18.dp.toPx(), 12.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); val path = Path().apply { moveTo(18.9f.dp.toPx(), 7.1f.dp.toPx()); lineTo(21.dp.toPx(), 12.dp.toPx()); lineTo(18.9f.dp.toPx(), 16.9f.dp.toPx()) }; drawPath(path, color, style = stroke) } }
            }
        }
    }
}

// ========== Language ==========

@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader(
            "Dil",
            I18n.languages.firstOrNull { it.first == I18n.language }?.second,
            onBack,
        )
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selection is read from I18n.language. setLanguage receives the context so it can
            // apply the change.
            items(I18n.languages, key = { it.first }) { lang ->
                LanguageItem(
                    code = lang.first,
                    label = lang.second,
                    flag = CabinetParse.flag(lang.first),
                    selected = I18n.language == lang.first,
                    onClick = { I18n.setLanguage(lang.first, context) },
                )
            }
        }
    }
}

/*
 * Builds the secondary screens of the customer cabinet as Compose functions: conversations,
 * favourites, notifications, profile, support tickets, language, reviews, complaints, tour
 * requests and settings. Most screens keep their own remembered state and load it from vm.api
 * inside a LaunchedEffect, wrapped in runCatching so that a thrown error becomes a message on
 * screen. A nullable list tells "still loading" apart from "loaded but empty". User actions run on
 * a rememberCoroutineScope and then refresh the screen, either by bumping a counter that re-keys
 * the effect or by calling the loader again. List rows go through small wrappers around the shared
 * CabinetRow, and the support screen switches between its list and a thread by holding the open
 * ticket id in state.
 */
package com.lordania.map.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.AppNotification
import com.lordania.map.data.CabinetParse
import com.lordania.map.data.Complaint
import com.lordania.map.data.Conversation
import com.lordania.map.data.CustomerSettings
import com.lordania.map.data.Favorite
import com.lordania.map.data.I18n
import com.lordania.map.data.MyStayReview
import com.lordania.map.data.Profile
import com.lordania.map.data.SupportMessage
import com.lordania.map.data.SupportTicket
import com.lordania.map.ui.theme.Brand
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ========================= Compact cabinet sub-screens =========================

@Composable
internal fun Empty(s: String) = Text(s, modifier = Modifier.padding(vertical = 8.dp), color = Brand.muted)

// ========== Messages (all conversations) ==========

@Composable
fun ConversationsScreen(vm: AppViewModel, onBack: () -> Unit, openChat: (String) -> Unit) {
    // list stays null until the first request finishes; a failed request leaves it null and fills
    // error instead, so both values together decide which card is shown.
    var list by remember { mutableStateOf<List<Conversation>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the request runs once each time the screen enters composition and not
    // again on recomposition.
    LaunchedEffect(Unit) { runCatching { vm.api.conversations() }.onSuccess { list = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Mesajlar", "Obyektlərlə yazışma", onBack)
        // Rows are sorted before display: an unread conversation from last week comes above a read
        // one from today, and of two unread ones the newer comes first. Initials are the first two
        // letters of the property name upper-cased, so "sahil villa" shows "SA", and a missing
        // name shows "MS".
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { item { Empty(it) } }
            // The loading card needs both values null, so after a failure only the error text
            // shows.
            if (list == null && error == null) item {
                PremiumEmpty(
                    "Mesajlar yüklənir…",
                    "Sorğunuz göndəriləndən sonra obyektlə bütün yazışma buradan davam edəcək.",
                    "MSG",
                    Brand.primary,
                )
            }
            // isEmpty() == true is false for a null list, so this card appears only once a real,
            // empty result has arrived.
            if (list?.isEmpty() == true) item {
                PremiumEmpty(
                    "Hazırkı mesajınız yoxdur",
                    "Obyekt detalına girib sualınızı göndərdikdə təsdiq, cavab və köçürmə yenilənmələri yalnız sizə göstəriləcək.",
                    "MSG",
                    Brand.primary,
                )
            }
            // Unread conversations first, then the most recent ones.
            val ordered = (list ?: emptyList()).sortedWith(
                compareByDescending<Conversation> { it.unread > 0 }.thenByDescending { it.lastMessageAt }
            )
            // bookingId must be unique across conversations, because LazyColumn rejects duplicate
            // keys. A conversation without a last message sorts last and shows no time.
            items(ordered, key = { it.bookingId }) { c ->
                ConversationItem(
                    initials = c.propertyName?.take(2)?.uppercase() ?: "MS",
                    name = c.propertyName ?: "Obyekt",
                    subtitle = "Yazışmanı davam etdirmək üçün toxunun",
                    unread = c.unread,
                    time = c.lastMessageAt?.stamp(),
                    hasAttention = c.unread > 0,
                    onClick = { openChat(c.bookingId) },
                )
            }
        }
    }
}

// ========== Favorites ==========

@Composable
fun FavoritesScreen(vm: AppViewModel, onBack: () -> Unit, openProperty: (String) -> Unit) {
    // Same loading scheme as the conversations screen: a null list means no answer yet, and error
    // holds the failure message.
    var list by remember { mutableStateOf<List<Favorite>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on vm.favoriteIds, so the favourites are fetched again whenever that key differs
    // between compositions, not only on first entry.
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
            // Filtering by vm.favoriteIds hides a removed property as soon as that set changes,
            // before the refetch returns. For the subtitle, a city of "Baku" with an unrecognised
            // type "x" gives "Baku · x"; when both are null the join gives "" and ifBlank turns it
            // into null, so no subtitle line is drawn. A rating of 4.8 with 12 reviews reads "★
            // 4.8 · 12" and sits in the row's time slot.
            items((list ?: emptyList()).filter { it.propertyId in vm.favoriteIds }, key = { it.propertyId }) { f ->
                FavoriteItem(
                    initials = f.name?.take(2)?.uppercase() ?: "FV",
                    name = f.name ?: "Obyekt",
                    subtitle = listOfNotNull(f.city, com.lordania.map.data.Category.of(f.type)?.label ?: f.type).joinToString(" · ").ifBlank { null },
                    rating = f.rating?.let { "★ $it · ${f.reviewCount}" },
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
    // list is null only before the first answer, because a failed load falls back to the previous
    // list or to an empty one.
    val scope = rememberCoroutineScope(); var list by remember { mutableStateOf<List<AppNotification>?>(null) }
    // reload is a refresh counter: every action increments it, and the LaunchedEffect keyed on it
    // fetches the list again, for example when it moves from 0 to 1.
    var reload by remember { mutableIntStateOf(0) }
    // On failure the previous list is kept (or an empty one shown).
    LaunchedEffect(reload) { list = runCatching { vm.api.notifications() }.getOrElse { list ?: emptyList() } }
    // This screen has no error row: failed actions go to vm.showError, and a failed first load
    // shows as the "no new notifications" card.
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        // The trailing header button marks everything read. Its error goes to vm.showError, and
        // reload is bumped after the call on either outcome, so the list is fetched again either
        // way.
        PremiumHeader("Bildirişlər", null, onBack = onBack, trailing = {
            IconButton(onClick = { scope.launch { runCatching { vm.api.markAllNotificationsRead() }.onFailure { vm.showError(it.message) }; reload++ } }) {
                // The mark-all icon is a white flag in a 21 dp canvas: a pole at x = 5 dp running
                // from y = 3 to 18 dp, and a closed pennant from y = 5.5 to 12.9 dp whose right
                // edge is notched in to x = 11.5 dp. Every coordinate is in dp and converted with
                // toPx, so the shape scales with screen density.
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
            // Shown only before the very first answer, since list never returns to null
            // afterwards.
            if (list == null) item {
                PremiumEmpty(
                    "Bildirişlər yenilənir…",
                    "LUMERO sizin üçün yeni rezervasiya və yazışma yeniləmələri hazırlayır.",
                    "BİL",
                    Brand.primary,
                )
            }
            if (list?.isEmpty() == true) item {
                PremiumEmpty(
                    "Yeni bildiriş yoxdur",
                    "Səyahətinizə aid statuslar, köçürmə xatırlatmaları və sistem xəbərləri buraya düşəcək.",
                    "BİL",
                    Brand.primary,
                )
            }
            // Each action refreshes by bumping reload after its call, whether it succeeded or
            // failed. onOpen marks the notification read only when it is unread. It navigates
            // right away without waiting for that call, and only when bookingId is non-null. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(list ?: emptyList(), key = { it.id }) { n ->
                NotificationItem(
                    initials = n.title.take(2).uppercase(),
                    title = n.title,
                    body = n.body,
                    time = n.createdAt?.stamp(),
                    unread = !n.isRead,
                    onRead = { scope.launch { runCatching { vm.api.markNotificationRead(n.id) }.onFailure { vm.showError(it.message) }; reload++ } },
                    onOpen = { if (!n.isRead) scope.launch { runCatching { vm.api.markNotificationRead(n.id) }.onFailure { vm.showError(it.message) }; reload++ }; n.bookingId?.let { openReservation(it) } },
                    onDelete = { scope.launch { runCatching { vm.api.notificationsDelete(n.id) }.onFailure { vm.showError(it.message) }; reload++ } }
                )
            }
        }
    }
}

// ========== Profile ==========

@Composable
fun ProfileScreen(vm: AppViewModel, onBack: () -> Unit, onDeleted: () -> Unit) {
    // Several values are kept as MutableState holders (meS, deleteMsgS, typedS, busyS, challengeS,
    // maskedS and the avatar pair), with delegated vars over some of them. The UI reads them
    // directly, while the holders themselves are handed to helper functions that update them from
    // coroutines.
    val scope = rememberCoroutineScope(); val meS = remember { mutableStateOf<Profile?>(null) }; var me by meS
    // Editable copies of the profile fields. They are filled once from the loaded profile, and
    // edits stay local until "Yadda saxla" sends them.
    var firstName by remember { mutableStateOf("") }; var lastName by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }; var gender by remember { mutableStateOf("") }; var country by remember { mutableStateOf("") }
    var saveMsg by remember { mutableStateOf<String?>(null) }; var error by remember { mutableStateOf<String?>(null) }; val deleteMsgS = remember { mutableStateOf<String?>(null) }; var deleteMsg by deleteMsgS
    // busy is shared by the save button and both account-deletion buttons, so while one of these
    // calls runs the others are disabled.
    val typedS = remember { mutableStateOf("") }; var typed by typedS; val busyS = remember { mutableStateOf(false) }; var busy by busyS
    // The delete button stays disabled while challengeS is null, and maskedS is shown in the hint
    // once a code has been sent. avatarBusy disables both avatar buttons while a change runs, and
    // avatarError is shown under them.
    val challengeS = remember { mutableStateOf<String?>(null) }; val maskedS = remember { mutableStateOf("") }; val avatarBusy = remember { mutableStateOf(false) }; val avatarError = remember { mutableStateOf<String?>(null) }
    // The picked image goes through AvatarUriCallback to uploadPickedAvatar; a cancelled pick gives null and does nothing.
    val context = LocalContext.current; val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(AvatarUriCallback(scope, avatarBusy, context, vm, avatarError)) }
    // Runs once per entry into composition. A null field becomes "", so the text fields never hold
    // null.
    LaunchedEffect(Unit) {
        // On failure the fields stay blank. Because blank names fail the two-character check, the
        // save button stays disabled and the error shows at the end of the list.
        runCatching { vm.api.profile() }.onSuccess { p -> me = p; firstName = p.firstName ?: ""; lastName = p.lastName ?: ""; dob = p.dateOfBirth ?: ""; gender = p.gender ?: ""; country = p.countryCode ?: "" }.onFailure { error = it.message }
    }
    // imePadding lifts the whole column above the keyboard, so the focused field stays visible
    // while typing.
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        // The header subtitle is the e-mail, which is null and therefore hidden until the profile
        // has loaded.
        PremiumHeader("Hesabım", me?.email, onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The avatar falls back to the account's display name when both name fields are blank.
            item { Surface(Modifier.fillMaxWidth(), color = Brand.accent.copy(alpha = .08f)) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { ProfileAvatar((firstName + " " + lastName).trim().ifBlank { vm.account?.displayName.orEmpty() }, vm.avatar, null, 40.dp); Column(Modifier.padding(start = 10.dp)) { Text((firstName + " " + lastName).trim(), fontWeight = FontWeight.Bold, color = Brand.text, maxLines = 1, overflow = TextOverflow.Ellipsis); me?.email?.let { Text(it, color = Brand.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) } } } } }
            item { Row(verticalAlignment = Alignment.CenterVertically) { OutlinedButton(onClick = { pick.launch("image/*") }, enabled = !avatarBusy.value, shape = RoundedCornerShape(12.dp)) { Text("Şəkil seç", maxLines = 1) }; if (vm.avatar != null) TextButton(onClick = { avatarBusy.value = true; scope.launch { deleteAvatarAndReload(vm, avatarError, avatarBusy) } }, enabled = !avatarBusy.value) { Text("Şəkli sil", color = Brand.danger, maxLines = 1) } }; avatarError.value?.let { Text(it, color = Brand.danger, fontSize = 12.sp) } }
            item { Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, Color(0xFFE8EBF0)), color = Color.White) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each name is cut to 100 characters as it is typed, so longer pasted text is
                // trimmed rather than rejected.
                Row(verticalAlignment = Alignment.CenterVertically) { LabeledField("Ad") { OutlinedTextField(value = firstName, onValueChange = { firstName = it.take(100) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }; LabeledField("Soyad") { OutlinedTextField(value = lastName, onValueChange = { lastName = it.take(100) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) } }
                // The date of birth is free text and is not parsed here; the placeholder only
                // suggests a year-month-day order. Gender is capped at 20 characters.
                Row(verticalAlignment = Alignment.CenterVertically) { LabeledField("Doğum tarixi") { OutlinedTextField(value = dob, onValueChange = { dob = it }, placeholder = { Text("ILLİK-AY-GÜN", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }; LabeledField("Cins") { OutlinedTextField(value = gender, onValueChange = { gender = it.take(20) }, placeholder = { Text("kişi/qadın", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) } }
                // Only two characters are kept and they are upper-cased, so typing "aze" leaves
                // "AZ".
                LabeledField("Ölkə kodu") { OutlinedTextField(value = country, onValueChange = { country = it.take(2).uppercase() }, placeholder = { Text("AZ", maxLines = 1, overflow = TextOverflow.Ellipsis) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) }
                // Both names must have at least two characters after trimming. "Al" and "Li" pass,
                // while " A " trims to "A" and fails.
                val hasName = firstName.trim().length >= 2 && lastName.trim().length >= 2
                saveMsg?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                // Saving clears both messages, sends trimmed names and turns blank optional fields
                // into null. On success the session is updated with the joined name and the loaded
                // e-mail. busy is reset after either outcome, so a failed save can be tried again.
                Button(onClick = { saveMsg = null; error = null; busy = true; scope.launch { runCatching { vm.api.updateProfile(firstName.trim(), lastName.trim(), dob.ifBlank { null }, gender.ifBlank { null }, country.ifBlank { null }) }.onSuccess { saveMsg = "Profil yeniləndi ✓"; vm.updateSessionProfile((firstName.trim() + " " + lastName.trim()).trim(), me?.email) }.onFailure { error = it.message }; busy = false } }, enabled = hasName && !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Yadda saxla", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } } }
            item {
                // The name-change card has its own coroutine scope and state created inside the
                // lazy item. They last only while the item stays composed, so scrolling it out of
                // view drops the typed names and cancels the scope.
                val itemScope = rememberCoroutineScope()
                var newFirst by remember { mutableStateOf("") }; var newLast by remember { mutableStateOf("") }; var nameMsg by remember { mutableStateOf<String?>(null) }
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), border = BorderStroke(1.dp, Color(0xFFE8EBF0)), color = Color.White) { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(value = newFirst, onValueChange = { newFirst = it }, label = { Text("Yeni ad", maxLines = 1) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                    OutlinedTextField(value = newLast, onValueChange = { newLast = it }, label = { Text("Yeni soyad", maxLines = 1) }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp))
                    nameMsg?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                    // The button is enabled only when both new names have at least two trimmed
                    // characters. nameMsg shows either the "sent for admin approval" notice or the
                    // failure message. No busy flag guards this button, so it stays enabled while
                    // the request runs.
                    OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.updateName(newFirst.trim(), newLast.trim()) }.onSuccess { nameMsg = "Ad dəyişdirmə sorğusu göndərildi. Admin təsdiq edəcək." }.onFailure { nameMsg = it.message } } }, enabled = newFirst.trim().length >= 2 && newLast.trim().length >= 2, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Ad dəyişikliyi göndər", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                } }
            }
            item {
                val itemScope = rememberCoroutineScope()
                // info is shared by the password-reset and export buttons, so it shows the result
                // of whichever call finished last.
                var info by remember { mutableStateOf<String?>(null) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) { OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.requestPasswordReset(me?.email!!) }.onSuccess { info = "Şifrə sıfırlama istəyi göndərildi" }.onFailure { info = it.message ?: "Xəta" } } }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Şifrə dəyiş", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }; OutlinedButton(onClick = { itemScope.launch { runCatching { vm.api.exportAccount() }.onSuccess { info = "Hesab məlumatları göndərildi ✓" }.onFailure { info = it.message } } }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Xülasə göndər", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
                    info?.let { Text(it, color = Brand.muted, fontSize = 12.sp) }
                }
            }
            // PasswordCardItem receives the meS holder itself rather than its value, and the
            // function it returns is invoked with this item's scope.
            item { PasswordCardItem(vm, meS)(this) }
            // DevicesCardItem is built the same way: its returned function is invoked with this
            // item's scope.
            item { DevicesCardItem(vm)(this) }
            item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Hesabı sil", fontWeight = FontWeight.Bold, color = Color.Red)
                // The hint switches to the masked destination once challengeS holds a value, so
                // the user can see where the code went.
                Text(if (challengeS.value == null) "Silmək üçün e-poçtunuza göndərilən kodu yazın. Bu əməliyyat geri alınmır." else "Kod göndərildi: " + maskedS.value, color = Brand.muted, fontSize = 12.sp)
                // The code goes to the account's e-mail; its challenge id is kept for the delete call.
                OutlinedButton(onClick = { deleteMsg = null; busy = true; scope.launch { requestAccountDeletionCode(vm, challengeS, maskedS, deleteMsgS, busyS) } }, enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Kodu göndər", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // The code is kept exactly as typed; the only check on it is the not-blank test on
                // the delete button.
                OutlinedTextField(value = typed, onValueChange = { typed = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), placeholder = { Text("Kod", maxLines = 1, overflow = TextOverflow.Ellipsis) })
                deleteMsg?.let { Text(it, color = Color.Red, fontSize = 12.sp) }
                // Deletion needs a sent challenge, a non-blank code and no other profile call in
                // flight. onDeleted and the state holders are handed to deleteAccountWithCode
                // together.
                Button(onClick = { deleteMsg = null; error = null; busy = true; scope.launch { deleteAccountWithCode(vm, challengeS, typedS, onDeleted, deleteMsgS, busyS) } }, enabled = !busy && challengeS.value != null && typed.isNotBlank(), modifier = Modifier.fillMaxWidth(), colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.Red), shape = RoundedCornerShape(12.dp)) { Text("Hesabı sil", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            } }
            // General errors from the profile load and the save appear here, at the end of the
            // list below the delete card.
            error?.let { item { Empty(it) } }
        }
    }
}

// ========== Support ==========

@Composable
fun SupportScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Two-level navigation: single ticket → thread (with reply), else list+composer.
    var ticketId by remember { mutableStateOf<String?>(null) }
    // The open id is copied into a local val because a delegated var cannot be smart-cast to
    // non-null.
    val openId = ticketId
    // While a thread is shown, SupportList leaves composition, so its remembered tickets and draft
    // are dropped; going back fetches the list again and starts with an empty form.
    if (openId != null) SupportThread(vm, openId) { ticketId = null } else SupportList(vm, onBack) { ticketId = it }
}

/**
 * Shows the ticket list with the new-request form above it. The form's fields live here, and
 * SupportComposer only displays them and reports changes back through its callbacks. A successful
 * create opens the new ticket's thread.
 */
@Composable
private fun SupportList(vm: AppViewModel, onBack: () -> Unit, openTicket: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var tickets by remember { mutableStateOf<List<SupportTicket>?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    // category starts as "booking", so needsBooking is true at first and the booking-code field is
    // shown.
    var creating by remember { mutableStateOf(false) }; var bookingId by remember { mutableStateOf("") }; var category by remember { mutableStateOf("booking") }
    var subject by remember { mutableStateOf("") }; var message by remember { mutableStateOf("") }; var sending by remember { mutableStateOf(false) }
    // Booking and review requests are tied to a reservation.
    val needsBooking = category == "booking" || category == "reviews"
    // Loads once per entry. A failure shows its message below the form, and the ticket list stays
    // null.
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
                    onCreate = {
                        sending = true; error = null
                        scope.launch {
                            // Subject and message are sent trimmed. The booking code is sent
                            // untrimmed, and only when the category needs it; for any other
                            // category a code typed earlier is dropped and null is sent. On
                            // success the draft is cleared and the returned id is opened.
                            runCatching { vm.api.openTicket(subject.trim(), category, message.trim(), if (needsBooking) bookingId else null) }
                                .onSuccess { id -> subject = ""; message = ""; bookingId = ""; creating = false; openTicket(id) }
                                .onFailure { error = it.message }
                            // sending is reset after either outcome, so a failed create can be
                            // sent again with the draft still in place.
                            sending = false
                        }
                    },
                )
            }
            error?.let { item { Empty(it) } }
            // No loading card is shown: while tickets is null neither this card nor any rows
            // appear.
            if (tickets?.isEmpty() == true) item {
                PremiumEmpty(
                    "Aktiv müraciətiniz yoxdur",
                    "Rezervasiya və ya hesab barədə müraciət yarandıqda yalnız özünüzün növbəti açıq müraciəti burada göstərilir.",
                    "?",
                    Brand.accent,
                )
            }
            // A ticket counts as unread while its status is "pending", which gives it the accent
            // border and the bolder title. Its time slot shows the last update stamp.
            items(tickets ?: emptyList(), key = { it.id }) { t ->
                SupportTicketItem(
                    initials = t.subject.take(2).uppercase(),
                    code = t.code,
                    subject = t.subject,
                    preview = t.updatedAt?.stamp(),
                    status = CabinetParse.supportStatus(t.status),
                    unread = t.status == "pending",
                    onClick = { openTicket(t.id) },
                )
            }
        }
    }
}

// The new-request form behind a button: subject, category, a booking code where the category
// needs one, and the message. onCreate sends it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SupportComposer(creating: Boolean, onCreatingChange: (Boolean) -> Unit, needsBooking: Boolean, bookingId: String, onBookingChange: (String) -> Unit, category: String, onCategoryChange: (String) -> Unit, subject: String, onSubjectChange: (String) -> Unit, message: String, onMessageChange: (String) -> Unit, sending: Boolean, onCreate: () -> Unit) {
    // Collapsed, the form is only the "Yeni müraciət" button, and return stops anything else from
    // being composed.
    if (!creating) { Button(onClick = { onCreatingChange(true) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("Yeni müraciət", fontWeight = FontWeight.Bold, maxLines = 1) }; return }
    PremiumCard { Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The subject is capped at 150 characters as it is typed.
        OutlinedTextField(subject, { onSubjectChange(it.take(150)) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Mövzu") })
        // One chip per (id, label) pair from CabinetParse.supportCategories. A chip is selected
        // when its id equals the current category.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { CabinetParse.supportCategories.forEach { (id, label) -> FilterChip(category == id, { onCategoryChange(id) }, { Text(label) }) } }
        // The booking code is asked for only when needsBooking is true and is capped at 20
        // characters.
        if (needsBooking) OutlinedTextField(bookingId, { onBookingChange(it.take(20)) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Rezervasiya kodu") })
        OutlinedTextField(message, { onMessageChange(it.take(4000)) }, Modifier.fillMaxWidth(), minLines = 4, label = { Text("Mesaj") })
        // "Geri" only collapses the form. The typed text survives because it is held by
        // SupportList. Send needs a subject and a message; with category "booking" it also needs a
        // booking code, so a subject and message alone leave the button disabled.
        Row { TextButton(onClick = { onCreatingChange(false) }) { Text("Geri") }; Button(onClick = onCreate, enabled = !sending && subject.isNotBlank() && message.isNotBlank() && (!needsBooking || bookingId.isNotBlank())) { Text("Göndər") } }
    } }
}

/**
 * Shows one ticket's messages with a reply bar. The messages are fetched again each time the sent
 * counter changes, and replySupportTicket receives both the reply holder and the counter holder.
 */
@Composable
private fun SupportThread(vm: AppViewModel, id: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var ticket by remember { mutableStateOf<SupportTicket?>(null) }; var messages by remember { mutableStateOf<List<SupportMessage>>(emptyList()) }
    // reply and sent are MutableState holders, so they can be passed to replySupportTicket and
    // changed from its coroutine.
    val replyS = remember { mutableStateOf("") }; var reply by replyS; val sentS = remember { mutableIntStateOf(0) }; val sent by sentS
    // Re-keyed on id and sent. A failed load is ignored: ticket stays null, the header reads
    // "Müraciət" and the reply bar stays hidden.
    LaunchedEffect(id, sent) { runCatching { vm.api.ticket(id) }.onSuccess { t -> ticket = t.first; messages = t.second } }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        // The subtitle joins the ticket code and its status label, for example "code · status", or
        // shows the status alone when the code is null.
        PremiumHeader(
            ticket?.subject ?: "Müraciət",
            ticket?.let { listOfNotNull(it.code, CabinetParse.supportStatus(it.status)).joinToString(" · ") },
            onBack,
        )
        // weight(1f) gives the message list all the height left above the reply bar.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are addressed by index, and each key is the message id at that index, so ids
            // must be unique.
            items(messages.size, key = { messages[it].id }, itemContent = SupportItemContent(messages).content)
        }
        // Replying is offered only for a loaded ticket whose status is not "closed".
        if (ticket != null && ticket?.status != "closed") {
            // navigationBarsPadding keeps the reply bar clear of the system navigation bar.
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = reply, onValueChange = { reply = it.take(4000) }, placeholder = { Text("Cavab yaz", maxLines = 1, overflow = TextOverflow.Ellipsis) }, maxLines = 4, modifier = Modifier.weight(1f), shape = RoundedCornerShape(18.dp))
                // Send is enabled only for non-blank text. The icon is a grey right-pointing arrow
                // drawn in a 21 dp canvas: two lines meeting at (11, 12) dp, a horizontal shaft
                // from x = 5.8 to 18 dp, and an open chevron tip ending at x = 21 dp.
                IconButton(enabled = reply.isNotBlank(), onClick = { scope.launch { replySupportTicket(vm, id, replyS, sentS) } }) { Canvas(Modifier.size(21.dp)) { val stroke = Stroke(width = 2.05f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round); val color = Color(0xFF4B5563); drawLine(color, Offset(11.dp.toPx(), 12.dp.toPx()), Offset(4.dp.toPx(), 4.5f.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); drawLine(color, Offset(11.dp.toPx(), 12.dp.toPx()), Offset(4.dp.toPx(), 19.5f.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); drawLine(color, Offset(5.8f.dp.toPx(), 12.dp.toPx()), Offset(18.dp.toPx(), 12.dp.toPx()), strokeWidth = 2.05f.dp.toPx(), cap = StrokeCap.Round); val path = Path().apply { moveTo(18.9f.dp.toPx(), 7.1f.dp.toPx()); lineTo(21.dp.toPx(), 12.dp.toPx()); lineTo(18.9f.dp.toPx(), 16.9f.dp.toPx()) }; drawPath(path, color, style = stroke) } }
            }
        }
    }
}

// ========== Language ==========

@Composable
fun LanguageScreen(onBack: () -> Unit) {
    // The context is captured during composition so that I18n.set can be called with it from the
    // click handler.
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        // The subtitle is the label of the current language, or null when its code is not in
        // I18n.languages.
        PremiumHeader(
            "Dil",
            I18n.languages.firstOrNull { it.first == I18n.language }?.second,
            onBack,
        )
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selection is read from I18n.language. I18n.set receives the context so it can
            // apply the change.
            items(I18n.languages, key = { it.first }) { lang ->
                LanguageItem(
                    code = lang.first,
                    label = lang.second,
                    flag = CabinetParse.flag(lang.first),
                    selected = I18n.language == lang.first,
                    onClick = { I18n.set(context, lang.first) },
                )
            }
        }
    }
}

// ========== Reviews ==========

@Composable
fun ReviewsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // list, error and notice are kept as MutableState holders so that vm.loadReviews and the form
    // callbacks can write them directly.
    val list = remember { mutableStateOf<List<MyStayReview>>(emptyList()) }; val error = remember { mutableStateOf<String?>(null) }; val notice = remember { mutableStateOf<String?>(null) }
    // writing holds the stay whose new review is open, editing the booking id of the review being
    // changed, deleting the review that waits for confirmation.
    val writing = remember { mutableStateOf<MyStayReview?>(null) }; val editing = remember { mutableStateOf<String?>(null) }; val deleting = remember { mutableStateOf<MyStayReview?>(null) }
    // Runs once per entry and lets vm.loadReviews fill list or error.
    LaunchedEffect(Unit) { vm.loadReviews(list, error) }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        PremiumHeader("Rəylərim", "Qaldığınız obyektlər haqqında", onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error.value?.let { item { ReviewErrorText(it)(this) } }
            notice.value?.let { item { Empty(it) } }
            // list starts out empty, so this card also shows before the first load finishes, and
            // only while there is no error.
            if (list.value.isEmpty() && error.value == null) item { PremiumEmpty("Rəy yazılacaq qalış yoxdur", "Qalışınız bitdikdən sonra obyekt haqqında rəy yaza biləcəksiniz.", "★", Brand.gold) }
            // Rows are keyed by bookingId, so each stay must appear only once.
            items(list.value, key = { it.bookingId }) { r ->
                PremiumCard { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(r.propertyName, fontWeight = FontWeight.Bold, color = Brand.primaryDark)
                    // The detail line joins the room, the city and the dates, with check-in and
                    // check-out joined by an en dash. When both dates are null that part is
                    // dropped instead of leaving an empty piece.
                    Text(listOfNotNull(r.roomName, r.city, listOfNotNull(r.checkIn, r.checkOut).joinToString(" – ").ifBlank { null }).joinToString(" · "), color = Brand.muted, fontSize = 12.sp)
                    // The branches are checked in order: an open edit wins over an open new
                    // review, which wins over showing a saved review. A stay that has no rating
                    // and cannot be reviewed shows no action at all.
                    when {
                        // The edit form is given r, so it opens prefilled with the saved rating,
                        // title and comment.
                        editing.value == r.bookingId -> ReviewForm(r, scope, error, ClearEditing(editing), SaveEdit(vm, r, scope, editing, notice, list, error))
                        // The new-review form is given null, so it starts at rating 5 with empty
                        // text.
                        writing.value?.bookingId == r.bookingId -> ReviewForm(null, scope, error, ClearWriting(writing), SubmitReview(vm, r, scope, writing, list, error))
                        r.rating != null -> {
                            Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Brand.primary)) { RatingText(r)() }; Text(r.title.orEmpty(), Modifier.padding(start = 8.dp), fontWeight = FontWeight.SemiBold) }
                            r.comment?.let { Text(it, color = Brand.text) }
                            // Shows the status label and the reason, whichever are non-null,
                            // joined by " · ".
                            Text(listOfNotNull(r.status?.let(CabinetParse::reviewStatus), r.reason).joinToString(" · "), color = Brand.muted, fontSize = 12.sp)
                            r.ownerReply?.let { Text("Obyektin cavabı: $it", color = Brand.primaryDark, fontSize = 13.sp) }
                            // BeginEditing also receives the writing holder, alongside the review
                            // and the editing holder.
                            Row { TextButton(onClick = BeginEditing(r, editing, writing)) { Text("Düzəliş et") }; TextButton(onClick = RequestDelete(r, deleting)) { Text("Sil", color = Brand.danger) } }
                        }
                        r.canReview -> Button(onClick = StartWriting(r, writing), shape = RoundedCornerShape(12.dp)) { Text("Rəy yaz") }
                    }
                } }
            }
        }
    }
    // Deleting asks once more and, once done, clears the "sent" notice; the list reloads after the call whatever its outcome.
    deleting.value?.let { r ->
        AlertDialog(onDismissRequest = { deleting.value = null }, text = { Text("Rəyiniz silinsin?") },
            confirmButton = { TextButton(onClick = { deleting.value = null; scope.launch { runCatching { vm.api.deleteReview(r.reviewId!!) }.onSuccess { notice.value = null }.onFailure { error.value = it.message }; vm.loadReviews(list, error) } }) { Text("Sil", color = Brand.danger) } },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Ləğv et") } })
    }
}

// Rating 1-5, title and comment. A failing onSend keeps the form open and shows its error.
@Composable
private fun ReviewForm(r: MyStayReview?, scope: CoroutineScope, error: MutableState<String?>, onCancel: () -> Unit, onSend: suspend (Int, String, String) -> Unit) {
    // The starting values come from r when editing and fall back to 5 and empty text for a new
    // review.
    var rating by remember { mutableIntStateOf(r?.rating ?: 5) }; var title by remember { mutableStateOf(r?.title.orEmpty()) }; var comment by remember { mutableStateOf(r?.comment.orEmpty()) }; var busy by remember { mutableStateOf(false) }
    Text("Qiymət: $rating / 5", fontWeight = FontWeight.SemiBold)
    // A 1..5 range with steps = 3 adds three stops between the ends, so the slider has five
    // positions. roundToInt snaps the reported float, so 3.6 becomes 4.
    Slider(rating.toFloat(), { rating = it.roundToInt() }, valueRange = 1f..5f, steps = 3)
    // The title is capped at 150 characters and the comment at 4000.
    OutlinedTextField(title, { title = it.take(150) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Başlıq") })
    OutlinedTextField(comment, { comment = it.take(4000) }, Modifier.fillMaxWidth(), minLines = 3, label = { Text("Rəyiniz") })
    Row {
        TextButton(onClick = onCancel) { Text("Ləğv et") }
        // Only a non-blank comment enables sending, and the text is passed untrimmed. busy is
        // cleared after either outcome; success clears the shared error, and failure writes its
        // message there.
        Button(onClick = { busy = true; scope.launch { runCatching { onSend(rating, title, comment) }.onSuccess { error.value = null }.onFailure { error.value = it.message }; busy = false } }, enabled = !busy && comment.isNotBlank(), shape = RoundedCornerShape(12.dp)) { Text("Göndər") }
    }
}

// ========== Complaints ==========

@Composable
fun ComplaintsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenReservation: (String) -> Unit) {
    // This screen shows no loading card: while list is null it shows only the header, or the
    // error.
    var list by remember { mutableStateOf<List<Complaint>?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { runCatching { vm.api.complaints() }.onSuccess { list = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Şikayətlərim", null, onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            error?.let { item { ComplaintsErrorItem(it)(this) } }
            // This card appears only once an empty list has actually arrived, because isEmpty() ==
            // true is false for null.
            if (list?.isEmpty() == true) item { PremiumEmpty("Şikayətiniz yoxdur", "Rezervasiya ilə bağlı şikayətləriniz, statusu və cavabı burada görünəcək.", "!", Brand.danger) }
            // A complaint tied to a booking opens that reservation.
            items(list ?: emptyList(), key = { it.id }) { c ->
                PremiumCard(Modifier.clickable(enabled = c.bookingId != null, onClick = OpenReservationAction(onOpenReservation, c.bookingId.orEmpty()))) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // CabinetParse.complaintReason supplies the title from the raw reason code.
                    Text(CabinetParse.complaintReason(c.reason), fontWeight = FontWeight.Bold, color = Brand.primaryDark)
                    Text(c.description, color = Brand.text)
                    // Complaint status goes through the same CabinetParse.supportStatus labels as
                    // support tickets, followed by the creation stamp when there is one.
                    Text(listOfNotNull(CabinetParse.supportStatus(c.status), c.createdAt?.stamp()).joinToString(" · "), color = Brand.muted, fontSize = 12.sp)
                    c.response?.let { Text("Cavab: $it", color = Brand.success, fontSize = 13.sp) }
                } }
            }
        }
    }
}

// ========== Tour requests ==========

@Composable
fun TourRequestsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // planned has three states: null before the answer or after a failure, true for the "coming
    // soon" message and false for an empty list.
    var planned by remember { mutableStateOf<Boolean?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { runCatching { vm.api.tourRequestsPlanned() }.onSuccess { planned = it }.onFailure { error = it.message } }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Tur sorğularım", null, onBack)
        Column(Modifier.padding(16.dp)) {
            error?.let { Empty(it) }
            when (planned) {
                true -> PremiumEmpty("Tur sorğuları tezliklə", "Bu bölmə hazırlanır: tezliklə turlar üçün sorğu göndərə biləcəksiniz.", "TUR", Brand.accent)
                false -> PremiumEmpty("Tur sorğunuz yoxdur", "Göndərdiyiniz tur sorğuları burada görünəcək.", "TUR", Brand.accent)
                // After a failure the loading card is suppressed, so only the error text remains.
                null -> if (error == null) PremiumEmpty("Tur sorğuları yüklənir…", "", "TUR", Brand.accent)
            }
        }
    }
}

// ========== Settings ==========

@Composable
fun SettingsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenLanguage: () -> Unit) {
    val scope = rememberCoroutineScope()
    var settings by remember { mutableStateOf<CustomerSettings?>(null) }; var error by remember { mutableStateOf<String?>(null) }
    // Loads once per entry. Until it succeeds only the language row is shown, with any error below
    // it.
    LaunchedEffect(Unit) { runCatching { vm.api.settings() }.onSuccess { settings = it }.onFailure { error = it.message } }
    // Each change builds on the choice the screen shows and is saved at once, one save after another. The echo of the
    // last save replaces the shown settings; a failure shows its error and what the server holds.
    val saving = remember { Mutex() }
    // Example: turning e-mail on sets shown settings A, and turning SMS on right after builds B
    // from A. When A's save returns, settings is B and not A, so the echo is ignored. B's save
    // then runs under the lock and its echo is applied. The trailing Unit makes save a function
    // that returns nothing.
    val save = { next: CustomerSettings -> settings = next; scope.launch { saving.withLock { runCatching { vm.api.saveSettings(next) }.onSuccess { if (settings == next) settings = it; error = null }.onFailure { error = it.message; runCatching { vm.api.settings() }.onSuccess { settings = it } } } }; Unit }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Ayarlar", null, onBack)
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The language row shows the current language label and only opens the language
            // screen; nothing is saved from here.
            item { PremiumCard { MenuRow(Icons.Filled.Language, "Dil", I18n.languages.firstOrNull { it.first == I18n.language }?.second, onClick = onOpenLanguage) } }
            // Each callback copies c, the settings of the composition that drew the row, so a
            // change builds on what the screen shows.
            settings?.let { c -> item { PremiumCard { Column(Modifier.padding(vertical = 6.dp)) {
                SwitchRow("E-poçt bildirişləri", c.email) { save(c.copy(email = it)) }
                SwitchRow("SMS bildirişləri", c.sms) { save(c.copy(sms = it)) }
                SwitchRow("Rəy xatırlatmaları", c.reviewReminders) { save(c.copy(reviewReminders = it)) }
                SwitchRow("Marketinq xəbərləri", c.marketing) { save(c.copy(marketing = it)) }
                // Only AZN, USD and EUR are offered. Tapping a chip saves that currency, even when
                // it is already selected.
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Text("Valyuta", Modifier.weight(1f), color = Brand.text); listOf("AZN", "USD", "EUR").forEach { cur -> FilterChip(c.currency == cur, { save(c.copy(currency = cur)) }, { Text(cur) }) } }
            } } } }
            error?.let { item { SettingsDangerItem(it) } }
        }
    }
}

/**
 * A full-width row with a label and a Switch. The new checked value goes straight to onChange, and
 * the shown state comes only from checked, so the switch moves when the caller's settings change.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f), color = Brand.text); Switch(checked, onChange)
}

// ========== List rows ==========

// A cabinet list row: an initials disc, a title (bolder while unread), an optional subtitle and
// time, and a trailing slot. Tapping the row opens it.
@Composable
private fun CabinetRow(initials: String, title: String, subtitle: String?, time: String?, unread: Boolean, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    // The whole row is one click target. An unread row gets the accent border, and the others get
    // the light grey one.
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, if (unread) Brand.accent else Color(0xFFE8EBF0)), color = Color.White) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 40 dp disc shows initials as given, so callers decide their length.
            Box(Modifier.size(40.dp).clip(CircleShape).background(Brand.primary.copy(alpha = .1f)), contentAlignment = Alignment.Center) { Text(initials, color = Brand.primary, fontWeight = FontWeight.Bold) }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(title, fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.SemiBold, color = Brand.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle wraps to at most two lines, while the title stays on one.
                subtitle?.let { Text(it, color = Brand.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                time?.let { Text(it, color = Brand.muted, fontSize = 11.sp) }
            }
            // The trailing content sits after the weighted text column, so long text is shortened
            // with an ellipsis rather than pushing the trailing content off the row.
            trailing()
        }
    }
}

/**
 * hasAttention drives the border and title weight. The red count badge shows only while unread is
 * above zero.
 */
@Composable
private fun ConversationItem(initials: String, name: String, subtitle: String, unread: Int, time: String?, hasAttention: Boolean, onClick: () -> Unit) =
    CabinetRow(initials, name, subtitle, time, hasAttention, onClick) { if (unread > 0) Text("$unread", Modifier.clip(CircleShape).background(Brand.danger).padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }

/**
 * The rating string takes the row's time slot. The row is never styled as unread, and the heart
 * button removes the favourite.
 */
@Composable
private fun FavoriteItem(initials: String, name: String, subtitle: String?, rating: String?, onClick: () -> Unit, onRemove: () -> Unit) =
    CabinetRow(initials, name, subtitle, rating, false, onClick) { IconButton(onClick = onRemove) { Icon(Icons.Filled.Favorite, "Seçilmişlərdən çıxar", tint = Brand.accent) } }

/**
 * Tapping the row calls onOpen. The "read" tick appears only for unread notifications, and delete
 * is always offered.
 */
@Composable
private fun NotificationItem(initials: String, title: String, body: String?, time: String?, unread: Boolean, onRead: () -> Unit, onOpen: () -> Unit, onDelete: () -> Unit) =
    CabinetRow(initials, title, body, time, unread, onOpen) {
        if (unread) IconButton(onClick = onRead) { Icon(Icons.Filled.Done, "Oxundu", tint = Brand.primary) }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Sil", tint = Brand.muted) }
    }

/**
 * The subtitle is the code and status joined by " · ", or the status alone when the code is null.
 * preview fills the time slot.
 */
@Composable
private fun SupportTicketItem(initials: String, code: String?, subject: String, preview: String?, status: String, unread: Boolean, onClick: () -> Unit) =
    CabinetRow(initials, subject, listOfNotNull(code, status).joinToString(" · "), preview, unread, onClick)

/**
 * The disc shows the flag emoji instead of initials, and the subtitle is the upper-cased code.
 * selected reuses the unread styling, with an accent border and bolder title, and adds a check
 * icon.
 */
@Composable
private fun LanguageItem(code: String, label: String, flag: String, selected: Boolean, onClick: () -> Unit) =
    CabinetRow(flag, label, code.uppercase(), null, selected, onClick) { if (selected) Icon(Icons.Filled.Check, null, tint = Brand.primary) }

// Flag emoji for a UI language: the country the code stands for, else the code read as a country.
private fun CabinetParse.flag(code: String): String = (mapOf("en" to "GB", "ar" to "SA", "uk" to "UA", "fa" to "IR", "he" to "IL", "hi" to "IN",
    "ur" to "PK", "bn" to "BD", "zh" to "CN", "ja" to "JP", "ko" to "KR", "ka" to "GE", "hy" to "AM", "kk" to "KZ", "ky" to "KG", "tk" to "TM",
    "tg" to "TJ", "sr" to "RS", "cs" to "CZ", "el" to "GR", "da" to "DK", "sv" to "SE", "ms" to "MY", "vi" to "VN")[code] ?: code.uppercase())
    .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

// ========== Profile pieces ==========

// The round avatar: the photo, or the name's initials when there is none.
@Composable
private fun ProfileAvatar(name: String, photo: android.graphics.Bitmap?, onClick: (() -> Unit)?, size: Dp) {
    // Clicks are enabled only when onClick is non-null; ProfileScreen passes null, so its avatar
    // cannot be tapped.
    Box(Modifier.size(size).clip(CircleShape).background(Brand.primary).clickable(enabled = onClick != null) { onClick?.invoke() }, contentAlignment = Alignment.Center) {
        // Crop fills the circle without distortion. Without a photo the initials are the first
        // letters of up to two non-blank words, so "sea view" gives "SV" and an empty name gives
        // no text.
        if (photo != null) Image(photo.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

// A labelled field; side by side in a Row the fields share the width.
@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Column(modifier.padding(4.dp)) { Text(label, color = Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); content() }

/**
 * Inside a Row this overload is picked and passes weight(1f) to the plain version, so two fields
 * in one Row each get half the width. Outside a Row, as for the country code, the field takes the
 * full width.
 */
@Composable
private fun RowScope.LabeledField(label: String, content: @Composable () -> Unit) = LabeledField(label, Modifier.weight(1f), content)

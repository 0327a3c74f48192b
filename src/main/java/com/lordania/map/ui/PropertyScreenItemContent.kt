package com.lordania.map.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lordania.map.data.Property
import com.lordania.map.data.PropertyDetails
import com.lordania.map.ui.theme.Brand

import kotlin.math.roundToInt

// ─── Özellik ekranı ──────────────────────────────────────────────────────────────
@Composable
private fun PropertyScreen(
    vm: AppViewModel,
    id: String,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenTour: (String) -> Unit,
) {
    val context = LocalContext.current
    val property: Property? = vm.propertyById(id)
    val coupon = vm.couponFor(property?.id)
    val details = remember { mutableStateOf<PropertyDetails?>(null) }
    // The effect restarts whenever id changes, but the details state itself is not keyed on id, so
    // it keeps its earlier result until the new load assigns one. Every section below reads a null
    // value as "still loading".
    LaunchedEffect(id) { details.value = vm.loadPropertyDetail(id) }
    // The viewer holds the photo list and the index to open at. Null means the fullscreen viewer
    // is closed.
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Box {
                // Detail photos are used only when the list is non-empty. Otherwise the cover is
                // used alone. With neither, the list is empty, the row shows nothing and the
                // gallery button is hidden.
                val photos = (details.value?.photos?.takeIf { it.isNotEmpty() } ?: listOfNotNull(property?.cover))
                LazyRow(Modifier.fillMaxWidth().height(270.dp)) {
                    // Each image fills the parent width, so one photo shows per row width. Tapping
                    // a photo opens the viewer at that photo's index; the gallery button opens it
                    // at 0.
                    itemsIndexed(photos) { i, url ->
                        AsyncImage(
                            url, null, Modifier.fillParentMaxWidth().fillMaxHeight()
                                .clickable { viewer = photos to i }, contentScale = ContentScale.Crop
                        )
                    }
                }
                // Fotogalereya düyməsi
                if (photos.isNotEmpty()) Row(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = .6f))
                        .clickable { viewer = photos to 0 }.padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.PhotoLibrary,
                        null,
                        Modifier.size(16.dp),
                        tint = Color.White
                    )
                    Text(
                        "  ${photos.size} şəkil",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                // Sol alt — yalnız endirim faizi + səhər yeməyi badge-ləri
                Row(
                    Modifier.align(Alignment.BottomStart).padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The badge appears only when discountPercent is non-null. roundToInt rounds
                    // to the nearest integer, e.g. 14.6 shows "−15% endirim".
                    property?.discountPercent?.let {
                        PageBadge(
                            "−${it.roundToInt()}% endirim",
                            Brand.danger,
                            Icons.Filled.LocalOffer
                        )
                    }
                    if (property?.breakfastIncluded == true) PageBadge(
                        "Səhər yeməyi daxil",
                        Brand.success,
                        Icons.Filled.FreeBreakfast
                    )
                }
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.padding(start = 8.dp, top = statusBarTop() + 8.dp, end = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color(0xFF222222)) }
                val fav = id in vm.favoriteIds
                // Guests are sent to login instead of toggling the favorite. fav is re-read from
                // favoriteIds on each recomposition, so the icon follows the toggle.
                IconButton(
                    onClick = { if (vm.account == null) onLogin() else vm.toggleFavorite(id) },
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(start = 8.dp, top = statusBarTop() + 8.dp, end = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                ) {
                    Icon(
                        if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        null,
                        tint = if (fav) Brand.danger else Color(0xFF222222)
                    )
                }
            }
        }
        item {
            Column(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(horizontal = 18.dp, vertical = 16.dp)
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // The name shows a loading placeholder until the property resolves from the
                    // view model.
                    Text(
                        property?.name ?: "Yüklənir…",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 28.sp,
                        modifier = Modifier.weight(1f)
                    )
                    val r = property?.rating
                    Column(horizontalAlignment = Alignment.End) {
                        // A null or zero rating hides both the star and the number.
                        if (r != null && r > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.Star,
                                null,
                                tint = Color(0xFF10B981),
                                modifier = Modifier.size(14.dp)
                            )
                            // String.format uses the default locale, so 8.76 shows as "8.8" or
                            // "8,8" depending on the device's decimal separator.
                            Text(
                                "  ${"%.1f".format(r)}",
                                fontSize = 17.sp,
                                fontWeight = FontWeight.ExtraBold,
                                color = Brand.navy
                            )
                        }
                        // A null review count counts as 0, so the count line is hidden.
                        if ((property?.reviews ?: 0) > 0) Text(
                            "(${property?.reviews} rəy)",
                            fontSize = 11.sp,
                            color = Color(0xFF6C757D)
                        )
                    }
                }
                // The location falls back from loc to region to town. Only town is turned into an
                // empty string, so the pin can show with no text after it.
                Text(
                    "📍 ${property?.loc ?: property?.region ?: property?.town.orEmpty()}",
                    fontSize = 13.sp,
                    color = Color(0xFF6C757D)
                )
                // The price box needs a non-null property, so it and its spacer are skipped while
                // loading.
                if (property != null) {
                    Spacer(Modifier.size(10.dp));
                    PropertyPriceBox(property)
                }
                Spacer(Modifier.size(8.dp))
                // offersFor is called again in the room-types and prices items. Each item reads
                // its own list at composition time.
                val offers = vm.offersFor(property?.code)
                val offerCount = offers.size
                // Only offers with liked set are counted for the heart chip.
                val heartOffers = offers.count { it.liked }
                // Bookings default to 0 while details load, which keeps the "indi alıb" chip
                // hidden until a positive count arrives.
                val bookings = details.value?.bookings ?: 0
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (bookings > 0) ActivityChip(
                        "$bookings kimsə",
                        "indi alıb",
                        Brand.primary,
                        Icons.Filled.Check
                    )
                    if (offerCount > 0) ActivityChip(
                        "$offerCount təklif var",
                        null,
                        Brand.waze,
                        Icons.Filled.LocalOffer
                    )
                    if (heartOffers > 0) ActivityChip(
                        "$heartOffers istifadəçi bəyəndi",
                        null,
                        Color(0xFFEF4444),
                        Icons.Filled.Favorite
                    )
                }
            }
        }
        // The coupon card exists only when couponFor returns a value for this property.
        if (coupon != null) item {
            // This state lives inside a lazy item. When the card scrolls out of composition and
            // back, copied resets to false and the label returns to "Kopyala".
            var copied by remember { mutableStateOf(false) }
            Row(
                Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(
                                    0xFFFFF0CC
                                ), Color(0xFFFFE0A8)
                            )
                        )
                    )
                    .padding(14.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(20.dp))
                        .background(Brush.horizontalGradient(Brand.promoGradient)),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Filled.Label, null, tint = Color.White, modifier = Modifier.size(20.dp)) }
                Spacer(Modifier.size(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "🎟 ${coupon.code}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp,
                        color = Brand.navy
                    )
                    // An empty label falls back to the discount. toInt() drops the fraction, so
                    // 12.9 shows "12% endirim kodu", unlike the rounding in the photo badge.
                    Text(
                        if (coupon.label.isNotEmpty()) coupon.label else "${coupon.discount.toInt()}% endirim kodu",
                        fontSize = 11.sp,
                        color = Color(0xFF6C757D),
                        fontWeight = FontWeight.Bold
                    )
                }
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("coupon", coupon.code))
                    copied = true
                }) {
                    Icon(
                        if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                        null,
                        modifier = Modifier.size(14.dp),
                        tint = if (copied) Brand.success else Brand.waze
                    )
                    Text(
                        if (copied) "  Kopyalandı" else "  Kopyala",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (copied) Brand.success else Brand.waze
                    )
                }
            }
        }
        // 360° tur
        if (details.value?.hasTour == true) item {
            // The tour card uses the first detail photo, falling back to the property cover. If
            // both are absent, AsyncImage gets a null model.
            val tourCover = details.value?.photos?.firstOrNull() ?: property?.cover
            Row(
                Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 12.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(16.dp)).clickable { onOpenTour(id) }) {
                Box(
                    Modifier.fillMaxHeight().aspectRatio(1.45f),
                    contentAlignment = Alignment.Center
                ) {
                    AsyncImage(
                        tourCover,
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Box(
                        Modifier.fillMaxSize().background(Color.Black.copy(alpha = .2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            Modifier.size(34.dp).clip(RoundedCornerShape(17.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                null,
                                tint = Brand.navy,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
                // The dark scheme is detected by comparing Brand.scheme to the string "dark". Any
                // other value gets the light background.
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if (Brand.scheme == "dark") Color(0xFF101828) else Color(0xFFEFF4FF))
                        .padding(12.dp), verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        "360° VİRTUAL TUR",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Brand.waze,
                        letterSpacing = 0.5.sp
                    )
                    Spacer(Modifier.size(3.dp))
                    Text(
                        "Otelin içində gəz",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Brand.navy
                    )
                    Text(
                        "Klikləyib tuta-tuta boylan",
                        fontSize = 10.sp,
                        color = Color(0xFF6C757D)
                    )
                }
            }
        }
        item {
            // Null room types are dropped and duplicates removed. distinct() keeps the order of
            // first appearance across the offers.
            val rooms = vm.offersFor(property?.code).mapNotNull { it.roomType }.distinct()
            Column(
                Modifier.fillMaxWidth().padding(PaddingValues(top = 2.dp, bottom = 10.dp))
                    .background(if (Brand.scheme == "dark") Color(0xFF161C31) else Color.White)
                    .padding(horizontal = 18.dp, vertical = 12.dp)
            ) {
                // The header and chips are skipped when no offer has a room type. "Haqqında" still
                // renders below.
                if (rooms.isNotEmpty()) {
                    Text(
                        "Otaq növləri",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Color(0xFF6C757D)
                    )
                    Spacer(Modifier.size(6.dp))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        rooms.forEach { rt ->
                            Box(
                                Modifier.clip(RoundedCornerShape(20.dp))
                                    .background(Color(0xFFF1F3F5))
                                    .padding(horizontal = 11.dp, vertical = 6.dp)
                            ) {
                                // Only the first character is upper-cased, e.g. "deluxe" shows
                                // "Deluxe". Char.uppercase() follows invariant-locale rules, so a
                                // leading "i" becomes "I".
                                Text(
                                    rt.replaceFirstChar { c -> c.uppercase() },
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color(0xFF495057)
                                )
                            }
                        }
                    }
                }
                Text(
                    "Haqqında",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Brand.navy
                )
                Spacer(Modifier.size(4.dp))
                val desc = details.value?.description
                // A null description and an empty one are handled the same way: both show the
                // loading row instead of text.
                if (desc.isNullOrEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp
                    ); Text(
                    "  Yüklənir…",
                    fontSize = 13.sp,
                    color = Color(0xFF6C757D)
                )
                } else Text(desc, fontSize = 13.sp, color = Color(0xFF6C757D), lineHeight = 19.sp)
            }
        }
        item {
            Column(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(horizontal = 18.dp, vertical = 4.dp)
            ) {
                Text("Yaxın ətraf", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                // Null details means still loading. A loaded but empty nearby list gets its own
                // "not found" text, so the two cases stay distinct.
                if (details.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp
                    ); Text(
                    "  Yüklənir…",
                    fontSize = 13.sp,
                    color = Color(0xFF6C757D)
                )
                }
                else {
                    val nearby = details.value?.nearby ?: emptyList()
                    if (nearby.isEmpty()) Text(
                        "Yaxın ətrafdakı məkan tapılmadı.",
                        fontSize = 13.sp,
                        color = Color(0xFF6C757D)
                    )
                    else nearby.forEach {
                        Row(
                            Modifier.padding(vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Distances are measured from the user's location when the view model
                            // has one, and from the property's coordinates otherwise. With
                            // neither, the distance text is omitted.
                            val hereP = if (vm.uiLoc != null) LatLng(
                                vm.uiLoc!!.lat,
                                vm.uiLoc!!.lon
                            ) else if (property != null) LatLng(property.lat, property.lon) else null
                            Box(
                                Modifier.size(34.dp).clip(RoundedCornerShape(17.dp))
                                    .background(nearbyTypeColor(it.type)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    nearbyTypeIcon(it.type),
                                    null,
                                    tint = Color.White,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                            Spacer(Modifier.size(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    it.name,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                                Text(
                                    nearbyTypeLabel(it.type),
                                    fontSize = 11.sp,
                                    color = Color(0xFF6C757D)
                                )
                            }
                            // The distance is haversine from the reference point to the place,
                            // formatted by fmtDistance.
                            if (hereP != null) Text(
                                fmtDistance(haversine(hereP, LatLng(it.lat, it.lon))),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
        item {
            Column(
                Modifier.fillMaxWidth().background(Color.White)
                    .padding(horizontal = 18.dp, vertical = 16.dp)
            ) {
                Text(
                    "Qiymətlər məsafəyə görə",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.size(4.dp))
                val offers = vm.offersFor(property?.code)
                if (offers.isEmpty()) Text(
                    "Bu otel üçün hələ təklif yoxdur.",
                    fontSize = 13.sp,
                    color = Color(0xFF6C757D)
                )
                else offers.sortedBy { it.price }.forEach { off ->
                    OfferSection(vm, off, onBookTap = {
                        if (vm.account == null) onLogin() else {
                            vm.startBooking(off); Toast.makeText(context, "Rezerv açıldı", Toast.LENGTH_SHORT).show()
                        }
                    }, compact = true, showCta = false)
                }
            }
        }
        // This spacer leaves 60.dp of empty space after the last section.
        item { Spacer(Modifier.size(60.dp)) }
    }
    // The viewer is drawn after the LazyColumn so it sits on top of the whole screen. Its close
    // callback resets the state to null, which removes it.
    viewer?.let { (list, i) -> FullscreenPhotoViewer(list, i) { viewer = null } }
}

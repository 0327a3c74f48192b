/*
 * Renders one property's page as a single scrolling list: a header, summary, map with route tiles,
 * a date picker prompt, one card per room offer, then facilities and details. PropertyScreen takes
 * the property from the view model's loaded list and runs three effects. One refreshes and loads
 * static room info keyed by room id. One loads the details and stores their coordinates. The last
 * fetches driving and walking routes once both the detail coordinates and the user's location are
 * known. The details, error, route and loading holders are passed whole to the child composables,
 * which read their current values. RoomRow merges a live offer (price, availability) with its
 * static RoomInfo (photos, beds, amenities) and reports photo taps by index, which the screen
 * turns into a full-screen viewer.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lordania.map.data.Category
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.I18n
import com.lordania.map.data.PropertyDetails
import com.lordania.map.data.RoomInfo
import com.lordania.map.data.RoomOffer
import com.lordania.map.data.RouteInfo
import com.lordania.map.ui.theme.Brand
import kotlinx.coroutines.coroutineScope
import java.time.format.DateTimeFormatter

@Composable
fun PropertyScreen(
    vm: AppViewModel,
    id: String,
    onBack: () -> Unit,
    onBook: (RoomOffer) -> Unit,
    onPickDates: () -> Unit,
    onRoute: () -> Unit,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    // The loaded list wins; the selected property is used only when its id matches. When neither
    // matches, property is null, so there are no room offers and the placeholder item is shown
    // instead.
    val property = vm.properties.firstOrNull { it.id == id } ?: vm.selected?.takeIf { it.id == id }
    // Kept as State objects rather than only delegated vars because PropertyScreenItemContent
    // receives the holders themselves; the vars below write through the same state.
    val detailsState = remember { mutableStateOf<PropertyDetails?>(null) }
    var details by detailsState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val drive = remember { mutableStateOf<RouteInfo?>(null) }
    val walk = remember { mutableStateOf<RouteInfo?>(null) }
    // Starts true so the route tiles show a loading state before the route effect has run even
    // once.
    val routesLoading = remember { mutableStateOf(true) }
    var rooms by remember { mutableStateOf<Map<String, RoomInfo>>(emptyMap()) }
    // Holds the photo list and the index to open at; any non-null value shows PhotoViewer, and
    // dismissing it resets this to null.
    var viewer by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

    // Keyed on id, so it restarts when the screen switches to another property. refresh(true)
    // finishes before rooms are requested because both run in one coroutine.
    LaunchedEffect(id) {
        vm.refresh(true)
        // Any failure leaves an empty map, so the cards still show their offers but without
        // photos, beds or amenities. With duplicate room ids, associateBy keeps the last one.
        rooms = runCatching { vm.api.rooms(id).associateBy { it.id } }.getOrDefault(emptyMap())
    }

    // Load the property's details and remember its coordinates.
    LaunchedEffect(id) {
        try {
            val d = vm.api.details(id)
            details = d
            d.latitude?.let { lat ->
                d.longitude?.let { lng -> vm.coordinates.remember(id, GeoPoint(lat, lng)) }
            }
        } catch (e: Exception) {
            // Any exception from the request, or from storing coordinates, lands here; the message
            // may itself be null.
            error = e.message
        }
    }

    // Driving and walking routes from the user's location to this place.
    val point = details?.let { d ->
        if (d.latitude != null && d.longitude != null) GeoPoint(d.latitude!!, d.longitude!!) else null
    }
    // Re-runs whenever the detail coordinates, the user's location or the details' outcome change,
    // and fetches nothing until both points are known and routing is enabled. Details that came
    // without coordinates, or failed, end the loading, so the tiles stop showing "…".
    LaunchedEffect(point, vm.myLocation, details, error) {
        // Without a point, the loading flag stays true only while neither the details nor an error
        // has arrived. For example, details that came without latitude set it to false.
        if (point == null) routesLoading.value = details == null && error == null
        val from = vm.myLocation ?: return@LaunchedEffect
        val to = point ?: return@LaunchedEffect
        // Each early return here leaves routesLoading at whatever value it already had.
        if (!vm.routes.enabled) return@LaunchedEffect
        // Set again because an earlier pass of this effect may have set it to false.
        routesLoading.value = true
        // The driving and walking requests run side by side.
        coroutineScope {
            loadRoutes(vm, from, to, drive, walk)
        }
        routesLoading.value = false
    }

    // Prefers the straight-line distance from the user's location to the detail coordinates. If
    // either is missing, the inner let yields null and vm.distanceKm(property) is used. The result
    // is null when the property is also unknown.
    val distance = vm.myLocation?.let { from ->
        point?.let { AppViewModel.haversineKm(from, it) }
    } ?: property?.let { vm.distanceKm(it) }

    // The list entry's category takes precedence; the details supply it when the place is not in
    // the list.
    val category = property?.category ?: details?.category

    // The bottom padding adds the navigation bar inset plus 32dp so the last item can scroll clear
    // of the system bar.
    LazyColumn(
        Modifier.fillMaxSize().background(Color.White),
        contentPadding = PaddingValues(bottom = navigationBarBottom() + 32.dp),
    ) {
        item { HeaderContent(property, onBack, vm, id, onLogin, details) { viewer = it } }
        // Receives detailsState and errorState rather than their values, so it reads the latest
        // ones on recomposition.
        item { with(PropertyScreenItemContent(category, property, detailsState, errorState)) { invoke() } }
        item { MapContent(vm, point, id, onRoute, distance, drive, routesLoading, walk, property) }
        item { ActionsContent(category, vm, onPickDates) }
        val liveRooms = property?.rooms.orEmpty()
        // Keying items by offer id keeps each card's remembered expanded state with its own offer
        // when the list changes. The viewer opens on the same photo list the card shows, since
        // both come from rooms[offer.id].
        items(liveRooms, key = { it.id }) { offer ->
            RoomRow(
                offer,
                rooms[offer.id],
                category,
                vm.filter.hasDates,
                vm.discountFor(offer),
                onBook,
            ) { i -> viewer = rooms[offer.id]?.photos.orEmpty() to i }
        }
        // Shown when the place is not in the loaded list, so there are no room offers to show.
        if (property == null) item { PlaceholderContent() }
        // The facilities item appears only when there is at least one facility; the details item
        // appears whenever details have loaded.
        details?.let { d ->
            if (d.facilities.isNotEmpty()) item { FacilitiesContent(d) }
            item { PropertyDetailsItem(d) }
        }
    }

    // The viewer's title falls back to the details' name when the place is not in the loaded list.
    viewer?.let { (list, index) ->
        PhotoViewer(list, index, property?.name ?: details?.name) { viewer = null }
    }
}

/**
 * A coloured pill holding a white icon and bold label; the leading space in the text separates it
 * from the icon.
 */
@Composable
internal fun PageBadge(text: String, color: Color, icon: ImageVector) {
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(color).padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = Color.White)
        Text(" $text", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A tinted card showing icon, label and distance; the duration line is left out entirely when
 * duration is null.
 */
@Composable
internal fun DistanceTile(
    icon: ImageVector,
    label: String,
    distance: String,
    duration: String?,
    modifier: Modifier,
) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = Brand.soft) {
        Column(Modifier.padding(10.dp)) {
            Icon(icon, null, Modifier.size(18.dp), tint = Brand.primary)
            Text(label, color = Brand.muted, fontSize = 11.sp)
            Text(distance, color = Brand.primaryDark, fontWeight = FontWeight.Bold)
            if (duration != null) Text(duration, color = Brand.muted, fontSize = 11.sp)
        }
    }
}

/**
 * The stay's dates, or a prompt to pick them; the button opens the dates dialog. Hostels sell beds
 * ("yer") and the others rooms ("otaq"), as the room rows count them.
 */
@Composable
private fun ActionsContent(category: Category?, vm: AppViewModel, onPickDates: () -> Unit) {
    val f = vm.filter
    // Month names follow I18n.locale; "d MMM" prints the day without a leading zero followed by
    // the abbreviated month.
    val date = DateTimeFormatter.ofPattern("d MMM", I18n.locale)
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        SectionTitle(if (category == Category.Hostel) "Yerlər" else "Otaqlar")
        OutlinedButton(onClick = onPickDates, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.DateRange, null, Modifier.size(18.dp))
            // f.nights is shown as given, not computed here from the two dates.
            Text(if (f.hasDates) "  ${date.format(f.checkIn)} – ${date.format(f.checkOut)} · ${f.nights} gecə" else "  Tarix seçin")
        }
    }
}

@Composable
private fun PlaceholderContent() {
    Text(
        "Bu obyektin otaqları hazırkı axtarış nəticələrində yoxdur.",
        Modifier.padding(16.dp),
        color = Brand.muted,
    )
}

/** The property's facilities as chips, eight until expanded. */
@Composable
private fun FacilitiesContent(d: PropertyDetails) {
    // Remembered outside the FlowRow, so the expanded or collapsed choice survives recomposition
    // of the chips.
    val expanded = remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        SectionTitle("İmkanlar")
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { RoomFeatureRows(d.facilities.map { it to featureLabel(it, FacilityFilters) }, expanded)(this) }
    }
}

@Composable
private fun BookLabel() = Text("Rezerv et", fontWeight = FontWeight.Bold)

// ---------------------------------------------------------------------------
// Rooms
// ---------------------------------------------------------------------------

@Composable
internal fun RoomRow(
    offer: RoomOffer,
    info: RoomInfo?,
    category: Category?,
    hasDates: Boolean,
    discount: Double?,
    onBook: (RoomOffer) -> Unit,
    openPhotos: (Int) -> Unit,
) {
    val unit = if (category == Category.Hostel) "yer" else "otaq"
    // Per card, and remembered under the offer's item key, so expanding one card's amenities
    // leaves the others collapsed.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        shadowElevation = 3.dp,
        color = Color.White,
    ) {
        Column {
            // Room photo gallery
            info?.photos?.takeIf { it.isNotEmpty() }?.let { photos ->
                Box {
                    // Each photo takes 86% of the row's width, so the next photo partly shows and
                    // hints that the row scrolls.
                    LazyRow(Modifier.fillMaxWidth().height(170.dp)) {
                        itemsIndexed(photos) { i, url ->
                            AsyncImage(
                                url,
                                "otaq",
                                Modifier.fillParentMaxWidth(0.86f).height(170.dp).clickable { openPhotos(i) },
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    // Overlaid on the gallery's bottom-right corner by the enclosing Box.
                    Text(
                        "${photos.size} şəkil",
                        Modifier.align(Alignment.BottomEnd).padding(8.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(0.6f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(offer.name, color = Brand.primaryDark, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Person, null, Modifier.size(15.dp), tint = Brand.primary)
                    // Size is truncated, not rounded, by toInt. For example, sizeSqm 24.7 and view
                    // "Sea" give " · 24 m² · Sea", and with neither present extra is empty.
                    val extra = (info?.sizeSqm?.let { " · ${it.toInt()} m²" } ?: "") +
                        (info?.view?.let { " · $it" } ?: "")
                    Text(" ${offer.capacity} nəfər$extra", color = Brand.text, fontSize = 13.sp)
                }
                info?.beds?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Bed, null, Modifier.size(15.dp), tint = Brand.primary)
                        Text(" $it", fontSize = 13.sp)
                    }
                }
                if (info?.breakfastIncluded == true) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.FreeBreakfast, null, Modifier.size(15.dp), tint = Brand.success)
                        Text(" Səhər yeməyi qiymətə daxildir", color = Brand.success, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Room amenities as chips
                val chips = info?.let { ri ->
                    ri.amenities.map { key -> key to featureLabel(key, emptyMap()) } +
                        ri.customAmenities.map { "" to it }
                } ?: emptyList()
                if (chips.isNotEmpty()) {
                    Text("Otaqda", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Brand.primaryDark)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Collapsed cards show the first two chips. For example, five chips show
                        // two plus a "+3" toggle, and expanding shows all five with a toggle to
                        // collapse again.
                        val shown = if (expanded) chips else chips.take(2)
                        shown.forEach { (key, label) ->
                            Surface(shape = RoundedCornerShape(20.dp), color = Brand.soft) {
                                Row(Modifier.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                                    if (key.isNotEmpty()) Icon(featureIcon(key), null, Modifier.size(13.dp), tint = Brand.primary)
                                    Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Brand.primaryDark)
                                }
                            }
                        }
                        if (chips.size > 2) Text(
                            if (expanded) "daha az" else "+${chips.size - 2} daha",
                            color = Brand.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.CenterVertically).clickable { expanded = !expanded },
                        )
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    Column(modifier = Modifier.weight(1f)) {
                        val left = offer.left
                        // A null left means the count is unknown and does not block availability;
                        // only an explicit zero does.
                        val available = offer.available && (left == null || left != 0)
                        if (hasDates) {
                            Text(
                                when {
                                    !available -> "Bu tarixlərdə boş deyil"
                                    // The remaining count is shown only for categories other than
                                    // Villa and Apartment. For example, a hostel offer with left =
                                    // 3 reads as three beds left.
                                    left != null && category != Category.Villa && category != Category.Apartment -> "$left boş $unit qalıb"
                                    else -> "Boşdur"
                                },
                                color = if (available) Brand.success else Brand.danger,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // discount is a percentage off the nightly price. For example,
                        // pricePerNight 80 with discount 25 gives 80 × (1 − 0.25) = 60, shown
                        // under the struck-through 80.
                        if (discount != null) {
                            Text(money(offer.pricePerNight), color = Brand.muted, fontSize = 12.sp,
                                textDecoration = TextDecoration.LineThrough)
                            Text(money(offer.pricePerNight * (1 - discount / 100)), color = Brand.danger,
                                fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                        } else {
                            Text(money(offer.pricePerNight), color = Brand.primaryDark, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        Text("gecəlik", color = Brand.muted, fontSize = 11.sp)
                    }
                    val left = offer.left
                    // With no dates picked the button is always enabled. With dates it follows the
                    // same rule as the availability label above.
                    val canBook = if (hasDates) offer.available && (left == null || left != 0) else true
                    // onBook receives the offer itself; the discounted price shown on the card is
                    // not passed along.
                    Button(
                        onClick = { onBook(offer) },
                        enabled = canBook,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Brand.primary),
                        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
                    ) { BookLabel() }
                }
            }
        }
    }
}

/*
 * Renders the main browse screen from an AppViewModel: either a map with price markers and a card
 * strip along the bottom, or a full-screen list, always under a search and filter overlay. The
 * view model holds the filter, properties, points, selection, location, loading and error state.
 * The screen reads these and writes back through vm.update, vm.selectedId and vm.refresh. Location
 * permission is requested on entry, and a MapController recentres the map whenever vm.myLocation
 * changes. The heights of the overlay and the strip are measured at layout time, so the list
 * padding and the floating buttons stay clear of them.
 */
package com.lordania.map.ui

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lordania.map.data.Category
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.I18n
import com.lordania.map.ui.theme.Brand
import java.time.format.DateTimeFormatter

// Fallback map centre when the user's location is unknown
private val Baku = GeoPoint(40.4093, 49.8671)

/**
 * openProperty is given a property id from a marker's card or a list card, and openAccount is
 * called from the account button in the overlay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    vm: AppViewModel,
    openProperty: (String) -> Unit,
    openAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Used only to clear focus when a search is submitted, which also dismisses the keyboard.
    val focus = LocalFocusManager.current

    // Only the list/map mode and the draft query use rememberSaveable and survive activity
    // recreation; the three dialog flags below reset to closed.
    var listMode by rememberSaveable { mutableStateOf(false) }
    var showFilters by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showGuestPicker by remember { mutableStateOf(false) }
    // Draft text kept apart from vm.filter.query and seeded from it once; the filter only changes
    // when the user submits a search or taps the clear icon.
    var localQuery by rememberSaveable { mutableStateOf(vm.filter.query) }

    // location permission
    val perm = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
    ) { results -> vm.onLocationPermission(results.values.any { it }) }
    // Runs once when the screen enters composition. If permission is already held, the dialog is
    // skipped and true is reported. Otherwise the launcher asks for fine and coarse location, and
    // its callback reports true if either one was granted.
    LaunchedEffect(Unit) {
        if (vm.location.granted()) vm.onLocationPermission(true)
        else perm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    // Map controller (OSM)
    val controller = remember { MapController() }
    // Keyed on the location, so every new fix recentres at zoom 13; a null location leaves the map
    // where it is.
    LaunchedEffect(vm.myLocation) {
        vm.myLocation?.let { controller.moveTo(it, 13.0) }
    }

    // Refresh again whenever the screen is resumed after the first time
    val properties = vm.properties
    val owner = LocalLifecycleOwner.current
    // A plain array rather than State, so incrementing it never triggers recomposition. On the
    // first RESUMED pass it goes from 0 to 1 without refreshing, and every later resume calls
    // vm.refresh().
    val resumes = remember { intArrayOf(0) }
    // repeatOnLifecycle runs the block each time the owner reaches RESUMED and cancels it when the
    // owner drops below that state.
    LaunchedEffect(owner) { owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { if (resumes[0]++ > 0) vm.refresh() } }

    // Measured heights of the top overlay and the bottom card strip.
    val density = LocalDensity.current
    // topHeightPx is in pixels from onSizeChanged, and topHeight holds the same height converted to dp. It
    // stays 0 until the first layout, so on the first frame the list's top padding is only 12dp.
    var topHeightPx by remember { mutableStateOf(0) }; val topHeight = with(density) { topHeightPx.toDp() }
    // Height of the bottom card strip, in the same pixel-to-dp form; it lifts the floating buttons
    // above the strip.
    var bottomHeightPx by remember { mutableStateOf(0) }; val bottomHeight = with(density) { bottomHeightPx.toDp() }

    // Scroll card strip to selected property when marker is tapped.
    val cardsListState = rememberLazyListState()
    // Reruns on each selection change, whether from a marker or a card. indexOfFirst gives -1 when
    // the selection is null or the property is not in the current list, and in that case nothing
    // scrolls.
    LaunchedEffect(vm.selectedId) {
        val idx = properties.indexOfFirst { it.id == vm.selectedId }
        if (idx >= 0) cardsListState.animateScrollToItem(idx)
    }

    // Children are stacked in declaration order, so the map or list is at the bottom, then the
    // overlay, the error card, the buttons and finally the strip on top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        // Map (markers + location dot)
        if (!listMode) {
            // Only used as the initial centre; later moves go through the controller.
            val cp = vm.myLocation ?: Baku
            // The content lambda receives toScreen, which maps a GeoPoint to an on-screen offset.
            // A null result skips drawing that item.
            OsmMap(
                modifier = Modifier.fillMaxSize(),
                controller = controller,
                start = cp,
                zoom = 11.0,
                onMapClick = { vm.selectedId = null },
            ) { toScreen ->
                vm.myLocation?.let { loc ->
                    toScreen(loc)?.let { off ->
                        Box(
                            Modifier
                                .anchorAt(off, true)
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF1A73E8))
                                .border(3.dp, Color.White, CircleShape),
                        )
                    }
                }
                // sortedBy on a Boolean puts false before true, so the selected property is drawn
                // last and its marker sits above overlapping ones. The stable sort keeps every
                // other marker in list order. Properties with no entry in vm.points are skipped.
                properties.sortedBy { it.id == vm.selectedId }.forEach { p ->
                    val gp = vm.points[p.id] ?: return@forEach
                    toScreen(gp)?.let { off ->
                        Box(
                            Modifier
                                .anchorAt(off)
                                .clickable { vm.selectedId = p.id },
                        ) { PriceMarker(p, vm.selectedId == p.id) }
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Brand.soft),
                contentPadding = PaddingValues(start = 12.dp, top = topHeight + 12.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Hidden while loading, so an empty list is not reported while results are still
                // being fetched.
                if (properties.isEmpty() && !vm.loading) item {
                    EmptyState(vm)
                }
                // Keying by id keeps each card's composition tied to its property when the list
                // reorders.
                items(properties.size, PropertyItemsKey({ it.id }, properties), PropertyItemsContentType(PropertyItemsNullContentType, properties)) { i ->
                    PropertyItem(properties, vm) { openProperty(it.id) }(this, i)
                }
            }
        }

        // Top overlay (search, filters, dates)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = .97f))
                .onSizeChanged { topHeightPx = it.height }
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clear icon empties both the draft and the filter query in one tap. The
                // search key clears focus and then commits the draft to the filter.
                TextField(
                    value = localQuery,
                    onValueChange = { localQuery = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Brand.soft,
                        unfocusedContainerColor = Brand.soft,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                    placeholder = { Text("Şəhər və ya bölgə") },
                    leadingIcon = { Icon(Icons.Filled.Search, null, tint = Brand.primary) },
                    trailingIcon = {
                        if (localQuery.isNotEmpty()) IconButton(onClick = { localQuery = ""; vm.update { it.copy(query = "") } }) { Icon(Icons.Filled.Close, null) }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focus.clearFocus(); vm.update { it.copy(query = localQuery) } }),
                )
                IconButton(onClick = { showFilters = true }) {
                    // The badge only reflects a chosen category; other filter fields do not show
                    // it.
                    BadgedBox(badge = { if (vm.filter.type != null) Badge() }) { Icon(Icons.Filled.FilterAlt, "Filter") }
                }
                IconButton(onClick = openAccount) {
                    Icon(if (vm.account != null) Icons.Filled.AccountCircle else Icons.Filled.Person, "Hesab", tint = Brand.primary)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val f = vm.filter
                // A range is shown only when both dates are set; one date alone still shows the
                // placeholder.
                val dateText = if (f.checkIn != null && f.checkOut != null)
                    "${shortDate.format(f.checkIn)} – ${shortDate.format(f.checkOut)}" else "Tarix seçin"
                Pill({ Icon(Icons.Filled.CalendarMonth, null, Modifier.size(18.dp), tint = Brand.primary) }, dateText) { showDatePicker = true }
                Pill({ Icon(Icons.Filled.Group, null, Modifier.size(18.dp), tint = Brand.primary) },
                    guestsText(f)) { showGuestPicker = true }
            }
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // The "all" chip is selected exactly when no category is set, and tapping it
                    // clears the category.
                    FilterChip(
                        selected = vm.filter.type == null,
                        onClick = { vm.update { filter -> filter.copy(type = null) } },
                        label = { Text("Hamısı", fontSize = 13.sp) },
                        colors = chipColors(),
                    )
                }
                // Chips are built by index over Category.entries, so they appear in enum
                // declaration order.
                items(Category.entries.size, CategoryItemsKey({ it.key }, Category.entries), CategoryItemsContentType(CategoryItemsNullContentType, Category.entries)) { i ->
                    CategoryChipItem(Category.entries, vm)(this, i)
                }
            }
            // While loading, the progress bar makes the overlay taller, and through onSizeChanged
            // the list's top padding grows with it.
            if (vm.loading) { LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = Brand.gold) }
        }

        // The error card stays centred over the content for as long as vm.error is non-null; Retry
        // only calls vm.refresh().
        vm.error?.let { e ->
            Surface(Modifier.align(Alignment.Center).padding(24.dp), shape = RoundedCornerShape(12.dp), color = Brand.danger) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(e, color = Color.White); TextButton(onClick = { vm.refresh() }) { Text("Yenidən cəhd et", color = Color.White) }
                }
            }
        }

        // FAB: my location + map/list toggle
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 12.dp, bottom = if (listMode) 16.dp else bottomHeight + 10.dp + 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // In map mode, the column's bottom padding is the strip height plus the strip's own
            // 10dp padding plus a 12dp gap. For a strip 120dp tall, the buttons sit 142dp above
            // the navigation bar inset.
            if (!listMode) {
                // With a known location, this recentres at zoom 14; without one, it asks for
                // location permission again.
                SmallFloatingActionButton(
                    onClick = {
                        vm.myLocation?.let { controller.moveTo(it, 14.0) }
                            ?: perm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    },
                    containerColor = Color.White, contentColor = Brand.primary,
                ) { Icon(Icons.Filled.MyLocation, null) }
            }
            // Toggling drops the map composable entirely in list mode, so the map is rebuilt from
            // its initial centre when the user switches back.
            SmallFloatingActionButton(
                onClick = { listMode = !listMode },
                containerColor = Brand.primary, contentColor = Color.White,
            ) { Icon(if (listMode) Icons.Filled.Map else Icons.Filled.List, if (listMode) "Xəritə" else "Siyahı") }
        }

        // Card strip along the bottom of the map
        if (!listMode) {
            // onSizeChanged comes after navigationBarsPadding and the 10dp padding, so bottomHeightPx
            // counts only the hint, the empty state and the cards.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 10.dp)
                    .onSizeChanged { bottomHeightPx = it.height },
            ) {
                // The hint checks the committed filter query, not the draft text, so typing alone
                // does not hide it.
                if (vm.myLocation == null && vm.filter.query.isBlank() && !vm.loading) {
                    Text(
                        "Məkan icazəsi verilməyib — şəhər və ya ünvan yazıb axtarın.",
                        Modifier
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White)
                            .padding(8.dp),
                        color = Brand.primaryDark,
                        fontSize = 12.sp,
                    )
                }
                // The empty state is stacked above the strip, and the strip itself still lays out
                // with no items.
                if (properties.isEmpty() && !vm.loading) {
                    Box(Modifier.padding(horizontal = 12.dp)) { EmptyState(vm) }
                }
                LazyRow(
                    state = cardsListState,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Tapping a card selects it, pans the map to its point at zoom 14, and through
                    // the selectedId effect also scrolls the strip to it; tapping the selected card
                    // opens the property instead.
                    items(properties.size, PropertyItemsKey({ it.id }, properties), PropertyItemsContentType(PropertyItemsNullContentType, properties)) { i ->
                        PropertyMapItem(properties, vm, { openProperty(it.id) }, controller)(this, i)
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Box, and each one gets a dismiss callback that clears its own
    // flag.
    if (showFilters) FilterSheet(vm, { showFilters = false })
    if (showDatePicker) DatesDialog(vm, { showDatePicker = false })
    if (showGuestPicker) GuestsDialog(vm, { showGuestPicker = false })
}

/**
 * Only the selected-state colours are overridden; unselected chips keep the defaults.
 */
@Composable
internal fun chipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = Brand.primary, selectedLabelColor = Color.White, selectedLeadingIconColor = Color.White,
)

@Composable
private fun Pill(leading: @Composable () -> Unit, text: String, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole pill one clickable target.
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = Brand.soft) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            leading(); Spacer(Modifier.width(6.dp))
            Text(text, color = Brand.primaryDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shown in both the list and the map strip whenever there are no results and loading has finished.
 */
@Composable
internal fun EmptyState(vm: AppViewModel) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Bu ərazidə uyğun obyekt tapılmadı", fontWeight = FontWeight.Bold)
            Text("Radiusu böyüdün, filtrləri azaldın və ya başqa şəhər yazın.", color = Brand.muted, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            // Doubling is capped at 200, so from 25 the radius goes 50, 100, 200 and then stays at
            // 200.
            Button(onClick = { vm.update { it.copy(radiusKm = minOf(it.radiusKm * 2, 200)) } }) { Text("Radiusu artır") }
        }
    }
}

/**
 * A getter, so a new formatter is built on every read and picks up whatever I18n.locale is at that
 * moment. It gives the day number followed by the abbreviated month name.
 */
private val shortDate get() = DateTimeFormatter.ofPattern("d MMM", I18n.locale)

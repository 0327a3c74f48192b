/*
 * Shows a route from the user's live position to one place as a full-screen map with a top bar, a
 * re-centre button and a bottom panel that summarises the route and lists its steps. Location
 * fixes flow into `origin`, and each change re-runs three effects: one fetches or keeps the route,
 * one picks and speaks the next voice announcement, and one moves the camera in follow mode.
 * `MapController` is shared by the map and by those effects, the step list and the buttons, so any
 * of them can move or fit the camera. Voice on/off and language are kept in private preferences
 * and read back when the screen opens.
 */
package com.lordania.map.ui

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.RouteInfo
import com.lordania.map.data.TravelMode
import com.lordania.map.data.VoiceGuide
import com.lordania.map.data.VoiceLanguage
import com.lordania.map.data.VoicePhrases
import com.lordania.map.ui.theme.Brand

/**
 * Full-screen route view: the map fills the screen, the screen stays on, the camera can follow
 * the user, and the turn list sits in a bottom panel. Voice guidance announces upcoming
 * manoeuvres as the user approaches them.
 */
@Composable
fun RouteScreen(vm: AppViewModel, id: String, onBack: () -> Unit, fallbackName: String? = null) {
    // The context reads the voice preferences, builds the `VoiceGuide` and starts the external
    // navigator chooser.
    val ctx = LocalContext.current
    // The density turns the 60 dp camera-fit margin into pixels when a route is first fitted.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Fall back to the selected property, then to the name we were opened with.
    val place = vm.properties.firstOrNull { it.id == id } ?: vm.selected?.takeIf { it.id == id }
    // Both sources can be null, so the title may be null and is shown as an empty string in the
    // top bar.
    val title = place?.name ?: fallbackName
    // When there is no coordinate, no map is drawn, no route is fetched and the panel shows its
    // no-location message.
    val coord = vm.points[id] ?: vm.coordinates.cached(id)

    // Only the travel mode is saveable and survives recreation; the other state below starts over
    // with the composition.
    var mode by rememberSaveable { mutableStateOf(TravelMode.Drive) }
    // Seeded with the view model's last known location, so routing can start before the first fix
    // arrives.
    var origin by remember { mutableStateOf(vm.myLocation) }
    var route by remember { mutableStateOf<RouteInfo?>(null) }
    // Records the position the current route was fetched from; the keep check below only tests
    // that it is non-null.
    var routedFrom by remember { mutableStateOf<GeoPoint?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Screen-local state: follow mode and the map camera.
    var followMe by remember { mutableStateOf(false) }
    // One controller for the whole screen: the map draws through it and the effects, the step rows
    // and the re-centre button move it.
    val mapController = remember { MapController() }

    // Keys "on" and "lang" in this file hold the voice toggle and the chosen language code.
    val voicePrefs = remember { ctx.getSharedPreferences("route_voice", android.content.Context.MODE_PRIVATE) }
    // Voice guidance is on by default when nothing has been saved.
    var voiceOn by remember { mutableStateOf(voicePrefs.getBoolean("on", true)) }
    var lang by remember {
        // A saved code that matches no entry, or none at all, falls back to `VoiceLanguage.Az`.
        mutableStateOf(VoiceLanguage.entries.firstOrNull { it.code == voicePrefs.getString("lang", "az") } ?: VoiceLanguage.Az)
    }
    // Created once per composition and released in the disposal block below, after which it must
    // not be used.
    val voice = remember { VoiceGuide(ctx) }

    // Keep the screen awake while this screen is shown.
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on Unit, so the screen flag is set once on entry and cleared, together with the voice
    // release, when the screen leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            voice.release()
        }
    }

    // Take the current fix once, then keep following location updates while the route is open.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // A null current fix leaves the seeded origin in place.
        vm.location.current()?.let { origin = it }
        // This collect does not end on its own and is cancelled when the screen leaves; each value
        // re-runs the route, voice and follow effects keyed on `origin`.
        vm.location.updates(2_000L).collect { origin = it }
    }

    // Fetch/refresh the route when the mode, the target or the position changes.
    androidx.compose.runtime.LaunchedEffect(mode, coord, origin) {
        // A run cancelled by a newer change never resets loading itself, so each run starts by resetting it.
        loading = false
        // Without both ends nothing is fetched, and the panel shows the matching message instead.
        val from = origin ?: return@LaunchedEffect
        val to = coord ?: return@LaunchedEffect
        // Keep the current route while the position is still within 150 m of it.
        if (route != null && route!!.mode == mode && routedFrom != null &&
            route!!.points.minOfOrNull { AppViewModel.haversineKm(it, from) }?.let { it <= 0.15 } == true) return@LaunchedEffect
        // Set just before the suspending fetch, so the panel shows a spinner for as long as the
        // request runs.
        loading = true
        // A null result is not handled here: the previous route stays, and with no previous route
        // the panel shows the failure text.
        val routed = vm.routes.route(from, to, mode)
        loading = false
        // The distance test above uses route vertices, not segments; e.g. a fix 0.12 km from the
        // nearest vertex keeps the route, 0.16 km triggers a fetch.
        if (routed != null) {
            // A first route or a mode change says "depart" and refits the camera; a re-route at
            // the same mode says "recalculating".
            val previousMode = route?.mode
            // The previous mode is null on the first route, so a first route also counts as a mode
            // change and gets "depart" and a camera fit.
            val modeChanged = previousMode != mode
            // The announcement uses the new mode's phrase before the route state is replaced.
            if (voiceOn) voice.say(lang, listOf(if (modeChanged) "depart" else "recalculating"))
            route = routed
            routedFrom = from
            // The fit covers every route point plus both ends, with a 60 dp margin on each side.
            if (modeChanged) mapController.fit(routed.points + from + to, with(density) { 60.dp.roundToPx() })
        }
    }

    // Voice guidance: the next step with an anchor (`at`) is announced at fixed distance
    // thresholds for the travel mode, once per step and threshold; reaching the anchor speaks
    // "now" and marks the step as passed.
    val passedIdx = remember(route) { intArrayOf(0) }   // highest step index already crossed
    // Both holders are keyed on the route, so each new route starts again at index 0 with nothing
    // spoken.
    val spoken = remember(route) { mutableSetOf<String>() }   // "stepIdx:threshold" dedup
    // Re-runs on each fix, on a new route and on the voice toggle; each run speaks at most one
    // phrase.
    androidx.compose.runtime.LaunchedEffect(origin, route, voiceOn) {
        val r = route ?: return@LaunchedEffect
        val here = origin ?: return@LaunchedEffect
        if (!voiceOn) return@LaunchedEffect
        // The mode is taken from the route, not the chip, so a route still loading for the other
        // mode keeps its old thresholds.
        val walking = r.mode == TravelMode.Walk
        // Lists run from far to near; walking uses 200 m and 50 m, driving 1000 m, 300 m and 100
        // m.
        val thresholds = if (walking) listOf(200, 50) else listOf(1000, 300, 100)
        val nowDist = if (walking) 15.0 else 40.0   // "now" if you're basically on the step
        // The search starts one past the passed index, so step 0 is never announced; steps without
        // an anchor are stepped over.
        val nextIdx = ((passedIdx[0] + 1) until r.steps.size).firstOrNull { r.steps[it].at != null }
            ?: return@LaunchedEffect
        val step = r.steps[nextIdx]
        val anchor = step.at!!
        // Great-circle distance in kilometres, converted to metres so it compares directly with
        // the thresholds.
        val toNext = AppViewModel.haversineKm(here, anchor) * 1000
        // Closer to the following anchor than to the due one while not near the due one:
        // treat the due step as skipped.
        val skip = ((nextIdx + 1) until r.steps.size).firstOrNull { r.steps[it].at != null }
        // Walking example: nowDist 15 gives a 45 m guard, so with the due anchor 80 m away and the
        // following one 60 m away, the due step is skipped silently.
        if (skip != null && AppViewModel.haversineKm(here, r.steps[skip].at!!) * 1000 < toNext && toNext > 3 * nowDist) {
            // Nothing is spoken; the next fix evaluates the following anchored step.
            passedIdx[0] = nextIdx
            return@LaunchedEffect
        }
        // Driving within 40 m, or walking within 15 m, counts as reaching the step.
        if (toNext <= nowDist) {
            val k = "$nextIdx:now"
            // The step is marked passed even when "now" was already spoken, so a later fix moves
            // on to the next anchor.
            if (spoken.add(k)) voice.say(lang, if (step.kind == "arrive") listOf("arrive") else listOf("now", step.kind))
            passedIdx[0] = nextIdx
            return@LaunchedEffect
        }
        // The smallest threshold the distance is already within.
        val th = thresholds.lastOrNull { toNext <= it } ?: return@LaunchedEffect
        // Keying by step and threshold lets each threshold of a step speak once, even as fixes
        // keep arriving inside its range.
        val k = "$nextIdx:$th"
        if (spoken.add(k)) {
            val arrival = step.kind == "arrive"
            val phase = if (arrival) "arrive_soon" else step.kind
            // The phrase is a distance key followed by the step kind, or by "arrive_soon" for the
            // arrival step.
            voice.say(lang, listOf(VoicePhrases.distanceKey(th), phase))
        }
    }

    // Follow-me: move the camera whenever the location fix updates while "follow" is on.
    androidx.compose.runtime.LaunchedEffect(origin, followMe) {
        // Every new fix recentres at zoom 16 while followMe is true. A tap on the map clears it.
        if (followMe) origin?.let { mapController.moveTo(it, 16.0) }
    }

    // Children are drawn in order, so the top bar, the re-centre button and the bottom panel lie
    // over the map.
    Box(Modifier.fillMaxSize()) {
        // Map fills the screen; route line + current location are overlaid.
        if (coord != null) {
            // `start` prefers the user's position and falls back to the destination.
            OsmMap(
                modifier = Modifier.fillMaxSize(),
                controller = mapController,
                start = origin ?: coord,
                zoom = 13.0,
                route = route?.points,
                routeColor = Brand.primary,
                onMapClick = { followMe = false },
                content = { toScreen ->
                    toScreen(coord)?.let { Box(Modifier.anchorAt(it, true)) { RouteDestinationPin() } }
                    origin?.let { o ->
                        toScreen(o)?.let { Box(Modifier.anchorAt(it, true)) {
                            // `toScreen` can yield null, and a marker is drawn only when it yields
                            // a position.
                            MeDot(Color(0xFF1658C6))
                        } }
                    }
                },
            )
        }

        // ── top bar (status-bar aware): back, title, external-navigator handoff ──
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            // Status-bar padding keeps the back button and title clear of the system bar.
            Column(Modifier.statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { RouteBackIcon() }
                    Column(Modifier.weight(1f)) {
                        Text("Marşrut", color = Brand.muted, fontSize = 12.sp)
                        // One line only, so a long place name is clipped rather than pushing the
                        // buttons.
                        Text(title.orEmpty(), color = Brand.primaryDark, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                    }
                    // Voice guidance on/off.
                    IconButton(onClick = {
                        voiceOn = !voiceOn
                        voicePrefs.edit().putBoolean("on", voiceOn).apply()
                    }) { RouteVoiceIcon(voiceOn) }
                    // The external-navigator button appears only with a known coordinate; the
                    // label falls back to "LORDANIA" when there is no title.
                    coord?.let { c ->
                        IconButton(onClick = {
                            val uri = Uri.parse(
                                "geo:${c.latitude},${c.longitude}?q=${c.latitude},${c.longitude}(${Uri.encode(title ?: "LORDANIA")})")
                            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
                            if (intent.resolveActivity(ctx.packageManager) != null)
                                ctx.startActivity(android.content.Intent.createChooser(intent, "Naviqatorda aç"))
                        }) { RouteExternalIcon() }
                    }
                }
                // mode chips + voice language
                Row(Modifier.padding(start = 8.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each mode is paired with its icon; tapping a chip changes `mode`, which
                    // re-runs the route effect.
                    listOf(TravelMode.Drive to Icons.Filled.DirectionsCar, TravelMode.Walk to Icons.AutoMirrored.Filled.DirectionsWalk).forEach { (travelMode, icon) ->
                        FilterChip(
                            selected = mode == travelMode, onClick = { mode = travelMode },
                            label = { RouteModeLabel(travelMode) }, leadingIcon = { RouteModeIcon(icon) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.primary, selectedLabelColor = Color.White, selectedLeadingIconColor = Color.White),
                        )
                    }
                    // The language chip shows only while voice is on; each tap moves to the next
                    // entry and wraps from the last back to the first.
                    if (voiceOn) {
                        FilterChip(
                            selected = true,
                            onClick = {
                                lang = VoiceLanguage.entries[(lang.ordinal + 1) % VoiceLanguage.entries.size]
                                voicePrefs.edit().putString("lang", lang.code).apply()
                                voice.say(lang, listOf("straight"))  // sample the new language
                            },
                            label = { RouteVoiceLabel(lang) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.soft, selectedLabelColor = Brand.primaryDark),
                        )
                    }
                }
                // Shown when the guide reports no support for the chosen language, so a user who
                // hears nothing can see why.
                if (voiceOn && !voice.supports(lang)) {
                    Text(
                        "Telefonda bu dilin səsi yüklənməyib: Ayarlar → Sistem → Dillər → Mətndən nitqə.",
                        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp), color = Brand.danger, fontSize = 11.sp,
                    )
                }
            }
        }

        // re-centre on me
        SmallFloatingActionButton(
            onClick = { followMe = true; origin?.let { mapController.moveTo(it, 16.0) } },
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
            containerColor = if (followMe) Brand.primary else Color.White,
            contentColor = if (followMe) Color.White else Brand.primary,
        ) { RouteMeMarkerIcon() }

        // ── bottom panel: summary + the full turn-by-turn list ──
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = Color.White, shadowElevation = 8.dp,
        ) {
            // Navigation-bar padding keeps the list clear of the system bar at the bottom.
            Column(Modifier.navigationBarsPadding().padding(16.dp)) {
                // Branches are tried in order, so a missing coordinate hides every later state,
                // and a missing position hides the loading and failure states.
                when {
                    coord == null -> Text("Obyektin xəritədəki yeri məlum deyil.", color = Brand.muted)
                    origin == null -> Text("Marşrut üçün məkan icazəsi verin və GPS-i açın.", color = Brand.muted)
                    // Only a first load (no route yet) shows this; a recalculation keeps the
                    // previous route on screen.
                    route == null && loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp)); Text("Marşrut hesablanır…")
                    }
                    // Reached once a fetch has returned null while no route is held.
                    route == null -> Text("Marşrut hesablanmadı — internet bağlantısını yoxlayın.", color = Brand.danger)
                    else -> {
                        // The earlier branches took every null case; `!!` is needed because a
                        // delegated `var` cannot be smart-cast.
                        val r = route!!
                        val steps = r.steps
                        Row(verticalAlignment = Alignment.Bottom) {
                            // The route distance is passed in kilometres; a null text becomes
                            // empty.
                            Text(durationText(r.seconds), color = Brand.primaryDark, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.width(10.dp))
                            Text(distanceText(r.meters / 1000.0).orEmpty(), color = Brand.muted, modifier = Modifier.padding(bottom = 3.dp), fontSize = 16.sp)
                            // During a recalculation, a small spinner beside the summary marks the
                            // refresh while the old numbers stay.
                            if (loading) { Spacer(Modifier.width(10.dp)); CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
                        }
                        Spacer(Modifier.size(8.dp))
                        // The turn-by-turn list scrolls on its own with a capped height; tapping a
                        // step re-centres the map on that manoeuvre.
                        LazyColumn(modifier = Modifier.heightIn(max = 220.dp), contentPadding = PaddingValues(bottom = 4.dp)) {
                            // The index is ignored; each row needs only its step.
                            itemsIndexed(steps) { _, st ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Steps without an anchor do nothing on tap; with one,
                                        // follow mode is turned off so the next fix does not pull
                                        // the camera back.
                                        st.at?.let { followMe = false; mapController.moveTo(it, 16.0) }
                                    }.padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // "depart" and "arrive" get filled dots in different colours;
                                    // every other kind gets the outlined chevron.
                                    Box(contentAlignment = Alignment.Center) {
                                        when (st.kind) {
                                            "depart" -> StepCircleIcon(Brand.primary)
                                            "arrive" -> StepCircleIcon(Brand.accent)
                                            else -> StepInstructionIcon()
                                        }
                                    }
                                    Column(Modifier.weight(1f)) {
                                        // Missing text or street parts are dropped before joining,
                                        // so a step with only a street shows just the street.
                                        Text(
                                            listOfNotNull(st.text, st.street).joinToString(" · "),
                                            fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                        )
                                        val sub = buildList {
                                            // Legs under 5 m are left out, which leaves the line
                                            // empty. Steps carry no duration of their own.
                                            if (st.meters > 5) add(distanceText(st.meters / 1000.0))
                                        }.joinToString(" · ")
                                        // The distance is always visible, even on long names.
                                        Text(sub, color = Brand.muted, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A left-pointing arrow: three round-capped strokes meet at (0.32w, 0.5w), each 8.5% of the width
 * thick.
 */
@Composable internal fun RouteBackIcon() = Canvas(Modifier.size(24.dp)) { val w = size.width; val sw = w * 0.085f
    drawLine(Brand.primary, Offset(w * 0.68f, w * 0.5f), Offset(w * 0.32f, w * 0.5f), sw, cap = StrokeCap.Round); drawLine(Brand.primary, Offset(w * 0.5f, w * 0.34f), Offset(w * 0.32f, w * 0.5f), sw, cap = StrokeCap.Round); drawLine(Brand.primary, Offset(w * 0.5f, w * 0.66f), Offset(w * 0.32f, w * 0.5f), sw, cap = StrokeCap.Round)
}
/**
 * A rectangle, a pie wedge and a ring, drawn in the brand colour when voice is on and in the muted
 * colour when off.
 */
@Composable private fun RouteVoiceIcon(on: Boolean) = Canvas(Modifier.size(24.dp)) { val w = size.width; val c = if (on) Brand.primary else Brand.muted; drawRect(c, Offset(w*.22f, w*.4f), Size(w*.14f, w*.2f)); drawArc(c, -35f, 70f, true, Offset(w*.34f, w*.35f), Size(w*.28f, w*.3f)); drawCircle(c, w*.13f, Offset(w*.72f, w*.5f), style = Stroke(width = 2.4f)) }
/**
 * An outlined rounded frame split by a vertical line, with a dot and two short diagonal strokes
 * inside.
 */
@Composable private fun RouteExternalIcon() = Canvas(Modifier.size(24.dp)) { val w = size.width
    drawRoundRect(Brand.primary, Offset(w*.12f,w*.24f), Size(w*.76f,w*.56f), CornerRadius(3f), Stroke(width=2.2f)); drawLine(Brand.primary, Offset(w*.52f,w*.24f), Offset(w*.52f,w*.8f), 2.2f); drawCircle(Brand.primary, w*.07f, Offset(w*.32f,w*.52f)); drawLine(Brand.primary, Offset(w*.45f,w*.6f), Offset(w*.62f,w*.42f), 2.2f, cap=StrokeCap.Round); drawLine(Brand.primary, Offset(w*.71f,w*.42f), Offset(w*.88f,w*.6f), 2.2f, cap=StrokeCap.Round)
}

/**
 * A filled disc whose radius is half the width, so it fills the 22 dp box.
 */
@Composable private fun StepCircleIcon(color: Color) = Canvas(Modifier.size(22.dp)) { drawCircle(color, size.width / 2) }
@Composable private fun StepInstructionIcon() = Canvas(Modifier.size(24.dp)) { val w = size.width
    // An outlined circle with an upward chevron inside.
    drawCircle(Brand.primary, w/2f, Offset(w/2f,w/2f), style=Stroke(width=2.2f)); drawPath(Path().apply { moveTo(w*.36f,w*.52f); lineTo(w*.51f,w*.36f); lineTo(w*.66f,w*.52f) }, Brand.primary, style=Stroke(width=2.4f, cap=StrokeCap.Round))
}
/**
 * A ring in the destination colour, with a stroke 26% of the smaller side.
 */
@Composable private fun RouteDestinationPin() = Canvas(Modifier.size(34.dp)) { drawCircle(DestinationMapPin, size.minDimension / 2, style = Stroke(width = size.minDimension * 0.26f)) }
/**
 * A white disc with a coloured centre whose radius is 33% of the width.
 */
@Composable private fun MeDot(color: Color) = Canvas(Modifier.size(18.dp)) { drawCircle(Color.White); drawCircle(color, size.width * .33f) }
/**
 * The destination ring uses the danger colour.
 */
private val DestinationMapPin = Brand.danger
/**
 * Same shape as the location dot, with a smaller centre at 25% of the width, in the brand colour.
 */
@Composable private fun RouteMeMarkerIcon() = Canvas(Modifier.size(26.dp)) { val w = size.width; drawCircle(Color.White); drawCircle(Brand.primary, w*.25f) }

/**
 * No content description is set; the chip's text label names the mode.
 */
@Composable private fun RouteModeIcon(icon: ImageVector) = Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))

@Composable private fun RouteModeLabel(m: TravelMode) = Text(m.label)

/**
 * The label is the language's own `label`, prefixed with a speaker symbol.
 */
@Composable private fun RouteVoiceLabel(l: VoiceLanguage) = Text("🔊 ${l.label}")

/*
 * Builds the filter bottom sheet and its toggle chips. The sheet keeps a draft copy of the view
 * model's filter, plus separate price and radius states. It merges them into one candidate filter
 * on each recomposition and previews how many unfiltered results that candidate would keep. The
 * chip counts here are taken over the unfiltered results, so each one shows how many places have
 * that feature. Only the apply button writes the candidate back, through vm.update, and then
 * closes the sheet.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lordania.map.data.I18n
import com.lordania.map.data.Property
import com.lordania.map.data.SearchFilter
import com.lordania.map.ui.theme.Brand
import kotlin.math.roundToInt

/**
 * Draws the boolean toggle chips. Each tap copies the draft with one flag flipped, and each count
 * is the number of results that carry that feature.
 */
@OptIn(ExperimentalLayoutApi::class)
private class FilterSheetChoices(
    private val start: SearchFilter,
    private val filterState: MutableState<SearchFilter>,
    private val results: List<Property>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        Choice(filterState.value.breakfastIncluded, "Səhər yeməyi daxildir", countMatching(results) { it.breakfastIncluded }, Icons.Filled.FreeBreakfast) { filterState.value = filterState.value.copy(breakfastIncluded = !filterState.value.breakfastIncluded) }
        Choice(filterState.value.discountOnly, "Endirimli", countMatching(results) { it.discountPercent != null }, Icons.Filled.LocalOffer) { filterState.value = filterState.value.copy(discountOnly = !filterState.value.discountOnly) }
        Choice(filterState.value.petsAllowed, "Ev heyvanı olar", countMatching(results) { it.petsAllowed }, Icons.Filled.Pets) { filterState.value = filterState.value.copy(petsAllowed = !filterState.value.petsAllowed) }
        // Tarix seçiləndə əlavə çip göstərilir.
        if (start.hasDates) {
            // Shown only when the filter had dates when the sheet opened. It counts available ==
            // true, so results whose availability is null are left out of the count.
            Choice(filterState.value.onlyAvailable, "Yalnız boş yeri olanlar", countMatching(results) { it.available == true }, Icons.Filled.EventAvailable) { filterState.value = filterState.value.copy(onlyAvailable = !filterState.value.onlyAvailable) }
        }
    }
}

/**
 * The filter sheet. It edits a draft of vm.filter, with counts over the unfiltered results
 * (vm.allResults). Applying hands the draft to vm.update, which searches again only when the radius
 * (sent to the server) changed; everything else filters on the device through vm.matches.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FilterSheet(vm: AppViewModel, onDismiss: () -> Unit) {
    // Snapshot of the filter at opening, remembered without keys; the apply button compares the
    // radius against it.
    val start = remember { vm.filter }
    // Draft for the chips, rating, facilities and bed types; price and radius live in their own
    // states below.
    val draft = remember { mutableStateOf(start) }
    val results = vm.allResults
    // The price slider ends at the dearest nightly price found, rounded up to the next 50.
    val maxPrice = remember(results) { ((results.maxOfOrNull { it.minPrice ?: 0.0 } ?: 0.0) / 50 + 1).toInt() * 50f }
    // Starts from the saved bounds; a missing upper bound starts at the slider's end, which
    // current then maps back to no limit.
    val priceRange = remember { mutableStateOf((start.minPrice ?: 0).toFloat()..(start.maxPrice?.toFloat() ?: maxPrice)) }
    // Holds the radius as a float for the slider; current rounds it to whole kilometres, so 7.6
    // becomes 8.
    val radius = remember { mutableFloatStateOf(start.radiusKm.toFloat()) }
    // Counts how often each bed type appears across all results, for the bed chips; an empty map
    // hides that section.
    val beds = remember(results) { results.flatMap { it.bedTypes }.groupingBy { it }.eachCount() }
    // A lower bound of 0 and an upper bound at the slider's end set no price limit.
    val current = draft.value.copy(
        minPrice = priceRange.value.start.roundToInt().takeIf { it > 0 },
        maxPrice = priceRange.value.endInclusive.roundToInt().takeIf { it < maxPrice },
        radiusKm = radius.floatValue.roundToInt(),
    )
    // Fully open at once, so the apply button at the end can be reached by scrolling.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionTitle(I18n.t("Filtrlər"))
            FilterChipsRow(start, draft, results)()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterSheetChoices(start, draft, results)(this) }
            SectionTitle(I18n.t("Qiymət (gecəlik)"))
            PriceRangeRow(maxPrice, priceRange)()
            SectionTitle(I18n.t("Radius") + ": ${current.radiusKm} km")
            RadiusSlider(radius)()
            SectionTitle(I18n.t("Reytinq"))
            RatingFilterRow(draft, results)()
            SectionTitle(I18n.t("İmkanlar"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FacilityFilters.forEach { (key, label) ->
                    val on = key in draft.value.facilities
                    // As in vm.matches, the breakfast flag also counts for the "breakfast" facility.
                    Choice(on, label, countMatching(results) { key in it.facilities || (key == "breakfast" && it.breakfastIncluded) }, featureIcon(key)) {
                        // A tap toggles membership: it removes the key when the chip is on and
                        // adds it when the chip is off.
                        draft.value = draft.value.copy(facilities = if (on) draft.value.facilities - key else draft.value.facilities + key)
                    }
                }
            }
            if (beds.isNotEmpty()) {
                SectionTitle(I18n.t("Çarpayı"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(BedTypeChoices(beds, draft)) { Content() } }
            }
            // reload compares the rounded radius with the snapshot, so moving the slider away and
            // back to the same whole kilometre does not start a new search. The update runs before
            // the sheet closes.
            Button(onClick = { vm.update(reload = current.radiusKm != start.radiusKm) { current }; onDismiss() }, Modifier.fillMaxWidth()) {
                // Live preview: counts the unfiltered results that vm.matches keeps under the
                // candidate filter, recomputed on each recomposition.
                Text("${results.countResults { vm.matches(it, current) }} nəticə göstər", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A filter chip: its label, the number of results that have it (when given) and an optional icon. */
@Composable
internal fun Choice(selected: Boolean, label: String, count: Int?, icon: ImageVector? = null, onClick: () -> Unit) {
    // A null count drops the " · n" suffix, and a null icon leaves the chip without a leading
    // icon.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Row { Text(label); if (count != null) Text(" · $count", color = if (selected) Color.White else Brand.muted) } },
        leadingIcon = icon?.let { { Icon(it, null, Modifier.size(18.dp)) } },
        colors = chipColors(),
    )
}

/**
 * Number of results the predicate accepts; 0 for an empty list.
 */
internal fun countMatching(results: List<Property>, predicate: (Property) -> Boolean): Int = results.count(predicate)

/**
 * Same count as countMatching, written as an extension on the result list.
 */
internal fun List<Property>.countResults(predicate: (Property) -> Boolean): Int = count(predicate)

package com.lordania.map.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Pets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordania.map.data.Property
import com.lordania.map.data.SearchFilter

@OptIn(ExperimentalLayoutApi::class)
private class FilterSheetChoices(
    private val start: SearchFilter,
    private val filterState: MutableState<SearchFilter>,
    private val results: List<Property>
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Each chip flips one field through copy and leaves the others unchanged. Counts look only
        // at each property's own flag, not at the current selection.
        Choice(filterState.value.breakfastIncluded, "Səhər yeməyi daxildir", countMatching(results) { it.breakfastIncluded }, Icons.Filled.FreeBreakfast) { filterState.value = filterState.value.copy(breakfastIncluded = !filterState.value.breakfastIncluded) }
        // A property counts as discounted whenever discountPercent is non-null, including zero.
        Choice(filterState.value.discountOnly, "Endirimli", countMatching(results) { it.discountPercent != null }, Icons.Filled.LocalOffer) { filterState.value = filterState.value.copy(discountOnly = !filterState.value.discountOnly) }
        Choice(filterState.value.petsAllowed, "Ev heyvanı olar", countMatching(results) { it.petsAllowed }, Icons.Filled.Pets) { filterState.value = filterState.value.copy(petsAllowed = !filterState.value.petsAllowed) }
        // Tarix seçiləndə əlavə çip göstərilir.
        if (start.hasDates) {
            // Shown only when the opening filter (start) has dates, so edits to filterState never
            // show or hide it. available == true leaves out properties with null availability.
            Choice(filterState.value.onlyAvailable, "Yalnız boş yeri olanlar", countMatching(results) { it.available == true }, Icons.Filled.EventAvailable) { filterState.value = filterState.value.copy(onlyAvailable = !filterState.value.onlyAvailable) }
        }
    }
}

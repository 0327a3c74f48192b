package com.lordania.map.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lordania.map.data.Property

/** Item content of the property list: a full-width card, with a favourite toggle when signed in. */
class PropertyItem(
    private val items: List<Property>,
    private val vm: AppViewModel,
    private val openProperty: (Property) -> Unit
) {

    /**
     * Composes one list item: the property at index, drawn as a card with distance, nights,
     * facility labels and a click action.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must still lie within items, or get throws IndexOutOfBoundsException.
        val p: Property = items.get(index)
        val d: Double? = vm.distanceKm(p)
        val nights: Int = vm.filter.nights
        val modifier: Modifier = Modifier.fillMaxWidth()
        val facilityLabels: Map<String, String> = vm.facilityLabels
        val contains: Boolean = vm.favoriteIds.contains(p.id)
        // Signed-out users get a null callback, so no favourite toggle is offered.
        val function0: (() -> Unit)? = if ((vm.account == null)) {
            null
        } else {
            { vm.toggleFavorite(p.id) }
        }
        PropertyCard(
            property = p,
            distanceKm = d,
            nights = nights,
            modifier = modifier,
            labels = facilityLabels,
            compact = false,
            favorite = contains,
            onFavorite = function0,
            onClick = { openProperty(p) },
        )
    }
}

/*
 * Renders one full-width property card of a lazy list: invoke reads the property at the index and
 * passes PropertyCard the view model's distance, nights, facility labels and favourite membership,
 * with a click that hands the property to openProperty.
 */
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

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        // With no account, onFavorite is null so the card gets no favourite handler; otherwise it
        // toggles this property's id in the view model.
        PropertyCard(
            property = p,
            distanceKm = vm.distanceKm(p),
            nights = vm.filter.nights,
            modifier = Modifier.fillMaxWidth(),
            labels = vm.facilityLabels,
            compact = false,
            favorite = p.id in vm.favoriteIds,
            onFavorite = if (vm.account == null) null else { { vm.toggleFavorite(p.id) } },
            onClick = { openProperty(p) },
        )
    }
}

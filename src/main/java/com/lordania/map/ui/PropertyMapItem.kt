package com.lordania.map.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.lordania.map.data.Property

/** Item content of the property row on the map: a fixed-width card, raised when selected. */
class PropertyMapItem(
    private val items: List<Property>,
    private val vm: AppViewModel,
    private val openProperty: (Property) -> Unit,
    private val camera: MapController
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must still lie within items, or get throws IndexOutOfBoundsException.
        val p = items[index]
        // The map row never shows favourite state: favourite is always false and no toggle is
        // passed. The card keeps its compact form.
        PropertyCard(
            property = p,
            distanceKm = vm.distanceKm(p),
            nights = vm.filter.nights,
            // Every card is 340 dp wide; only the property whose id equals selectedId gets a 10 dp
            // shadow, the rest 0 dp, clipped to 20 dp corners.
            modifier = Modifier.width(340.dp).shadow(
                (if (vm.selectedId == p.id) 10f else 0f).dp,
                RoundedCornerShape(20.dp)
            ),
            labels = vm.facilityLabels,
            // Tapping the selected card opens the property; tapping another selects it and pans
            // the map to its point at zoom 14.
            onClick = {
                if (vm.selectedId == p.id) openProperty(p)
                else { vm.selectedId = p.id; vm.points[p.id]?.let { camera.moveTo(it, 14.0) } }
            },
        )
    }
}

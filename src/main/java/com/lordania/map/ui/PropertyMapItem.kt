package com.lordania.map.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.lordania.map.data.Property
import kotlin.jvm.internal.Lambda

/** Item content of the property row on the map: a fixed-width card, raised when selected. */
class PropertyMapItem(
    private val items: List<Property>,
    private val vm: AppViewModel,
    private val openProperty: (Property) -> Unit,
    private val camera: MapController
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = changed
        // Record whether the scope and the index changed since the last composition.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the composer allows skipping and the recorded change bits match the
        // unchanged pattern; any other state recomposes the card.
        if ((changed and 0x93) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The index must still lie within items, or get throws IndexOutOfBoundsException.
            val p: Property = items.get(index)
            composer.startReplaceGroup(800211246)
            val d: Double? = vm.distanceKm(p)
            val nights: Int = vm.filter.nights
            // Every card is 340 dp wide; only the property whose id equals selectedId gets a 10 dp
            // shadow, the rest 0 dp, clipped to 20 dp corners.
            val modifier: Modifier = Modifier.width(340.dp).shadow(
                (if (vm.selectedId == p.id) 10f else 0f).dp,
                RoundedCornerShape(20.dp)
            )
            val facilityLabels: Map<String, String> = vm.facilityLabels
            composer.startReplaceGroup(-944009007)
            // All four inputs feed OpenPropertyOnMap, so a change to any of them rebuilds the
            // click action.
            val invalid: Boolean = composer.changedInstance(vm) or
                    composer.changedInstance(p) or
                    composer.changed(openProperty) or
                    composer.changedInstance(camera)
            var remembered: Any? = composer.rememberedValue()
            if (invalid or (remembered === Composer.Empty)) {
                remembered = OpenPropertyOnMap(vm, p, openProperty, camera)
                composer.updateRememberedValue(remembered)
            }
            composer.endReplaceGroup()
            // The map row never shows favourite state: favourite is always false and no toggle is
            // passed.
            ComponentsKt.PropertyCard(
                p = p,
                distanceKm = d,
                nights = nights,
                modifier = modifier,
                facilityLabels = facilityLabels,
                compact = false,
                favorite = false,
                onToggleFavorite = null,
                onClick = remembered as Function0<Unit>,
                composer = composer,
                changed = Property.`$stable`,
                default = 0xe0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

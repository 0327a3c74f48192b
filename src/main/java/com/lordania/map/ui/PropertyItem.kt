package com.lordania.map.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.lordania.map.data.Property
import kotlin.jvm.internal.Lambda

/** Item content of the property list: a full-width card, with a favourite toggle when signed in. */
class PropertyItem(
    private val items: List<Property>,
    private val vm: AppViewModel,
    private val openProperty: (Property) -> Unit
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Composes one list item: the property at index, drawn as a card with distance, nights,
     * facility labels and a click action.
     */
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
            composer.startReplaceGroup(306302352)
            val d: Double? = vm.distanceKm(p)
            val nights: Int = vm.filter.nights
            val modifier: Modifier = Modifier.fillMaxWidth()
            val facilityLabels: Map<String, String> = vm.facilityLabels
            val contains: Boolean = vm.favoriteIds.contains(p.id)
            // The conditional remember sits in its own group, so switching between signed-in and
            // signed-out keeps remembered slots aligned.
            composer.startReplaceGroup(-2068322517)
            // Signed-out users get a null callback, so no favourite toggle is offered.
            val function0: (() -> Unit)? = if ((vm.account == null)) {
                null
            } else {
                composer.startReplaceGroup(-2068321753)
                // The toggle is rebuilt only when vm or p is a different instance, or nothing is
                // remembered yet; otherwise recompositions reuse it.
                val invalid: Boolean = composer.changedInstance(vm) or
                        composer.changedInstance(p)
                var remembered: Any? = composer.rememberedValue()
                if (invalid or (remembered === Composer.Empty)) {
                    remembered = ToggleFavorite(vm, p)
                    composer.updateRememberedValue(remembered)
                }
                composer.endReplaceGroup()
                remembered as Function0<Unit>
                remembered
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-2068319806)
            // A change to openProperty or a new p instance creates a new OpenPropertyAction.
            val invalid2: Boolean =
                composer.changed(openProperty) or composer.changedInstance(p)
            var rememberedClick: Any? = composer.rememberedValue()
            if (invalid2 or (rememberedClick === Composer.Empty)) {
                rememberedClick = OpenPropertyAction(openProperty, p)
                composer.updateRememberedValue(rememberedClick)
            }
            composer.endReplaceGroup()
            ComponentsKt.PropertyCard(
                p = p,
                distanceKm = d,
                nights = nights,
                modifier = modifier,
                facilityLabels = facilityLabels,
                compact = false,
                favorite = contains,
                onToggleFavorite = function0,
                onClick = rememberedClick as Function0<Unit>,
                composer = composer,
                changed = Property.`$stable` or 0x30c00,
                default = 0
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

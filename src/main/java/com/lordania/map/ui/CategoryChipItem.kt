package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ChipKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lordania.map.data.Category
import kotlin.jvm.internal.Lambda

/** Item content of the category row: a filter chip that selects its category. */
class CategoryChipItem(
    private val items: List<Category>,
    private val vm: AppViewModel
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * Composes one chip for the category at index; clicking it selects that category.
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
        // unchanged pattern; any other state recomposes the chip.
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
            val category: Category = items.get(index)
            composer.startReplaceGroup(796625476)
            // Selection compares by identity: an equal but distinct Category instance counts as
            // not selected.
            val selected: Boolean = vm.filter.type === category
            composer.startReplaceGroup(-944130773)
            // vm is compared by instance but category by equality, so a category equal to the last
            // one keeps the remembered action.
            val invalid: Boolean = composer.changedInstance(vm) or composer.changed(category)
            var remembered: Any? = composer.rememberedValue()
            if (invalid or (remembered === Composer.Empty)) {
                remembered = SelectCategoryAction(vm, category)
                composer.updateRememberedValue(remembered)
            }
            composer.endReplaceGroup()
            // The label and icon lambdas keep the same instance across recompositions, with their
            // block updated to the current category.
            val composableLambda: ComposableLambda = ComposableLambdaKt.rememberComposableLambda(
                736770071,
                true,
                CategoryChipLabel(category),
                composer,
                54
            )
            val composableLambda2: ComposableLambda = ComposableLambdaKt.rememberComposableLambda(
                -1525302796,
                true,
                CategoryChipIcon(category),
                composer,
                54
            )
            ChipKt.FilterChip(
                selected = selected,
                onClick = remembered as Function0<Unit>,
                label = composableLambda,
                modifier = null,
                enabled = false,
                leadingIcon = composableLambda2,
                trailingIcon = null,
                shape = null,
                colors = MapScreenKt.chipColors(composer, 0),
                elevation = null,
                border = null,
                interactionSource = null,
                composer = composer,
                changed = 0x30180,
                changed1 = 0,
                default = 0xed8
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

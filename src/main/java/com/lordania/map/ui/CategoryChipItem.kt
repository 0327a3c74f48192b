/*
 * Renders one chip of a lazy category row: invoke reads the category at the given index from
 * items, shows it as selected when it is the view model's current filter type, and on click
 * replaces the filter with a copy whose type is that category.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.Category

/** Item content of the category row: a filter chip that selects its category. */
class CategoryChipItem(
    private val items: List<Category>,
    private val vm: AppViewModel
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Selection uses identity (===), so only the very same Category instance held in the
        // filter marks this chip as selected.
        FilterChip(
            selected = vm.filter.type === category,
            onClick = { vm.update { filter -> filter.copy(type = category) } },
            label = { Text(category.label, fontSize = 13.sp) },
            leadingIcon = { Icon(category.icon(), null, Modifier.size(18.dp)) },
            colors = chipColors(),
        )
    }
}

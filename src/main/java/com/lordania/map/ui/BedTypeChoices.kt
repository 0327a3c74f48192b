/*
 * Renders one toggle chip per bed type in the counts map, ordered by position in the catalog's
 * bed-type keys and labelled from the catalog, or by the raw key if the catalog has no label. Each
 * click adds or removes that key in the shared filter's bedTypes.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.lordania.map.data.RoomCatalog
import com.lordania.map.data.SearchFilter

/** Bed-type chips, ordered and labelled by the room catalog. */
@OptIn(ExperimentalLayoutApi::class)
internal class BedTypeChoices(private val beds: Map<String, Int>, private val state: MutableState<SearchFilter>) {
    @Composable
    fun FlowRowScope.Content() {
        var f by state
        // Keys missing from the catalog get index -1, so they sort ahead of every known bed type.
        beds.keys.sortedBy { RoomCatalog.bedTypes.keys.indexOf(it) }.forEach { key ->
            Choice(
                f.bedTypes.contains(key),
                RoomCatalog.bedTypes[key] ?: key,
                beds[key],
                onClick = { f = f.copy(bedTypes = if (f.bedTypes.contains(key)) f.bedTypes - key else f.bedTypes + key) },
            )
        }
    }
}

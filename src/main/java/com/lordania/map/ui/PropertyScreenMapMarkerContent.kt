/*
 * Draws a 40 dp place icon, tinted with the brand danger color, at the screen position of the
 * target point, using a projection the caller passes in.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.lordania.map.data.GeoPoint
import com.lordania.map.data.Property
import com.lordania.map.ui.theme.Brand

internal class PropertyScreenMapMarkerContent(private val target: GeoPoint, private val property: Property?) {
  @Composable
  operator fun BoxScope.invoke(project: (GeoPoint) -> Offset?) {
    // When project returns null for the target, no icon is drawn.
    project(target)?.let {
      // The property's name is the icon's content description; with no property it is null, so the
      // icon has no spoken label.
      Icon(Icons.Filled.Place, property?.name, Modifier.anchorAt(it).size(40.dp),
        tint = Brand.danger)
    }
  }

}

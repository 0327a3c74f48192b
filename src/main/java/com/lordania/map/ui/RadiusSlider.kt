/*
 * Binds a slider over 1 to 100 to a shared float state. Every drag value is written back
 * unrounded, so readers can see fractional radii.
 */
package com.lordania.map.ui

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.lordania.map.ui.theme.Brand

/** Search-radius slider 1..100. */
internal class RadiusSlider(private val radius: MutableFloatState) {
    @Composable
    operator fun invoke() {
        // The delegated var reads and writes the caller's state, so the slider both follows and
        // updates it.
        var r by radius
        Slider(
            value = r,
            onValueChange = { r = it },
            valueRange = 1f..100f,
            colors = SliderDefaults.colors(thumbColor = Brand.primary, activeTrackColor = Brand.primary, inactiveTrackColor = Brand.soft),
        )
    }
}

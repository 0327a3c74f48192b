/*
 * Draws one numbered row of a lazy route step list, taking the step from the shared list by the
 * item index. Each row shows a 1-based badge, the instruction, an optional street and a distance
 * label. Tapping a row runs a remembered click handler that turns off the shared follow flag and
 * moves the camera to the step's manoeuvre point.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.RouteStep
import com.lordania.map.ui.theme.Brand

internal class RouteStepItem(
    private val items: List<RouteStep>,
    private val camera: MapController,
    private val follow: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie inside items; an index out of range throws.
        val step = items[i]
        // Remember the click lambda per step and camera
        val onStepClick = remember(step, camera) { RouteStepClick(step, camera, follow) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onStepClick)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = (i + 1).toString(),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Brand.primary)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(step.text, fontWeight = FontWeight.SemiBold)
                // The local gives the null check one stable value, so the street line only appears
                // when a street is present.
                val street = step.street
                if (street != null) {
                    Text(
                        street,
                        color = Brand.muted,
                        fontSize = 12.sp
                    )
                }
            }
            // Zero or negative distances show no label. Otherwise metres are passed as kilometres,
            // so 1500 becomes 1.5, and a null result from distanceText shows as empty text.
            if (step.meters > 0) {
                Text(
                    distanceText(step.meters / 1000.0) ?: "",
                    color = Brand.muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Centres the map on the step's manoeuvre and leaves follow mode, so the next fix does not pull the
 * camera back. A step without an anchor ignores the tap.
 */
private class RouteStepClick(
    private val step: RouteStep,
    private val camera: MapController,
    private val follow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both effects run only inside let, so a step with no anchor leaves follow mode on. Zoom
        // is fixed at 16.0.
        step.at?.let { follow.value = false; camera.moveTo(it, 16.0) }
    }
}

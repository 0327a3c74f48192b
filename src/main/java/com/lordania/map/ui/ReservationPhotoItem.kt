/*
 * Shows one gallery photo as a fixed-size cropped image loaded by Coil. A tap writes its index
 * into the shared viewer state, where null means no photo is selected.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lordania.map.ui.theme.Brand

// One photo of the reservation gallery; tapping it opens the viewer at this index.
private class ReservationPhotoItem(
    private val photos: List<String>,
    private val viewer: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // photos holds the image models given to AsyncImage, and index must lie within it.
        val src = photos[index]
        // Padding comes before background and clickable, so the 2dp end strip stays unfilled and
        // untappable as a gap between photos.
        AsyncImage(
            model = src,
            contentDescription = null,
            modifier = Modifier.width(380.dp).height(250.dp)
                .padding(end = 2.dp)
                .background(Brand.soft)
                .clickable { viewer.value = index },
            contentScale = ContentScale.Crop,
        )
    }
}

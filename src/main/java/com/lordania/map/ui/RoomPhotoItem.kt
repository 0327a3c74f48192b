/*
 * Renders one room photo for a lazy list: AsyncImage loads the URL at the given index into a fixed
 * 300 by 170 dp frame, cropped to fill, over the brand soft background, and a tap calls openPhotos
 * with that index.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lordania.map.ui.theme.Brand

internal class RoomPhotoItem(
    private val items: List<String>,
    private val openPhotos: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The click handler is remembered per openPhotos and index, so recompositions reuse the
        // same lambda until either one changes.
        AsyncImage(
            model = items[index],
            contentDescription = null,
            modifier = Modifier
                .width(300.dp)
                .height(170.dp)
                .padding(end = 2.dp)
                .background(Brand.soft)
                .clickable(onClick = remember(openPhotos, index) { { openPhotos(index) } }),
            contentScale = ContentScale.Crop,
        )
    }
}

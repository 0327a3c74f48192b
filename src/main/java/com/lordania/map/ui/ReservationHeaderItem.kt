/*
 * Builds the top item of a reservation screen: a 250dp horizontally scrolling photo strip with a
 * circular white back button laid over its top-left corner. Photos come from the gallery, or from
 * the single cover when the gallery is empty; when neither exists, the strip has no items. Tapping
 * a photo writes its index into the viewer state passed in by the caller, and the button calls
 * onBack.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

// Hero photo row with a back button on top. Falls back to `cover` when the gallery is empty.
internal class ReservationHeaderItem(
    private val res: Reservation,
    private val onBack: () -> Unit,
    private val viewer: MutableState<Int?>,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        Box(contentAlignment = Alignment.TopStart) {
            // For example, an empty gallery with a cover "c" gives [c]. Indices written to viewer
            // refer to this derived list, not to res.gallery.
            val gallery = res.gallery.ifEmpty { listOfNotNull(res.cover) }
            // Keyed on gallery, so LazyRow receives the same content lambda across recompositions
            // as long as the list is equal.
            val galleryContent = remember<LazyListScope.() -> Unit>(gallery) {
                {
                    // fillParentMaxWidth makes each photo as wide as the row, so one photo fills
                    // the visible strip at a time.
                    items(gallery.size) { index ->
                        AsyncImage(
                            model = gallery[index],
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillParentMaxWidth()
                                .fillMaxHeight()
                                .clickable { viewer.value = index },
                        )
                    }
                }
            }
            // Box draws its children in declaration order, so the button declared after this row
            // is drawn on top of the photos.
            LazyRow(
                Modifier.fillMaxWidth().height(250.dp),
                content = galleryContent,
            )
            // Adds 8dp below the value from statusBarTop() so the button sits lower than that
            // inset.
            val topInset = statusBarTop() + 8.dp
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .padding(start = 8.dp, top = topInset, end = 8.dp)
                    .clip(CircleShape)
                    .background(Color.White),
            ) {
                // The "Back" description gives the otherwise text-less button an accessibility
                // label.
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Brand.primaryDark)
            }
        }
    }
}

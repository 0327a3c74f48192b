/*
 * Renders parts of a property page: a header with a swipeable photo strip, discount and breakfast
 * badges, and back and favourite buttons; a full-screen photo pager; and a list item with
 * category, name, address, rating and any load error. The header does not show the viewer itself.
 * On a tap it passes the photo list and the start index to openViewer, a pair that fits
 * PhotoViewer's photos and index. The item class reads detailsState and errorState while
 * composing, so writes to those states redraw it.
 */
package com.lordania.map.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lordania.map.data.Category
import com.lordania.map.data.Property
import com.lordania.map.data.PropertyDetails
import com.lordania.map.ui.theme.Brand

import kotlin.math.roundToInt

// ─── Özellik ekranı ──────────────────────────────────────────────────────────────
/**
 * The property page header: the photo gallery, the discount and breakfast badges, back and the
 * favourite heart. A guest who taps the heart is sent to sign in.
 */
@Composable
internal fun HeaderContent(
    property: Property?,
    onBack: () -> Unit,
    vm: AppViewModel,
    id: String,
    onLogin: () -> Unit,
    details: PropertyDetails?,
    // Opens the viewer with the photo list and the index to open at.
    openViewer: (Pair<List<String>, Int>) -> Unit,
) {
    // The soft tone shows behind the photos while they load, and where there are none.
    Surface(color = Brand.soft) {
        Column(Modifier.fillMaxWidth()) {
            Box {
                // Detail photos are used only when the list is non-empty; otherwise the property
                // cover is used alone. For example, details with no photos and cover "a" give
                // ["a"]. With no property or no cover, listOfNotNull returns an empty list, so the
                // strip is blank and the gallery button is hidden.
                val photos = (details?.photos?.takeIf { it.isNotEmpty() } ?: listOfNotNull(property?.cover))
                LazyRow(Modifier.fillMaxWidth().height(270.dp)) {
                    // Each image fills the parent width, so the row shows one photo at a time. A
                    // tap opens the viewer at that photo's index i.
                    itemsIndexed(photos) { i, url ->
                        AsyncImage(
                            url, null, Modifier.fillParentMaxWidth().fillMaxHeight()
                                .clickable { openViewer(photos to i) }, contentScale = ContentScale.Crop
                        )
                    }
                }
                // Fotogalereya düyməsi
                if (photos.isNotEmpty()) Row(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = .6f))
                        .clickable { openViewer(photos to 0) }.padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.PhotoLibrary,
                        null,
                        Modifier.size(16.dp),
                        tint = Color.White
                    )
                    // The count is photos.size, so it reads 1 when only the cover is shown; the
                    // leading spaces set it apart from the icon.
                    Text(
                        "  ${photos.size} şəkil",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                // Sol alt — yalnız endirim faizi + səhər yeməyi badge-ləri
                Row(
                    Modifier.align(Alignment.BottomStart).padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The badge appears only for a non-null discount, rounded with roundToInt, so
                    // 12.5 shows as 13 and 12.4 as 12.
                    property?.discountPercent?.let {
                        PageBadge(
                            "−${it.roundToInt()}% endirim",
                            Brand.danger,
                            Icons.Filled.LocalOffer
                        )
                    }
                    // A null property or a null or false flag hides this badge; only an explicit
                    // true shows it.
                    if (property?.breakfastIncluded == true) PageBadge(
                        "Səhər yeməyi daxil",
                        Brand.success,
                        Icons.Filled.FreeBreakfast
                    )
                }
                // The top padding adds statusBarTop() to an 8dp margin, the same offset the
                // favourite button and the viewer toolbar use, so all three line up.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.padding(start = 8.dp, top = statusBarTop() + 8.dp, end = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color(0xFF222222)) }
                // The heart state is a membership test of this id in vm.favoriteIds, taken on each
                // composition.
                val fav = id in vm.favoriteIds
                IconButton(
                    onClick = { if (vm.account == null) onLogin() else vm.toggleFavorite(id) },
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(start = 8.dp, top = statusBarTop() + 8.dp, end = 8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                ) {
                    FavoriteIcon(fav)
                }
            }
        }
    }
}

/**
 * Full-screen photos over the page, opened at [index]; swiping pages through [photos]. Back or the
 * close button calls [onClose].
 */
@Composable
internal fun PhotoViewer(photos: List<String>, index: Int, title: String?, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    // The pager starts on page index, and its page count lambda reads photos.size.
    val pager = rememberPagerState(index) { photos.size }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Fit shows the whole photo on black, while the header strip crops with Crop to fill its
        // 270dp height.
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            AsyncImage(photos[page], title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = statusBarTop() + 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Bağla", tint = Color.White) }
            // weight(1f) takes the leftover width and pushes the counter to the end. A null title
            // shows as empty text, and one line keeps the toolbar a single row.
            Text(title.orEmpty(), Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            // currentPage starts at zero, hence the +1: the third of five photos reads "3 / 5".
            Text("${pager.currentPage + 1} / ${photos.size}", color = Color.White, fontSize = 13.sp)
        }
    }
}

/**
 * Holds the page's category, property and the two shared state holders. invoke is an extension on
 * LazyItemScope, so it can only be called inside a lazy list item block.
 */
internal class PropertyScreenItemContent(private val category: Category?, private val property: Property?, private val detailsState: MutableState<PropertyDetails?>, private val errorState: MutableState<String?>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Column(Modifier.padding(16.dp)) {
      category?.let { Text(it.label.uppercase(), color = it.color(),
        fontSize = 12.sp, fontWeight = FontWeight.Bold) }
      // The name prefers the property, then the details; the address below uses the opposite
      // order, details first. Both fall back to empty text when neither has a value.
      Text(property?.name ?: detailsState.value?.name ?: "", color = Brand.primaryDark,
        fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
      Text(detailsState.value?.address ?: property?.address ?: "",
        color = Brand.muted)
      Spacer(Modifier.height(6.dp))
      // The rating badge needs the property; details alone do not show it.
      property?.let { RatingBadge(it.rating, it.reviewCount) }
      // A non-null error message is shown in red under the rest; null shows nothing.
      errorState.value?.let { Text(it, color = Brand.danger) }
    }
  }

}

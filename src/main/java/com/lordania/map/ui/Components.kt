/*
 * Turns property data into display strings and Compose pieces for the listing and cabinet screens.
 * Plain formatting helpers produce text for prices, distances, durations and timestamps. The
 * Category extensions and the feature helpers pick colours, icons and labels, and the composables
 * build on them. PropertyCard assembles the private pieces into a compact row or a full card,
 * while the Premium helpers and MenuRow frame the cabinet screens and the two inset helpers give
 * system bar heights for padding. This file imports material3's Text explicitly, which Kotlin
 * ranks above same-package declarations, so its bare Text calls skip the translating Text declared
 * here and the cabinet helpers call I18n.t themselves.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Balcony
import androidx.compose.material.icons.filled.Bathtub
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cottage
import androidx.compose.material.icons.filled.Desk
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.FreeBreakfast
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LocalLaundryService
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Pool
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lordania.map.data.Category
import com.lordania.map.data.I18n
import com.lordania.map.data.Property
import com.lordania.map.data.RoomCatalog
import com.lordania.map.ui.theme.Brand
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One formatter serves every money call. The pattern keeps up to two decimals and drops trailing
 * zeros, groups thousands with a space, and Locale.ROOT keeps the decimal point, so 1234.5 prints
 * as "1 234.5" and 1200.0 as "1 200".
 */
private val moneyFormat = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = ' ' })
/**
 * Null prints a dash. AZN gets the manat sign after the amount, and any other code is appended as
 * given, so money(1234.5, "USD") gives "1 234.5 USD".
 */
fun money(value: Double?, currency: String = "AZN"): String {
    if (value == null) return "—"
    val amount = moneyFormat.format(value)
    return if (currency == "AZN") "$amount ₼" else "$amount $currency"
}

fun distanceText(km: Double?): String? {
    if (km == null) return null
    // Under one kilometre the distance is shown in whole metres, truncated rather than rounded:
    // 0.4567 becomes "456 m".
    if (km < 1) return "${(km * 1000).toInt()} m"
    // From one kilometre up it is formatted with one decimal under Locale.ROOT and the point is
    // then swapped for a comma, so 12.34 gives "12,3 km". Distances therefore use a comma where
    // money keeps a point.
    return "%.1f km".format(Locale.ROOT, km).replace('.', ',')
}

fun durationText(seconds: Long): String {
    // Adding 59 before the integer division rounds any partial minute up: 61 s gives 2, 59 s gives
    // 1, and 0 s gives 0.
    val minutes = (seconds + 59) / 60
    // At an hour or more the minutes split into hours and a remainder: 3661 s is 62 minutes, shown
    // as "1 saat 2 dəq".
    return if (minutes >= 60) "${minutes / 60} saat ${minutes % 60} dəq" else "$minutes dəq"
}

/**
 * Both when blocks are expressions with no else branch, so a new Category will not compile until
 * it gets a colour here and an icon below. The colour is shared by the price pill border and the
 * category line.
 */
fun Category.color(): Color = when (this) {
    Category.Hotel -> Color(0xFFD32F2F)
    Category.Hostel -> Brand.accent
    Category.Villa -> Brand.success
    Category.Apartment -> Color(0xFFE0A100)
}
fun Category.icon() = when (this) {
    Category.Hotel -> Icons.Filled.Hotel
    Category.Hostel -> Icons.Filled.Bed
    Category.Villa -> Icons.Filled.Cottage
    Category.Apartment -> Icons.Filled.Apartment
}

/**
 * Lookup order is the RoomCatalog amenity name first, then the caller's labels map, then the key
 * itself with underscores as spaces and the first letter capitalised, so an unknown "sea_view"
 * shows "Sea view".
 */
fun featureLabel(key: String, labels: Map<String, String>): String {
    return RoomCatalog.amenities[key]
        ?: labels[key]
        ?: key.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
}
/**
 * Substring checks run top to bottom and the first hit wins, so order decides keys that match more
 * than one rule: "breakfast_restaurant" gets the breakfast icon, not the restaurant one. Matching
 * is case-sensitive, and anything unmatched gets a check mark.
 */
fun featureIcon(key: String) = when {
    "wifi" in key || "internet" in key -> Icons.Filled.Wifi
    "air_cond" in key || "conditioner" in key -> Icons.Filled.AcUnit
    "breakfast" in key -> Icons.Filled.FreeBreakfast
    "tv" in key || "television" in key -> Icons.Filled.Tv
    "kitchen" in key || "fridge" in key || "refrigerator" in key || "minibar" in key -> Icons.Filled.Kitchen
    "parking" in key -> Icons.Filled.LocalParking
    "pool" in key -> Icons.Filled.Pool
    "bath" in key || "shower" in key || "toilet" in key -> Icons.Filled.Bathtub
    "balcony" in key || "terrace" in key -> Icons.Filled.Balcony
    "pet" in key -> Icons.Filled.Pets
    "spa" in key || "sauna" in key -> Icons.Filled.Spa
    "gym" in key || "fitness" in key -> Icons.Filled.FitnessCenter
    "restaurant" in key || "lunch" in key || "dinner" in key -> Icons.Filled.Restaurant
    "washing" in key || "laundry" in key -> Icons.Filled.LocalLaundryService
    "safe" in key -> Icons.Filled.Lock
    "desk" in key || "work" in key -> Icons.Filled.Desk
    "heating" in key -> Icons.Filled.Whatshot
    "view" in key -> Icons.Filled.Landscape
    "transfer" in key || "shuttle" in key -> Icons.Filled.AirportShuttle
    else -> Icons.Filled.CheckCircle
}

/**
 * Small pill showing the category icon and the lowest price. Selection swaps the white fill for
 * the dark brand colour, and the category-coloured border and icon for gold. With no minPrice, the
 * category label takes the price's place.
 */
@Composable
fun PriceMarker(property: Property, selected: Boolean) {
    // clip comes before background so the fill follows the rounded shape, and border then draws
    // the same 20 dp outline on top.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(20.dp))
            .background(if (selected) Brand.primaryDark else Color.White)
            .border(2.dp, if (selected) Brand.gold else property.category.color(), RoundedCornerShape(20.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(property.category.icon(), null, Modifier.size(14.dp), tint = if (selected) Brand.gold else property.category.color())
        Spacer(Modifier.width(4.dp))
        Text(
            if (property.minPrice != null) money(property.minPrice) else property.category.label,
            color = if (selected) Color.White else Brand.text, fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun RatingBadge(rating: Double?, reviews: Int) {
    // A missing rating or zero reviews shows only a "Yeni" label and returns before the badge row
    // is built.
    if (rating == null || reviews == 0) { Text("Yeni", color = Brand.muted, fontSize = 12.sp); return }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Brand.primary).padding(horizontal = 6.dp, vertical = 2.dp)) {
            // The score is rounded to one decimal under Locale.ROOT, so 8.46 shows "8.5" with a
            // point whatever the device locale.
            Text("%.1f".format(Locale.ROOT, rating), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Filled.Star, null, Modifier.size(14.dp), tint = Brand.gold)
        Text(" $reviews rəy", color = Brand.muted, fontSize = 12.sp)
    }
}

/**
 * Private pill used for the card tags and for MenuRow counts. When an icon is given, it takes the
 * same colour as the text, followed by a small gap.
 */
@Composable
private fun Badge(text: String, background: Color, contentColor: Color = Color.White, icon: ImageVector? = null) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(background).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) { Icon(icon, null, Modifier.size(12.dp), tint = contentColor); Spacer(Modifier.width(3.dp)) }
        Text(text, color = contentColor, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Shows the nightly price. When discountedPrice is set, minPrice appears struck through above the
 * discounted amount in the danger colour. A null minPrice prints the dash from money.
 */
@Composable
private fun PriceBlock(property: Property, nights: Int) {
    Column(horizontalAlignment = Alignment.End) {
        val discounted = property.discountedPrice
        if (discounted != null) {
            Text(money(property.minPrice), color = Brand.muted, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough)
            Text(money(discounted), color = Brand.danger, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        } else {
            Text(money(property.minPrice), color = Brand.primaryDark, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        // nights only picks the caption: above zero it is the plain nightly label, otherwise
        // "başlayan" is added to mark a starting price.
        Text(if (nights > 0) "gecəlik" else "gecəlik, başlayan", color = Brand.muted, fontSize = 11.sp)
    }
}

/**
 * Builds up to three stacked parts, each shown only when its data is present: a breakfast line, a
 * line for the cheapest room's beds and size, and a row of at most count feature chips.
 */
@Composable
private fun Highlights(property: Property, labels: Map<String, String>, count: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        if (property.breakfastIncluded) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.FreeBreakfast, null, Modifier.size(14.dp), tint = Brand.success)
                Text(" Səhər yeməyi daxildir", color = Brand.success, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        val beds = property.cheapestBeds
        if (beds != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Bed, null, Modifier.size(14.dp), tint = Brand.primary)
                // The room size is truncated to whole square metres, so 24.8 shows "24 m²" after
                // the bed text. With no size, only the beds appear.
                val size = property.cheapestSize
                Text(
                    " $beds" + (if (size != null) " · ${size.toInt()} m²" else ""),
                    color = Brand.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Keys containing "breakfast" are dropped because breakfast already has its own line
        // above. The remaining keys keep their order and are cut to count, which is 2 on the
        // compact card and 4 on the full one.
        val features = property.roomFeatures.filterNot { "breakfast" in it }.take(count)
        if (features.isNotEmpty()) {
            // The chips sit in a single Row that does not wrap. On the compact card, the clipped
            // box around Highlights cuts off whatever does not fit.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                features.forEach { key ->
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Brand.soft).padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(featureIcon(key), null, Modifier.size(12.dp), tint = Brand.primary)
                        Text(" ${featureLabel(key, labels)}", color = Brand.primaryDark, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Card for one property in two layouts chosen by compact: a fixed-height row with a small image,
 * or a full-width image with overlay badges above the details. Both layouts end with the same
 * availability and price row. The heart button appears only when onFavorite is given.
 */
@Composable
fun PropertyCard(
    property: Property, distanceKm: Double?, nights: Int, modifier: Modifier = Modifier,
    labels: Map<String, String> = emptyMap(), compact: Boolean = true,
    favorite: Boolean = false, onFavorite: (() -> Unit)? = null, onClick: () -> Unit
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        if (compact) {
            // The fixed 132 dp height equals the image height, so every compact card has the same
            // size whatever its highlights hold.
            Row(modifier = Modifier.padding(10.dp).height(132.dp), verticalAlignment = Alignment.Top) {
                Box {
                    AsyncImage(
                        model = property.cover, contentDescription = property.name,
                        modifier = Modifier.size(108.dp, 132.dp).clip(RoundedCornerShape(14.dp)).background(Brand.soft),
                        contentScale = ContentScale.Crop
                    )
                    // discountPercent is rounded to a whole percent for the badge, so 14.6 shows
                    // "−15%". No badge is drawn when it is null.
                    property.discountPercent?.let { pct ->
                        Box(Modifier.padding(6.dp)) { Badge("−${pct.roundToInt()}%", Brand.danger, icon = Icons.Filled.LocalOffer) }
                    }
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column the width left after the image and spacer.
                // fillMaxHeight gives it the full row height, which the weighted box below needs
                // to share out.
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    CategoryLine(property, distanceKm)
                    Text(property.name, color = Brand.primaryDark, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    RatingBadge(property.rating, property.reviewCount)
                    // The weighted, clipped box takes whatever height is left between the rating
                    // and the price row. Extra highlights are therefore cut off instead of pushing
                    // the price row past the fixed height.
                    Box(Modifier.weight(1f).fillMaxWidth().clipToBounds().padding(top = 4.dp)) {
                        Highlights(property, labels, count = 2)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
                        AvailabilityText(property)
                        PriceBlock(property, nights)
                    }
                }
            }
        } else {
            Column {
                Box {
                    // The soft background shows wherever the cover image draws nothing, and Crop
                    // fills the 190 dp strip without letterboxing.
                    AsyncImage(
                        model = property.cover, contentDescription = property.name,
                        modifier = Modifier.fillMaxWidth().height(190.dp).background(Brand.soft),
                        contentScale = ContentScale.Crop
                    )
                    // Badges line up over the top-left of the image in a fixed order: discount,
                    // breakfast, then new.
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        property.discountPercent?.let { Badge("−${it.roundToInt()}% endirim", Brand.danger, icon = Icons.Filled.LocalOffer) }
                        if (property.breakfastIncluded) Badge("Səhər yeməyi daxil", Brand.success, icon = Icons.Filled.FreeBreakfast)
                        if (property.isNew) Badge("Yeni", Brand.gold, Brand.primaryDark)
                    }
                    // The heart button is built only when a handler is passed. favorite picks a
                    // filled icon in the danger colour or an outlined one in the dark brand
                    // colour.
                    if (onFavorite != null) {
                        Box(
                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(36.dp)
                                .clip(RoundedCornerShape(50)).background(Color.White).clickable(onClick = onFavorite),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                "Seçilmiş", Modifier.size(20.dp),
                                tint = if (favorite) Brand.danger else Brand.primaryDark
                            )
                        }
                    }
                }
                Column(modifier = Modifier.padding(14.dp)) {
                    CategoryLine(property, distanceKm)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a long name shrink and ellipsize, while a
                        // short name leaves the stars right beside it.
                        Text(property.name, color = Brand.primaryDark, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        // The star glyph is repeated stars times, so 4 gives "★★★★". Nothing is
                        // shown when stars is null.
                        property.stars?.let { Text(" ${"★".repeat(it)}", color = Brand.gold, fontSize = 13.sp) }
                    }
                    // A null district or city is dropped before joining, so only the values
                    // present are separated by a comma. The centre distance is appended only when
                    // cityCenterKm is set; for example, 2.5 adds " · mərkəzə 2,5 km".
                    Text((listOfNotNull(property.district, property.city).joinToString(", ")) +
                        (property.cityCenterKm?.let { " · mərkəzə ${distanceText(it)}" } ?: ""),
                        color = Brand.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(6.dp))
                    RatingBadge(property.rating, property.reviewCount)
                    Spacer(Modifier.height(8.dp))
                    Highlights(property, labels, count = 4)
                    Spacer(Modifier.height(8.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
                        AvailabilityText(property)
                        PriceBlock(property, nights)
                    }
                }
            }
        }
    }
}

/**
 * Category icon and upper-cased label in the category colour. The distance follows only when
 * distanceText returns text, which is whenever distanceKm is not null.
 */
@Composable
private fun CategoryLine(property: Property, distanceKm: Double?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(property.category.icon(), null, Modifier.size(14.dp), tint = property.category.color())
        Text(" ${property.category.label.uppercase(Locale.ROOT)}", color = property.category.color(), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        val dist = distanceText(distanceKm)
        if (dist != null) Text("  ·  $dist", color = Brand.muted, fontSize = 11.sp)
    }
}

@Composable
fun AvailabilityText(property: Property) {
    val free = property.freeUnits
    val unit = when { property.category == Category.Hostel -> "yer"; property.category == Category.Hotel -> "otaq"; else -> "ev" }
    // Branches are checked in order. An explicit available == false wins over any count, while
    // null here does not. A positive freeUnits shows a count with the unit word, or a plain
    // "Boşdur" for villas and apartments. Zero shows that nothing is free. Null or negative
    // freeUnits falls back to a muted prompt to choose dates.
    val (text, color) = when {
        property.available == false -> "Bu tarixlərdə boş yer yoxdur" to Brand.danger
        free != null && free > 0 -> (if (property.category == Category.Villa || property.category == Category.Apartment) "Boşdur" else "$free boş $unit") to Brand.success
        free == 0 -> "Boş yer yoxdur" to Brand.danger
        else -> "Tarix seçin — boş yerlər" to Brand.muted
    }
    // The end padding keeps this text off the price block that sits beside it in the SpaceBetween
    // row.
    Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(end = 6.dp))
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Brand.primaryDark, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

/**
 * material3's Text over I18n.t: the Azerbaijani source text is shown in the UI language. Files of
 * this package that do not import material3's Text get this one.
 */
@Composable
fun Text(
    text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null, textAlign: TextAlign? = null, letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified, maxLines: Int = Int.MAX_VALUE, overflow: TextOverflow = TextOverflow.Clip,
) = androidx.compose.material3.Text(
    I18n.t(text), modifier, color, fontSize, fontWeight = fontWeight, letterSpacing = letterSpacing, textAlign = textAlign,
    lineHeight = lineHeight, overflow = overflow, maxLines = maxLines,
)

/** Date and time in the device's time zone ("5 Mar, 14:30"), month names in the UI language. */
fun stamp(t: OffsetDateTime): String =
    t.atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM, HH:mm", I18n.locale))
/**
 * The JvmName is needed because this extension and the stamp function above would both compile to
 * a static stamp(OffsetDateTime) on the same file class. The extension only delegates.
 */
@JvmName("stampOf") fun OffsetDateTime.stamp() = stamp(this)

/**
 * White card shell with rounded corners and light elevation. fillMaxWidth is chained after the
 * caller's modifier, so every card spans its parent.
 */
@Composable
fun PremiumCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp), content = content
    )
}

/** A menu line: icon, title, optional subtitle and a count badge shown only when above zero. */
@Composable
fun MenuRow(icon: ImageVector, title: String, subtitle: String? = null, badge: Int = 0, color: Color = Brand.primary, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = color)
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            // A row in another colour than the default (the red sign-out) has its title in that colour too.
            Text(I18n.t(title), color = if (color == Brand.primary) Brand.primaryDark else color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(I18n.t(it), color = Brand.muted, fontSize = 12.sp) }
        }
        if (badge > 0) Badge("$badge", Brand.danger)
    }
}

/** Top bar of the cabinet screens: back arrow, title, optional subtitle and trailing actions. */
@Composable
fun PremiumHeader(title: String, subtitle: String?, onBack: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    // The status bar height is added as padding after background, so the brand colour fills behind
    // the status bar while the content starts below it.
    Row(
        modifier = Modifier.fillMaxWidth().background(Brand.primary).padding(top = statusBarTop()).padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, I18n.t("Geri"), tint = Color.White) }
        // The title column is weighted, so it takes the space between the back arrow and any
        // trailing actions, and long titles ellipsize.
        Column(modifier = Modifier.weight(1f)) {
            Text(I18n.t(title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(I18n.t(it), color = Color.White.copy(alpha = .8f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // Trailing actions, when given, land at the right end because the weighted column has
        // already taken the middle.
        trailing?.invoke()
    }
}

/** Card for a list that is loading or empty: a round badge in the given colour over a title and a text. */
@Composable
fun PremiumEmpty(title: String, text: String, badge: String, color: Color) {
    PremiumCard {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // RoundedCornerShape(50) means 50 percent corners, which turns the 56 dp square into a
            // circle. Its fill is the given colour at 12 percent alpha behind the badge text in
            // full colour.
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                Text(badge, color = color, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(12.dp))
            Text(I18n.t(title), color = Brand.primaryDark, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(I18n.t(text), color = Brand.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

// Falls back to the system dimension when the insets report nothing.
@Composable
fun statusBarTop(): Dp {
    val insets = WindowInsets.statusBars
    val localDensity = LocalDensity.current
    // The top inset is read in pixels and converted to dp with the current density. A value of
    // zero counts as "no answer".
    val local = with(localDensity) { insets.getTop(localDensity).toDp() }
    if (local > 0.dp) return local

    val context = LocalContext.current
    val resources = context.resources
    return with(localDensity) {
        // getIdentifier returns 0 when the platform has no such dimension, and takeIf turns that
        // into null, so the chain ends in the 24 dp default. A found id is read as pixels and
        // converted to dp.
        resources
            .getIdentifier("status_bar_height", "dimen", "android")
            .takeIf { it > 0 }
            ?.let(resources::getDimensionPixelSize)
            ?.toDp()
            ?: 24.dp
    }
}

/**
 * Same two-step lookup as statusBarTop, applied to the bottom navigation bar. Here the last resort
 * is 0 dp, so with no inset and no platform dimension no bottom space is added.
 */
@Composable
fun navigationBarBottom(): Dp {
    val insets = WindowInsets.navigationBars
    val localDensity = LocalDensity.current
    val local = with(localDensity) { insets.getBottom(localDensity).toDp() }
    if (local > 0.dp) return local

    val context = LocalContext.current
    val resources = context.resources
    return with(localDensity) {
        resources
            .getIdentifier("navigation_bar_height", "dimen", "android")
            .takeIf { it > 0 }
            ?.let(resources::getDimensionPixelSize)
            ?.toDp()
            ?: 0.dp
    }
}

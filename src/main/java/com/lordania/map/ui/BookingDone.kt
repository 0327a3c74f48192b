/*
 * Shows the confirmation screen after a booking request is sent: a card with the property and
 * room, the booking code, dates, amount and status, and two buttons that hand navigation back to
 * the caller through onBookings and onProperty. When the screen first appears, a modal notice
 * covers the card until the user presses its button. Whether the booking counts as pending decides
 * both the status row and the paragraph under the rows. The private helpers Check, DoneRow and
 * doneMoney draw the round tick badge, the label and value rows, and the formatted amount.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lordania.map.data.BookingSummary
import com.lordania.map.data.I18n
import com.lordania.map.ui.theme.Brand

@Composable
fun BookingDone(booking: BookingSummary, onBookings: () -> Unit, onProperty: () -> Unit) {
    // Starts true so the notice opens together with the screen. rememberSaveable keeps a closed
    // notice closed across configuration changes and saved-state restoration, but a fresh entry of
    // this composable into composition shows it again.
    var notice by rememberSaveable { mutableStateOf(true) }
    // The comparison ignores case, so "Pending" or "PENDING" also count; every other status string
    // is shown as confirmed.
    val pending = booking.status.equals("pending", true)
    // BookingDone emits its Spacer, card and dialog as separate children, so the caller's parent
    // layout decides how they stack; the Dialog opens in its own window and takes no space there.
    Spacer(Modifier.height(16.dp))
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 3.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Check()
            Spacer(Modifier.height(10.dp))
            Text(
                "Rezervasiya sorğunuz göndərildi",
                color = Brand.primaryDark,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // Null parts are dropped before joining, so a property with no room name gives just
            // the property name with no separator, and with both null the line is empty.
            Text(
                listOfNotNull(booking.propertyName, booking.roomName).joinToString(" · "),
                modifier = Modifier.padding(top = 4.dp),
                color = Brand.text,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A missing code shows a dash instead of blank text; on the next row each null
                // date is replaced by a dash on its own, e.g. "— → 2 nights later date" keeps the
                // arrow.
                DoneRow("Rezervasiya nömrəsi", booking.code ?: "—")
                DoneRow("Tarixlər", "${booking.checkIn ?: "—"} → ${booking.checkOut ?: "—"}")
                DoneRow("Məbləğ", doneMoney(booking.total, booking.currency))
                DoneRow("Status", if (pending) "Obyektin təsdiqini gözləyir" else "Təsdiqlənib")
            }
            Spacer(Modifier.height(12.dp))
            // Both variants end with the same sentence about in-app correspondence; only the
            // opening part depends on pending.
            Text(
                if (pending) "Obyekt təsdiqlədikdə sizə bildiriş gələcək. Obyektlə yazışma rezervasiyanın içində, LORDANIA daxilində aparılır."
                else "Rezervasiyanız təsdiqləndi. Obyektlə yazışma rezervasiyanın içində, LORDANIA daxilində aparılır.",
                color = Brand.text,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(14.dp))
            // Both buttons only invoke the callbacks, so what happens next is decided by the
            // caller.
            Button(onClick = onBookings, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Rezervasiyalarım", fontWeight = FontWeight.Bold) }
            OutlinedButton(onClick = onProperty, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Obyektə qayıt") }
        }
    }
    // Mütləq oxunmalı bildiriş — yalnız düymə ilə bağlanır.
    if (notice) {
        // The empty onDismissRequest, together with the disabled back-press and outside-click
        // options, means no system gesture can close the dialog; notice changes only through the
        // button at the bottom.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
                // Scrolling keeps the long text and the close button reachable on short screens or
                // with large font sizes; the padding is applied after verticalScroll, so it sits
                // inside the scrolled content.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 22.dp)) {
                    Box(Modifier.fillMaxWidth().height(5.dp).background(Brand.gold, RoundedCornerShape(3.dp)))
                    Spacer(Modifier.height(16.dp))
                    Box(Modifier.align(Alignment.CenterHorizontally)) { Check() }
                    Spacer(Modifier.height(12.dp))
                    Text("Dəyərli müştəri,", Modifier.fillMaxWidth(), color = Brand.primaryDark,
                        fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // The material3 Text is named directly because it takes an AnnotatedString,
                    // which lets the middle phrase carry its own bold, darker SpanStyle.
                    androidx.compose.material3.Text(buildAnnotatedString {
                        // The space is appended outside I18n.t so the styled phrase stays
                        // separated from the preceding words regardless of the translated text.
                        append(I18n.t("Rezervasiyanızın tam şəkildə təsdiqlənməsi və səfəriniz zamanı hər hansı anlaşılmazlıqla qarşılaşmamağınız üçün xahiş edirik, rezervasiya bölməsində göstərilən") + " ")
                        withStyle(SpanStyle(color = Brand.primaryDark, fontWeight = FontWeight.Bold)) {
                            append(I18n.t("SMS vasitəsilə yalnız sayt üzərindən obyekt sahibi ilə əlaqə saxlayın"))
                        }
                        append(".")
                    }, color = Brand.text, fontSize = 15.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("Təhlükəsizliyiniz və rezervasiyanızın düzgün şəkildə rəsmiləşdirilməsi məqsədilə sayt xaricində aparılan yazışmalara və razılaşmalara görə LORDANIA məsuliyyət daşımır. Obyekt sahibi rezervasiyanı təsdiqləməkdən imtina etmək hüququna malik ola bilər.",
                        color = Brand.text, fontSize = 15.sp)
                    Spacer(Modifier.height(12.dp))
                    Surface(shape = RoundedCornerShape(14.dp), color = Brand.soft) {
                        Text(I18n.t("Bu bildirişi bağlamadan rezervasiya təsdiqlənə bilməz."), color = Brand.primaryDark,
                            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("Təşəkkür edirik və xoş səfərlər arzulayırıq!", Modifier.fillMaxWidth(), color = Brand.muted,
                        fontSize = 15.sp, textAlign = TextAlign.Center)
                    Text("LORDANIA", Modifier.fillMaxWidth(), color = Brand.primary, fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    // This is the only place notice becomes false, which removes the dialog.
                    Button(onClick = { notice = false }, modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Oxudum, bağla", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * Draws a 58 dp round badge with a primary-to-accent gradient and a white tick; the clip comes
 * before the background so the gradient is cut to the circle.
 */
@Composable
private fun Check() {
    Box(
        Modifier
            .size(58.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Brand.primary, Brand.accent))),
        contentAlignment = Alignment.Center,
    ) { Text("✓", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
}

/**
 * The label has weight 1f, so the value is measured at its own width first and the label fills
 * whatever width remains; a long value therefore narrows the label instead of wrapping first.
 */
@Composable
private fun DoneRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().background(Brand.soft, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Brand.muted, fontSize = 13.sp)
        Text(value, color = Brand.primaryDark, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

/**
 * Formats with Locale.US so the decimal separator is always a dot, which removeSuffix(".00")
 * relies on. For example, 120.0 becomes "120.00", then "120 ₼", while 99.5 stays "99.50 ₼". AZN is
 * shown as the manat sign and any other currency code is shown as given; a null amount yields a
 * dash.
 */
private fun doneMoney(amount: Double?, currency: String?): String {
    return amount?.let { "${"%.2f".format(java.util.Locale.US, it).removeSuffix(".00")} ${if (currency == "AZN") "₼" else currency}" } ?: "—"
}

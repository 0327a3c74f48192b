/*
 * Signs a fresh account in through the app's own client and opens screens from the account button.
 * Each screen is driven through the UI, and the backend replacement's state is checked through the
 * same api client. JUnit builds a new instance per test, so every test gets its own e-mail from
 * nanoTime, and tests sharing the static replacements do not see each other's accounts. tap waits
 * for a text and then clicks the first clickable node carrying it, so open follows its path
 * entries in order, each only once the previous screen shows it.
 */
package com.lordania.map

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs

/** Profile, avatar, password, devices, account deletion, settings and language, reached from the map's account button. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "az-w400dp-h3000dp")
class ProfileSettingsTest {
    /**
     * Order 0: the replacements, the location permission and the cleared view-model factory exist
     * before the activity starts.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the current activity's view model. A value captured before
     * launch or before recreate would be stale.
     */
    private val api get() = app.vm.api
    /**
     * Unique per test instance, so each test signs up a new account.
     */
    private val email = "prof-${System.nanoTime()}@test.az"

    /**
     * hasClickAction skips labels that only repeat the text, and [0] picks the first clickable
     * when several carry it. waitForIdle lets the next screen settle before the next tap.
     */
    private fun tap(text: String) {
        app.waitForText(text)
        app.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        app.waitForIdle()
    }
    /**
     * Signs in, opens the account menu, then taps each entry of path in order, e.g.
     * open("Ayarlar", "Dil") reaches the language list.
     */
    private fun open(vararg path: String) {
        app.signIn(email)
        app.onNodeWithContentDescription("Hesab").performClick()
        path.forEach(::tap)
    }
    /**
     * Checks once and does not wait; callers wrap it in waitUntil where the screen may still
     * change.
     */
    private fun shown(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * hasText with substring checks both a field's content and its label, so this finds a field by
     * its current value or by its label.
     */
    private fun field(text: String) = app.onNode(hasSetTextAction() and hasText(text, substring = true))
    /**
     * Clicks the first node with that description. The default is the Azerbaijani back label; the
     * language test passes "Back" while English is active.
     */
    private fun back(label: String = "Geri") = app.onAllNodesWithContentDescription(label)[0].performClick()

    @Test fun profileShowsAccountAndSavesChangedFields() {
        app.signIn(email)
        // The profile is set through the api before the screen opens, so the screen has to load it
        // from the replacement.
        runBlocking { api.updateProfile("Aysel", "Məmmədova", "1990-05-14", "female", "AZ") }
        app.onNodeWithContentDescription("Hesab").performClick(); tap("Hesabım")
        // Waits for each value separately, because the fields fill in only after the profile
        // arrives.
        for (v in listOf("Aysel", "Məmmədova", "1990-05-14", "female", "AZ")) app.waitUntil(15_000) { app.onAllNodes(hasSetTextAction() and hasText(v)).fetchSemanticsNodes().isNotEmpty() }
        app.waitForText(email)
        // field finds a field by its current text, so each replacement has to target a value that
        // no other field shows.
        field("Aysel").performTextReplacement("Leyla"); field("Məmmədova").performTextReplacement("Əliyeva")
        field("1990-05-14").performTextReplacement("1985-02-03"); field("female").performTextReplacement("kişi")
        field("AZ").performTextReplacement("tr")
        tap("Yadda saxla")
        app.waitForText("Profil yeniləndi ✓")
        val p = runBlocking { api.profile() }
        // "tr" was typed but "TR" comes back, so the country code is upper-cased somewhere between
        // the field and the stored profile.
        assertEquals(listOf("Leyla", "Əliyeva", "1985-02-03", "kişi", "TR"), listOf(p.firstName, p.lastName, p.dateOfBirth, p.gender, p.countryCode))
    }

    @Test fun avatarUploadsPickedImageAndDeletes() {
        open("Hesabım")
        tap("Şəkil seç")
        // Pops the ACTION_GET_CONTENT request the shadow recorded. receiveResult has to reuse that
        // same intent so the launcher that asked gets the answer.
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A 16x16 JPEG encoded with the JVM's ImageIO.
        val jpeg = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // deleteOnExit removes the temp file when the JVM exits.
        val file = File.createTempFile("avatar", ".jpg").apply { writeBytes(jpeg); deleteOnExit() }
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The avatar shows the picked photo (an image named after the account) once the replacement holds it.
        app.waitUntil(15_000) { app.onAllNodes(hasContentDescription(email)).fetchSemanticsNodes().isNotEmpty() }
        // The stored avatar must equal the picked bytes exactly, so the upload sends them
        // unchanged.
        assertArrayEquals(jpeg, runBlocking { api.avatar() })
        tap("Şəkli sil")
        app.waitUntil(15_000) { app.onAllNodes(hasContentDescription(email)).fetchSemanticsNodes().isEmpty() }
        assertNull(runBlocking { api.avatar() })
        // After deletion the delete button is gone as well as the image.
        assertTrue(!shown("Şəkli sil"))
    }

    @Test fun passwordChangeChecksCurrentAndForgotSendsReset() {
        open("Hesabım")
        fun change(current: String, next: String) {
            field("Cari şifrə").performTextReplacement(current); field("Yeni şifrə").performTextReplacement(next); tap("Şifrəni yenilə")
        }
        // A code-only account has no password yet: the first change sets one.
        change("-", "birinci123"); app.waitForText("Şifrəniz yeniləndi.")
        // A wrong current password is rejected and the password stays birinci123.
        change("yanlis1234", "ikinci1234"); app.waitForText("Cari şifrə yanlışdır.")
        // The earlier success message must be gone, so the screen shows only the latest result.
        assertTrue(!shown("Şifrəniz yeniləndi."))
        // The correct current password now changes it to ikinci1234.
        change("birinci123", "ikinci1234"); app.waitForText("Şifrəniz yeniləndi.")
        assertTrue(!shown("Cari şifrə yanlışdır."))
        // "Forgot" asks the replacement to mail a reset link, which it logs.
        val out = System.out; val log = ByteArrayOutputStream()
        // Autoflush is on, so each line of the replacement's log is in log before it is read. The
        // finally block restores System.out even if the wait times out.
        System.setOut(PrintStream(log, true))
        try { tap("Şifrəni unutdum"); app.waitForText("Şifrəni bərpa etmək üçün keçid e-poçtunuza göndərildi.") } finally { System.setOut(out) }
        assertTrue(log.toString().contains("password reset link for $email"))
    }

    /** Signs [email] in as a browser with [ua] over plain HTTP: a second session of the same account. */
    private fun browserSignIn(ua: String) {
        // A plain OkHttp client against the base URL from the lordania.api.base property. The
        // User-Agent header is what the devices list names, e.g. "Chrome · Windows".
        val http = OkHttpClient(); val base = System.getProperty("lordania.api.base")
        fun post(path: String, body: String) = http.newCall(Request.Builder().url(base + path).header("User-Agent", ua)
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { it.body!!.string() }
        // The challenge comes from the send response and the code from the replacement's log.
        // Verifying without the app's client adds a second session to the same account.
        val ch = Json.parseToJsonElement(post("/api/auth/email/send", """{"email":"$email"}""")).jsonObject["challenge"]!!.jsonPrimitive.content
        post("/api/auth/email/verify", """{"email":"$email","challenge":"$ch","code":"${Stubs.lastCode(email)}"}""")
    }

    @Test fun devicesListSignOutOneAndOthers() {
        app.signIn(email)
        // The Chrome session is made after the app session, so the device list shows both.
        browserSignIn("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36")
        app.onNodeWithContentDescription("Hesab").performClick(); tap("Hesabım")
        app.waitForText("TalaMap · Bu cihaz"); app.waitForText("Chrome · Windows")
        // The Firefox session is created after the list loaded. The screen therefore still offers
        // only Chrome's sign-out until it reloads.
        browserSignIn("Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
        tap("Çıxış") // the only other session listed: Chrome's; the reloaded list then shows Firefox
        app.waitForText("Firefox · Linux"); app.waitUntil(15_000) { !shown("Chrome · Windows") }
        // Signs out every session except the app's, which leaves Firefox off the list.
        tap("Digər cihazlardan çıxış")
        app.waitForText("Digər cihazlardan çıxış edildi."); app.waitUntil(15_000) { !shown("Firefox · Linux") }
        // Exactly one session remains, and it is the current one.
        assertEquals(listOf(true), runBlocking { api.devices() }.map { it.current })
    }

    @Test fun accountDeletionWithMailedCodeSignsOutToMap() {
        open("Hesabım")
        // Mails a deletion code. The replacement logs it, and lastCode reads it back for the
        // field.
        tap("Kodu göndər")
        app.waitForText("Kod göndərildi: ", substring = true)
        field("Kod").performTextReplacement(Stubs.lastCode(email)!!)
        // After the delete call returns, navigation to the map runs on the IO thread, so
        // navigatingFromIoThread is needed. The map's search text marks arrival.
        navigatingFromIoThread { tap("Hesabı sil"); app.waitForText("Şəhər və ya bölgə") }
        // Both the view model and the client have dropped the account.
        assertNull(app.vm.account)
        assertNull(runBlocking { api.currentAccount() })
        // The account is gone on the replacement: signing in again is a new registration.
        val ch = runBlocking { api.sendEmailCode(email) }
        // Verifying with false as the last argument fails with the registration message, so the
        // replacement no longer knows the e-mail.
        assertEquals("Qeydiyyat üçün qaydaları qəbul edin.", runCatching { runBlocking { api.verifyEmailCode(email, ch, Stubs.lastCode(email)!!, false) } }.exceptionOrNull()?.message)
    }

    @Test fun settingsSwitchesAreSavedAndComeBack() {
        open("Ayarlar")
        app.waitForText("SMS bildirişləri")
        // Switches in order: e-mail, SMS, review reminders, marketing (the account starts with e-mail on, SMS off, reminders on).
        fun switch(i: Int) = app.onAllNodes(isToggleable())[i]
        switch(0).assertIsOn()
        // Reminders off, then SMS on before the first answer: the screen shows both at once.
        holdingBackend { switch(2).assertIsOn().performClick(); switch(1).assertIsOff().performClick(); switch(1).assertIsOn(); switch(2).assertIsOff() }
        // Polls the replacement directly, because the screen already shows the new states before
        // they are saved.
        app.waitUntil(15_000) { runBlocking { api.settings() }.let { it.sms && !it.reviewReminders } }
        // Leaving and reopening the screen reloads the settings, so the states below come from the
        // stored values.
        back(); tap("Ayarlar")
        app.waitForText("SMS bildirişləri")
        switch(1).assertIsOn(); switch(2).assertIsOff()
    }

    @Test fun languageTranslatesMirrorsAndSurvivesRestart() {
        open("Ayarlar", "Dil")
        // Choosing English switches labels at once; the back button's description becomes "Back".
        tap("English")
        app.waitForText("Language")
        back("Back"); app.waitForText("Settings")
        // Arabic turns the layout right-to-left.
        tap("Language"); tap("العربية")
        // RTL test: the back button, looked up by its "Geri" description, has its left edge past
        // half the root's width.
        fun backOnRight() = app.onAllNodesWithContentDescription("Geri")[0].fetchSemanticsNode().boundsInRoot.left >
            app.onRoot().fetchSemanticsNode().boundsInRoot.width / 2
        app.waitUntil(15_000) { backOnRight() }
        // recreate restarts the activity, so the check below shows the language and the mirroring
        // survive a restart.
        app.activityRule.scenario.recreate()
        app.waitForText("العربية"); assertTrue(backOnRight())
    }
}

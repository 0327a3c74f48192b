/*
 * Drives MainActivity under Robolectric through HostRule and the Compose test rule, covering the
 * visit ping, the update prompt, session restore after a restart and navigation between the
 * account screens. The rule order puts HostRule's setup in place before the activity launches.
 * Expected texts go through tr, so assertions follow whichever language I18n currently holds. The
 * work behind each screen finishes asynchronously, so checks wait with waitUntil or waitForText
 * before asserting.
 */
package com.lordania.map

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.data.I18n
import com.lordania.map.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

/** The shell's jobs: visit pings, the update prompt, session restore and the navigation graph. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /** Text as the app shows it (through its translator). */
    private fun tr(s: String) = I18n.t(s)

    @Test fun startSendsVisitWithVisitorId() {
        // Waits first for a visitor id to be stored in the talamap_visit preferences, then reads
        // it back.
        app.waitUntil(10_000) { app.activity.getSharedPreferences("talamap_visit", 0).getString("id", null) != null }
        val id = app.activity.getSharedPreferences("talamap_visit", 0).getString("id", null)
        // The visit Stubs recorded must carry that id as c, 1 as v and the app path as p.
        app.waitUntil(15_000) { Stubs.visits().any { it["c"] == id && it["v"] == 1 && it["p"] == "/app/talamap" } }
    }

    @Test fun newerVersionPromptsUpdateThenConfirmOpensDownloadAndDismissCloses() {
        val before = Stubs.latestVersion
        // A latest version one above this build is what triggers the prompt; finally restores the
        // old value for the other tests.
        Stubs.latestVersion = BuildConfig.VERSION_CODE + 1
        try {
            // Recreating makes the activity check the version again on start.
            app.activityRule.scenario.recreate()
            app.waitForText(tr("Yeni versiya var"))
            app.onNodeWithText(tr("Yenilə")).performClick()
            // Robolectric records the started intent instead of opening it.
            val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // The download URL carries the newer version code as v.
            assertEquals("${BuildConfig.API_BASE}/download/TalaMap.apk?v=${BuildConfig.VERSION_CODE + 1}", started.dataString)
            // Confirming also closes the prompt.
            app.onNodeWithText(tr("Yeni versiya var")).assertDoesNotExist()

            // Recreated again so the prompt reappears for the dismiss path.
            app.activityRule.scenario.recreate()
            app.waitForText(tr("Yeni versiya var"))
            app.onNodeWithText(tr("Sonra")).performClick()
            app.waitForIdle()
            app.onNodeWithText(tr("Yeni versiya var")).assertDoesNotExist()
        } finally {
            Stubs.latestVersion = before
        }
    }

    @Test fun signedInSessionSurvivesActivityRestart() {
        val email = "restore-${System.nanoTime()}@example.com"
        app.signIn(email)
        // The relaunched activity gets its own AppViewModel, which has to restore the account from
        // the saved session.
        ActivityScenario.launch(MainActivity::class.java).use { restarted ->
            lateinit var vm: AppViewModel
            restarted.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
            // The account loads asynchronously, so this waits up to 15 seconds.
            app.waitUntil(15_000) { vm.account != null }
            assertEquals(email, vm.account!!.email)
        }
    }

    @Test fun routesOpenTheirOwnScreens() {
        app.signIn("nav-${System.nanoTime()}@example.com")
        // The account button's content description is matched as written, without tr.
        app.onNodeWithContentDescription("Hesab").performClick()
        app.waitForText(tr("İdarə paneli"))
        app.onNodeWithText(tr("Ayarlar")).performScrollTo().performClick()
        app.waitForText(tr("E-poçt bildirişləri"))
        app.onNodeWithText(tr("Dil")).performClick()
        app.waitForText("Azərbaycan")
        app.onNodeWithContentDescription(tr("Geri")).performClick()
        app.waitForText(tr("E-poçt bildirişləri"))
        app.onNodeWithContentDescription(tr("Geri")).performClick()
        app.onNodeWithText(tr("Tur sorğularım")).performScrollTo().performClick()
        // The dashboard title disappearing shows that the tour requests screen replaced it.
        app.waitUntil(10_000) { app.onAllNodesWithText(tr("İdarə paneli")).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText(tr("Tur sorğularım")).assertExists()
    }
}

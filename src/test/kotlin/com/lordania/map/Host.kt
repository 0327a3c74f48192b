package com.lordania.map

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.lordania.map.ui.AppViewModel
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

/** Host side of every app test (order = 0, before the compose rule starts MainActivity):
 *  the replacements running, the location permission granted and a location in Baku set. */
class HostRule : ExternalResource() {
    override fun before() {
        // Robolectric empties the main looper between tests, but Compose's UI dispatcher is static in the sandbox: a
        // dispatch it posted as the last test ended is dropped, and it waits for it forever, and with it the snapshot
        // manager's apply notices, so that this test would never get idle. Run the dispatch that was dropped.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
        Stubs.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        moveTo(BAKU_LAT, BAKU_LNG)
        // AndroidViewModelFactory keeps the first test's Application in a static: drop it, so each
        // test's AppViewModel gets this test's Application (its location, preferences).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    companion object {
        const val BAKU_LAT = 40.4093
        const val BAKU_LNG = 49.8671

        private var fixes = 0L

        /** Sets the device location through Robolectric's LocationManager shadow; each fix is stamped
         *  5 s after the last, so listeners with an update interval take it. */
        fun moveTo(lat: Double, lng: Double) {
            val lm = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = System.nanoTime() + ++fixes * 5_000_000_000L
            })
        }
    }
}

/** The compose test runs effects unconfined: after a network call a screen goes on, and navigates, on the IO thread that
 *  ended the call, where a device would be back on the main thread. Navigation is told to accept that thread in [block]. */
fun navigatingFromIoThread(block: () -> Unit) {
    ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() { override fun isMainThread() = true })
    try { block() } finally { ArchTaskExecutor.getInstance().setDelegate(null) }
}

/** Runs [block] while the backend replacement answers nothing: the calls made meanwhile wait until it ends. */
fun holdingBackend(block: () -> Unit) = synchronized(System.getProperties()["lordania.stubs.backend"]!!) { block() }

/** Runs [block] while the routing replacement answers nothing. */
fun holdingRouting(block: () -> Unit) = synchronized(System.getProperties()["lordania.stubs.routing"]!!) { block() }

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The activity's view model, the one the navigation graph shares. */
val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Waits (advancing the main looper) until [text] is on screen. */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in by e-mail code through the app's own API client and view model, with the code from the backend's log. */
fun AppRule.signIn(email: String) {
    val api = vm.api
    val account = runBlocking {
        val challenge = api.sendEmailCode(email)
        api.verifyEmailCode(email, challenge, Stubs.lastCode(email)!!, true)
    }
    runOnUiThread { vm.signedIn(account) }
    waitForIdle()
}

// The README's start: runs the app the way a user would, with Robolectric as the Android host, against the
// backend and routing replacements in stubs/. Not part of the test suite (surefire's default includes skip it);
// run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.lordania.map

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lordania.map.ui.AppViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    /** Before MainActivity starts: the replacements running, location permission granted, the device in central Baku (start.lat / start.lng). */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            Stubs.start()
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val lm = app.getSystemService(LocationManager::class.java)
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = System.getProperty("start.lat", "40.3765").toDouble()
                longitude = System.getProperty("start.lng", "49.8420").toDouble()
                time = System.currentTimeMillis()
            })
        }
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val vm = ViewModelProvider(app.activity)[AppViewModel::class.java]
        app.waitUntil(120_000) { !vm.loading && vm.properties.isNotEmpty() || vm.error != null }
        app.waitForIdle()
        val png = File(System.getProperty("start.png", "target/map-screen.png")).absoluteFile
        png.parentFile.mkdirs()
        val view = app.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(shot)) }
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The stays the map screen shows as price pins and cards, in its order.
        println("Map screen (${vm.error ?: "${vm.properties.size} stays near you"}):")
        vm.properties.forEach { println("  ${it.name} · ${it.city ?: ""} · ${it.distanceKm ?: "?"} km · ${it.minPrice ?: "?"} AZN") }
        println("Screenshot: $png")
    }
}

package com.lordania.map

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SmokeTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun mapShows() {
        app.waitUntil(20_000) { app.vm.properties.isNotEmpty() }
        println("PROPS " + app.vm.properties.map { it.name })
    }
}

package com.lordania.map

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity, started under Robolectric, takes its theme, label and icon from the packaged resource APK,
 *  and the strings Compose material3 looks up at run time resolve there too. */
@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun themeLabelAndLibraryStrings() {
        val a = app.activity
        assertEquals(R.style.Theme_Lordania, a.packageManager.getActivityInfo(a.componentName, 0).themeResource)
        assertEquals("Lordania", a.applicationInfo.loadLabel(a.packageManager).toString())
        assertEquals(R.mipmap.ic_launcher, a.applicationInfo.icon)
        assertEquals("Geri", a.getString(R.string.back))
        assertEquals("Select date", a.getString(a.resources.getIdentifier("m3c_date_picker_title", "string", a.packageName)))
    }
}

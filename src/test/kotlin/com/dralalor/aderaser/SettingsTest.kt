/*
 * Checks the Settings activity under Robolectric. After each switch click, both switches, their
 * stored SETTINGS flags, their track tints, the listed text colours and the background must agree.
 * A second Settings opened over the same preferences must show what the first one stored, and its
 * back button must start MainActivity. Each step builds on the stored state left by the one
 * before, so the order of the steps matters.
 */
package com.dralalor.aderaser

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun switchesStoreTintRepaintAndAreRestored() {
        val settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0)
        // Each call builds a new Settings through create, start and resume, so what it shows can
        // only come from what is stored.
        fun open() = Robolectric.buildActivity(Settings::class.java).setup().get()
        fun check(s: Settings, dark: Boolean, sponsor: Boolean) {
            for ((id, key, on) in listOf(Triple(R.id.darkModeToggle, "DARKMODE", dark), Triple(R.id.sponsorBlockToggle, "SPONSORBLOCK", sponsor))) {
                val toggle = s.findViewById<SwitchCompat>(id)
                assertEquals(on, toggle.isChecked)
                // The fallback is the opposite of the expected value, so only a stored key can
                // pass. For example, with on = false and no key, getBoolean gives true and the
                // check fails.
                assertEquals(on, settings.getBoolean(key, !on))
                assertEquals(s.getColor(if (on) R.color.turquoise else R.color.silver), toggle.trackTintList!!.defaultColor)
            }
            // Text is white in dark mode and blackRaisin otherwise; the background check below
            // takes the reverse pair.
            val text = s.getColor(if (dark) R.color.white else R.color.blackRaisin)
            for (id in listOf(R.id.txtTitle, R.id.txtDarkMode, R.id.txtDarkModeDesc, R.id.txtAutoSponsorBlock,
                    R.id.txtAutoSponsorBlockDesc, R.id.txtVersion, R.id.txtFooter))
                assertEquals(text, s.findViewById<TextView>(id).currentTextColor)
            assertEquals(s.getColor(if (dark) R.color.blackRaisin else R.color.white),
                (s.findViewById<View>(R.id.bgConstraint).background as ColorDrawable).color)
        }
        val s = open()
        // Because of that fallback, even this first check needs Settings to have stored both keys
        // as false on opening, not merely left them unset.
        check(s, dark = false, sponsor = false)
        s.findViewById<View>(R.id.darkModeToggle).performClick()
        check(s, dark = true, sponsor = false)
        s.findViewById<View>(R.id.sponsorBlockToggle).performClick()
        check(s, dark = true, sponsor = true)

        val again = open()
        check(again, dark = true, sponsor = true)
        again.findViewById<View>(R.id.darkModeToggle).performClick()
        check(again, dark = false, sponsor = true)
        again.findViewById<View>(R.id.backButton).performClick()
        // Robolectric records the started intent instead of launching it; its component names the
        // target class.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}

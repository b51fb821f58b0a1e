/*
 * Robolectric tests of finding a TV and pairing with it. The cast sheet opened from MainActivity
 * lists the tv from StandIns.start() once, and shows a no-devices row when ssdp.port points the
 * search elsewhere. Tapping the TV connects and opens CastControlPage, and the sheet's alert row
 * opens CastLinkPage. There a wrong code is refused and the TV's code pairs.
 */
package com.dralalor.aderaser

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cast.CastDevicesSheet
import app.cast.GlobalSettings
import app.cast.ItemQueues
import app.cast.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val tv = StandIns.start().tv

    @Before
    fun clearDevices() {
        // The ItemQueues device lists outlive a single test, so they are emptied first. Both
        // onboarding flags are set so that MainActivity starts no screen that nextStartedActivity
        // would then report.
        ItemQueues.getDeviceNames().clear()
        ItemQueues.getDeviceUrls().clear()
        GlobalSettings.setEnabled(false)
        RuntimeEnvironment.getApplication().getSharedPreferences("INTRODUCTION", 0).edit()
            .putBoolean("introduced", true).putBoolean("seenFeatures", true).commit()
    }

    private fun openSheet(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.castButton).performClick()
        // The sheet is shown through the fragment manager, so its view exists only after that
        // transaction runs; the wait polls until it does.
        waitFor("the sheet") { main.supportFragmentManager.findFragmentByTag("cast")?.view != null }
        val sheet = main.supportFragmentManager.findFragmentByTag("cast") as CastDevicesSheet
        return main to sheet.requireView().findViewById(R.id.devices)
    }

    private fun rows(list: RecyclerView) =
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }

    private fun nextStarted(main: MainActivity): Intent {
        var next: Intent? = null
        // The intent is kept as the condition is checked, because Robolectric's
        // nextStartedActivity removes it from the queue when read.
        waitFor("an activity to start") { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun sheetListsTheTvOnce() {
        val (_, list) = openSheet()
        waitFor("the TV's row") { rows(list).isNotEmpty() }
        // The search asks twice and the TV answers each time; both answers are in by the end.
        Thread.sleep(3500)
        waitFor("the search to end") { true }
        assertEquals(listOf(tv.friendlyName), rows(list))
    }

    @Test
    fun sheetSaysSoWhenNoTvAnswers() {
        // The property is cleared in finally, even when the wait fails, so later tests search on
        // the default port again.
        System.setProperty("ssdp.port", "1901")
        try {
            val (_, list) = openSheet()
            waitFor("the no-devices row") { rows(list) == listOf("No Devices have been found") }
        } finally {
            System.clearProperty("ssdp.port")
        }
    }

    @Test
    fun tappingTheTvConnectsAndOpensTheControlPage() {
        // Cleared first, so a non-empty token afterwards can only come from this tap's pairing.
        SessionState.setLoungeToken("")
        val (main, list) = openSheet()
        waitFor("the TV's row") { rows(list).isNotEmpty() }
        list.getChildAt(0).performClick()
        assertEquals(CastControlPage::class.java.name, nextStarted(main).component!!.className)
        assertTrue(tv.launched)
        assertTrue(SessionState.getLoungeToken().isNotEmpty())
    }

    @Test
    fun alertRowOpensTheLinkPage() {
        val (main, _) = openSheet()
        main.supportFragmentManager.findFragmentByTag("cast")!!.requireView()
            .findViewById<View>(R.id.cast_alert_item).performClick()
        assertEquals(CastLinkPage::class.java.name, nextStarted(main).component!!.className)
    }

    @Test
    fun linkPagePairsWithTheTvCode() {
        val page = Robolectric.buildActivity(CastLinkPage::class.java).setup().get()
        val field = page.findViewById<EditText>(R.id.tvCodeField)
        field.setText("5551234567")
        // While the code is typed, the field groups its ten digits as 3, 3, 3 and 1.
        assertEquals("555 123 456 7", field.text.toString())

        page.findViewById<Button>(R.id.linkButton).performClick()
        // A wrong code must fail with a logged 404, leave the page open and keep casting disabled.
        waitFor("the refusal") { ShadowLog.getLogsForTag("Error").any { it.msg.contains("code=404") } }
        assertFalse(page.isFinishing)
        assertFalse(GlobalSettings.getEnabled())

        field.setText(tv.code)
        page.findViewById<Button>(R.id.linkButton).performClick()
        var next: Intent? = null
        waitFor("the control page") { shadowOf(page).nextStartedActivity?.also { next = it } != null }
        assertEquals(CastControlPage::class.java.name, next!!.component!!.className)
        assertTrue(GlobalSettings.getEnabled())
        assertTrue(page.isFinishing)
    }
}

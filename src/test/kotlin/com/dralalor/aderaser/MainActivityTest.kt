/*
 * Robolectric tests of the main screen. They cover the onboarding order over the first runs, the
 * search URL and video-id tracking in the WebView, the buttons that open screens and sheets, the
 * speed sheet's presets and slider, and the rating sheet's stars. Top-level helpers read
 * preferences, run the main looper for 100 ms, and follow a started activity by building it from
 * the exact intent that was recorded.
 */
package com.dralalor.aderaser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.cast.CastDevicesSheet
import app.cast.CastRatingSheet
import app.cast.GlobalSettings
import app.cast.SpeedSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * Mode 0 is MODE_PRIVATE, the same mode MainActivity uses to read these files.
 */
private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

/**
 * Moves the paused main looper's clock on by 100 ms and runs whatever is due, so fragment
 * transactions and posted work finish.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Checks that [from] started [type] and starts it with that intent. */
private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    // If nothing was started, next is null and the following line throws.
    val next = shadowOf(from).nextStartedActivity
    assertEquals(type.name, next.component!!.className)
    return Robolectric.buildActivity(type, next).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun main(intent: Intent? = null): MainActivity {
        // Both flags are set, so onCreate starts neither onboarding screen and the first started
        // activity is the one the test triggers.
        prefs("INTRODUCTION").edit().putBoolean("introduced", true).putBoolean("seenFeatures", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * show() commits later, so the looper is idled before the lookup; the !! fails the test when
     * no fragment has that tag.
     */
    private fun sheet(main: MainActivity, button: Int, tag: String): Fragment {
        main.findViewById<View>(button).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag(tag)!!
    }

    @Test
    fun firstRunShowsIntroductionThenNewFeaturesOnce() {
        // No flags are written, so Robolectric's fresh preferences for each test make this the
        // first run.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intro = follow(first, Introduction::class.java)
        intro.findViewById<View>(R.id.introduction_start_button).performClick()
        assertTrue(prefs("INTRODUCTION").getBoolean("introduced", false))
        assertTrue(intro.isFinishing)
        // Introduction starts MainActivity again. That run sees introduced true and seenFeatures
        // false, so it starts NewFeatures.
        val features = follow(follow(intro, MainActivity::class.java), NewFeatures::class.java)
        features.findViewById<View>(R.id.doneButton).performClick()
        assertTrue(features.isFinishing)
        assertTrue(prefs("INTRODUCTION").getBoolean("seenFeatures", false))
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With both flags true, nothing is started and the plain home page loads.
        assertNull(shadowOf(later).nextStartedActivity)
        assertEquals("https://m.youtube.com/", shadowOf(later.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun mainScreenSearchesRemembersVideoAndOpensScreensAndSheets() {
        val main = main(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("query", "a b&c"))
        val webView = main.findViewById<WebView>(R.id.webView)
        val web = shadowOf(webView)
        // Form encoding turns the space into + and & into %26.
        assertEquals("https://m.youtube.com/results?search_query=a+b%26c", web.lastLoadedUrl)
        web.webViewClient.doUpdateVisitedHistory(webView, "https://m.youtube.com/watch?v=vid42", false)
        // This URL has a v but is not a /watch page, so the id from the watch URL stays.
        web.webViewClient.doUpdateVisitedHistory(webView, "https://m.youtube.com/results?v=other", false)
        assertEquals("vid42", GlobalSettings.getVideoId())

        main.findViewById<View>(R.id.searchButton).performClick()
        // The query that started main is passed on as quickQuery.
        assertEquals("a b&c", shadowOf(main).nextStartedActivity.getStringExtra("quickQuery"))
        main.findViewById<View>(R.id.settingsButton).performClick()
        follow(main, Settings::class.java)
        assertTrue(sheet(main, R.id.castButton, "cast") is CastDevicesSheet)
        assertTrue(sheet(main, R.id.speedButton, "speed") is SpeedSheet)
        assertTrue(sheet(main, R.id.rateButton, "rate") is CastRatingSheet)
    }

    @Test
    fun speedSheetPresetsAndSliderTouchesSetTheSpeed() {
        val main = main()
        val view = sheet(main, R.id.speedButton, "speed").requireView()
        val web = shadowOf(main.findViewById<WebView>(R.id.webView))
        val slider = view.findViewById<Slider>(R.id.speedSheetSlider)
        val buttons = listOf(R.id.speed025Button, R.id.speed050Button, R.id.speed075Button, R.id.speed100Button,
            R.id.speed125Button, R.id.speed150Button, R.id.speed175Button, R.id.speed200Button)
            .map { view.findViewById<MaterialButton>(it) }
        fun check(i: Int) {
            // Preset i is 0.25 × (i + 1): index 0 is 0.25 and index 7 is 2.0.
            val speed = 0.25f * (i + 1)
            // The script uses Float.toString, giving 2.0, while the label uses two decimals in the
            // US locale, giving 2.00.
            assertEquals("document.querySelector('video').playbackRate = $speed", web.lastEvaluatedJavascript)
            assertEquals(speed, slider.value)
            assertEquals(String.format(Locale.US, "%.2f", speed), view.findViewById<TextView>(R.id.speedSheetValueText).text)
            // Only the chosen preset has the cleanBlack tint; the other seven are main_gray.
            assertEquals(buttons.indices.map { main.getColor(if (it == i) R.color.cleanBlack else R.color.main_gray) },
                buttons.map { it.backgroundTintList!!.defaultColor })
        }
        for (i in buttons.indices) {
            buttons[i].performClick()
            check(i)
        }
        // A tap on the track moves the slider as the user would (fromUser); every 0.25 stop is a preset.
        for (i in buttons.indices) {
            // Eight stops span the track: stop i lies i/7 of the way past the side padding, so i =
            // 0 is the left end and i = 7 the right.
            val x = slider.trackSidePadding + slider.trackWidth * i / 7f
            // A down and an up at the same point count as one tap on the track.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.height / 2f, 0))
            check(i)
        }

        val other = Robolectric.buildActivity(Introduction::class.java).setup().get()
        // Introduction does not implement SpeedSheet.SpeedListener, so showing the sheet there
        // must fail with a ClassCastException whose message says "must implement".
        val e = assertThrows(ClassCastException::class.java) {
            SpeedSheet().show(other.supportFragmentManager, "speed")
            idle()
        }
        assertTrue(e.message!!.contains("must implement"))
    }

    @Test
    fun ratingSheetStarsReviewAndStoreListing() {
        val main = main()
        // For one to three stars, a review text and submit button appear; submitting closes the
        // sheet with a thank-you toast.
        for (n in 1..3) {
            val view = sheet(main, R.id.rateButton, "rate").requireView()
            val stars = listOf(R.id.cast_rating_star_first, R.id.cast_rating_star_second, R.id.cast_rating_star_third,
                R.id.cast_rating_star_fourth, R.id.cast_rating_star_fifth).map { view.findViewById<ImageButton>(it) }
            stars[n - 1].performClick()
            // Stars up to and including the tapped one are filled and the rest are not; n = 2
            // gives two filled and three unfilled.
            assertEquals((1..5).map { if (it <= n) R.drawable.cast_filled_star else R.drawable.cast_unfilled_star },
                stars.map { shadowOf(it.drawable).createdFromResId })
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cast_review_text).visibility)
            view.findViewById<View>(R.id.cast_submit_button).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            idle()
            assertNull(main.supportFragmentManager.findFragmentByTag("rate"))
            assertEquals("Thank you for reviewing!", ShadowToast.getTextOfLatestToast())
        }
        // Four or five stars skip the review: the sheet closes and a VIEW intent for the package
        // com.android.vending is started.
        for (id in listOf(R.id.cast_rating_star_fourth, R.id.cast_rating_star_fifth)) {
            sheet(main, R.id.rateButton, "rate").requireView().findViewById<View>(id).performClick()
            idle()
            val store = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("com.android.vending", store.`package`)
            assertNull(main.supportFragmentManager.findFragmentByTag("rate"))
        }
    }
}

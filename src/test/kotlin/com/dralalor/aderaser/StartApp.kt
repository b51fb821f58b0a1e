/*
 * Follows the app's start under Robolectric. Each activity is built and set up with the intent
 * that named it, and the next intent that activity started then takes its place, until none is
 * left. The texts of the last screen are then printed depth first, skipping hidden views.
 */
package com.dralalor.aderaser

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/**
 * The README's start, not a test (the test run leaves it out): launches the manifest's launcher
 * activity with the stand-ins running, follows the screens that it opens and prints the last one.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandIns.start()
        val app = RuntimeEnvironment.getApplication()
        // This is null when the package has no launcher activity; the loop then never runs and
        // activity!! below throws.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            println("Started " + intent.component!!.shortClassName)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screen shown: " + activity!!.javaClass.simpleName)
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown) return
        // Other views, and TextViews with empty text, are listed by their content description when
        // they have one.
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.javaClass.simpleName + ": " + view.text)
        else if (view.contentDescription != null) println("  " + view.javaClass.simpleName + ": " + view.contentDescription)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

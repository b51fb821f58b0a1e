package com.dralalor.aderaser

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstRunOpensIntroduction() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next: Intent = shadowOf(main).nextStartedActivity
        assertEquals(Introduction::class.java.name, next.component!!.className)
    }
}

/*
 * Robolectric tests for casting. One test runs a full session against the tv from
 * StandIns.start(): pairing by code, casting the video from the first catalogue line, then
 * following resyncs, restarted monitoring, pause, seek, volume, play and stop. Another feeds
 * handleEvent raw event lines directly, and a third checks LoungeClient's bind-reply and
 * device-XML parsing. Each step polls a condition with waitFor, because the client and the TV work
 * on other threads.
 */
package com.dralalor.aderaser

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.cast.GlobalSettings
import app.cast.LoungeClient
import app.cast.SessionState
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandIns
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class CastControlTest {
    /**
     * Starting StandIns in a field means every test in the class has the TV running before its
     * first line.
     */
    private val tv = StandIns.start().tv
    // id|title|channel|duration
    private val video = File(System.getProperty("stubs.dir"), "catalogue.txt").readLines().first().split("|")

    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun castsTheVideoAndFollowsTheTv() {
        // The callback is empty, so the test learns that pairing finished only by polling for a
        // non-empty lounge token.
        LoungeClient().pairWithCode(tv.code) {}
        waitFor("a lounge token") { SessionState.getLoungeToken().isNotEmpty() }
        // The video id is set before the page is built, so the page started next casts that id.
        GlobalSettings.setVideoId(video[0])
        val page = Robolectric.buildActivity(CastControlPage::class.java).setup().get()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        val position = page.findViewById<SeekBar>(R.id.CastPageDurationSeekBar)
        val volume = page.findViewById<SeekBar>(R.id.CastVolumeSeekBar)
        val play = page.findViewById<View>(R.id.CastPagePlayButton)
        val pause = page.findViewById<View>(R.id.CastPagePauseButton)

        // Besides the right video and the playing state "1", the TV must also report autoplay as
        // ENABLED.
        waitFor("the TV to play the video") { tv.videoId() == video[0] && tv.state() == "1" && tv.autoplay() == "ENABLED" }
        waitFor("title and channel") { text(R.id.CastPageVideoTitle) == video[1] && text(R.id.CastPageVideoChannel) == video[2] }
        // The catalogue's duration field is a whole number of seconds, since toInt is applied to
        // it. The seek bar's max must equal it, and the label must match formatTime of the same
        // string.
        waitFor("the TV's state") { position.max == video[3].toInt() && text(R.id.CastPageVideoDuration) == page.formatTime(video[3]) }
        assertEquals(View.VISIBLE, pause.visibility)
        assertEquals(View.GONE, play.visibility)
        // Taken once playback has settled, as the baseline that the later count of Timer threads
        // must not exceed.
        val timers = timerThreads()

        // A noop from the TV must lead to a new SID. The next wait looks for a CastState log line
        // with that SID, which shows that monitoring resumed with it.
        val before = SessionState.getSid()
        tv.sendNoop()
        waitFor("a resync") { SessionState.getSid() != before }
        waitFor("monitoring with the new IDs") {
            ShadowLog.getLogsForTag("CastState").any { it.msg.contains("SID=" + SessionState.getSid()) }
        }
        // The lounge server ends a long poll now and then; monitoring then starts again.
        val starts = monitoringStarts()
        // monitoringStarts counts log lines, so its value is read first and the wait needs a
        // strictly larger count.
        tv.endStreams()
        waitFor("monitoring to start again") { monitoringStarts() > starts }
        // Each restart above ended the watcher of the pass before it.
        waitFor("the old watchers to end") { timerThreads() <= timers }

        pause.performClick()
        waitFor("the TV to pause") { tv.state() == "2" }
        // The seek bar's listener is driven directly, in the order a drag uses: start, progress
        // 100 from the user, then stop.
        val seeking = shadowOf(position).onSeekBarChangeListener
        seeking.onStartTrackingTouch(position)
        seeking.onProgressChanged(position, 100, true)
        seeking.onStopTrackingTouch(position)
        waitFor("the TV to seek") { tv.currentTime() == 100.0 }
        // 100 seconds shows as 01:40, in the minutes:seconds form used below an hour.
        waitFor("the TV to report it") { position.progress == 100 && text(R.id.CastPageVideoCurrentTime) == "01:40" }
        // Step 7 on the volume bar must reach the TV as 70, so each step is worth 10.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 7, true)
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        waitFor("the TV's volume") { tv.volume() == 70.0 }
        play.performClick()
        waitFor("the TV to play") { tv.state() == "1" }
        page.findViewById<View>(R.id.CastPageStopCasting).performClick()
        waitFor("the TV to stop") { tv.state() == "0" }
    }

    /**
     * java.util.Timer names its threads Timer-N by default, so this counts live Timer threads
     * across the whole JVM.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    /**
     * Counts start messages logged under CastMeta. ShadowLog keeps every entry of the test, so
     * this count only grows.
     */
    private fun monitoringStarts() =
        ShadowLog.getLogsForTag("CastMeta").count { it.msg == "State Monitoring Function Started" }

    @Test
    fun handleEventReadsBothLineForms() {
        // The token is cleared first, so this page is built without a paired session.
        SessionState.setLoungeToken("")
        val page = Robolectric.buildActivity(CastControlPage::class.java).setup().get()
        val position = page.findViewById<SeekBar>(R.id.CastPageDurationSeekBar)
        val play = page.findViewById<View>(R.id.CastPagePlayButton)
        val pause = page.findViewById<View>(R.id.CastPagePauseButton)
        // The shown time changes on the UI thread only, also when the tick advances it.
        val changedOn = ConcurrentHashMap.newKeySet<Thread>()
        page.findViewById<TextView>(R.id.CastPageVideoCurrentTime).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { changedOn.add(Thread.currentThread()) }
            override fun afterTextChanged(s: Editable?) {}
        })
        // The test runs on the UI thread, so the views change at once. The first event of a chunk
        // lacks the outer array's closing bracket.
        page.handleEvent("[[3,[\"onStateChange\",{\"currentTime\":\"75.5\",\"duration\":\"3725.9\",\"state\":\"1\"}]]")
        // 3725.9 is truncated to 3725 for max and 75.5 to 75 for progress. State "1" shows pause
        // and hides play.
        assertEquals(listOf(3725, 75, View.GONE, View.VISIBLE), listOf(position.max, position.progress, play.visibility, pause.visibility))
        assertEquals(3725.9, page.duration, 0.0)
        // 3725 s is 1 h 2 min 5 s, so an hours field appears; 75 s shows without one, as 01:15.
        assertEquals("01:02:05", page.findViewById<TextView>(R.id.CastPageVideoDuration).text.toString())
        assertEquals("01:15", page.findViewById<TextView>(R.id.CastPageVideoCurrentTime).text.toString())
        // While the TV plays, the shown position advances once a second.
        waitFor("the tick") { position.progress >= 77 }
        assertEquals(setOf(Thread.currentThread()), changedOn)
        // Later events of a chunk start with a comma.
        page.handleEvent(",[4,[\"onStateChange\",{\"currentTime\":\"5\",\"duration\":\"20\",\"state\":\"2\"}]]")
        // The volume event follows the state event and leaves the seek bar and buttons as that
        // event set them.
        page.handleEvent(",[5,[\"onVolumeChanged\",{\"volume\":\"70\",\"muted\":\"false\"}]]")
        // State "2" shows play and hides pause, the reverse of state "1".
        assertEquals(listOf(20, 5, View.VISIBLE, View.GONE), listOf(position.max, position.progress, play.visibility, pause.visibility))
        // Length lines are skipped; only whole numbers count as one.
        assertEquals(listOf(true, false), listOf(page.isNumeric("112"), page.isNumeric("1.5")))
        // formatTime takes strings: a fraction is dropped, and text that is not a number gives
        // "Invalid duration" instead of throwing.
        assertEquals(listOf("01:02:05", "01:15", "Invalid duration"), listOf("3725.9", "75", "abc").map(page::formatTime))
    }

    @Test
    fun bindRepliesAndAppDescriptionsAreRead() {
        val client = LoungeClient()
        // The )]}' prefix line and the length line are both removed, leaving only the JSON array.
        assertEquals("[[0,[\"c\",\"SID\"]]]", client.stripLeadingJunk(")]}'\n20\n[[0,[\"c\",\"SID\"]]]"))
        val found = mutableListOf<String>()
        // This service's additionalData has no screenId, so it yields nothing; only the second
        // call reaches the callback, with "abc".
        client.parseDeviceXml("<service><name>YouTube</name><additionalData/></service>") { found.add(it) }
        client.parseDeviceXml("<service><additionalData><screenId>abc</screenId></additionalData></service>") { found.add(it) }
        assertEquals(listOf("abc"), found)
    }
}

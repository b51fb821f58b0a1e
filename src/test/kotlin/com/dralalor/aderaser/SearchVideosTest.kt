/*
 * Robolectric tests of the search screen, with StandIns started before each test. Typed text shows
 * decoded suggestion rows. Tapping a row or the keyboard's search action stores the query in a
 * six-slot history and opens MainActivity with it. Six stored queries show the history instead of
 * suggestions, voice results replace the text, and quickQuery extras fill the field both at
 * creation and on a new intent.
 */
package com.dralalor.aderaser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns
import textutil.TextDecoder

@RunWith(RobolectricTestRunner::class)
class SearchVideosTest {
    /**
     * Six entries fill every history slot, which is what makes the history panel appear.
     */
    private val old = listOf("a", "b", "c", "d", "e", "f")

    @Before
    fun start() {
        StandIns.start()
    }

    private fun store(queries: List<String>) {
        val e = prefs().edit()
        // Keys run from History_1 upward in list order; History_1 holds the newest query, as the
        // checks after storing show.
        queries.forEachIndexed { i, q -> e.putString("History_${i + 1}", q) }
        e.commit()
    }

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("History", Context.MODE_PRIVATE)

    /**
     * Missing slots read as null, so fewer stored queries still give a list of six.
     */
    private fun history() = (1..6).map { prefs().getString("History_$it", null) }

    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(SearchVideos::class.java, intent).setup()

    private fun text(a: Activity) = a.findViewById<EditText>(R.id.search_videos)

    private fun rowViews(a: Activity): List<View> {
        val list = a.findViewById<RecyclerView>(R.id.searchSuggestions)
        // A RecyclerView creates its child views only after measure and layout, so it is laid out
        // at 1000 by 3000 px here.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rows(a: Activity) = rowViews(a).map { (it as TextView).text.toString() }

    // Waits for the rows, then checks that no second fetch adds to them.
    private fun assertRows(a: Activity, expected: List<String>) {
        waitFor("the rows $expected", 10) { rows(a) == expected }
        // Ten rounds of a 50 ms sleep plus a main-looper idle give a late fetch about half a
        // second to change the rows before the second check.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(expected, rows(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.searchSuggestions).visibility)
    }

    private fun assertOpened(a: Activity, query: String) {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(query, next.getStringExtra("query"))
    }

    @Test
    fun typingShowsDecodedSuggestionsWithoutTheEchoedQuery() {
        val a = open().get()
        // Rows for text that was typed over while its fetch ran are not shown.
        text(a).setText("guitar")
        text(a).setText("rock")
        // Escapes in the suggestion text come out decoded, so & appears as itself, and the query
        // "rock" is not listed as a row.
        assertRows(a, listOf("rock & roll", "rock 'n' roll hits", "rock music",
            "rock climbing", "rocket launch", "rocket league"))
    }

    @Test
    fun tappingASuggestionStoresItAndOpensIt() {
        store(old)
        val a = open().get()
        text(a).setText("cook")
        assertRows(a, listOf("cooking pasta", "cooking for beginners", "cook & bake together"))
        // Index 2 is the third row. Its text goes into History_1 and the six old entries shift
        // down one, so "f" drops off.
        rowViews(a)[2].performClick()
        assertEquals(listOf("cook & bake together", "a", "b", "c", "d", "e"), history())
        assertOpened(a, "cook & bake together")
    }

    @Test
    fun keyboardActionStoresAndOpensSearchButtonOnlyOpens() {
        store(old)
        val a = open().get()
        text(a).setText("news")
        text(a).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The keyboard's search action stores "news" at the front, which pushes out "f".
        assertEquals(listOf("news", "a", "b", "c", "d", "e"), history())
        assertOpened(a, "news")
        text(a).setText("weather")
        a.findViewById<View>(R.id.search_button).performClick()
        // The search button opens "weather" but does not store it, so the history is unchanged.
        assertEquals(listOf("news", "a", "b", "c", "d", "e"), history())
        assertOpened(a, "weather")
    }

    @Test
    fun sixStoredQueriesShowHistoryFewerShowSuggestions() {
        store(old)
        val a = open().get()
        val texts = listOf(R.id.search_history_Text_1, R.id.search_history_Text_2,
            R.id.search_history_Text_3, R.id.search_history_Text_4,
            R.id.search_history_Text_5, R.id.search_history_Text_6)
        assertEquals(old, texts.map { a.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.searchHistoryContainer).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.searchSuggestions).visibility)
        // The fourth history row opens its stored query, "d".
        a.findViewById<View>(R.id.search_history_4).performClick()
        assertOpened(a, "d")

        // With History_6 removed only five remain, so a new screen shows suggestions instead of
        // the history.
        prefs().edit().remove("History_6").commit()
        val b = open().get()
        assertEquals(View.GONE, b.findViewById<View>(R.id.searchHistoryContainer).visibility)
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.searchSuggestions).visibility)
    }

    @Test
    fun voiceResultBecomesTheTextCancelKeepsIt() {
        val a = open().get()
        text(a).setText("piano")
        assertRows(a, listOf("piano tutorial", "piano relaxing music"))
        val voice = a.findViewById<View>(R.id.voice_search_button)
        voice.performClick()
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            arrayListOf("yoga", "yoghurt"))
        // A cancelled result leaves the text as it was, even though results are attached.
        shadowOf(a).receiveResult(asked, Activity.RESULT_CANCELED, heard)
        assertEquals("piano", text(a).text.toString())
        voice.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, heard)
        // With RESULT_OK the first result, "yoga", replaces the text, and its suggestions then
        // load.
        assertEquals("yoga", text(a).text.toString())
        assertRows(a, listOf("yoga for beginners"))
    }

    @Test
    fun quickQueryShowsItsTextAndSuggestionsAlsoOnNewIntent() {
        val search = Intent(RuntimeEnvironment.getApplication(), SearchVideos::class.java)
        val c = open(search.putExtra("quickQuery", "workout"))
        assertEquals("workout", text(c.get()).text.toString())
        assertRows(c.get(), listOf("workout at home", "workout music"))
        // newIntent delivers a second quickQuery to the same activity, which must replace the text
        // and show that query's suggestions.
        c.newIntent(Intent().putExtra("quickQuery", "news"))
        assertEquals("news", text(c.get()).text.toString())
        assertRows(c.get(), listOf("news today", "news live"))
    }

    @Test
    fun textDecoderUndoesEscapes() {
        assertEquals("rock & roll", TextDecoder.decode("rock \\u0026 roll"))
        // An escaped slash gives /, and a doubled backslash gives a single one.
        assertEquals("say \"hi\" \\ /", TextDecoder.decode("say \\\"hi\\\" \\\\ \\/"))
        assertEquals("plain text", TextDecoder.decode("plain text"))
    }
}

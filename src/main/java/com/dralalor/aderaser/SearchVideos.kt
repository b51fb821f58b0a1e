/*
 * Lets the user pick a video search query and passes it to MainActivity in a query extra. As the
 * user types, search bumps searchCount and starts a worker thread in fetchSuggestions. That thread
 * pulls suggestions out of the response with a regex and posts each one to the UI thread, where
 * rows from an outdated search are dropped before the adapter is notified. Text reaches the box by
 * typing, by voice recognition, or from a quickQuery extra at launch or in onNewIntent. The
 * keyboard action and suggestion taps also push the query onto six history slots.
 */
package com.dralalor.aderaser

import okhttp3.OkHttpClient
import okhttp3.Request

import app.cast.SuggestionListAdapter

import textutil.TextDecoder

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.Objects
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * The adapter calls back into onItemClick because onCreate registers this activity as its click
 * listener.
 */
class SearchVideos : AppCompatActivity(),SuggestionListAdapter.SuggestionItemClickListener {
    /**
     * Tag for the speech recognizer request; onActivityResult only handles results that carry it.
     */
    private val speechRequestCode = 1
    /**
     * Shared with the adapter. fetchSuggestions fetches on a worker thread and fills it on the UI
     * thread, where the adapter is notified.
     */
    val suggestions = ArrayList<String>()
    /**
     * Counts the searches started, so that a fetch can tell that a newer search has begun since.
     */
    private var searchCount = 0
    /**
     * Built in onCreate over the shared suggestions list; fetch results reach it only through
     * notifySuggestionsChanged.
     */
    lateinit var adapter: SuggestionListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_videos)
        val editText:EditText = findViewById(R.id.search_videos)
        val backButton:ImageButton = findViewById(R.id.backButton)
        val searchButton: ImageButton = findViewById(R.id.search_button)
        val voiceSearchButton:ImageButton = findViewById(R.id.voice_search_button)
        val header:ConstraintLayout = findViewById(R.id.searchVideosHeader)
        val textEditBox:LinearLayout = findViewById(R.id.linear_layout_search_box_container)
        val historyContainer:ConstraintLayout = findViewById(R.id.searchHistoryContainer)
        val icon1:ImageView = findViewById(R.id.icon_1)
        val icon2:ImageView = findViewById(R.id.icon_2)
        val icon3:ImageView = findViewById(R.id.icon_3)
        val icon4:ImageView = findViewById(R.id.icon_4)
        val icon5:ImageView = findViewById(R.id.icon_5)
        val icon6:ImageView = findViewById(R.id.icon_6)
        val search_history_Text_1: TextView = findViewById(R.id.search_history_Text_1)
        val search_history_Text_2: TextView = findViewById(R.id.search_history_Text_2)
        val search_history_Text_3: TextView = findViewById(R.id.search_history_Text_3)
        val search_history_Text_4: TextView = findViewById(R.id.search_history_Text_4)
        val search_history_Text_5: TextView = findViewById(R.id.search_history_Text_5)
        val search_history_Text_6: TextView = findViewById(R.id.search_history_Text_6)
        val history1: ConstraintLayout = findViewById(R.id.search_history_1)
        val history2: ConstraintLayout = findViewById(R.id.search_history_2)
        val history3: ConstraintLayout = findViewById(R.id.search_history_3)
        val history4: ConstraintLayout = findViewById(R.id.search_history_4)
        val history5: ConstraintLayout = findViewById(R.id.search_history_5)
        val history6: ConstraintLayout = findViewById(R.id.search_history_6)
        // History lives in six string keys, from History_1 (newest) to History_6 (oldest); a
        // missing key reads as an empty string.
        val sharePref = getSharedPreferences("History", MODE_PRIVATE)
        val editor = sharePref.edit()
        val historyValue1 = sharePref.getString("History_1","")
        val historyValue2 = sharePref.getString("History_2","")
        val historyValue3 = sharePref.getString("History_3","")
        val historyValue4 = sharePref.getString("History_4","")
        val historyValue5 = sharePref.getString("History_5","")
        val historyValue6 = sharePref.getString("History_6","")

        val suggestionsView:RecyclerView = findViewById(R.id.searchSuggestions)
        suggestionsView.layoutManager = LinearLayoutManager(this)
        adapter = SuggestionListAdapter(this,suggestions)
        adapter.setOnItemClickListener(this)
        suggestionsView.adapter = adapter
        search_history_Text_1.text = historyValue1
        search_history_Text_2.text = historyValue2
        search_history_Text_3.text = historyValue3
        search_history_Text_4.text = historyValue4
        search_history_Text_5.text = historyValue5
        search_history_Text_6.text = historyValue6
        // Only the sixth slot is checked. With five or fewer saved queries it is still empty, so
        // the history panel is hidden and the suggestion list is shown instead.
        if(historyValue6 != null && historyValue6.isEmpty()){
            historyContainer.visibility = View.GONE
            suggestionsView.visibility = View.VISIBLE
        }

        // Each row reads its TextView when clicked, so it opens whatever text was loaded into it
        // from preferences.
        history1.setOnClickListener{
            openSearchResult(search_history_Text_1.text.toString())
        }
        history2.setOnClickListener{
            openSearchResult(search_history_Text_2.text.toString())
        }
        history3.setOnClickListener{
            openSearchResult(search_history_Text_3.text.toString())
        }
        history4.setOnClickListener{
            openSearchResult(search_history_Text_4.text.toString())
        }
        history5.setOnClickListener{
            openSearchResult(search_history_Text_5.text.toString())
        }
        history6.setOnClickListener{
            openSearchResult(search_history_Text_6.text.toString())
        }
        backButton.setOnClickListener{
            finish()
        }
        // Colours, backgrounds and icons are picked to match the system night mode.
        if(isNightMode()){
            header.setBackgroundResource(R.color.textcolor)
            editText.setTextColor(ContextCompat.getColor(applicationContext, R.color.textwhite))
            editText.setHintTextColor(ContextCompat.getColor(applicationContext, R.color.tabunselecteddark))
            editText.setBackgroundResource(R.drawable.searchvideoboxdark)
            backButton.setImageResource(R.drawable.arrow_back_24_dark_theme)
            searchButton.setImageResource(R.drawable.search_red_24)
            voiceSearchButton.setImageResource(R.drawable.voice_icon_white_24)
            icon1.setImageResource(R.drawable.clock_white_24)
            icon2.setImageResource(R.drawable.clock_white_24)
            icon3.setImageResource(R.drawable.clock_white_24)
            icon4.setImageResource(R.drawable.clock_white_24)
            icon5.setImageResource(R.drawable.clock_white_24)
            icon6.setImageResource(R.drawable.clock_white_24)
        }
        else if(!isNightMode()){
            // This branch runs whenever night mode is off; its second test can't fail once the
            // first one has.
            header.setBackgroundResource(R.color.textwhite)
            editText.setBackgroundResource(R.drawable.searchvideoboxlight)
            editText.setTextColor(ContextCompat.getColor(applicationContext, R.color.textcolor))
            editText.setHintTextColor(ContextCompat.getColor(applicationContext, R.color.tabunselectedlight))
            backButton.setImageResource(R.drawable.arrow_back_24)
            searchButton.setImageResource(R.drawable.search_red_light_theme_24)
            voiceSearchButton.setImageResource(R.drawable.voice_icon_24)
            icon1.setImageResource(R.drawable.clock_24)
            icon2.setImageResource(R.drawable.clock_24)
            icon3.setImageResource(R.drawable.clock_24)
            icon4.setImageResource(R.drawable.clock_24)
            icon5.setImageResource(R.drawable.clock_24)
            icon6.setImageResource(R.drawable.clock_24)
        }
        // Starts the system speech recognizer for free-form speech in the default locale; its
        // answer comes back in onActivityResult under speechRequestCode.
        voiceSearchButton.setOnClickListener{
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech to Text")
            try {
                startActivityForResult(
                    intent,
                    speechRequestCode
                )
            }
            catch (e:Exception){
                // With no recognizer installed, starting the intent throws, and the exception
                // message is shown in a short toast instead of crashing.
                Toast
                    .makeText(applicationContext," "+e.message,
                        Toast.LENGTH_SHORT)
                    .show()
            }
        }
            // Unlike the keyboard action and suggestion taps, this button path writes no history.
            searchButton.setOnClickListener{
                submitSearch(editText)
            }
        // Any editor action is handled here, whatever its id, and is consumed by returning true.
        editText.setOnEditorActionListener { _, _, _ ->
            val sharePref = getSharedPreferences("History", MODE_PRIVATE)
            val editor = sharePref.edit()
            val history1Value = sharePref.getString("History_1","")
            val history2Value = sharePref.getString("History_2","")
            val history3Value = sharePref.getString("History_3","")
            val history4Value = sharePref.getString("History_4","")
            val history5Value = sharePref.getString("History_5","")
            // Every entry moves down one slot and History_6 is dropped: with a to f saved,
            // submitting g leaves g, a, b, c, d, e. Repeated queries are not merged, so one query
            // can fill several slots.
            editor.putString("History_1", editText.text.toString())
            editor.putString("History_2", history1Value)
            editor.putString("History_3", history2Value)
            editor.putString("History_4", history3Value)
            editor.putString("History_5", history4Value)
            editor.putString("History_6", history5Value)
            editor.apply()
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
            // This assigns the activity's own intent, so later reads of intent see this query
            // intent instead of the launch intent.
            intent = Intent(this, MainActivity::class.java)
            intent.putExtra("query", editText.text.toString())
            // The result code 7 and the query only reach a caller that started this page for a
            // result, and only once this page finishes.
            setResult(7, intent)
            startActivity(intent)
            true
        }
        // A quickQuery extra at launch fills the box and starts suggestions at once, skipping the
        // history panel.
        var intentData = intent.getStringExtra("quickQuery")
        if(intentData != null){
            historyContainer.visibility = View.GONE
            suggestionsView.visibility = View.VISIBLE
            search(intentData)
            // The TextWatcher is attached only below, so this setText starts no second search;
            // search is called explicitly above.
            editText.setText(intentData,TextView.BufferType.EDITABLE)
        }
        editText.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            // Every change hides the history and starts a fresh fetch for the whole current text,
            // even when that text becomes empty.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                historyContainer.visibility = View.GONE
                suggestionsView.visibility = View.VISIBLE
                suggestions.clear()
                search(editText.text.toString())
            }
            override fun afterTextChanged(p0: Editable?) {

            }
        })
    }
    /**
     * Called on the UI thread here. The list is cleared at once, and the new searchNumber travels
     * with the fetch, so its rows can later be matched against searchCount.
     */
    fun search(query: String){
        this.suggestions.clear()
        // Pre-increment gives the first search number 1. Typing "ca" then "cat" yields 1 then 2,
        // so rows still arriving for search 1 are dropped.
        val searchNumber = ++searchCount
        Thread{
            fetchSuggestions(query,this,searchNumber)
        }.start()
    }
    /**
     * Runs off the UI thread and blocks on the HTTP call; it touches the activity's list and views
     * only from runOnUiThread.
     */
    private fun fetchSuggestions(query:String,videos: SearchVideos,searchNumber: Int){
        try{
            val client = OkHttpClient()
            // Form encoding turns "cat videos" into "cat+videos" before it is put into the q
            // parameter.
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val request = Request.Builder()
                .url(URL("https://suggestqueries-clients6.youtube.com/complete/search?client=youtube-reduced&hl=en&gs_ri=youtube-reduced&ds=yt&cp=3&gs_id=100&q=$encodedQuery&xhr=t&xssi=t&gl=us"))
                .build()
            val call = client.newCall(request)
            call.execute().use { response->

                if(!response.isSuccessful) {
                    // A non-2xx status is turned into an exception, so it ends up in the catch
                    // below and no suggestions are added.
                    throw IOException("Unexpected code $response")
                }
                val body = response.body!!.string()
                // Group 1 is the text between a [" pair and the next quote. In the illustrative
                // text [["cat",0],["cats",0]] the matches are cat and cats.
                val pattern = Pattern.compile("\\[\"(.*?)\"")
                val matcher:Matcher = pattern.matcher(body)
                var index = -1;
                while(matcher.find()){
                    // Skip the first match.
                    if(++index == 0){
                        continue
                    }
                    val value = matcher.group(1)
                    // Views and the list may only be touched on the UI thread. The adapter is
                    // refreshed once per added suggestion, and rows of a search that a newer one
                    // has replaced are dropped.
                    runOnUiThread{
                        if (searchNumber == videos.searchCount) {
                            videos.suggestions.add(TextDecoder.decode(value))
                            videos.notifySuggestionsChanged()
                        }
                    }
                }
            }
        }
        catch (exception: Exception){
            // Network errors, a bad status or a missing body are only logged; the list keeps
            // whatever rows were already posted.
            exception.printStackTrace()
        }
    }
    /**
     * Redraws the whole list; called once per row, on the UI thread.
     */
    private fun notifySuggestionsChanged(){
        this.adapter.notifyDataSetChanged()
    }

    /**
     * Only a successful speech result is used. Putting its first entry into the box fires the
     * TextWatcher, which starts a suggestion search.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            data?.let { data ->
                val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val editText: EditText = findViewById(R.id.search_videos)
                Objects.requireNonNull(result)
                editText.setText(
                    result?.get(0) ?: "",
                    TextView.BufferType.EDITABLE
                )
            }
        }
    }
    /**
     * Replaces the activity's intent with one carrying the query, sets result code 7 and opens
     * MainActivity without finishing this page.
     */
    private fun submitSearch(editText: EditText){
        intent = Intent(this, MainActivity::class.java)
        intent.putExtra("query", editText.text.toString())
        Log.d("Search","Search Query is ${editText.text}")
        setResult(7,intent)
        startActivity(intent)
    }
    /**
     * Does the same as submitSearch, but for a saved history entry, which is reopened without
     * being moved to the top of the history.
     */
    private fun openSearchResult(query:String){
        intent = Intent(this, MainActivity::class.java)
        intent.putExtra("query", query)
        setResult(7, intent)
        startActivity(intent)
    }
    /**
     * True only when the night bits of uiMode are set to yes; an undefined mode counts as light.
     */
    private fun isNightMode():Boolean{
        return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * A quickQuery arriving at the running page shows suggestions for it; without that extra
     * nothing changes, and the activity's intent is not replaced.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val query = intent?.getStringExtra("quickQuery")
        // onCreate kept its views in locals, so they are looked up again here.
        val searchHistory = findViewById<ConstraintLayout>(R.id.searchHistoryContainer)
        val suggestions = findViewById<RecyclerView>(R.id.searchSuggestions)
        val searchText:EditText = findViewById(R.id.search_videos)
        Log.d("SearchVideos","OnNewIntentCalled")
        if(query != null){
            searchHistory.visibility = View.GONE
            suggestions.visibility = View.VISIBLE
            // This setText fires the TextWatcher added in onCreate, which starts the search.
            searchText.setText(query,TextView.BufferType.EDITABLE)
        }
    }

    /**
     * Called by the adapter for a tapped suggestion. The suggestion is pushed onto history like a
     * keyboard submission and sent to MainActivity.
     */
    override fun onItemClick(view: View?, position: Int) {
        // A row that is being removed or laid out has no position to look up.
        if (position == RecyclerView.NO_POSITION) return
        val sharePref = getSharedPreferences("History", MODE_PRIVATE)
        val editor = sharePref.edit()
        val history1Value = sharePref.getString("History_1","")
        val history2Value = sharePref.getString("History_2","")
        val history3Value = sharePref.getString("History_3","")
        val history4Value = sharePref.getString("History_4","")
        val history5Value = sharePref.getString("History_5","")
        editor.putString("History_1", this.adapter.getItem(position))
        editor.putString("History_2", history1Value)
        editor.putString("History_3", history2Value)
        editor.putString("History_4", history3Value)
        editor.putString("History_5", history4Value)
        editor.putString("History_6", history5Value)
        editor.apply()
        val intent = Intent(this,MainActivity::class.java)
        intent.putExtra("query", this.adapter.getItem(position) )
        // No result code is set on this path, unlike the keyboard and button paths.
        startActivity(intent)
    }
}

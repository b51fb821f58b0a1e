/*
 * Hosts a WebView on YouTube's mobile site and wires the toolbar buttons to the search screen,
 * settings and three bottom sheets. The WebView's client copies the video id of each /watch page
 * into GlobalSettings. The activity implements SpeedSheet.SpeedListener, so a chosen speed is
 * applied to the page's video element by JavaScript. The onboarding check only starts another
 * activity and does not stop the page from loading.
 */
package com.dralalor.aderaser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import app.cast.CastDevicesSheet
import app.cast.CastRatingSheet
import app.cast.GlobalSettings
import app.cast.SpeedSheet

import java.net.URLEncoder

/**
 * The start: YouTube's mobile site, with the search results for the "query" extra when there is
 * one. A first run opens Introduction, the next one NewFeatures.
 */
class MainActivity : AppCompatActivity(), SpeedSheet.SpeedListener {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Both flags come from one preferences file. Because introduced is checked first,
        // NewFeatures starts only when introduced is already true and seenFeatures is still false.
        val introduced = getSharedPreferences("INTRODUCTION", MODE_PRIVATE)
        if (!introduced.getBoolean("introduced", false)) {
            startActivity(Intent(this, Introduction::class.java))
        } else if (!introduced.getBoolean("seenFeatures", false)) {
            startActivity(Intent(this, NewFeatures::class.java))
        }
        val query = intent.getStringExtra("query")
        webView = findViewById(R.id.webView)
        // JavaScript has to be on for the site itself and for evaluateJavascript in
        // onSpeedChanged.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Also called for the site's in-page navigation, so every video that it opens is seen.
            // The video shown is the one that casting sends to the TV.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                val uri = Uri.parse(url)
                val videoId = uri.getQueryParameter("v")
                // Both the /watch path and a v parameter are needed. A results URL that carries v
                // is ignored, so the last watched id stays.
                if (uri.path == "/watch" && videoId != null) {
                    GlobalSettings.setVideoId(videoId)
                }
            }
        }
        if (query != null) {
            // URLEncoder uses form encoding, so "a b&c" becomes a+b%26c.
            webView.loadUrl("https://m.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
        } else {
            webView.loadUrl("https://m.youtube.com/")
        }

        findViewById<Button>(R.id.searchButton).setOnClickListener {
            val search = Intent(this, SearchVideos::class.java)
            // The query that opened this activity is handed to SearchVideos as quickQuery, not
            // anything shown on the page since.
            if (query != null) {
                search.putExtra("quickQuery", query)
            }
            startActivity(search)
        }
        findViewById<Button>(R.id.castButton).setOnClickListener {
            CastDevicesSheet.newInstance().show(supportFragmentManager, "cast")
        }
        findViewById<Button>(R.id.speedButton).setOnClickListener {
            SpeedSheet().show(supportFragmentManager, "speed")
        }
        findViewById<Button>(R.id.rateButton).setOnClickListener {
            CastRatingSheet().show(supportFragmentManager, "rate")
        }
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, Settings::class.java))
        }
    }

    override fun onSpeedChanged(speed: Float) {
        // The speed is inserted with Float.toString, so 1.25 gives playbackRate = 1.25.
        // querySelector picks only the first video element, and the script's result is ignored.
        webView.evaluateJavascript("document.querySelector('video').playbackRate = $speed", null)
    }
}

/*
 * Drives a remote-control screen for a video being cast: it shows the video's thumbnail, title and
 * channel, and sends play, pause, seek, volume and disconnect commands through a LoungeClient.
 * Once the client's playlist callback runs, startStateMonitoring keeps a streaming long-poll open
 * to the lounge bind endpoint, splits the response into lines and passes each event line to
 * handleEvent, which updates the seek bar, time labels and play/pause buttons. A per-pass watcher
 * timer restarts the poll when SessionState's SID or gsessionid changes, and each pass also
 * restarts itself when its stream ends or fails. Between events, a one-second timer advances the
 * shown position locally, using the isPlaying, seeking, duration and currentTime fields that the
 * listeners and handleEvent share.
 */
package com.dralalor.aderaser

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.cast.GlobalSettings
import app.cast.LoungeClient
import app.cast.SessionState
import com.google.android.material.button.MaterialButton

import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timerTask
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class CastControlPage : AppCompatActivity() {
    /**
     * Shared by the tick timer, the buttons and handleEvent; it starts true, but the tick still
     * does nothing until duration is set above zero.
     */
    private var isPlaying = true
    private lateinit var picasso: Picasso
    val loungeClient = LoungeClient()
    private lateinit var client: OkHttpClient
    private lateinit var videoTitleView: TextView
    private lateinit var channelTitleView: TextView
    private lateinit var durationSeekBar: SeekBar
    /**
     * Playback position in seconds, kept as a decimal string such as "12.0"; the tick turns it
     * into "13.0", and handleEvent replaces it with the receiver's reported value.
     */
    var currentTime = "0.0"
    private lateinit var currentTimeTextView: TextView
    private lateinit var playButton: ImageButton;
    private lateinit var pauseButton: ImageButton;
    private lateinit var durationTextView: TextView
    /**
     * SID captured at the start of each monitoring pass; the watcher compares SessionState against
     * it once a second.
     */
    private lateinit var previousSid: String;
    /**
     * True while the user drags the position bar, which stops the tick timer from moving the
     * dragged value.
     */
    var seeking = false
    private lateinit var previousGsessionId: String;
    /**
     * Video length in seconds from the latest state event; at 0.0 the tick never advances, because
     * progress is never below zero.
     */
    var duration = 0.0;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_control_cast)
        picasso = Picasso.get()
        var castPageThumbnail = findViewById<ImageView>(R.id.CastPageThumbnail)
        var castPageMiniPlayerSync = findViewById<ImageButton>(R.id.Cast)
        var castPageStopCasting = findViewById<MaterialButton>(R.id.CastPageStopCasting)
        val castPageVolumeSeekBar = findViewById<SeekBar>(R.id.CastVolumeSeekBar)
        videoTitleView = findViewById<TextView>(R.id.CastPageVideoTitle)
        durationSeekBar = findViewById<SeekBar>(R.id.CastPageDurationSeekBar)
        currentTimeTextView = findViewById<TextView>(R.id.CastPageVideoCurrentTime)
        playButton = findViewById<ImageButton>(R.id.CastPagePlayButton)
        pauseButton = findViewById<ImageButton>(R.id.CastPagePauseButton)
        durationTextView = findViewById<TextView>(R.id.CastPageVideoDuration)
        channelTitleView = findViewById<TextView>(R.id.CastPageVideoChannel)

        // Opens the SearchVideos screen.
        castPageMiniPlayerSync.setOnClickListener() {
            val nextPage = Intent(this, SearchVideos::class.java);
            startActivity(nextPage);
        }

        // Loads the largest YouTube thumbnail for the current video id into the header image.
        picasso.load("https://img.youtube.com/vi/${GlobalSettings.getVideoId()}/maxresdefault.jpg")
            .into(castPageThumbnail);

        // Must be built before fetchVideoInfo and before the setPlaylist callback can start
        // monitoring, since both use it; the 30-second read timeout bounds each wait for data on
        // the long-poll stream.
        client =
            OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .connectionPool(
                    ConnectionPool(512, 60, TimeUnit.SECONDS)
                ).build()
        fetchVideoInfo()

        durationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var lastProgress = 0

            // Only user drags are recorded, so progress set by the tick or by handleEvent never
            // becomes a seek target; the label follows the drag live.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    lastProgress = progress
                    currentTime = progress.toDouble().toString()
                    currentTimeTextView.text = formatTime(currentTime)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            // Sends the position in whole seconds, for example progress 754 becomes "754", then
            // lets the tick resume.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                loungeClient.seekTo(lastProgress.toString())
                seeking = false
            }
        })

        castPageVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var lastProgress = 0
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    lastProgress = progress
                }
            }

            // Volume is sent once per drag, scaled by 10, so progress 5 becomes 50.0; a touch
            // without movement resends the last dragged value, or 0 before any drag.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                loungeClient.setVolume(lastProgress.toDouble() * 10)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
        })

        // The buttons swap at once without waiting for the receiver; the next state event sets
        // them again from the reported state.
        playButton.setOnClickListener {
            isPlaying = true
            playButton.visibility = View.GONE
            pauseButton.visibility = View.VISIBLE
            loungeClient.play()
        };

        pauseButton.setOnClickListener {
            isPlaying = false
            pauseButton.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            loungeClient.pausePlayback();
        }

        castPageStopCasting.setOnClickListener() {
            loungeClient.sendDisconnect();
        }
        // Runs on the Timer's background thread, so view changes go through runOnUiThread; with
        // duration 90.0 the bar stops advancing once progress reaches 90.
        Timer().scheduleAtFixedRate(timerTask {
            // advance the shown playback position once a second while playing
            if (isPlaying && !seeking) {
                if (durationSeekBar.progress < duration) {
                    runOnUiThread {
                        durationSeekBar.progress = durationSeekBar.progress + 1
                        // A non-numeric currentTime leaves the label as it is while the bar still
                        // moves.
                        val currentTimeNumber = currentTime.toDoubleOrNull()
                        if (currentTimeNumber != null) {
                            currentTime = (currentTimeNumber + 1).toString()
                            currentTimeTextView.text = formatTime(currentTime)
                        }
                    }
                }
            }
        }, 0, 1000)

        // Monitoring starts only from this callback, so no bind request is made before
        // LoungeClient invokes it.
        loungeClient.setPlaylist {
            startStateMonitoring();
        }
    }

    /**
     * Runs on a plain thread because execute blocks; a non-2xx status, bad JSON or a missing
     * "title" or "channel" key is only logged, leaving the labels unchanged.
     */
    private fun fetchVideoInfo() {
        Thread {
            try {
                val request = Request.Builder()
                    .url("https://video-info.example/cleantube/api?v=https://www.youtube.com/watch?v=${GlobalSettings.getVideoId()}")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response") else {
                        val body = response.body?.string();
                        val info = JSONObject(body);
                        val title = info.getString("title");
                        val channel = info.getString("channel");

                        runOnUiThread {
                            videoTitleView.text = title;
                            channelTitleView.text = channel;
                        }
                    }
                }
            } catch (error: Exception) {
                error.message?.let { Log.e("Error", it) };
            }

        }.start()
    }

    /**
     * Used to skip chunk-length lines in the bind stream such as "312"; "3.5" and an empty line do
     * not count as numeric.
     */
    fun isNumeric(string: String): Boolean {
        return string.toIntOrNull() != null
    }

    /**
     * Each call is one pass: it snapshots the session ids, starts a watcher and opens one
     * streaming bind request. Passes chain by calling this method again, and the isCanceled checks
     * split that restart between the watcher, for a cancelled call, and the callbacks, for a call
     * that was not cancelled.
     */
    fun startStateMonitoring() {
        previousSid = SessionState.getSid();
        previousGsessionId = SessionState.getGsessionId();
        var currentCall: Call? = null;
        var currentResponse: Response? = null;
        Log.d("CastMeta", "State Monitoring Function Started")
        // Each pass has one watcher, which ends when the pass starts the next one.
        val watcher = Timer()
        // The first tick runs at once, possibly before currentCall is set; with currentCall null
        // nothing is cancelled and the isCanceled check fails, so the next tick tries again.
        watcher.scheduleAtFixedRate(timerTask {
            if (SessionState.getSid() == previousSid && previousGsessionId == SessionState.getGsessionId()) {
                // ok well it still matches
            } else {
                // it doesn't aw
                currentCall?.cancel()
                Log.d("CastMeta", "ID's Don't Match - Canceled - ${currentCall?.isCanceled()}")
                // The next pass starts only after cancellation is confirmed, and this watcher
                // stops itself first so the old pass leaves no timer running.
                if (currentCall?.isCanceled() == true) {
                    watcher.cancel()
                    currentResponse?.body?.close()
                    startStateMonitoring()
                }
            }
        }, 0, 1000)

        // Built from SessionState's current SID, gsessionid and lounge token, the values the
        // watcher will guard for this pass.
        val request = Request.Builder().url("https://www.youtube.com/api/lounge/bc/bind?SID=${SessionState.getSid()}&device=REMOTE_CONTROL&name=Desktop&app=youtube-desktop&mdxVersion=3&loungeIdToken=${SessionState.getLoungeToken()}&VER=8&v=2&RID=rpc&CI=0&AID=5&gsessionid=${SessionState.getGsessionId()}&TYPE=xmlhttp&t=1").build();
        // The call is recorded before it is sent, so the watcher can cancel it even before
        // streaming has begun.
        val call = client.newCall(request)
        currentCall = call
        call.enqueue(object : Callback {
            // A cancel from the watcher also lands here, and the isCanceled check leaves that
            // restart to the watcher.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("CastState", "Error Occurred: ${e.localizedMessage}");
                // Any network failure starts a fresh monitoring pass right away. A poll that the
                // watcher cancelled is restarted by the watcher.
                if (!call.isCanceled()) {
                    watcher.cancel()
                    startStateMonitoring()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // For a non-2xx status only the body is logged, and the pass is not restarted from
                // this callback.
                if (response.isSuccessful) {
                    // gotta split them into seperate data chunks
                    val inputStream = response.body?.source();
                    // Reads until the server closes the stream; each line is a chunk length, a
                    // closing "]" or an event fragment, and only fragments reach handleEvent.
                    while (inputStream?.exhausted() == false) {
                        val line = inputStream.readUtf8LineStrict()
                        Log.d("CastState", "$line - ${response.request.url.toString()}");
                        if (!isNumeric(line)) {
                            if (line != "]") {
                                this@CastControlPage.handleEvent(line)
                            }
                        }
                    }
                    // The server ended the stream, so monitoring starts again, unless the watcher
                    // has cancelled this poll and restarts it itself.
                    if (!call.isCanceled()) {
                        watcher.cancel()
                        response.close()
                        startStateMonitoring()
                    }
                } else Log.e("CastState", "Issue Occurred - ${response.body?.string()}")
            }
        })
    }

    /**
     * Turns one stream line into a JSON array. A line starting with a comma, such as
     * ,[6,["onStateChange",{...}]], loses the comma; any other line, such as the opening
     * [[5,["onStateChange",{...}]], gets a closing "]" added. The line must be non-empty, since
     * its first character is read.
     */
    fun handleEvent(eventString: String) {
        val evaluatedEvent =
            if (eventString[0] == ',') eventString.drop(1) else eventString + "]"

        val parsedEvent = JSONArray(evaluatedEvent)
        parsedEvent.let { context ->
            run {
                // Length 2 means a single [id, [name, payload]] entry; any other length means the
                // wrapper [[id, [name, payload]]], with the entry at index 0.
                val events = context.length()
                val key =
                    if (events != 2) context.getJSONArray(0).getJSONArray(1)
                        .getString(0) else context.getJSONArray(1).getString(0)
                if (key == "onStateChange") {
                    if (events != 2) {
                        val stateInfo = context.getJSONArray(0).getJSONArray(1).getJSONObject(1)
                        val playState = stateInfo.opt("state")
                        val duration = stateInfo.opt("duration")
                        val currentTimeV =
                            stateInfo.opt("currentTime")
                        // The bar works in whole seconds, so 212.48 gives a max of 212, while the
                        // duration field keeps 212.48 for the tick's comparison.
                        durationSeekBar.max = duration.toString().toDouble().toInt()
                        durationSeekBar.progress = currentTimeV.toString().toDouble().toInt()
                        this@CastControlPage.duration = duration.toString().toDouble()
                        // Only the string "1" counts as playing; any other value, including a
                        // numeric 1, shows the play button and stops the tick.
                        if (playState == "1") {
                            isPlaying = true
                            runOnUiThread {
                                playButton.visibility = View.GONE
                                pauseButton.visibility = View.VISIBLE
                                durationTextView.text = formatTime(duration.toString())
                                currentTimeTextView.text = formatTime(currentTimeV.toString())
                                currentTime = currentTimeV.toString()
                            }
                        } else {
                            isPlaying = false
                            runOnUiThread {
                                playButton.visibility = View.VISIBLE
                                pauseButton.visibility = View.GONE
                                durationTextView.text = formatTime(duration.toString())
                                currentTimeTextView.text = formatTime(currentTimeV.toString())
                                currentTime = currentTimeV.toString();
                            }
                        }
                        // Returns so the single-entry branch below is not applied to the wrapper
                        // form.
                        return@let
                    }
                    // Same handling as the wrapper branch, with the payload at index 1 of the
                    // entry.
                    val stateInfo = context.getJSONArray(1).getJSONObject(1)
                    val playState = stateInfo.opt("state")
                    val duration = stateInfo.opt("duration")
                    val currentTimeVal =
                        stateInfo.opt("currentTime")
                    durationSeekBar.max = duration.toString().toDouble().toInt()
                    durationSeekBar.progress = currentTimeVal.toString().toDouble().toInt()
                    // keep the duration of the video that is currently playing

                    this@CastControlPage.duration = duration.toString().toDouble()
                    Log.d("CastState", "PlayState - $playState")
                    if (playState == "1") {
                        isPlaying = true
                        runOnUiThread {
                            playButton.visibility = View.GONE
                            pauseButton.visibility = View.VISIBLE
                            durationTextView.text = formatTime(duration.toString())
                            currentTimeTextView.text = formatTime(currentTimeVal.toString())
                            currentTime = currentTimeVal.toString();
                        }
                    } else {
                        isPlaying = false
                        runOnUiThread {
                            playButton.visibility = View.VISIBLE
                            pauseButton.visibility = View.GONE
                            durationTextView.text = formatTime(duration.toString())
                            currentTimeTextView.text = formatTime(currentTimeVal.toString())
                            currentTime = currentTimeVal.toString();
                        }
                    }
                } else if (key == "noop") {
                    // A noop event calls syncState with an empty callback; state updates only come
                    // from later events.
                    Log.d("CastState", "State ID's no longer work")
                    // sending a no op to SID update the state
                    loungeClient.syncState {};
                }
            }
        }
    }

    /**
     * Truncates seconds to a whole number and splits them, so "3725.7" gives 1 h, 2 min and 5 s,
     * shown as "01:02:05", and "125" gives "02:05"; text that does not parse yields "Invalid
     * duration".
     */
    fun formatTime(duration: String): String {
        val durationDouble = duration.toDoubleOrNull()
        return if (durationDouble != null) {
            val durationValue = durationDouble.toLong()
            val hours = durationValue / 3600
            val minutes = (durationValue % 3600) / 60
            val seconds = durationValue % 60

            // Hours appear only when nonzero, so anything under an hour uses the two-part form, at
            // most "59:59".
            if (hours > 0) {
                String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%02d:%02d", minutes, seconds)
            }
        } else {
            "Invalid duration"
        }
    }
}

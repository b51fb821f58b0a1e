/*
 * Drives a TV screen through the lounge HTTP API: discovery over SSDP finds the screen's app URL,
 * pairing gets a lounge token, and each playback command is a POST to the bind endpoint. Pairing
 * stores the lounge token, and for code pairing also the device id, in SessionState. Every bind
 * call reads those values back, along with the video id from GlobalSettings. Each bind response is
 * trimmed by stripLeadingJunk and evaluated as a JavaScript array in a fresh Duktape context, and
 * its sid and gsessionid are written back to SessionState. Every network method runs on a new
 * thread using one shared OkHttpClient, logs any exception instead of throwing it, and invokes its
 * callback on that worker thread.
 */
package app.cast

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.util.XmlParser
import com.squareup.duktape.Duktape
import org.json.JSONObject
import java.io.IOException

/**
 * Session values are kept in SessionState rather than in fields, so the methods pass data to one
 * another only through those stored values.
 */
class LoungeClient {

    /**
     * All three lounge endpoints are built from this prefix; the pairing endpoints supply the
     * token, and the bind endpoint carries every command.
     */
    private val BASE_URL = "https://www.youtube.com/api/lounge"
    private val pairingUrl = "$BASE_URL/pairing/get_screen"
    private val tokenBatchUrl = "$BASE_URL/pairing/get_lounge_token_batch"
    private val bindUrl = "$BASE_URL/bc/bind"

    /**
     * One client is shared by all the worker threads the methods start, so they reuse its
     * connection pool.
     */
    private val httpClient = OkHttpClient()

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
        // Used as the content type of the empty POST body in onApplicationUrl; toMediaType throws
        // on a malformed string, while toMediaTypeOrNull would return null.
        private val MARKDOWN_MEDIA_TYPE = "text/x-markdown; charset=utf-8".toMediaType()
    }

    /**
     * Runs synchronously on the caller's thread; the callback fires only when XmlParser.parse
     * returns a non-null value for screenId, so a missing value means no callback at all.
     */
    fun parseDeviceXml(xmlString: String, callback: (String) -> Unit) {
        XmlParser.parse(xmlString, "screenId")?.let(callback)
    }

    /**
     * Needs pairing first, because the query reuses the stored lounge token and device id.
     */
    fun pausePlayback() {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0__sc=pause&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_videoId=" + GlobalSettings.getVideoId() + "&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                // use closes the response and its body when the block ends or throws.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    // body!! throws a NullPointerException if the response has no body; like every
                    // other failure here, it is caught below and only logged.
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    // A fresh Duktape context per response evaluates the trimmed text as a
                    // JavaScript expression; closing it in finally frees the engine even when a
                    // cast fails.
                    val duktape = Duktape.create()
                    try {
                        // Session values sit in the nested arrays of the bind response
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        // The sid is stored before gsessionid is read, so if this second lookup or
                        // cast fails, the sid already holds the new value. For example, with a
                        // body shaped [[0,["c","S1"]],[1,["S","G1"]]], the paths [0][1][1] and
                        // [1][1][1] give S1 and G1.
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                // Failures never reach the caller; an exception without a message is logged
                // through its toString.
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * The callback runs on the worker thread, and only after both session values are parsed and
     * stored.
     */
    fun setPlaylist(callback: () -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_videoId=" + GlobalSettings.getVideoId() + "&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&req0__sc=setPlaylist&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    // The autoplay request runs on its own thread, so its sid and gsessionid
                    // writes can land before or after the ones below; whichever runs last leaves
                    // its values in SessionState.
                    enableAutoplay()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                        // Skipped if either lookup above throws, so the caller gets no signal on
                        // failure.
                        callback.invoke()
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    // Cuts off everything before the first '['
    fun stripLeadingJunk(input: String): String {
        // If the input has no '[', indexOf gives -1 and substring(-1) throws, which each caller's
        // catch logs. For example, "12\n[[0,[...]]]" becomes "[[0,[...]]]".
        val startIndex = input.indexOf('[')
        return input.substring(startIndex)
    }

    /**
     * Uses the same bind request shape as the other commands, but with the setAutoplayMode command
     * and autoplayMode=ENABLED; only setPlaylist calls it.
     */
    private fun enableAutoplay() {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0__sc=setAutoplayMode&autoplayMode=ENABLED&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_videoId=" + GlobalSettings.getVideoId() + "&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        })
            .start()
    }

    /**
     * Apart from the req0__sc value, its query and its response handling match pausePlayback.
     */
    fun play() {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0__sc=play&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_videoId=" + GlobalSettings.getVideoId() + "&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * newTime is placed into the query unencoded, so it must already be URL-safe, as "42.5" is;
     * unlike the other commands, no video id is sent.
     */
    fun seekTo(newTime: String) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0__sc=seekTo&req0_newTime=" + newTime + "&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * The Double is turned into text by concatenation, so 50 is sent as "50.0" and 0.25 as "0.25";
     * no range check happens here.
     */
    fun setVolume(volume: Double) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0__sc=setVolume&req0_volume=" + volume + "&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_videoId=" + GlobalSettings.getVideoId() + "&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        Log.d("CastMeta", "Volume gSID - " + SessionState.getSid())
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Posts only the session parameters with no req0__sc command, so the call serves to refresh
     * sid and gsessionid.
     */
    fun syncState(callback: () -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(bindUrl + "?req0_prioritizeMobileSenderPlaybackStateOnConnection=true&VER=8&CVER=1&loungeIdToken=" + SessionState.getLoungeToken() + "&RID=1&id=" + SessionState.getDeviceId() + "&device=REMOTE_CONTROL&app=Desktop&name=CleanTube")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                        callback.invoke()
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Stores the derived app URL, then sends an empty POST to it on a separate thread and checks
     * the response only for success.
     */
    private fun onApplicationUrl(url: String) {
        SessionState.setAppUrl(if (url.last() == '/') "${url}YouTube" else "$url/YouTube")
        // The app URL is stored before this thread starts, so getDeviceInfo can read it while this
        // POST is still in flight.
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url(SessionState.getAppUrl())
                    .post("".toRequestBody(MARKDOWN_MEDIA_TYPE))
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Sends TYPE=terminate with a user-disconnect reason; the session values in the response are
     * still parsed and stored.
     */
    fun sendDisconnect() {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url("$bindUrl?&req0_prioritizeMobileSenderPlaybackStateOnConnection=true&req0_currentIndex=1&count=1&req0_listId=0&req0_currentTime=0&req0_audioOnly=false&VER=8&CVER=1&loungeIdToken=${SessionState.getLoungeToken()}&RID=1&id=${SessionState.getDeviceId()}&device=REMOTE_CONTROL&app=Desktop&name=CleanTube&auth_failure_option=send_error&TYPE=terminate&clientDisconnectReason=MDX_SESSION_DISCONNECT_REASON_DISCONNECTED_BY_USER")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val stripLeadingJunk = stripLeadingJunk(response.body!!.string())
                    val duktape = Duktape.create()
                    try {
                        SessionState.setSid(duktape.evaluate("$stripLeadingJunk[0][1][1]") as String)
                        SessionState.setGsessionId(duktape.evaluate("$stripLeadingJunk[1][1][1]") as String)
                    } finally {
                        duktape.close()
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Sends a GET to the SSDP location and passes every header named exactly Application-URL to
     * onApplicationUrl; the name match is case-sensitive.
     */
    fun connectFromSsdp(ssdpURL: String, callback: () -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder().url(ssdpURL).build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    for ((first, second) in response.headers) {
                        if (first == "Application-URL") {
                            // onApplicationUrl sets the app URL synchronously but posts on its own
                            // thread, so when the callback below runs, that POST may still be
                            // pending.
                            onApplicationUrl(second)
                        }
                    }
                    // Runs even when no Application-URL header arrived; in that case the app URL
                    // keeps its previous value.
                    callback.invoke()
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Sends a GET to the app URL stored by onApplicationUrl, so connectFromSsdp must have run
     * first; the raw body text goes to the callback on the worker thread.
     */
    fun getDeviceInfo(callback: (String) -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder().url(SessionState.getAppUrl()).build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val body = response.body
                    // With no body, the callback is skipped and nothing is logged.
                    if (body != null) {
                        callback.invoke(body.string())
                    }
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * The code is placed into the query unencoded. The reply must hold a screen object with
     * loungeToken and screenId; a missing key throws JSONException, which is logged and skips the
     * callback.
     */
    fun pairWithCode(pairingCode: String, callback: () -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url("$pairingUrl?pairing_code=$pairingCode")
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    val screenObject = JSONObject(response.body!!.string()).getJSONObject("screen")
                    SessionState.setLoungeToken(screenObject.getString("loungeToken"))
                    // The screenId becomes the device id that every bind request sends as id.
                    SessionState.setDeviceId(screenObject.getString("screenId"))
                    callback.invoke()
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }

    /**
     * Only the lounge token is replaced; the device id in SessionState is not touched here.
     */
    fun fetchLoungeToken(screenID: String, callback: () -> Unit) {
        Thread(Runnable {
            try {
                val request = Request.Builder()
                    .url("$tokenBatchUrl?screen_ids=$screenID")
                    .post("".toRequestBody())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code " + response)
                    // Takes the first entry of screens; an empty array makes getJSONObject(0)
                    // throw, which is logged, and the callback is skipped.
                    SessionState.setLoungeToken(
                        JSONObject(response.body!!.string()).getJSONArray("screens")
                            .getJSONObject(0).getString("loungeToken")
                    )
                    callback.invoke()
                }
            } catch (e: Exception) {
                Log.e("Error", e.message ?: e.toString())
            }
        }).start()
    }
}

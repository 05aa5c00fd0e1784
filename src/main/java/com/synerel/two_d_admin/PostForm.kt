package com.synerel.two_d_admin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Posts [postData] as a form to [url] on a worker thread and hands the JSON answer to [onAnswer] on
 * the main thread. A failed request gives "Network Error: ..." to [onError] (a short Toast by default).
 * With [readErrorAnswers] the answer of an error status is read as well, and an answer that is no JSON
 * (or that [onAnswer] fails on) gives "Server Error: <code>" to [onError].
 */
fun postForm(
    activity: Activity,
    url: String,
    postData: String,
    connectTimeout: Int = 10000,
    readTimeout: Int = 10000,
    readErrorAnswers: Boolean = false,
    onError: (String) -> Unit = { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() },
    onAnswer: (JSONObject) -> Unit
) {
    // onAnswer and onError touch views, so they run on the main thread through this handler.
    val handler = Handler(Looper.getMainLooper())
    Executors.newSingleThreadExecutor().execute {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // use closes the writer, which flushes the whole body before the response is read.
            OutputStreamWriter(conn.outputStream).use { it.write(postData) }
            if (readErrorAnswers) {
                // responseCode waits for the status line. errorStream can be null, which gives "",
                // fails the JSON parse and reports "Server Error: <code>".
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val responseText = stream?.bufferedReader()?.use { it.readText() } ?: ""
                handler.post {
                    try {
                        onAnswer(JSONObject(responseText))
                    } catch (e: Exception) {
                        onError("Server Error: $code")
                    }
                }
            } else {
                // Here a non-2xx status throws from inputStream, and invalid JSON throws from the
                // parse. Both happen on the worker and reach onError as "Network Error".
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(response)
                handler.post { onAnswer(json) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handler.post { onError("Network Error: ${e.message}") }
        }
    }
}

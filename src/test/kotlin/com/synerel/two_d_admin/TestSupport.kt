package com.synerel.two_d_admin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.synerel.two_d_admin.stub.BackendStub
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/** Starts the backend stand-in (stubs/) once per JVM and empties its data for each test. */
fun freshBackend() {
    // start() binds the server only once per JVM and only re-installs its handler when needed.
    // reset() then leaves just the admin account, so ids start again at 1 in every test.
    BackendStub.start()
    BackendStub.reset()
}

/** Calls the stand-in the way the app does (form POST, or GET with a query) and returns its JSON answer. */
fun backend(name: String, params: Map<String, Any> = emptyMap(), get: Boolean = false): JSONObject {
    // Only values are URL-encoded, so keys must be plain field names. Values go through
    // toString(), so the Int 10 is sent as "10".
    val form = params.entries.joinToString("&") { "${it.key}=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
    // A GET carries the fields in the query, and a GET without fields gets no "?". A POST carries
    // them in the body instead.
    val url = "https://api.example/backend/$name.php" + if (get && form.isNotEmpty()) "?$form" else ""
    val conn = URL(url).openConnection() as HttpURLConnection
    if (!get) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(form.toByteArray()) }
    }
    // HttpURLConnection throws on reading inputStream for a 4xx or 5xx status. So an unknown
    // endpoint (404) fails here rather than returning its error JSON.
    return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
}

/** Serves the stand-in through [wrap] (given the stand-in's own handler) while [block] runs. */
fun stubThrough(wrap: (HttpExchange, HttpHandler) -> Unit, block: () -> Unit) {
    val props = System.getProperties()
    // Removing the handler key makes the next BackendStub.start() see a different handler and put
    // its own context back; the finally below relies on that. The cast fails unless freshBackend()
    // ran first.
    val real = props.remove("two_d_admin.stub.handler") as HttpHandler
    (props["two_d_admin.stub.server"] as HttpServer).apply { removeContext("/"); createContext("/") { wrap(it, real) } }
    try { block() } finally { BackendStub.start() }
}

/** Answers [path] with HTTP [code] and no body, the rest as the stand-in does. */
fun answering(path: String, code: Int): (HttpExchange, HttpHandler) -> Unit = { ex, real ->
    if (ex.requestURI.path.endsWith(path)) ex.sendResponseHeaders(code, -1).also { ex.close() } else real.handle(ex)
}

/** Runs [open] with a Burmese default locale (Myanmar digits); returns the first date query that [path] received. */
fun dateSentTo(path: String, open: () -> Unit): String {
    var date: String? = null
    val old = Locale.getDefault()
    Locale.setDefault(Locale.forLanguageTag("my"))
    try {
        // Every request is still passed on to the real handler, so the screen loads normally while
        // the date is recorded.
        stubThrough({ ex, real ->
            val sent = Regex("(^|&)date=([^&]*)").find(ex.requestURI.rawQuery ?: "")?.groupValues?.get(2)
            // Keeps only the first matching date; later reloads do not overwrite it.
            if (ex.requestURI.path.endsWith(path) && sent != null) date = date ?: sent
            real.handle(ex)
        }) { open(); idleUntil { date != null } }
    } finally { Locale.setDefault(old) }
    // date is non-null here, because idleUntil throws before this if no date arrived.
    return URLDecoder.decode(date, "UTF-8")
}

/** Runs the main looper until [done] holds (the app's network calls finish on other threads). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the callbacks that worker threads posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done(), so a condition met right at the deadline still passes; otherwise
        // IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Draws the activity's window into target/screenshots/<name>.png (needs @GraphicsMode(NATIVE)). */
fun screenshot(activity: Activity, name: String): File {
    val root = activity.window.decorView
    // createBitmap throws for a zero width or height, which a decor view that was never laid out
    // has.
    val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    // Without this, areas the views leave undrawn stay transparent in the PNG.
    bmp.eraseColor(Color.WHITE)
    root.draw(Canvas(bmp))
    val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }
    return File(dir, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

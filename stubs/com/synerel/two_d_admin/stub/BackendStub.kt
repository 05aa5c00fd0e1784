// Stand-in for the app's PHP backend (the real one cannot be had): a small in-process HTTPS server,
// started by the tests and the start command, that answers /backend/<name>.php on every .example host
// (mapped to 127.0.0.1 by the test JVM's hosts file) from in-memory data. Not part of the app.
package com.synerel.two_d_admin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

object BackendStub {
    // The server lives in the JVM-wide system properties: Robolectric can load this object again in
    // another sandbox class loader, while the port stays bound by the server made by the first one.
    private const val SERVER_KEY = "two_d_admin.stub.server"
    private const val HANDLER_KEY = "two_d_admin.stub.handler"
    private val handler = HttpHandler { serve(it) }
    private var db = newDb()

    /** Starts the server once per JVM; a later class loader takes the running server over. */
    fun start() {
        val props = System.getProperties()
        synchronized(props) {
            val server = props[SERVER_KEY] as? HttpsServer ?: createServer().also { props[SERVER_KEY] = it }
            if (props[HANDLER_KEY] !== handler) {
                try { server.removeContext("/") } catch (e: IllegalArgumentException) { /* no context yet */ }
                server.createContext("/", handler)
                props[HANDLER_KEY] = handler
            }
        }
    }

    /** Back to the fresh state: only the admin account. */
    fun reset() = synchronized(this) { db = newDb() }

    private fun newDb() = StubDb(
        System.getProperty("stub.admin.username", "admin"),
        System.getProperty("stub.admin.password", "admin123")
    )

    private fun createServer(): HttpsServer {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN")
        FileInputStream(System.getProperty("stub.tls.keystore", "target/test-tls/server.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, arrayOf<TrustManager>(), null) }
        var lastError: Exception? = null
        repeat(50) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64).apply {
                    httpsConfigurator = HttpsConfigurator(ctx)
                    executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
                    start()
                }
            } catch (e: BindException) {
                lastError = e
                Thread.sleep(100)
            }
        }
        throw IllegalStateException("backend stand-in: 127.0.0.1:443 stays busy", lastError)
    }

    private fun serve(ex: HttpExchange) {
        val (code, answer) = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val name = Regex("^/backend/(\\w+)\\.php$").find(ex.requestURI.path)?.groupValues?.get(1)
            val result = name?.let { n -> Req.parse(ex.requestURI.rawQuery, body).let { synchronized(this) { db.handle(n, it) } } }
            if (result == null) HttpURLConnection.HTTP_NOT_FOUND to error("Unknown endpoint: ${ex.requestURI.path}") else HttpURLConnection.HTTP_OK to result
        } catch (e: Fail) {
            HttpURLConnection.HTTP_OK to error(e.message ?: "Error")
        } catch (e: Exception) {
            HttpURLConnection.HTTP_INTERNAL_ERROR to error("Server error: $e")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("success", false).put("message", message)
}

/** A refused request: answered as {"status":"error","message":...}. */
internal class Fail(message: String) : Exception(message)

/** One bet line of a voucher. */
internal class Item(val number: String, val amount: Long)

/** The request's fields, from the query string and the body (form-urlencoded or a JSON object). */
internal class Req(private val p: Map<String, Any>) {
    fun str(vararg names: String): String? =
        names.firstNotNullOfOrNull { n -> p[n]?.toString()?.trim()?.takeIf { it.isNotEmpty() } }

    fun need(vararg names: String): String = str(*names) ?: throw Fail("${names[0]} is required")

    fun int(vararg names: String): Int? =
        str(*names)?.let { it.toDoubleOrNull()?.toInt() ?: throw Fail("${names[0]} must be a number") }

    fun needInt(vararg names: String): Int = int(*names) ?: throw Fail("${names[0]} is required")

    /** The session (sales time) filter: absent or 0 means none. */
    fun session(): Int? = int("session_id", "time_id", "sales_time_id")?.takeIf { it > 0 }

    /** "items": a JSON array of {"number","amount"}, sent as an array or as its text. */
    fun items(): List<Item> {
        val raw = p["items"] ?: throw Fail("items is required")
        val arr = raw as? JSONArray ?: try {
            JSONArray(raw.toString())
        } catch (e: JSONException) {
            throw Fail("items must be a JSON array")
        }
        val list = (0 until arr.length()).map { i ->
            val o = arr.optJSONObject(i) ?: throw Fail("Invalid item: ${arr.opt(i)}")
            val number = o.optString("number").trim().let { if (it.length == 1 && it[0].isDigit()) "0$it" else it }
            val amount = o.opt("amount")?.toString()?.toDoubleOrNull()?.toLong()
            if (number.isEmpty() || amount == null || amount <= 0) throw Fail("Invalid item: $o")
            Item(number, amount)
        }
        if (list.isEmpty()) throw Fail("No items")
        return list
    }

    /** A list of strings: a JSON array or comma separated text. */
    fun list(name: String): List<String> = when (val raw = p[name]) {
        null -> emptyList()
        is JSONArray -> (0 until raw.length()).map { raw.get(it).toString().trim() }
        else -> raw.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    companion object {
        fun parse(query: String?, body: String): Req {
            val p = LinkedHashMap<String, Any>()
            fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach { kv ->
                val i = kv.indexOf('=')
                p[decode(if (i < 0) kv else kv.substring(0, i))] = if (i < 0) "" else decode(kv.substring(i + 1))
            }
            form(query)
            val text = body.trim()
            if (text.startsWith("{")) {
                val o = try { JSONObject(text) } catch (e: JSONException) { throw Fail("Invalid JSON body") }
                o.keys().forEach { k -> o.opt(k)?.takeIf { it != JSONObject.NULL }?.let { p[k] = it } }
            } else {
                form(text)
            }
            return Req(p)
        }

        private fun decode(s: String): String = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }
    }
}

/*
 * Shows the keypad screen and turns the entered number and amount pairs into a voucher on the
 * backend, using user, voucher and session values from the launching intent. On save, the list is
 * either appended to an existing voucher or sent as a new one, each as a form-encoded POST with
 * the items packed into a JSON array. The request runs on its own single-thread executor, and the
 * outcome is posted back to the main thread through a Handler. There the response handlers clear
 * the saving flag, read the JSON status, show a toast and, on success, play a tone and close the
 * screen. The tone generator lives from onCreate to onDestroy.
 */
package com.synerel.two_d_admin.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class AdminKeypadActivity : ComponentActivity() {

    private var toneGenerator: ToneGenerator? = null
    // True while a save is on its way, so a second tap does not post it again.
    private var saving = false
    private val BASE_URL = "https://api.example/backend/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ✅ Intent Data ရယူခြင်း
        val subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        val voucherId = intent.getIntExtra("voucher_id", 0)
        // This flag only picks the append path when voucher_id is above 0 as well; otherwise a new
        // voucher is built.
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)

        // ✅ Session Data
        val sessionId = intent.getIntExtra("session_id", 0)
        val sessionName = intent.getStringExtra("session_name") ?: ""

        // KeypadScreen hands back the entered pairs and their total. An empty list only shows a
        // toast, and taps while saving is true are ignored without any message.
        setContent {
            MaterialTheme {
                Surface {
                    com.synerel.two_d_admin.keypad.KeypadScreen(
                        userName = subUserName,
                        onBack = { finish() },
                        onSaveClick = { items, totalAmount ->
                            if (items.isEmpty()) {
                                Toast.makeText(this, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                            } else if (!saving) {
                                // ✅ Mode Check & Save
                                if (isAddToVoucher && voucherId > 0) {
                                    // ➡️ ရှိပြီးသား Voucher ထဲ ထပ်ထည့်မယ်
                                    addItemsToVoucher(voucherId, items, totalAmount)
                                } else {
                                    // ➡️ Voucher အသစ်တည်ဆောက်မယ်
                                    if (subUserId > 0 && parentUserId > 0) {
                                        saveVoucher(subUserId, parentUserId, items, totalAmount, sessionId, sessionName)
                                    } else {
                                        Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }

        // Building the ToneGenerator may throw. A null here makes every later startTone call
        // through ?. do nothing, so saving still works without sound.
        toneGenerator = try {
            ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) { null }
    }

    // --- 1. ADD ITEMS TO EXISTING VOUCHER ---
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        // Each save makes a new single-thread executor; saving keeps a repeated tap from sending
        // the same request again before the answer.
        saving = true
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            var responseCode = 0
            var responseText = ""

            try {
                val url = URL(BASE_URL + "add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Each pair becomes one object, and number stays a JSON string, so ("05", 1000) is
                // sent as {"number":"05","amount":1000} with its leading zero kept.
                val itemsJson = JSONArray()
                for ((number, amount) in items) {
                    val itemObj = JSONObject()
                    itemObj.put("number", number)
                    itemObj.put("amount", amount)
                    itemsJson.put(itemObj)
                }

                // voucher_id is a plain Int and needs no escaping. The JSON text is URL-encoded
                // because its braces, quotes and commas would otherwise break the form body. The
                // total is not part of this request.
                val postData = "voucher_id=$voucherId" +
                        "&items=${URLEncoder.encode(itemsJson.toString(), "UTF-8")}"

                // The body must be fully written and closed before responseCode is read, since
                // reading the code completes the request.
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                responseCode = conn.responseCode

                // Only a 200 answer has its body read. Any other code skips the body and reports
                // just the number.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    responseText = reader.use { it.readText() }

                    // Toasts, finish and the saving flag are handled on the main thread, so the
                    // worker only posts results here and never touches the UI itself.
                    handler.post {
                        handleAddItemsResponse(responseText, items.size)
                    }
                } else {
                    handler.post { saving = false; Toast.makeText(this, "Server Error: $responseCode", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { saving = false; Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown lets the already queued request run to its end and then stops the thread. It
        // does not wait, so this method returns at once.
        executor.shutdown()
    }

    /**
     * saving is cleared before parsing, so every outcome, including a server refusal or a non-JSON
     * body, lets the user tap save again.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        saving = false
        try {
            val json = JSONObject(jsonString)
            // A missing status or any value other than exactly "success" counts as failure, and
            // the server's message is shown if it has one.
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                // A tone error is swallowed so it cannot stop finish from closing the screen.
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch(e:Exception){}
                finish() // Go back
            } else {
                val msg = if(json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    // --- 2. SAVE NEW VOUCHER (WITH SESSION DATA) ---
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        total: Int,
        sessionId: Int,
        sessionName: String
    ) {
        saving = true
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(BASE_URL + "add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // List ကို JSON String ပြောင်းခြင်း
                val itemsJsonArray = JSONArray()
                for ((num, amt) in items) {
                    val obj = JSONObject()
                    obj.put("number", num)
                    obj.put("amount", amt)
                    itemsJsonArray.put(obj)
                }
                val jsonItems = itemsJsonArray.toString()

                // ✅ Post Data တွင် Session ID/Name ပါ အပါအဝင် ပို့ခြင်း
                val postData = "sub_user_id=$subUserId" +
                        "&parent_user_id=$parentUserId" +
                        "&total_amount=$total" +
                        "&session_id=$sessionId" +
                        "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}" +
                        "&items=${URLEncoder.encode(jsonItems, "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    val response = reader.use { it.readText() }
                    // handleSaveResponse gets the total from the client and not from the server,
                    // so the toast echoes what was entered.
                    handler.post { handleSaveResponse(response, total) }
                } else {
                    handler.post { saving = false; Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { saving = false; Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    private fun handleSaveResponse(jsonString: String, total: Int) {
        saving = false
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                // voucher_no falls back to 0 when absent. Example:
                // {"status":"success","voucher_no":12} with a total of 5000 gives a toast with
                // Voucher #12 and 5000.
                val voucherNo = if(json.has("voucher_no")) json.getInt("voucher_no") else 0
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $total)", Toast.LENGTH_SHORT).show()
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch(e:Exception){}
                finish()
            } else {
                val msg = if(json.has("message")) json.getString("message") else "Error saving voucher"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releasing frees the generator's native resources. Setting it to null makes a handler that
     * still runs after destroy skip the tone through ?. instead of using a released object.
     */
    override fun onDestroy() {
        super.onDestroy()
        toneGenerator?.release()
        toneGenerator = null
    }
}

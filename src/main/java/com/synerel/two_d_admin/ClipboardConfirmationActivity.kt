/*
 * Takes a ParseResult passed as a serializable extra, together with the sub-user, parent user and
 * sales time. It lists the raw items numbered from 1 with their total, and on confirm hands them
 * to saveVoucher. The confirm button is disabled for the one request. showFailure enables it
 * again, both on an error and on a non-success answer. On success the activity closes after
 * showing the voucher number the backend returns.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.synerel.two_d_admin.utils.ParseResult
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the pasted items of one sub-user with their total and, on confirm, saves them as one new
 * voucher through add_voucher.php, the same request the keypad sends.
 */
class ClipboardConfirmationActivity : AppCompatActivity() {

    private val BASE_URL = "https://api.example/backend/"

    private var parseResult: ParseResult? = null
    private var subUserId = 0
    private var parentUserId = 0
    private var sessionId = 0
    private var sessionName = ""

    private lateinit var btnConfirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_confirmation)

        @Suppress("DEPRECATION")
        parseResult = intent.getSerializableExtra("parse_result") as? ParseResult
        subUserId = intent.getIntExtra("sub_user_id", 0)
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        val items = parseResult?.rawItems ?: emptyList()

        findViewById<TextView>(R.id.tvTitle).text = "$subUserName - စာရင်းအတည်ပြုရန်"
        findViewById<TextView>(R.id.tvSession).text = "အချိန်: $sessionName    စာရင်း ${items.size} ခု"
        findViewById<TextView>(R.id.tvTotal).text = "စုစုပေါင်း: ${parseResult?.totalAmount ?: 0}"
        findViewById<ListView>(R.id.listItems).adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            items.mapIndexed { i, item -> "${i + 1}.    ${item.number}    ${item.amount}" }
        )

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        btnConfirm = findViewById(R.id.btnConfirm)
        btnConfirm.setOnClickListener {
            if (items.isEmpty()) {
                Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
            } else if (subUserId <= 0 || parentUserId <= 0) {
                Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            } else {
                btnConfirm.isEnabled = false
                // The total sent is the one in the ParseResult; it is not summed again from the
                // items here.
                saveVoucher(items.map { it.number to it.amount }, parseResult?.totalAmount ?: 0)
            }
        }
    }

    /** Posts the items as one new voucher: the same form fields as the keypad's save. */
    private fun saveVoucher(items: List<Pair<String, Int>>, total: Int) {
        val itemsJsonArray = JSONArray()
        for ((num, amt) in items) {
            itemsJsonArray.put(JSONObject().put("number", num).put("amount", amt))
        }
        // The items go as one URL-encoded JSON array such as [{"number":"12","amount":500}]; the
        // ids and the total are plain integers.
        val postData = "sub_user_id=$subUserId" +
                "&parent_user_id=$parentUserId" +
                "&total_amount=$total" +
                "&session_id=$sessionId" +
                "&session_name=${URLEncoder.encode(sessionName, "UTF-8")}" +
                "&items=${URLEncoder.encode(itemsJsonArray.toString(), "UTF-8")}"
        // showFailure is passed as onError, so a network failure or an unreadable answer enables
        // the button again, just as a rejected save does.
        postForm(this, BASE_URL + "add_voucher.php", postData, connectTimeout = 5000, readTimeout = 0,
            readErrorAnswers = true, onError = ::showFailure) { json ->
            if (json.optString("status") == "success") {
                val voucherNo = json.optInt("voucher_no", 0)
                Toast.makeText(this, "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $total)", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                showFailure(json.optString("message", "Error saving voucher"))
            }
        }
    }

    private fun showFailure(message: String) {
        btnConfirm.isEnabled = true
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

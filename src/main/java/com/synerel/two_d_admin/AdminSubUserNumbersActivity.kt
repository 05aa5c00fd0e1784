/*
 * Shows a table of one sub-user's numbers and amounts fetched from get_combined_numbers.php, and
 * lets the user copy them as plain text. onCreate reads the sub-user from the intent and the
 * session id and date from "AdminPrefs". initViews must run before fetchNumbers because parsing
 * writes into the views it binds. The request runs on a background thread and passes the body to
 * parseNumbers on the UI thread, which rebuilds the table and refills numbersData. copyToClipboard
 * reads only numbersData, so it copies the rows from the last successful response, or just the
 * headings if none has arrived.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class AdminSubUserNumbersActivity : AppCompatActivity() {

    /**
     * Endpoint names are added straight after this prefix, so it must end with a slash.
     */
    private val BASE_URL = "https://backend-host.example/backend/"

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    /**
     * Defaults to 0 when the extra is missing, and is still sent as sub_user_id=0.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    /**
     * 0 means no session, and fetchNumbers then leaves session_id out of the query.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Each Triple holds the index, number and amount of one data item, kept in response order for
     * copyToClipboard.
     */
    private var numbersData: MutableList<Triple<Int, String, Int>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_numbers)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        val sharedPref = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = sharedPref.getInt("selected_time_id", 0)
        selectedDate = sharedPref.getString("selected_date", "") ?: ""

        // When no date has been saved, today's date in Latin digits is used, so the request always
        // carries a date.
        if (selectedDate.isEmpty()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dateFormat.format(Date())
        }

        // initViews binds the lateinit views before any response can reach them.
        initViews()
        fetchNumbers()
    }

    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$subUserName - ဂဏန်းများ"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    private fun fetchNumbers() {
        // Network calls are not allowed on the main thread in Android, so the request runs on its
        // own thread.
        Thread {
            try {
                // get_combined_numbers.php ကို ခေါ်မယ်ဗျို့
                var urlStr = "${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId"
                // With sub user 5 and session 3 the query becomes
                // "?sub_user_id=5&session_id=3&date=" followed by selectedDate.
                if (sessionId > 0) urlStr += "&session_id=$sessionId"
                // onCreate always fills selectedDate, so in practice the date is always added.
                if (selectedDate.isNotEmpty()) urlStr += "&date=$selectedDate"

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both limits are 10 seconds, and a timeout throws into the catch below.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // HttpURLConnection throws on an error status when inputStream is read, so such
                // responses end up in the catch as a toast.
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                runOnUiThread { parseNumbers(response) }

            } catch (e: Exception) {
                e.printStackTrace()
                // Views and toasts must be touched on the UI thread; a null message shows as
                // "Error: null".
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun parseNumbers(response: String) {
        try {
            // A blank body leaves the current table and numbersData unchanged.
            if (response.isBlank()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }

            val json = JSONObject(response)

            // A missing status key throws and shows as "Parse Error"; any other status shows the
            // server message, or "Error" if it has none.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // grand_total is read before anything is cleared, so if it is missing the old
                // table stays.
                val grandTotal = json.getInt("grand_total")

                // Both are cleared together so the table and the copy data hold the same rows; if
                // an item fails partway through, the rows already added stay in both and tvTotal
                // keeps its old text.
                numbersData.clear()
                tableLayout.removeAllViews()

                // Add Header Row
                addHeaderRow()

                // Add Data Rows
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val index = item.getInt("index")
                    val number = item.getString("number")
                    val amount = item.getInt("amount")

                    numbersData.add(Triple(index, number, amount))
                    addDataRow(index, number, amount)
                }

                // Total
                val df = DecimalFormat("#,###")
                // The total shown here comes from the server's grand_total, not from adding up the
                // rows.
                tvTotal.text = "စုစုပေါင်း: ${df.format(grandTotal)} Ks"

            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addHeaderRow() {
        val row = TableRow(this)
        row.setBackgroundColor(0xFF1976D2.toInt())
        row.setPadding(8, 12, 8, 12)

        val headers = listOf("\u1005\u1025\u103a", "ဂဏန်းများ", "ငွေပမာဏ")
        // With width 0 the weights split the row 0.5:1:1, so the first column gets a fifth of the
        // width and each of the others two fifths.
        val weights = listOf(0.5f, 1f, 1f)

        for (i in headers.indices) {
            val tv = TextView(this)
            tv.text = headers[i]
            tv.setTextColor(Color.WHITE)
            tv.textSize = 14f
            tv.gravity = android.view.Gravity.CENTER
            tv.layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weights[i])
            row.addView(tv)
        }
        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Shading follows the index from the server, not the row position: even indexes are light
        // grey and odd ones white.
        row.setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
        row.setPadding(8, 10, 8, 10)

        val df = DecimalFormat("#,###")

        // Index
        val tvIndex = TextView(this)
        tvIndex.text = "$index"
        tvIndex.setTextColor(0xFF333333.toInt())
        tvIndex.textSize = 14f
        tvIndex.gravity = android.view.Gravity.CENTER
        tvIndex.layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f)
        row.addView(tvIndex)

        // Number
        val tvNumber = TextView(this)
        tvNumber.text = number
        tvNumber.setTextColor(0xFF333333.toInt())
        tvNumber.textSize = 14f
        tvNumber.gravity = android.view.Gravity.CENTER
        tvNumber.layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvNumber)

        // Amount
        val tvAmount = TextView(this)
        tvAmount.text = df.format(amount)
        tvAmount.setTextColor(0xFF333333.toInt())
        tvAmount.textSize = 14f
        tvAmount.gravity = android.view.Gravity.CENTER
        tvAmount.layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvAmount)

        tableLayout.addView(row)
    }

    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.append("$subUserName - ဂဏန်းများ\n")
        // The same escaped string is added before the column heading, after it, and after the last
        // row.
        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")
        sb.append("\u1005\u1025\u103a\tဂဏန်း\tငွေပမာဏ\n")
        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")

        val df = DecimalFormat("#,###")
        // This total is added up from the copied rows, so it always equals the sum of the listed
        // amounts even if grand_total differs.
        var total = 0

        for ((index, number, amount) in numbersData) {
            sb.append("$index\t$number\t${df.format(amount)}\n")
            total += amount
        }

        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")
        sb.append("စုစုပေါင်း: ${df.format(total)} Ks")

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        // This replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Shows one user's numbers and amounts as a table and lets the admin copy them as text. onCreate
 * reads the user from the intent and the session and date from shared preferences. fetchNumbers
 * then downloads JSON on a background thread and hands the body to parseNumbers on the UI thread.
 * parseNumbers rebuilds the table and fills numbersData, which copyToClipboard later reads.
 * Copying before a successful load therefore yields only the header lines and a zero total.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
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

class UserNumbersActivity : AppCompatActivity() {

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    private var userId = 0
    private var sessionId = 0
    private var selectedDate = ""
    private var userName = ""
    /**
     * Filled only by parseNumbers and read only by copyToClipboard. It holds the same rows as the
     * table, in server order, so the copied text matches what is on screen.
     */
    private val numbersData = ArrayList<Triple<Int, String, Int>>() // index, number, amount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_numbers)

        userId = intent.getIntExtra("user_id", 0)
        userName = intent.getStringExtra("user_name") ?: ""

        // Get selected session and date from SharedPreferences
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // A stored id of 0, which is also the default when the key is unset, means no session
        // filter; fetchNumbers then leaves the session_id parameter off.
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""

        // Falls back to today's date in yyyy-MM-dd form. After this, selectedDate is never empty,
        // so the request always carries a date parameter.
        if (selectedDate.isEmpty()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = sdf.format(Date())
        }

        // Views must be bound first, because the callbacks that fetchNumbers posts write into
        // tableLayout and tvTotal.
        initViews()
        fetchNumbers()
    }

    private fun initViews() {
        tableLayout = findViewById(R.id.tableLayout)
        tvTotal = findViewById(R.id.tvTotal)
        btnBack = findViewById(R.id.btnBack)
        btnCopy = findViewById(R.id.btnCopy)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$userName - \u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038"

        btnBack.setOnClickListener { finish() }
        btnCopy.setOnClickListener { copyToClipboard() }
    }

    /**
     * Runs the blocking request on a plain thread because Android rejects network calls on the
     * main thread, and posts every view update back with runOnUiThread. An HTTP error status of
     * 400 or above makes inputStream throw, which lands in the catch and shows a toast instead of
     * a table.
     */
    private fun fetchNumbers() {
        Thread {
            try {
                var urlStr = "https://twod-admin.example/backend/get_user_all_numbers.php?user_id=$userId"
                if (sessionId > 0) urlStr += "&session_id=$sessionId"
                if (selectedDate.isNotEmpty()) urlStr += "&date=$selectedDate"

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are in milliseconds, so a stalled connect or read fails after
                // about 10 seconds each.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                runOnUiThread { parseNumbers(response) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Only a "success" status rebuilds the screen; any other status leaves the previous table and
     * total untouched and shows the server's message. A missing or mistyped key throws into the
     * catch. If that happens inside the loop, the rows added so far stay visible while tvTotal
     * keeps its old text.
     */
    private fun parseNumbers(response: String) {
        try {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val grandTotal = json.getInt("grand_total")

                // Clearing both the list and the views before refilling stops repeated loads from
                // stacking duplicate rows and a second header.
                numbersData.clear()
                tableLayout.removeAllViews()

                // Add header row
                addHeaderRow()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val index = item.getInt("index")
                    val number = item.getString("number")
                    val amount = item.getInt("amount")

                    numbersData.add(Triple(index, number, amount))
                    addDataRow(index, number, amount)
                }

                // With comma grouping symbols, 1500000 shows as 1,500,000. The figure comes from
                // the server's grand_total, not from summing the rows.
                val df = DecimalFormat("#,###")
                tvTotal.text = "\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: ${df.format(grandTotal)} Ks"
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
        row.setBackgroundColor(0xFF1976D2.toInt()) // Blue theme
        row.setPadding(8, 12, 8, 12)

        val headers = listOf(
            "\u1005\u1025\u103a",
            "\u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038",
            "\u1004\u103d\u1031\u1015\u1019\u102c\u100f"
        )
        // Every column uses width 0 with these weights, and addDataRow uses the same weights, so
        // header and data cells line up. Weights of 0.5, 1 and 1 split the row into about 20%, 40%
        // and 40%.
        val weights = listOf(0.5f, 1f, 1f)

        for (i in headers.indices) {
            val tv = TextView(this)
            tv.text = headers[i]
            tv.setTextColor(Color.WHITE)
            tv.textSize = 14f
            tv.gravity = Gravity.CENTER
            tv.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, weights[i])
            row.addView(tv)
        }
        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this)
        // Striping follows the server's index field rather than the row position. Index 2 gets
        // light grey and index 3 white, so a gap or repeat in the indexes breaks the alternation.
        row.setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
        row.setPadding(8, 10, 8, 10)

        val df = DecimalFormat("#,###")

        // Index TextView
        val tvIndex = TextView(this)
        tvIndex.text = index.toString()
        tvIndex.setTextColor(0xFF333333.toInt())
        tvIndex.textSize = 14f
        tvIndex.gravity = Gravity.CENTER
        tvIndex.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f)
        row.addView(tvIndex)

        // Number TextView
        val tvNumber = TextView(this)
        tvNumber.text = number
        tvNumber.setTextColor(0xFF333333.toInt())
        tvNumber.textSize = 14f
        tvNumber.gravity = Gravity.CENTER
        tvNumber.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvNumber)

        // Amount TextView
        val tvAmount = TextView(this)
        tvAmount.text = df.format(amount)
        tvAmount.setTextColor(0xFF333333.toInt())
        tvAmount.textSize = 14f
        tvAmount.gravity = Gravity.CENTER
        tvAmount.layoutParams = TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f)
        row.addView(tvAmount)

        tableLayout.addView(row)
    }

    /**
     * Builds tab-separated plain text from numbersData between separator lines. The total here is
     * summed from the stored rows, e.g. amounts 500 and 1200 give 1,700, so it can differ from the
     * grand_total shown in tvTotal.
     */
    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.append("$userName - \u1002\u100f\u1014\u103a\u1038\u1019\u103b\u102c\u1038\n")
        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")
        sb.append("\u1005\u1025\u103a\t\u1002\u100f\u1014\u103a\u1038\t\u1004\u103d\u1031\u1015\u1019\u102c\u100f\n")
        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")

        val df = DecimalFormat("#,###")
        var total = 0

        for ((index, number, amount) in numbersData) {
            sb.append("$index\t$number\t${df.format(amount)}\n")
            total += amount
        }

        sb.append("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n")
        sb.append("\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038: ${df.format(total)} Ks")

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)

        Toast.makeText(
            this,
            "\u1000\u1031\u102c\u103a\u1015\u102e\u1000\u1030\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e",
            Toast.LENGTH_SHORT
        ).show()
    }
}

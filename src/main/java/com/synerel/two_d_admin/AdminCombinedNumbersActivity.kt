/*
 * Shows one sub-user's numbers and amounts in a table fetched from the backend, and can copy them
 * as plain text. onCreate reads the sub-user id and name from the intent, wires the views and
 * calls fetchNumbers. fetchNumbers does the HTTP GET on a background thread and hands the body to
 * parseNumbers on the main thread. parseNumbers rebuilds the table and refills numbersData, the
 * shared list that copyToClipboard later turns into text. onResume repeats the fetch, and each
 * successful reply clears and redraws everything, so the last one to arrive decides what is shown.
 */
package com.synerel.two_d_admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import java.util.concurrent.Executors
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

class AdminCombinedNumbersActivity : AppCompatActivity() {

    private lateinit var tableLayout: TableLayout
    private lateinit var tvTotal: TextView
    private lateinit var btnBack: ImageView
    private lateinit var btnCopy: ImageView
    private lateinit var tvTitle: TextView

    private val BASE_URL = "https://admin-panel.example/backend/"

    /**
     * Defaults to 0 when the intent carries no sub_user_id, and the value goes straight into the
     * request query string.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    /**
     * Each entry is (1-based row index, number, amount). Only parseNumbers fills it and only
     * copyToClipboard reads it, and it stays empty until a success reply arrives.
     */
    private var numbersData: MutableList<Triple<Int, String, Int>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_combined_numbers)

        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""

        initViews()
        fetchNumbers()
    }

    override fun onResume() {
        super.onResume()
        fetchNumbers() // Refresh data when coming back to this screen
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
        // A new executor is created per fetch and shut down once its one task is queued.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        // Runs off the main thread because the network call blocks. Only the handler posts touch
        // views.
        executor.execute {
            try {
                val urlString = "${BASE_URL}get_combined_numbers.php?sub_user_id=$subUserId"
                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // readText pulls the whole body into one string. For HTTP error statuses
                // getInputStream throws, which lands in the catch and shows the exception message
                // as a toast.
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()

                handler.post {
                    parseNumbers(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@AdminCombinedNumbersActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown only stops new tasks from being accepted, so the one already queued still runs
        // to completion.
        executor.shutdown()
    }

    private fun parseNumbers(response: String) {
        try {
            if (response.isBlank()) {
                Toast.makeText(this, "Empty Response", Toast.LENGTH_SHORT).show()
                return
            }

            val json = JSONObject(response)
            // Expects status, data and grand_total. A missing key or wrong type throws and is
            // reported as a parse error by the catch below, and a non-success status leaves the
            // previous table untouched.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val grandTotal = json.getInt("grand_total")

                // Old rows are cleared before the loop, so if an item later fails to parse, the
                // table keeps the header and only the rows added so far.
                numbersData.clear()
                tableLayout.removeAllViews()

                // Add header row
                addHeaderRow()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // Rows are numbered from 1, so the third array item shows as 3.
                    val index = i + 1
                    val number = item.getString("number")
                    val amount = item.getInt("amount")
                    numbersData.add(Triple(index, number, amount))
                    addDataRow(index, number, amount)
                }

                // For example, a grand_total of 1500000 shows as 1,500,000 where the default
                // locale groups with commas.
                val df = DecimalFormat("#,###")
                tvTotal.text = "စုစုပေါင်း: ${df.format(grandTotal)} Ks"
            } else {
                val msg = json.optString("message", "Error")
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun addHeaderRow() {
        val row = TableRow(this).apply {
            setBackgroundColor(0xFF1976D2.toInt())
            setPadding(8, 12, 8, 12)
        }

        // Weights of 0.5, 1 and 1 with width 0 split the row 1:2:2. addDataRow uses the same
        // weights so the columns line up.
        listOf("စဥ်" to 0.5f, "ဂဏန်းများ" to 1f, "ငွေပမာဏ" to 1f).forEach { (text, weight) ->
            row.addView(TextView(this).apply {
                this.text = text
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            })
        }
        tableLayout.addView(row)
    }

    private fun addDataRow(index: Int, number: String, amount: Int) {
        val row = TableRow(this).apply {
            // Even indexes get 0xFFF5F5F5 and odd ones white, so rows 1, 3 and 5 are white while
            // rows 2 and 4 are shaded.
            setBackgroundColor(if (index % 2 == 0) 0xFFF5F5F5.toInt() else Color.WHITE)
            setPadding(8, 10, 8, 10)
        }
        val df = DecimalFormat("#,###")

        row.addView(TextView(this).apply {
            this.text = "$index"
            setTextColor(0xFF333333.toInt()); textSize = 14f; gravity = android.view.Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f)
        })
        row.addView(TextView(this).apply {
            this.text = number
            setTextColor(0xFF333333.toInt()); textSize = 14f; gravity = android.view.Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        row.addView(TextView(this).apply {
            this.text = df.format(amount)
            setTextColor(0xFF333333.toInt()); textSize = 14f; gravity = android.view.Gravity.CENTER
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })

        tableLayout.addView(row)
    }

    private fun copyToClipboard() {
        val sb = StringBuilder()
        sb.appendLine("$subUserName - ဂဏန်းများ")
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
        sb.appendLine("စဥ်\tဂဏန်း\tငွေပမာဏ")
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")

        val df = DecimalFormat("#,###")
        // The total is summed from numbersData rather than taken from grand_total. With no data
        // loaded, the text has only the headers and a total of 0.
        var total = 0
        for ((index, number, amount) in numbersData) {
            sb.appendLine("$index\t$number\t${df.format(amount)}")
            total += amount
        }
        sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
        sb.append("စုစုပေါင်း: ${df.format(total)} Ks")

        // Replaces whatever is on the system clipboard with the built text.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Numbers", sb.toString())
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "ကော်ပီကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
    }
}

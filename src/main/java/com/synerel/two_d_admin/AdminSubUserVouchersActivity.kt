/*
 * Shows the vouchers that belong to one sub user, loaded from a backend over HTTP on a worker
 * thread and drawn on the main thread. onCreate reads the user ids from the launching intent and
 * the session and date filters from AdminPrefs, wires the buttons, and then fetches. onResume
 * reads the filters again and fetches again. fetchVouchers hands the response body to
 * parseVouchers, which builds AdminVoucherItem objects and installs a fresh adapter. Deleting goes
 * through a confirmation dialog, then a POST in deleteVoucher, and on success a new fetch with the
 * current filters.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synerel.two_d_admin.keypad.AdminKeypadActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class AdminSubUserVouchersActivity : AppCompatActivity() {

    /**
     * Endpoint file names are appended directly to this value, so it must keep its trailing slash.
     */
    private val BASE_URL = "https://voucher-backend.example/backend/"
    /**
     * A value of 0 means the extra was missing, and onCreate then closes the screen.
     */
    private var subUserId: Int = 0
    private var subUserName: String = ""
    private var parentUserId: Int = 0
    /**
     * A value of 0 means no session filter, because only values above 0 are added to the query.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    /**
     * Holds a yyyy-MM-dd string; an empty value is replaced with today's date before any fetch.
     */
    private var selectedDate: String = ""

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var fabAdd: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_vouchers)

        // getIntExtra and getStringExtra fall back to 0 and an empty string when the extra is
        // absent.
        subUserId = intent.getIntExtra("sub_user_id", 0)
        subUserName = intent.getStringExtra("sub_user_name") ?: ""
        parentUserId = intent.getIntExtra("parent_user_id", 0)

        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            // Locale.US keeps the digits ASCII whatever the device locale, so the server receives
            // a plain yyyy-MM-dd value.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = today.format(Date())
        }

        // This check runs before the views are bound, so the early return must happen before
        // anything below touches them.
        if (subUserId == 0) {
            Toast.makeText(this, "Sub User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        fabAdd = findViewById(R.id.fabAdd)

        tvTitle.text = "$subUserName - ဘောင်ချာများ"
        recyclerView.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        // The keypad receives the session fields as they stand at the time of the click, after any
        // refresh in onResume.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AdminKeypadActivity::class.java)
            intent.putExtra("sub_user_id", subUserId)
            intent.putExtra("sub_user_name", subUserName)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("session_id", sessionId)
            intent.putExtra("session_name", sessionName)
            startActivity(intent)
        }

        fetchVouchers()
    }

    override fun onResume() {
        super.onResume()
        // Reload session and date from prefs, falling back to today's date
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        sessionName = prefs.getString("selected_time_str", "") ?: ""
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = today.format(Date())
        }
        fetchVouchers()
    }

    private fun fetchVouchers() {
        // Each call creates a new single-thread executor, shut down once its one task is queued,
        // so every fetch or delete gets its own worker thread.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                // Build URL with optional session_id and date filters
                var urlStr = "${BASE_URL}get_vouchers.php?sub_user_id=$subUserId"
                // For example, sub user 7 with session 3 and a date set gives
                // get_vouchers.php?sub_user_id=7&session_id=3&date=yyyy-MM-dd; a date in that form
                // needs no URL encoding.
                if (sessionId > 0) urlStr += "&session_id=$sessionId"
                if (selectedDate.isNotEmpty()) urlStr += "&date=$selectedDate"

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // This timeout limits only the connection phase, in milliseconds.
                conn.connectTimeout = 5000
                // A non-200 status posts nothing, so the list already on screen stays and no
                // message appears.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing updates views, so it is posted to the main looper rather than run on
                    // the worker.
                    handler.post { parseVouchers(response) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // shutdown lets the task already queued finish and then lets the worker thread end.
        executor.shutdown()
    }

    private fun parseVouchers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // A status other than success leaves the screen unchanged. A missing data array throws
            // and ends in the parse-error toast below.
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = mutableListOf<AdminVoucherItem>()
                // If any entry lacks one of the keys read with getInt or getString, the exception
                // aborts the whole list, not just that entry.
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    list.add(
                        AdminVoucherItem(
                            id = item.getInt("id"),
                            subUserId = item.getInt("sub_user_id"),
                            parentUserId = item.getInt("parent_user_id"),
                            voucherNo = item.getInt("voucher_no"),
                            totalAmount = item.getInt("total_amount"),
                            createdAt = item.getString("created_at"),
                            itemCount = if (item.has("item_count")) item.getInt("item_count") else 0,
                            subUserName = if (item.has("sub_user_name") && !item.isNull("sub_user_name")) 
                                item.getString("sub_user_name") else subUserName
                        )
                    )
                }

                // The empty text and the list are toggled as a pair, so exactly one of them is
                // visible.
                if (list.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // Each fetch builds a new adapter and replaces the old one, so the click
                    // callbacks always capture the latest list.
                    val adapter = AdminVoucherItemAdapter(
                        voucherList = list,
                        onItemClick = { voucher ->
                            val intent = Intent(this, AdminVoucherDetailActivity::class.java).apply {
                                putExtra("voucher_id", voucher.id)
                                // ifEmpty also covers a server that sends an empty string, which
                                // the has/isNull check above lets through.
                                putExtra("sub_user_name", voucher.subUserName.ifEmpty { subUserName })
                                putExtra("sub_user_id", subUserId)
                                putExtra("parent_user_id", parentUserId)
                            }
                            startActivity(intent)
                        },
                        onDeleteClick = { voucher ->
                            showDeleteConfirmation(voucher)
                        }
                    )
                    recyclerView.adapter = adapter
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(voucher: AdminVoucherItem) {
        AlertDialog.Builder(this)
            .setTitle("ဘောင်ချာဖျက်မည်")
            .setMessage("ဘောင်ချာ #${String.format("%02d", voucher.voucherNo)} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ ->
                deleteVoucher(voucher.id)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun deleteVoucher(voucherId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                // The body is form-encoded as voucher_id=42; an integer needs no escaping.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val postData = "voucher_id=$voucherId"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                // The body is written, flushed and closed before responseCode is read, which is
                // when the response is awaited.
                writer.close()
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            // A malformed reply is only printed here, so the user sees no message
                            // for it.
                            val json = JSONObject(response)
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                // Refetching uses the current session and date filters, so the
                                // deleted voucher drops out of the rebuilt list.
                                fetchVouchers()
                            } else {
                                // Shows the server's own message when one is present, otherwise
                                // the generic failure text.
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                } else {
                    // Any non-200 status gets the same generic failure text, whatever the server
                    // sent.
                    handler.post { Toast.makeText(this, "ဖျက်၍မရပါ", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }
}

/*
 * Shows the vouchers of one user, passed in by intent, for the session id and date stored in the
 * "AdminPrefs" shared preferences, and opens a detail screen when a voucher is tapped. Both
 * onCreate and onResume read the preferences and call fetchVouchers, so the list reloads each time
 * the screen returns to the front. The request runs on a background thread and hands its response
 * to parseVouchers on the UI thread. parseVouchers then refills voucherList and either sets a new
 * adapter or shows the empty label.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readText
import org.json.JSONObject

class UserVouchersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvEmpty: TextView
    
    /**
     * Stays 0 when the "user_id" extra is missing, and 0 is still sent in the query.
     */
    private var userId: Int = 0
    private var userName: String = ""
    /**
     * A value of 0 or below leaves session_id out of the request.
     */
    private var sessionId: Int = 0
    private var selectedDate: String = ""
    /**
     * Backs the adapter and is changed only on the UI thread, inside parseVouchers.
     */
    private val voucherList = ArrayList<UserVoucher>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_vouchers)
        
        userId = intent.getIntExtra("user_id", 0)
        userName = intent.getStringExtra("user_name") ?: ""
        
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        // Fall back to today when no date has been picked
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        
        initViews()
        fetchVouchers()
    }
    
    /**
     * Android calls onResume right after onCreate, so the first launch sends two requests;
     * re-reading the preferences picks up a session or date changed on another screen.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        fetchVouchers()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvEmpty = findViewById(R.id.tvEmpty)
        
        tvTitle.text = "$userName - ဘောင်ချာများ"
        
        btnBack.setOnClickListener { finish() }
        
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun fetchVouchers() {
        // Only the network call runs on this thread; parsing and view updates go back through
        // runOnUiThread.
        Thread {
            try {
                var url = "https://admin-api.example/backend/get_user_all_vouchers.php?user_id=$userId"
                // For example, session 3 adds "&session_id=3", while session 0 sends no session
                // filter.
                if (sessionId > 0) {
                    url += "&session_id=$sessionId"
                }
                // onCreate and onResume always fill selectedDate, so the date is always appended
                // as given, without URL encoding.
                if (selectedDate.isNotEmpty()) {
                    url += "&date=$selectedDate"
                }
                val urlObj = URL(url)
                val conn = urlObj.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                
                // On an HTTP error status, reading inputStream throws, so disconnect is skipped
                // and the catch block shows the toast.
                val response = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                
                runOnUiThread {
                    parseVouchers(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun parseVouchers(response: String) {
        try {
            val json = JSONObject(response)
            // A missing "status" key throws here and shows the "Parse Error" toast instead of the
            // server message.
            if (json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                // The rows are read into a new list and replace the shown ones only once all are
                // read, so a failed response keeps the previous list on screen.
                val fresh = ArrayList<UserVoucher>()
                
                for (i in 0 until dataArray.length()) {
                    val obj = dataArray.getJSONObject(i)
                    // Each get* call throws if its key is missing, which drops the whole response
                    // and keeps the old list. The opt* fields fall back to "" and 0.
                    fresh.add(UserVoucher(
                        id = obj.getInt("id"),
                        subUserId = obj.getInt("sub_user_id"),
                        subUserName = obj.optString("sub_user_name", ""),
                        subUserDisplayId = obj.optInt("sub_user_display_id", 0),
                        voucherNo = obj.getInt("voucher_no"),
                        totalAmount = obj.getDouble("total_amount"),
                        createdAt = obj.getString("created_at"),
                        itemCount = obj.getInt("item_count")
                    ))
                }
                voucherList.clear()
                voucherList.addAll(fresh)
                
                // Only one of the empty label and the list is visible at a time.
                if (voucherList.isEmpty()) {
                    tvEmpty.visibility = android.view.View.VISIBLE
                    recyclerView.visibility = android.view.View.GONE
                } else {
                    tvEmpty.visibility = android.view.View.GONE
                    recyclerView.visibility = android.view.View.VISIBLE
                    // A new adapter is built on every successful load, and a tap passes the
                    // voucher's id, name and number to the detail screen.
                    recyclerView.adapter = UserVoucherAdapter(voucherList) { voucher ->
                        val intent = Intent(this, UserVoucherDetailActivity::class.java)
                        intent.putExtra("voucher_id", voucher.id)
                        intent.putExtra("sub_user_name", voucher.subUserName)
                        intent.putExtra("voucher_no", voucher.voucherNo)
                        startActivity(intent)
                    }
                }
            } else {
                // A status other than "success" leaves voucherList and the views unchanged.
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

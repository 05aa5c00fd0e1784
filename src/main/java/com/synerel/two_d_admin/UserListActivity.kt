/*
 * Lists the users from get_users.php, filtered by the date and session saved in "AdminPrefs", and
 * offers actions on each row. onResume reads the prefs and calls fetchUsers, which runs a GET on a
 * background thread and posts the body to parseUsers on the main thread. parseUsers refills
 * userList, the same list the UserAdapter holds. The active toggle and delete go through
 * postAndReload, which posts a form and fetches again on success; the other row callbacks only
 * start screens with the user's fields as extras.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Lists the users (agents) of get_users.php for the session and date held in "AdminPrefs" and
 * starts the edit, sub-user, numbers, vouchers and summary screens of each row.
 */
class UserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    private val BASE_URL = "https://admin-api.example/backend/"
    /**
     * This list is handed to UserAdapter by reference, so the adapter sees the refill done in
     * parseUsers once it is notified.
     */
    private val userList = ArrayList<User>()
    /**
     * A value of 0 means no session filter is added to the request.
     */
    private var sessionId = 0
    private var selectedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_list)

        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddUserActivity::class.java))
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = UserAdapter(
            userList,
            onToggle = { user, isActive -> updateActive(user, isActive) },
            onEdit = { user ->
                val intent = Intent(this, AddUserActivity::class.java)
                intent.putExtra("id", user.id)
                intent.putExtra("username", user.username)
                intent.putExtra("commission", user.commissionRate)
                intent.putExtra("compensation", user.compensation)
                intent.putExtra("password", user.password)
                intent.putExtra("is_active", user.isActive)
                startActivity(intent)
            },
            onDelete = { user -> showDeleteConfirmation(user) },
            onGananClick = { user ->
                val intent = Intent(this, UserNumbersActivity::class.java)
                intent.putExtra("user_id", user.id)
                intent.putExtra("user_name", user.username)
                startActivity(intent)
            },
            onBaungchaClick = { user ->
                val intent = Intent(this, UserVouchersActivity::class.java)
                intent.putExtra("user_id", user.id)
                intent.putExtra("user_name", user.username)
                startActivity(intent)
            },
            onSubUserClick = { user ->
                val intent = Intent(this, AdminSubUserListActivity::class.java)
                intent.putExtra("parent_user_id", user.id)
                intent.putExtra("parent_user_name", user.username)
                startActivity(intent)
            }
        )
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // Session and date are read again on every resume, so a choice made on another screen
        // applies on return.
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        // With no saved date, today's date in yyyy-MM-dd is used; Locale.US keeps the digits ASCII
        // for the query string.
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        fetchUsers()
    }

    private fun fetchUsers() {
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            try {
                var urlStr = "${BASE_URL}get_users.php?date=$selectedDate"
                // session_id is added only for a positive id; for example, session 3 adds
                // "&session_id=3" after the date parameter.
                if (sessionId > 0) urlStr += "&session_id=$sessionId"
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // HttpURLConnection throws when reading the body of a 4xx or 5xx response, so such
                // replies end in the network-error Toast below.
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // Parsing is posted to the main thread because parseUsers updates the RecyclerView
                // and the empty label.
                handler.post { parseUsers(response) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun parseUsers(response: String) {
        try {
            val json = JSONObject(response)
            // On any status other than "success", the current list is left as it was and the
            // backend message, or "Error", is shown.
            if (json.optString("status") != "success") {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                return
            }
            val data = json.getJSONArray("data")
            // The list is cleared only after "data" is found as an array; a reply without it
            // throws first and keeps the old rows.
            userList.clear()
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                // Missing fields take defaults: commission 0, compensation 85, password empty and
                // active true. A present is_active counts as active only when it equals 1, so 2
                // gives false.
                userList.add(User(
                    id = item.getInt("id"),
                    username = item.getString("username"),
                    commissionRate = item.optInt("commission", 0),
                    compensation = item.optInt("compensation", 85),
                    isActive = if (item.has("is_active")) item.getInt("is_active") == 1 else true,
                    password = item.optString("password", ""),
                    totalSales = item.optDouble("total_sales", 0.0),
                    commissionAmount = item.optDouble("commission_amount", 0.0),
                    netAmount = item.optDouble("net_amount", 0.0)
                ))
            }
            recyclerView.adapter?.notifyDataSetChanged()
            tvEmpty.visibility = if (userList.isEmpty()) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing id or username, or a reply that is not JSON, ends here with a Toast.
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteConfirmation(user: User) {
        // Deletion runs only from the positive button, which posts the user's id to
        // delete_user.php and reloads on success.
        AlertDialog.Builder(this)
            .setTitle("ဖျက်မည်")
            .setMessage("${user.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> postAndReload("delete_user.php", "id=${user.id}", "ဖျက်ပြီးပါပြီ") }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /** Posts the user's fields as AddUserActivity does, with only the active flag changed. */
    private fun updateActive(user: User, isActive: Boolean) {
        // Every field of the user is sent, not just the flag. Username and password are
        // URL-encoded and the numbers go as they are; turning a user off sends is_active=0.
        val postData = "username=${URLEncoder.encode(user.username, "UTF-8")}" +
                "&password=${URLEncoder.encode(user.password, "UTF-8")}" +
                "&commission=${user.commissionRate}" +
                "&compensation=${user.compensation}" +
                "&is_active=${if (isActive) 1 else 0}" +
                "&id=${user.id}"
        // The list is fetched again on success, so the switch shows what the backend stored.
        postAndReload("update_user.php", postData, "သိမ်းပြီးပါပြီ")
    }

    /** Posts a form and reloads the list when the backend answers "success". */
    private fun postAndReload(endpoint: String, postData: String, successMsg: String) {
        // The callback receives the parsed reply; only a "success" status triggers the reload, and
        // anything else leaves the list unchanged.
        postForm(this, "$BASE_URL$endpoint", postData) { json ->
            if (json.optString("status") == "success") {
                Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
                fetchUsers()
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Admin dashboard screen that shows total sales, commission and net amount for one chosen session
 * time and date, fetched from the server and refreshed every 10 seconds. Its buttons and drawer
 * also open other screens, reset server data, and send a message to all users. The session list
 * lands in timeList, which may move selectedTimeId to the first active session. fetchDashboardData
 * then builds a query from selectedTimeId and selectedDate, and updateUI formats the reply. Every
 * network call runs on its own single-thread executor and posts results back to the main looper.
 * The selection is persisted in the "AdminPrefs" preferences.
 */
package com.synerel.two_d_admin

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.synerel.two_d_admin.ledger.AppState
import com.synerel.two_d_admin.store.BrokerStore
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

class AdminActivity : AppCompatActivity() {

    // --- UI Components ---
    private lateinit var tvDate: TextView
    /**
     * Bound once in onCreate; updateUI overwrites these three amount views and tvCommissionLabel
     * on every successful summary reply.
     */
    private lateinit var tvTotalSales: TextView
    private lateinit var tvCommission: TextView
    /**
     * Holds the commission label, which updateUI rebuilds with the server's commission rate as a
     * percent.
     */
    private lateinit var tvCommissionLabel: TextView
    private lateinit var tvNetAmt: TextView

    /**
     * The drawer opens from the END side, and both btnOptions and the item listener rely on that
     * gravity.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navView: NavigationView

    // Top Header Components
    private lateinit var layoutTimeSelect: LinearLayout
    /**
     * Shows the chosen time in parentheses, or "(Select Time)" when nothing was saved.
     */
    private lateinit var tvSelectedTime: TextView
    /**
     * Set only by updateStatusDisplay: green text for an active session, red for a closed one,
     * blank for an unknown id.
     */
    private lateinit var tvTimeStatus: TextView
    private lateinit var btnDatePicker: ImageView

    // --- API URLS ---
    private val API_URL = "https://api.example/backend/admin_dashboard.php"
    /**
     * Requested with a plain GET; parseTimeSettings expects a status field and a data array of
     * time objects.
     */
    private val TIME_API_URL = "https://api.example/backend/get_times.php"
    /**
     * Requested once per onCreate, fire-and-forget, with no response body read.
     */
    private val SCHEMA_URL = "https://api.example/backend/update_schema.php"
    /**
     * Receives session_id, date and a _ts timestamp as query parameters from fetchDashboardData.
     */
    private val SUMMARY_API_URL = "https://api.example/backend/get_admin_summary.php"
    /**
     * Both reset endpoints are passed through showConfirmationDialog to performResetAction, which
     * POSTs to them with no body.
     */
    private val RESET_LIST_API_URL = "https://api.example/backend/reset_list_data.php"
    private val RESET_ALL_API_URL = "https://api.example/backend/reset_all_data.php"
    /**
     * Takes a form-encoded message field from sendMessage.
     */
    private val SEND_MESSAGE_API_URL = "https://api.example/backend/send_admin_message.php"

    // --- Data Holders ---
    private val timeList = ArrayList<TimeSetting>()
    /**
     * -1 means no session chosen, so fetchDashboardData leaves session_id out of the query and
     * updateStatusDisplay is skipped. It is set by loadSavedTime, the time popup, or
     * parseTimeSettings when it switches sessions.
     */
    private var selectedTimeId = -1

    // Selected date in yyyy-MM-dd form, set to today in onCreate
    private var selectedDate = ""
    /**
     * Date object behind selectedDate. It seeds the date picker and tvDate, and is kept in step
     * with selectedDate at each change.
     */
    private var userSelectedDate: java.util.Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)

        // [CALL API] Auto-update database schema
        updateDbSchema()

        // --- Init Views ---
        tvDate = findViewById(R.id.tvDate)
        tvTotalSales = findViewById(R.id.tvTotalSales)
        tvCommission = findViewById(R.id.tvCommission)
        tvCommissionLabel = findViewById(R.id.tvCommissionLabel)
        tvNetAmt = findViewById(R.id.tvNetAmt)

        drawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)

        layoutTimeSelect = findViewById(R.id.layoutTimeSelect)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        tvTimeStatus = findViewById(R.id.tvTimeStatus)
        btnDatePicker = findViewById(R.id.btnDatePicker)

        // Initialize selectedDate with today's date
        val todaySdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // Both date fields start at today, so the first summary request already carries a date
        // parameter.
        userSelectedDate = Date()
        selectedDate = todaySdf.format(userSelectedDate!!)

        // Show the icons' own colors in the drawer
        navView.itemIconTintList = null

        // Set logout text red
        val menu = navView.menu
        // The span covers the whole title, so the full logout entry turns red.
        val logoutItem = menu.findItem(R.id.nav_logout)
        val logoutTitle = SpannableString(logoutItem.title)
        logoutTitle.setSpan(ForegroundColorSpan(Color.RED), 0, logoutTitle.length, 0)
        logoutItem.title = logoutTitle

        val btnOptions = findViewById<ImageView>(R.id.btnOptions)
        val btnSend = findViewById<ImageView>(R.id.btnSend)

        // --- Listeners ---
        btnOptions.setOnClickListener {
            // Toggles the END-side drawer, so the same button both opens and closes it.
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END)
            } else {
                drawerLayout.openDrawer(GravityCompat.END)
            }
        }

        btnSend.setOnClickListener {
            showSendMessageDialog()
        }

        // User management button
        val btnManageUser = findViewById<LinearLayout>(R.id.btnManageUser)
        // Opens the user list directly; unlike the five buttons below, it does not hand a context
        // to AppState first.
        btnManageUser.setOnClickListener {
            val intent = Intent(this, UserListActivity::class.java)
            startActivity(intent)
        }

        // Ledger button - Opens LedgerActivity
        val btnLedger = findViewById<LinearLayout>(R.id.btnLedger)
        btnLedger.setOnClickListener {
            // The five screens below each get the application context given to AppState just
            // before they start, so that call must stay ahead of startActivity.
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, LedgerActivity::class.java)
            startActivity(intent)
        }

        // Break button - Opens OverviewActivity
        val btnBreak = findViewById<LinearLayout>(R.id.btnBreak)
        btnBreak.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, OverviewActivity::class.java)
            startActivity(intent)
        }

        // Account button - Opens AccountActivity
        val btnAccount = findViewById<LinearLayout>(R.id.btnAccount)
        btnAccount.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, AccountActivity::class.java)
            startActivity(intent)
        }

        // Summary button - Opens SummaryActivity
        val btnSummary = findViewById<LinearLayout>(R.id.btnSummary)
        btnSummary.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, SummaryActivity::class.java)
            startActivity(intent)
        }

        // MyAccount button - Opens MyAccountActivity
        val btnMyAccount = findViewById<LinearLayout>(R.id.btnMyAccount)
        btnMyAccount.setOnClickListener {
            AppState.setAppContext(applicationContext)
            val intent = Intent(this, MyAccountActivity::class.java)
            startActivity(intent)
        }

        // Listen for clicks on Time Selector
        layoutTimeSelect.setOnClickListener {
            showTimeSelectionMenu()
        }

        // Listen for clicks on Date Picker
        btnDatePicker.setOnClickListener {
            showDatePicker()
        }

        // Drawer Menu Listener
        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                // Each drawer item starts a screen or opens the reset chooser. Logout only
                // finishes this activity. The drawer is closed after any item, and returning true
                // marks the item as handled.
                R.id.nav_account -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_time -> {
                    val intent = Intent(this, TimeSettingActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_closed_numbers -> {
                    val intent = Intent(this, ClosedNumbersActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_front_numbers -> {
                    val intent = Intent(this, FrontNumbersActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_winning_numbers -> {
                    val intent = Intent(this, WinningNumberActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_reset_data -> {
                    showResetDataPopup()
                }
                R.id.nav_logout -> {
                    finish()
                }
            }
            drawerLayout.closeDrawer(GravityCompat.END)
            true
        }

        // --- Initial Data Load ---
        updateCurrentDate()
        // Order matters. fetchTimeSettings posts its parse to the main looper, which runs only
        // after onCreate returns, so loadSavedTime has already restored selectedTimeId when
        // parseTimeSettings checks it.
        fetchTimeSettings()
        loadSavedTime()
        // The background thread reads selectedTimeId and selectedDate after loadSavedTime has set
        // them, so the first request uses the saved session.
        fetchDashboardData()

        // Auto-refresh data every 10 seconds
        val refreshHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // The first run happens right after onCreate via post, then once every 10000 ms. It keeps
        // running while the screen is paused or stopped, because it is removed only on destroy.
        val refreshRunnable = object : Runnable {
            override fun run() {
                fetchDashboardData()
                refreshHandler.postDelayed(this, 10000)
            }
        }
        // Removing the runnable on ON_DESTROY stops the loop from firing fetchDashboardData on a
        // destroyed activity and from holding it in the main looper queue.
        refreshHandler.post(refreshRunnable)
        // Stops the refresh when the screen is destroyed.
        lifecycle.addObserver(androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) refreshHandler.removeCallbacks(refreshRunnable)
        })
    }

    /**
     * Refreshes the session list and totals on every return to this screen, so changes made in
     * other screens, such as time settings, show up. On a first start this repeats the loads from
     * onCreate.
     */
    override fun onResume() {
        super.onResume()
        fetchTimeSettings()
        fetchDashboardData()
    }

    // Call the schema updater on the server
    private fun updateDbSchema() {
        // Reading responseCode is what sends the request; the reply is ignored and failures are
        // only printed. shutdown lets the queued task finish and then ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL(SCHEMA_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.responseCode // Trigger the request
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun updateCurrentDate() {
        // Display the selected date formatted nicely
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // Uses the day.month.year form in the device locale; the today fallback applies only while
        // userSelectedDate is null.
        tvDate.text = if (userSelectedDate != null) {
            sdf.format(userSelectedDate!!)
        } else {
            // Fallback to today
            sdf.format(Date())
        }
    }

    // --- 1. Fetch Time List ---
    private fun fetchTimeSettings() {
        // Each call creates its own executor and shuts it down right after queuing the task. The
        // result is parsed on the main thread through the handler, because parseTimeSettings
        // touches views. A non-200 reply is silently dropped.
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(TIME_API_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post {
                        parseTimeSettings(responseText)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * The raw data array is cached under "time_list" before any item is read. Each item must have
     * id, time, commission and ratio. is_active is optional and counts as active only when it
     * equals 1. Any parse error is printed and leaves the screen as it was.
     */
    private fun parseTimeSettings(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE).edit().putString("time_list", dataArray.toString()).apply()

                // The list is rebuilt from scratch on each successful reply, so sessions removed
                // on the server disappear from the popup menu.
                timeList.clear()

                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    val isActive = item.has("is_active") && item.getInt("is_active") == 1

                    timeList.add(TimeSetting(
                        id = item.getInt("id"),
                        time = item.getString("time"),
                        commission = item.getInt("commission"),
                        ratio = item.getInt("ratio"),
                        isActive = isActive
                    ))
                }

                // The session is kept when it is still active. Otherwise the first active session
                // in server order replaces it. For example, with id 3 selected and closed, and the
                // list [1 closed, 2 active], id 2 becomes selected, is saved, and the totals are
                // refetched.
                val currentSessionActive = timeList.any { it.id == selectedTimeId && it.isActive }

                if (currentSessionActive) {
                    updateStatusDisplay(selectedTimeId)
                    return
                }

                // Switch to the first active session, if any
                val activeSession = timeList.find { it.isActive }
                // This branch also runs at first start when nothing is saved (id -1),
                // auto-selecting the first active session.
                if (activeSession != null) {
                    selectedTimeId = activeSession.id
                    val timeStr = activeSession.time
                    updateSelectedTimeUI(timeStr)
                    updateStatusDisplay(selectedTimeId)
                    saveSelectedTime(selectedTimeId, timeStr)

                    fetchDashboardData()
                } else {
                    // With no active session the current id is kept, so the status shows the
                    // closed text, or stays blank if the id is no longer in the list.
                    if (selectedTimeId != -1) updateStatusDisplay(selectedTimeId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- 2. Date Picker Logic ---
    private fun showDatePicker() {
        // The picker opens on the current selection, not on today, when a date was chosen before.
        val calendar = Calendar.getInstance()
        if (userSelectedDate != null) calendar.time = userSelectedDate!!

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // Calendar months are zero-based, and the picker returns them that way too. Passing
        // selectedMonth straight to set therefore gives the right month, and the first month
        // formats as 01.
        val datePickerDialog = DatePickerDialog(this, { _, selectedYear, selectedMonth, selectedDay ->
            val selectedCal = Calendar.getInstance()
            // Only year, month and day are replaced; the time-of-day fields keep the current clock
            // time, which the date-only formats ignore.
            selectedCal.set(selectedYear, selectedMonth, selectedDay)

            userSelectedDate = selectedCal.time
            val dbSdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            selectedDate = dbSdf.format(userSelectedDate!!)

            updateCurrentDate()

            // Save selected date for daily summary
            val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
            // Written to AdminPrefs so other screens can read the chosen day; clearLocalCaches
            // wipes it together with the rest of that file.
            prefs.edit().putString("selected_date", selectedDate).apply()

            fetchDashboardData()

            val displayStr = formatDisplayDate(selectedDate)
            Toast.makeText(this, "ရက်စွဲ: $displayStr", Toast.LENGTH_SHORT).show()

        }, year, month, day)

        // Any date after now is disabled, so only today or past days can be chosen.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    /**
     * Turns a year-month-day string into day.month.year for the toast. If parsing fails or returns
     * null, the input comes back unchanged.
     */
    private fun formatDisplayDate(dbDate: String): String {
        return try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outFmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val d = inFmt.parse(dbDate)
            if (d != null) outFmt.format(d) else dbDate
        } catch (e: Exception) { dbDate }
    }

    // --- 3. Time Selection Logic ---
    private fun showTimeSelectionMenu() {
        // The popup is anchored to the time selector. Its items come from timeList, so it shows
        // nothing useful until a session list has been parsed.
        val popup = PopupMenu(this, layoutTimeSelect)

        if (timeList.isEmpty()) {
            Toast.makeText(this, "No times found", Toast.LENGTH_SHORT).show()
            return
        }

        for (t in timeList) {
            // Each item's id is the session id and its title is the time text, which is how the
            // click handler recovers both values without a lookup.
            popup.menu.add(0, t.id, 0, t.time)
        }

        popup.setOnMenuItemClickListener { item ->
            val selectedTimeStr = item.title.toString()
            // A manual choice wins until parseTimeSettings next runs. That happens on the next
            // onResume and replaces the choice if that session is no longer active.
            selectedTimeId = item.itemId

            updateSelectedTimeUI(selectedTimeStr)
            updateStatusDisplay(selectedTimeId)
            saveSelectedTime(selectedTimeId, selectedTimeStr)

            // Fetch new data immediately when time is manually selected
            fetchDashboardData()
            true
        }
        popup.show()
    }

    /**
     * Looks up the session in timeList, so it must run after the list is filled; an id that is
     * missing clears the status text.
     */
    private fun updateStatusDisplay(timeId: Int) {
        val setting = timeList.find { it.id == timeId }
        if (setting != null) {
            if (setting.isActive) {
                tvTimeStatus.text = "ရောင်းချိန် ဖွင့်ထားပါသည်"
                tvTimeStatus.setTextColor(Color.parseColor("#4CAF50"))
            } else {
                tvTimeStatus.text = "ရောင်းချိန် ပိတ်ထားပါသည်"
                tvTimeStatus.setTextColor(Color.RED)
            }
        } else {
            tvTimeStatus.text = ""
        }
    }

    /**
     * Both the id and the display text are stored, so loadSavedTime can show the time label before
     * the session list arrives.
     */
    private fun saveSelectedTime(id: Int, time: String) {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putInt("selected_time_id", id)
            .putString("selected_time_str", time)
            .apply()
    }

    /**
     * The id is restored even when no text was saved. A missing id reads as -1, meaning no
     * session.
     */
    private fun loadSavedTime() {
        val prefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val savedTimeStr = prefs.getString("selected_time_str", "")
        val savedTimeId = prefs.getInt("selected_time_id", -1)
        selectedTimeId = savedTimeId

        if (!savedTimeStr.isNullOrEmpty()) {
            updateSelectedTimeUI(savedTimeStr)
        } else {
            tvSelectedTime.text = "(Select Time)"
        }
    }

    private fun updateSelectedTimeUI(time: String) {
        tvSelectedTime.text = "($time)"
    }

    // --- 4. Fetch Dashboard Data ---
    private fun fetchDashboardData() {
        // Runs off the main thread and reads selectedTimeId and selectedDate there, then hands the
        // body to updateUI on the main looper. A non-200 reply or network error keeps the old
        // totals on screen.
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                var urlStr = SUMMARY_API_URL
                val params = ArrayList<String>()
                if (selectedTimeId != -1) params.add("session_id=$selectedTimeId")
                if (!selectedDate.isNullOrEmpty()) params.add("date=$selectedDate")
                // Add Timestamp to force cache bypass
                params.add("_ts=${System.currentTimeMillis()}")

                // Always true, because _ts is added every time, so the query always starts with
                // "?". With session 4 the query reads
                // ?session_id=4&date=<selectedDate>&_ts=<millis>.
                if (params.isNotEmpty()) {
                    urlStr += "?" + params.joinToString("&")
                }

                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        updateUI(responseText)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    /**
     * All four fields must be present as integers, or nothing is updated. The "#,###" pattern
     * groups thousands with the default locale's separator, so 1234567 shows as 1,234,567 where
     * that separator is a comma.
     */
    private fun updateUI(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val data = json.getJSONObject("data")
                val totalSales = data.getInt("total_sales")
                val commRate = data.getInt("commission_rate")
                val commAmt = data.getInt("commission_amount")
                val netAmt = data.getInt("net_amount")

                val df = DecimalFormat("#,###")

                tvTotalSales.text = "${df.format(totalSales)} ကျပ်"
                tvCommissionLabel.text = "ကော်မရှင်ခ ($commRate%)"
                tvCommission.text = "${df.format(commAmt)} ကျပ်"
                tvNetAmt.text = "${df.format(netAmt)} ကျပ်"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- 5. Reset Data & Logic ---
    private fun showResetDataPopup() {
        // The chooser is dismissed before the confirmation opens, so only one dialog is on screen.
        // Both buttons lead to the same confirm-and-post flow with a different endpoint.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_reset_data, null)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        val btnClearList = view.findViewById<Button>(R.id.btnClearList)
        val btnResetAll = view.findViewById<Button>(R.id.btnResetAll)

        btnClearList.setOnClickListener {
            dialog.dismiss()
            showConfirmationDialog(
                "စာရင်း သီးသန့်ရှင်းရန်",
                "Admin App နှင့် User App ရှိ စာရင်းများအားလုံးကို ဖျက်ပစ်မှာ သေချာပါသလား?",
                RESET_LIST_API_URL
            )
        }

        btnResetAll.setOnClickListener {
            dialog.dismiss()
            showConfirmationDialog(
                "အသစ်ကပြန်စမယ်",
                "Data များအားလုံး (စာရင်းများ၊ အချက်အလက်များ) ကို ဖျက်ပြီး အစမှပြန်စမှာ သေချာပါသလား?",
                RESET_ALL_API_URL
            )
        }

        dialog.show()
    }

    /**
     * Only the positive button starts the reset; the negative button just closes the dialog.
     */
    private fun showConfirmationDialog(title: String, message: String, apiUrl: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("အတည်ပြုသည်") { _, _ ->
                performResetAction(apiUrl)
            }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * The progress dialog cannot be cancelled and is dismissed on each outcome: success, error
     * status, bad JSON, non-200 code and network failure. A reply counts as success only with HTTP
     * 200 and status "success". Local caches are then cleared and the user is sent to login.
     * Otherwise the server's message, or a generic one, is shown.
     */
    private fun performResetAction(apiUrl: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Processing...")
            setCancelable(false)
        }
        progressDialog.show()

        executor.execute {
            try {
                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // The POST sends no body; the endpoint alone selects list-only or full reset.
                conn.connectTimeout = 10000

                val code = conn.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        progressDialog.dismiss()
                        try {
                            val res = JSONObject(resp)
                            if (res.has("status") && res.getString("status") == "success") {
                                Toast.makeText(this, "အောင်မြင်စွာ ဆောင်ရွက်ပြီးပါပြီ", Toast.LENGTH_LONG).show()
                                // Caches are cleared before logging out, so the next session
                                // starts without stale selections or stored data.
                                clearLocalCaches()
                                logoutAfterReset()
                            } else {
                                val msg = if (res.has("message")) res.getString("message") else "Error occurred"
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, "Response Error: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    handler.post {
                        progressDialog.dismiss()
                        Toast.makeText(this, "Server Error: $code", Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                handler.post {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Clears three preference files, including the saved session, date and time list, and also
     * empties BrokerStore in memory.
     */
    private fun clearLocalCaches() {
        val breakPrefs = getSharedPreferences("BreakData", Context.MODE_PRIVATE)
        breakPrefs.edit().clear().apply()

        val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        adminPrefs.edit().clear().apply()

        val brokerPrefs = getSharedPreferences("broker_store", Context.MODE_PRIVATE)
        brokerPrefs.edit().clear().apply()
        BrokerStore.clearAll()
    }

    /**
     * The dialog is dismissed whether or not anything was sent. Input is trimmed, so
     * whitespace-only text is treated as empty and only shows a toast.
     */
    private fun showSendMessageDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("📨 Send Message to All Users")

        val input = EditText(this).apply {
            hint = "Enter your message here..."
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 10
            setPadding(50, 30, 50, 30)
        }

        builder.setView(input)
        builder.setPositiveButton("Send") { dialog, _ ->
            val message = input.text.toString().trim()
            if (message.isNotEmpty()) {
                sendMessage(message)
            } else {
                Toast.makeText(this, "Message cannot be empty", Toast.LENGTH_SHORT).show()
            }
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }

        builder.show()
    }

    /**
     * Sends message=<text> as a form body, URL-encoded in UTF-8, so "hi there" becomes
     * message=hi+there. Only HTTP 200 counts as sent; the response body is not read.
     */
    private fun sendMessage(message: String) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = android.os.Handler(android.os.Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(SEND_MESSAGE_API_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val postData = "message=${URLEncoder.encode(message, "UTF-8")}"
                val outputStream = conn.outputStream
                outputStream.write(postData.toByteArray())
                outputStream.flush()
                outputStream.close()

                val code = conn.responseCode
                val isSuccess = code == HttpURLConnection.HTTP_OK

                handler.post {
                    if (isSuccess) {
                        Toast.makeText(this, "✅ Message sent to all users!", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "❌ Failed to send message (Error: $code)", Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                handler.post {
                    Toast.makeText(this, "❌ Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes every activity in the task, so back cannot return
     * to this dashboard after the reset.
     */
    private fun logoutAfterReset() {
        val adminPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        adminPrefs.edit().clear().apply()

        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}

/*
 * Shows the sub-users of one parent user for the selected session and date, loaded from a backend
 * over HTTP, and sends each row's actions to other screens. onCreate reads the parent id from the
 * intent and the session and date from the AdminPrefs preferences. fetchSubUsers then runs a GET
 * on a worker thread and posts the body to parseSubUsers on the main thread, which builds
 * AdminSubUser rows, passes them to CommissionActivity and installs a new adapter. onResume
 * rereads the session and date and refetches, and a successful delete also refetches. The
 * clipboard dialog parses pasted text with CopyLogic, keeps valid items across attempts, and sends
 * them as one ParseResult to the confirmation screen.
 */
package com.synerel.two_d_admin

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Holds the parent id and the session context that every request and every outgoing intent reuses.
 */
class AdminSubUserListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var fabAdd: FloatingActionButton

    /**
     * Prefix to which each request appends a script name, so it must end with a slash for that
     * concatenation to form a valid path.
     */
    private val BASE_URL = "https://backend.example/backend/"
    /**
     * Zero means no parent id arrived in the intent, and onCreate then closes the screen.
     */
    private var parentUserId: Int = 0
    private var parentUserName: String = ""

    /**
     * Zero means no session is chosen; fetchSubUsers then leaves out session_id, though the value
     * still goes to the keypad and confirmation screens.
     */
    private var sessionId: Int = 0
    private var sessionName: String = ""
    /**
     * Always in the form year-month-day, such as the pattern yyyy-MM-dd produces, because it is
     * sent unencoded as the date query parameter.
     */
    private var selectedDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_sub_user_list)

        // A missing extra yields 0, which triggers the finish check below.
        parentUserId = intent.getIntExtra("parent_user_id", 0)
        parentUserName = intent.getStringExtra("parent_user_name") ?: ""

        val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        sessionId = sharedPrefs.getInt("selected_time_id", 0)
        sessionName = sharedPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = sharedPrefs.getString("selected_date", "") ?: ""
        // An empty stored date falls back to the device's current day, formatted with Locale.US so
        // the digits stay ASCII.
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }

        // The return matters because finish alone does not stop the rest of onCreate, which would
        // otherwise look up views and start a fetch.
        if (parentUserId == 0) {
            Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)

        tvTitle.text = "$parentUserName - ထိုးသားစာရင်း"

        recyclerView.layoutManager = LinearLayoutManager(this)
        btnBack.setOnClickListener { finish() }

        // Starts the add screen without an "id" extra, unlike the edit callback below, which sends
        // the sub-user's id.
        fabAdd.setOnClickListener {
            val intent = Intent(this, AdminAddSubUserActivity::class.java)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("parent_user_name", parentUserName)
            startActivity(intent)
        }

        // Initial load; onResume also calls fetchSubUsers after this.
        fetchSubUsers()
    }

    override fun onResume() {
        super.onResume()
        // Reload the selected session and date, then refresh the list
        val sharedPrefs = getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        // Rereading here means a session or date saved to AdminPrefs while this screen was in the
        // background is used by the refetch below.
        sessionId = sharedPrefs.getInt("selected_time_id", 0)
        sessionName = sharedPrefs.getString("selected_time_str", "") ?: ""
        selectedDate = sharedPrefs.getString("selected_date", "") ?: ""
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
        fetchSubUsers()
    }

    /**
     * Each call creates its own single-thread executor so the network work stays off the main
     * thread, and a main-looper Handler carries results back because views and Toasts must be
     * touched there.
     */
    private fun fetchSubUsers() {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                // For example, parent 7 with session 3 builds
                // get_sub_users.php?parent_user_id=7&session_id=3&date=…, and session 0 drops the
                // session part.
                var urlStr = "${BASE_URL}get_sub_users.php?parent_user_id=$parentUserId"
                if (sessionId > 0) {
                    urlStr += "&session_id=$sessionId"
                }
                if (selectedDate.isNotEmpty()) {
                    urlStr += "&date=$selectedDate"
                }
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Each limit is 10 seconds; a timeout throws and ends in the catch below as a
                // network error toast.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // Only a 200 response body is read; any other code is shown as a server error
                // toast.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    // Parsing runs on the main thread because it replaces the RecyclerView
                    // adapter.
                    handler.post { parseSubUsers(response) }
                } else {
                    handler.post { Toast.makeText(this, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        // shutdown does not cancel the submitted task; it lets that task finish and then ends the
        // thread.
        executor.shutdown()
    }

    /**
     * When status is missing or not "success", nothing changes and the previous adapter stays in
     * place.
     */
    private fun parseSubUsers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                val dataArray = json.getJSONArray("data")
                val list = ArrayList<AdminSubUser>()

                for (i in 0 until dataArray.length()) {
                    // is_active is treated as active when absent, and when present only the value
                    // 1 counts as active.
                    val item = dataArray.getJSONObject(i)
                    // Safely get is_active.
                    val isActive = if (item.has("is_active")) item.getInt("is_active") == 1 else true

                    // The money fields default to 0.0 when absent; unlike display_id they don't
                    // test isNull, so an explicit null throws and the whole list is left
                    // unchanged.
                    val totalSales = if (item.has("total_sales")) item.getDouble("total_sales") else 0.0
                    val commissionAmt = if (item.has("commission_amount")) item.getDouble("commission_amount") else 0.0
                    val netAmt = if (item.has("net_amount")) item.getDouble("net_amount") else 0.0

                    // Get display_id (numeric 1,2,3) or fall back to position
                    val displayId = if (item.has("display_id") && !item.isNull("display_id")) item.getInt("display_id") else (i + 1)

                    // id, parent_user_id, username and commission_rate are required; if one is
                    // missing the parse throws and shows a Parse Error toast. With no display_id,
                    // the third row (i = 2) gets display id 3.
                    list.add(AdminSubUser(
                        id = item.getInt("id"),
                        parentUserId = item.getInt("parent_user_id"),
                        displayId = displayId,
                        username = item.getString("username"),
                        commissionRate = item.getInt("commission_rate"),
                        isActive = isActive,
                        totalSales = totalSales,
                        commissionAmount = commissionAmt,
                        netAmount = netAmt
                    ))
                }

                // Initialize CommissionActivity data storage
                com.synerel.two_d_admin.CommissionActivity.initializeFromAdminSubUsers(list)

                // A new adapter is built on every successful parse. The callbacks read sessionId,
                // sessionName and parentUserId when tapped, so they use the latest values loaded
                // in onResume.
                recyclerView.adapter = AdminSubUserAdapter(
                    list,
                    onEdit = { subUser ->
                        val intent = Intent(this, AdminAddSubUserActivity::class.java)
                        intent.putExtra("id", subUser.id)
                        intent.putExtra("display_id", subUser.displayId)
                        intent.putExtra("parent_user_id", parentUserId)
                        intent.putExtra("parent_user_name", parentUserName)
                        intent.putExtra("username", subUser.username)
                        intent.putExtra("commission_rate", subUser.commissionRate)
                        startActivity(intent)
                    },
                    onDelete = { subUser ->
                        showDeleteConfirmation(subUser)
                    },
                    onAddVoucher = { subUser ->
                        val intent = Intent(this, com.synerel.two_d_admin.keypad.AdminKeypadActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        intent.putExtra("parent_user_id", parentUserId)
                        intent.putExtra("session_id", sessionId)
                        intent.putExtra("session_name", sessionName)
                        startActivity(intent)
                    },
                    onPastVoucher = { subUser ->
                        showClipboardPreview(subUser)
                    },
                    onViewNumbers = { subUser ->
                        val intent = Intent(this, AdminSubUserNumbersActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        startActivity(intent)
                    },
                    onViewVouchers = { subUser ->
                        val intent = Intent(this, AdminSubUserVouchersActivity::class.java)
                        intent.putExtra("sub_user_id", subUser.id)
                        intent.putExtra("sub_user_name", subUser.username)
                        intent.putExtra("parent_user_id", parentUserId)
                        startActivity(intent)
                    }
                )
            }
        } catch (e: Exception) {
            // Malformed JSON and missing required fields both end here, leaving the current list
            // on screen.
            e.printStackTrace()
            Toast.makeText(this, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Deletion starts only from the positive button; the null negative listener just closes the
     * dialog.
     */
    private fun showDeleteConfirmation(subUser: AdminSubUser) {
        AlertDialog.Builder(this)
            .setTitle("ထိုးသားဖျက်မည်")
            .setMessage("${subUser.username} ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> deleteSubUser(subUser.id) }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    /**
     * Sends the id as a form-encoded POST on its own executor. The reply is parsed inside the
     * posted runnable because success shows a Toast and starts a refetch on the main thread.
     */
    private fun deleteSubUser(id: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val url = URL("${BASE_URL}delete_sub_user.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // The id is an Int, so the form body needs no URL encoding, for example id=42.
                val postData = "id=$id"
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                // Closing the writer finishes the body before responseCode sends the request and
                // waits for the reply.
                writer.close()

                val responseCode = conn.responseCode
                // Only a 200 response is read; for other codes no message is posted.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        try {
                            val json = JSONObject(responseText)
                            // On success a toast shows and the list is fetched again; otherwise
                            // the server's message is shown, or a fixed fallback when it has none.
                            if (json.has("status") && json.getString("status") == "success") {
                                Toast.makeText(this, "ဖျက်ပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                                fetchSubUsers() // Refresh
                            } else {
                                val msg = if (json.has("message")) json.getString("message") else "ဖျက်၍မရပါ"
                                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * Builds the dialog in code: a status label, a multi-line editor inside a 400dp ScrollView,
     * and Cancel, Paste and Add buttons. accumulatedValidItems lives only for this dialog. Paste
     * resets and fills it, Add may append to it, and a successful Add submits it.
     */
    private fun showClipboardPreview(subUser: AdminSubUser) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        
        // 1. Create dialog layout dynamically
        val padding = (resources.displayMetrics.density * 16).toInt()
        
        // The 16dp padding in pixels; at density 2.0 it is 32px, and half of it (16px) pads the
        // labels and the editor.
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }

        // 2. Add title
        val title = TextView(this).apply {
            text = "Clipboard Preview"
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#1976D2")) // Nice blue
            setPadding(0, 0, 0, padding / 2)
            // GONE hides the title and also takes its space out of the layout.
            visibility = View.GONE
        }

        // 2b. Add status label
        val statusView = TextView(this).apply {
            // The handlers below replace this prompt with the outcome of each parse.
            text = "PAST ကိုနှိပ်ပါ"
            textSize = 14f
            setTextColor(Color.BLUE)
            setPadding(0, 0, 0, padding / 2)
        }

        // 3. Create EditText for preview
        val etPreview = EditText(this).apply {
            hint = "Clipboard text will appear here..."
            textSize = 14f
            setTextColor(Color.BLACK)
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            
            // Add visible border
            val border = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.GRAY)
                cornerRadius = 8f
            }
            background = border
            
            gravity = Gravity.TOP or Gravity.START
            // The multi-line flag lets Enter add line breaks, so the invalid lines joined with
            // newlines can be edited one per line.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
        }

        // 4. Wrap EditText in ScrollView
        val scrollView = ScrollView(this).apply {
            // Stretches the editor to the full scroll height when its text is shorter.
            isFillViewport = true
            addView(etPreview, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            // A fixed 400dp height, 800px at density 2.0, keeps long pastes scrolling inside the
            // dialog.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                (400 * resources.displayMetrics.density).toInt() // 400dp height
            )
        }

        // 5. Add buttons
        val buttonsLayout = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.END
            // Three buttons of width 0 and weight 1 each take a third of the row.
            weightSum = 3f
            setPadding(0, padding, 0, 0)
        }

        val btnCancel = android.widget.Button(this).apply {
            text = "CANCEL"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val btnPast = android.widget.Button(this).apply {
            text = "PAST"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        val btnAdd = android.widget.Button(this).apply {
            text = "ထည့်မယ်"
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }

        buttonsLayout.addView(btnCancel)
        buttonsLayout.addView(btnPast)
        buttonsLayout.addView(btnAdd)

        // Add views to container
        container.addView(title)
        container.addView(statusView)
        container.addView(scrollView)
        container.addView(buttonsLayout)

        // Not cancelable, so back presses and outside taps do nothing; only Cancel or a completed
        // Add closes the dialog.
        val dialog = AlertDialog.Builder(this)
            .setView(container)
            .setCancelable(false)
            .create()

        // Captured by both handlers, so valid items survive between Paste and repeated Add presses
        // until the dialog closes.
        val accumulatedValidItems = ArrayList<com.synerel.two_d_admin.utils.ParsedItem>()

        // Set up button actions
        btnCancel.setOnClickListener {
            // Closing discards any accumulated items.
            dialog.dismiss()
        }

        btnPast.setOnClickListener {
            val clipData = clipboard.primaryClip
            // Only the first clip item is used; coerceToText turns non-text items into text, and a
            // missing clip gives an empty string.
            val text = clipData?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""

            if (text.isNotEmpty()) {
                try {
                    // Clear any previous accumulated items
                    accumulatedValidItems.clear()
                    val previewResult = com.synerel.two_d_admin.utils.CopyLogic.parse(text)
                    // Checks use successfulItems, but rawItems are what gets stored. For example,
                    // 10 lines with 8 valid and 2 invalid take the second branch, report 8, and
                    // leave the 2 bad lines in the editor.
                    if (previewResult.invalidLines.isEmpty() && previewResult.successfulItems.isNotEmpty()) {
                        // 1. Fully valid, no broken lines
                        accumulatedValidItems.addAll(previewResult.rawItems)
                        statusView.text = "မှန်ကန်သော စာကြောင်းများကို သိမ်းဆည်းထားပါသည်။ 'ထည့်မယ်' ကိုနှိပ်၍ ရှေ့ဆက်ပါ။"
                        statusView.setTextColor(Color.parseColor("#4CAF50")) // Green
                        // The editor is hidden and cleared so that Add sees blank text and submits
                        // only the accumulated items.
                        etPreview.visibility = View.GONE
                        etPreview.setText("")
                    } else if (previewResult.successfulItems.isNotEmpty() && previewResult.invalidLines.isNotEmpty()) {
                        // 2. Partially valid + extra some broken lines/texts
                        accumulatedValidItems.addAll(previewResult.rawItems)
                        etPreview.setText(previewResult.invalidLines.joinToString("\n"))
                        etPreview.visibility = View.VISIBLE
                        statusView.text = "မှန်ကန်သော စာကြောင်းများ(${previewResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                        statusView.setTextColor(Color.BLACK)
                    } else {
                        // 3. Not valid (0 valid items)
                        etPreview.setText(text)
                        // With no valid items the whole pasted text goes back for editing, and
                        // accumulated items stay empty after the clear above.
                        etPreview.visibility = View.VISIBLE
                        statusView.text = "ပြင်ဆင်ပီးထည့်ပါ"
                        statusView.setTextColor(Color.BLACK)
                    }
                } catch (e: Exception) {
                    // The list was already cleared before the parse threw, so nothing is kept from
                    // this paste.
                    statusView.text = "Error: ${e.message}"
                    etPreview.setText(text)
                    etPreview.visibility = View.VISIBLE
                }
            } else {
                // The clear happens only for non-empty text, so an empty clipboard keeps items
                // from an earlier paste.
                statusView.text = "Clipboard မရှိပါ"
            }
        }

        // Any text in the editor is parsed again, and its items are combined with the accumulated
        // ones.
        btnAdd.setOnClickListener {
            // Whitespace-only text counts as blank and takes the branch that submits just the
            // accumulated items.
            val manualText = etPreview.text.toString().trim()
            val rawItemsToSubmit = ArrayList<com.synerel.two_d_admin.utils.ParsedItem>()

            if (manualText.isNotBlank()) {
                try {
                    val manualResult = com.synerel.two_d_admin.utils.CopyLogic.parse(manualText)
                    // With no invalid lines, accumulated items plus the new ones are submitted,
                    // even when the manual parse found no items.
                    if (manualResult.invalidLines.isEmpty()) {
                        // Success! Join previously accumulated items + manual result items
                        rawItemsToSubmit.addAll(accumulatedValidItems)
                        rawItemsToSubmit.addAll(manualResult.rawItems)
                    } else {
                        // Newly valid items join the accumulated list and the dialog stays open on
                        // the remaining bad lines. For example, fixing 1 of 2 lines adds 1 item
                        // and leaves 1 line.
                        if (manualResult.successfulItems.isNotEmpty() && manualResult.invalidLines.isNotEmpty()) {
                            accumulatedValidItems.addAll(manualResult.rawItems)
                            etPreview.setText(manualResult.invalidLines.joinToString("\n"))
                            etPreview.visibility = View.VISIBLE
                            statusView.text = "မှန်ကန်သော စာကြောင်းများ(${manualResult.successfulItems.size})ကို သိမ်းဆည်းထားပါသည်။ ကျန်ရှိသော မှားယွင်းစာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ။"
                            statusView.setTextColor(Color.BLACK)
                            return@setOnClickListener
                        } else {
                            // Only invalid lines are written back, so any other lines in the
                            // editor drop out of it; the red status marks that nothing was
                            // accepted.
                            etPreview.setText(manualResult.invalidLines.joinToString("\n"))
                            etPreview.visibility = View.VISIBLE
                            statusView.text = "မှားယွင်းသော စာကြောင်းများကို ပြင်ဆင်ပီးထည့်ပါ"
                            statusView.setTextColor(Color.RED)
                            return@setOnClickListener
                        }
                    }
                } catch (e: Exception) {
                    // An exception keeps the dialog open with the editor text unchanged.
                    statusView.text = "Error: ${e.message}"
                    return@setOnClickListener
                }
            } else {
                // User left text box blank, submit accumulated items
                rawItemsToSubmit.addAll(accumulatedValidItems)
            }

            // Nothing to submit keeps the dialog open and shows a toast.
            if (rawItemsToSubmit.isEmpty()) {
                Toast.makeText(this, "စာရင်းမရှိပါ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The sum of item amounts, for example 500 and 1000 give 1500.
            var totalAmount = 0
            for (item in rawItemsToSubmit) {
                totalAmount += item.amount
            }

            // successfulItems, invalidLines and infoLines are empty, so only rawItems and
            // totalAmount carry data to the next screen.
            val finalResult = com.synerel.two_d_admin.utils.ParseResult(
                successfulItems = emptyList(),
                rawItems = rawItemsToSubmit,
                invalidLines = emptyList(),
                infoLines = emptyList(),
                totalAmount = totalAmount
            )

            // Closed before navigating, so returning to this screen does not show the dialog
            // again.
            dialog.dismiss()

            // Navigate to confirmation screen
            val intent = Intent(this, ClipboardConfirmationActivity::class.java)
            // ParseResult and its items must stay Serializable to travel as this extra.
            intent.putExtra("parse_result", finalResult)
            // Sends the same sub-user and session extras as the keypad screen, read from the
            // fields at the moment Add is pressed.
            intent.putExtra("sub_user_id", subUser.id)
            intent.putExtra("sub_user_name", subUser.username)
            intent.putExtra("parent_user_id", parentUserId)
            intent.putExtra("session_id", sessionId)
            intent.putExtra("session_name", sessionName)
            startActivity(intent)
        }

        // create() builds the dialog without showing it, so show is needed here, after all
        // listeners are attached.
        dialog.show()
    }
}

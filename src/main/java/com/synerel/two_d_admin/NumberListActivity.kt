/*
 * Loads the list for the date and sales time stored in "AdminPrefs" with a GET and shows it in a
 * RecyclerView whose rows are built in code. The list changes only by posting the whole new list
 * through saveNumbers. The numbers field is the one copy the adapter reads, and showNumbers
 * replaces it. showNumbers is called only after a successful load or save, so the screen never
 * shows an addition or removal the backend has not accepted. Subclasses supply only listName,
 * which names both endpoints, and the title.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * One list of two-digit numbers for the selected date and sales time ("AdminPrefs"), kept on the
 * backend as get_<listName>.php / save_<listName>.php. ClosedNumbersActivity and
 * FrontNumbersActivity differ only in listName and title.
 */
abstract class NumberListActivity : AppCompatActivity() {

    protected abstract val listName: String
    protected abstract val screenTitle: String

    private val BASE_URL = "https://api.example/backend/"
    /**
     * Empty until the first load, then the last list the backend returned or accepted; addNumber
     * and confirmRemove build new lists from it rather than changing it.
     */
    private val numbers = mutableListOf<String>()
    private var selectedDate = ""
    private var sessionId = 0

    private lateinit var etNumber: EditText
    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_list)

        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        sessionId = prefs.getInt("selected_time_id", 0)
        selectedDate = prefs.getString("selected_date", "") ?: ""
        // Without a stored date, today's date on the device in yyyy-MM-dd is used; it is not
        // written back to the preferences.
        if (selectedDate.isEmpty()) {
            selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }

        etNumber = findViewById(R.id.etNumber)
        tvEmpty = findViewById(R.id.tvEmpty)
        recyclerView = findViewById(R.id.recyclerView)
        findViewById<TextView>(R.id.tvTitle).text = screenTitle
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAdd).setOnClickListener { addNumber() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = NumberAdapter()

        loadNumbers()
    }

    private fun addNumber() {
        val number = etNumber.text.toString().trim()
        // Exactly two digits are required over the whole text, so "5" or "005" is refused and must
        // be typed as "05".
        if (!number.matches(Regex("\\d{2}"))) {
            Toast.makeText(this, "ဂဏန်း ၂ လုံးထည့်ပါ (00-99)", Toast.LENGTH_SHORT).show()
            return
        }
        if (numbers.contains(number)) {
            Toast.makeText(this, "$number ပါပြီးသားဖြစ်ပါသည်", Toast.LENGTH_SHORT).show()
            return
        }
        // Sorted as strings, which for two-digit numbers matches numeric order: adding "07" to
        // ["03", "15"] posts "03,07,15". The field is cleared only after the save succeeds.
        saveNumbers((numbers + number).sorted()) { etNumber.setText("") }
    }

    private fun confirmRemove(number: String) {
        // Confirming posts the current list minus this number, with an empty onSaved because there
        // is no field to clear.
        AlertDialog.Builder(this)
            .setMessage("$number ကို ဖျက်မှာ သေချာပါသလား?")
            .setPositiveButton("ဖျက်မည်") { _, _ -> saveNumbers(numbers - number) {} }
            .setNegativeButton("မလုပ်တော့ပါ", null)
            .show()
    }

    private fun showNumbers(list: List<String>) {
        numbers.clear()
        numbers.addAll(list)
        // The whole list is redrawn, since a save can both add entries and reorder them.
        recyclerView.adapter?.notifyDataSetChanged()
        tvEmpty.visibility = if (numbers.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun loadNumbers() {
        val handler = Handler(Looper.getMainLooper())
        // Each load uses a new single-thread executor; results go back to the main thread through
        // the handler because showNumbers and the Toasts touch the UI.
        Executors.newSingleThreadExecutor().execute {
            try {
                val url = URL("${BASE_URL}get_$listName.php?date=${URLEncoder.encode(selectedDate, "UTF-8")}&session_id=$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(response)
                if (json.optString("status") == "success") {
                    val data = json.getJSONArray("data")
                    // Entries are taken with getString, so a numeric entry in the array becomes
                    // its text form.
                    val list = (0 until data.length()).map { data.getString(it) }
                    handler.post { showNumbers(list) }
                } else {
                    handler.post { Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post { Toast.makeText(this, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /** Posts the whole list; the screen shows it only once the backend has stored it. */
    private fun saveNumbers(newList: List<String>, onSaved: () -> Unit) {
        // The list goes as one comma-joined, URL-encoded field, e.g. 03,07,15 for three entries.
        val postData = "date=${URLEncoder.encode(selectedDate, "UTF-8")}" +
                "&session_id=$sessionId" +
                "&numbers=${URLEncoder.encode(newList.joinToString(","), "UTF-8")}"
        postForm(this, "${BASE_URL}save_$listName.php", postData) { json ->
            if (json.optString("status") == "success") {
                showNumbers(newList)
                onSaved()
                Toast.makeText(this, "သိမ်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class NumberAdapter : RecyclerView.Adapter<NumberAdapter.ViewHolder>() {

        inner class ViewHolder(val row: LinearLayout, val tvNumber: TextView, val btnDelete: Button) :
            RecyclerView.ViewHolder(row)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            /**
             * 12 dp in pixels: at density 2.0 this gives 24 px of side padding and 12 px above and
             * below.
             */
            val pad = (resources.displayMetrics.density * 12).toInt()
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad / 2, pad, pad / 2)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val tvNumber = TextView(parent.context).apply { textSize = 20f }
            val btnDelete = Button(parent.context).apply { text = "ဖျက်မည်" }
            /**
             * Width 0 with weight 1 lets the number take all the room the delete button leaves.
             */
            row.addView(tvNumber, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(btnDelete)
            return ViewHolder(row, tvNumber, btnDelete)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val number = numbers[position]
            holder.tvNumber.text = number
            // Each bind sets a new listener holding the number bound now, so a recycled row
            // removes the value it currently shows.
            holder.btnDelete.setOnClickListener { confirmRemove(number) }
        }

        override fun getItemCount() = numbers.size
    }
}

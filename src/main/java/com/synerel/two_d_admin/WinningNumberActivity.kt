/*
 * Shows the winning numbers for one date and lets the admin add one per session or delete one. The
 * date is the "selected_date" preference, or today when it is empty, and the list reloads on
 * create and on every resume. Each load fetches on a background thread, then replaces the list on
 * the main thread, falling back to WinningNumberStore's cache when the server yields nothing.
 * Adding collects session choices from the cached "time_list", then SalesTimeStore, then the
 * server, before a picker and a number dialog. Saves and deletes go through WinningNumberStore,
 * whose completion callbacks reload the list on the UI thread.
 */
package com.synerel.two_d_admin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.store.SalesTimeStore
import com.synerel.two_d_admin.store.WinningNumberStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class WinningNumberActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var fabAdd: FloatingActionButton
    private lateinit var btnBack: ImageView
    private lateinit var tvEmpty: TextView

    /**
     * The adapter holds this same list object, so its contents are always replaced in place and
     * followed by notifyDataSetChanged; assigning a new list here would leave the adapter showing
     * the old one.
     */
    private val winningNumbers = mutableListOf<WinningNumberItem>()
    private lateinit var adapter: WinningNumberAdapter

    /**
     * Row model; sessionId is kept as text so server ids and cache keys compare the same way, and
     * date is in yyyy-MM-dd form.
     */
    data class WinningNumberItem(
        val sessionId: String,
        val sessionName: String,
        val number: String,
        val date: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winning_number)

        recyclerView = findViewById(R.id.recyclerView)
        fabAdd = findViewById(R.id.fabAdd)
        btnBack = findViewById(R.id.btnBack)
        tvEmpty = findViewById(R.id.tvEmpty)

        recyclerView.layoutManager = LinearLayoutManager(this)
        /**
         * The adapter hands back the tapped row, which goes to the delete confirmation.
         */
        adapter = WinningNumberAdapter(winningNumbers) { item -> showDeleteConfirmation(item) }
        recyclerView.adapter = adapter

        btnBack.setOnClickListener { finish() }

        // ✅ Sales Times မှာင်ပေါ်စဉ် Dialog
        fabAdd.setOnClickListener { showAddWinningNumberDialog() }

        /**
         * onResume also runs right after onCreate, so first opening starts two loads; each
         * replaces the whole list, so they do not pile up duplicates.
         */
        loadWinningNumbers()
    }

    override fun onResume() {
        super.onResume()
        loadWinningNumbers()
    }

    private fun loadWinningNumbers() {
        // Clearing here, before the request finishes, empties the backing list, so the adapter is
        // told at once.
        winningNumbers.clear()
        adapter.notifyDataSetChanged()
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val selectedDate = prefs.getString("selected_date", "") ?: ""
        // Locale.US keeps the digits ASCII, so the date matches the yyyy-MM-dd keys used by the
        // server and the cache.
        val currentDate = if (selectedDate.isEmpty()) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        } else selectedDate

        loadWinningNumbersFromServer(currentDate)
    }

    // ✅ Server ကနေ Winning Numbers ဆွဲ
    private fun loadWinningNumbersFromServer(date: String) {
        // A fresh single-thread executor per load; shutdown after execute lets the queued task
        // finish and then lets the thread end.
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            val resultList = mutableListOf<WinningNumberItem>()
            try {
                // The date is URL-encoded as the only query parameter.
                val url = URL("https://lottery-admin.example/backend/get_winning_numbers.php?date=" + URLEncoder.encode(date, "UTF-8"))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // A non-200 reply, a status other than "success" or a missing "data" array all
                // leave resultList empty, which sends the main-thread step to the local cache.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val data = json.optJSONArray("data")
                        if (data != null) {
                            for (i in 0 until data.length()) {
                                val obj = data.getJSONObject(i)
                                // A missing session_id or number throws, jumping to the catch;
                                // rows added before it stay in resultList, so a reply that fails
                                // on its third row still shows two.
                                val sessionId = obj.getString("session_id")
                                // A blank or absent session_name becomes a fixed label followed by
                                // the session id.
                                val sessionName = obj.optString("session_name", "").ifBlank { "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a $sessionId" }
                                val number = obj.getString("number")
                                // A row without its own date takes the requested date.
                                val itemDate = obj.optString("date", date)
                                resultList.add(WinningNumberItem(sessionId, sessionName, number, itemDate))
                            }
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) { e.printStackTrace() }

            // The list is touched only on the main thread, where the adapter reads it.
            handler.post {
                winningNumbers.clear()
                winningNumbers.addAll(resultList)
                // The cache is read only when the server gave no rows at all; a partial server
                // list is not merged with cached entries.
                if (winningNumbers.isEmpty()) {
                    // Fallback: Local cache
                    loadFromLocalCache(date)
                }
                adapter.notifyDataSetChanged()
                // Checked after the fallback, so the empty text shows only when both server and
                // cache had nothing.
                tvEmpty.visibility = if (winningNumbers.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        executor.shutdown()
    }

    private fun loadFromLocalCache(date: String) {
        val allWinning = WinningNumberStore.getAllWinningNumbers(this)
        // The store is indexed by date first; no entry for this date returns without adding
        // anything.
        val sessions = allWinning[date] ?: return
        for ((sessionId, number) in sessions) {
            // Cached entries carry only id and number, so the name is looked up in the cached time
            // list.
            val sessionName = getSessionNameById(sessionId)
            winningNumbers.add(WinningNumberItem(sessionId, sessionName, number, date))
        }
    }

    /**
     * Linear scan of the cached "time_list" JSON; ids are stored as numbers and compared as text,
     * so id 3 matches "3". No list, bad JSON or no match all return the fixed fallback label.
     */
    private fun getSessionNameById(sessionId: String): String {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val jsonStr = prefs.getString("time_list", null)
        if (jsonStr != null) {
            try {
                val jsonArray = JSONArray(jsonStr)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    if (obj.getInt("id").toString() == sessionId) return obj.getString("time")
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
        return "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a"
    }

    // ✅ Sales Times Server မှာင်ပေါ်စဉ် Dialog
    private fun showAddWinningNumberDialog() {
        // ✅ cached + server ကနေ ရောင်းချိန်စဉ်ဆွဲ
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        // Session choices come from the cached list first; the later sources are tried only while
        // the list is still empty.
        val timeListJson = prefs.getString("time_list", null)
        val salesTimesList = mutableListOf<Pair<String, String>>()

        if (timeListJson != null) {
            try {
                val jsonArray = JSONArray(timeListJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // Each choice is (id as text, display time); the id is what gets saved, the
                    // time is what the picker shows.
                    salesTimesList.add(Pair(obj.getInt("id").toString(), obj.getString("time")))
                }
            } catch (e: Exception) { e.printStackTrace() }
        }

        // If parsing fails partway, the rows read before the failure keep the list non-empty, so
        // SalesTimeStore is not consulted.
        if (salesTimesList.isEmpty()) {
            val salesTimes = SalesTimeStore.getSalesTimes(this)
            for (st in salesTimes) {
                salesTimesList.add(Pair(st.id, st.name))
            }
        }

        if (salesTimesList.isEmpty()) {
            // Server ကဆွဲ
            Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u101b\u103e\u102c\u1014\u1031\u1015\u102b\u101e\u100a\u103a...", Toast.LENGTH_SHORT).show()
            // The fetch is asynchronous: this method returns at once and the picker opens later
            // from the callback, or a toast shows when nothing came back.
            fetchSalesTimesFromServer { fetched ->
                if (fetched.isEmpty()) {
                    Toast.makeText(this, "\u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b", Toast.LENGTH_SHORT).show()
                    return@fetchSalesTimesFromServer
                }
                showSalesTimePickerDialog(fetched)
            }
            return
        }

        showSalesTimePickerDialog(salesTimesList)
    }

    private fun showSalesTimePickerDialog(salesTimesList: List<Pair<String, String>>) {
        // Names are built in the same order as salesTimesList, so the picked index maps straight
        // back to its (id, name) pair.
        val sessionNames = salesTimesList.map { it.second }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("\ud83c\udfc6 \u101b\u1031\u102c\u1004\u103a\u1038\u1001\u103b\u102d\u1014\u103a \u101b\u103d\u1031\u1038\u1015\u102b")
            .setItems(sessionNames) { _, which ->
                val selected = salesTimesList[which]
                showNumberInputDialog(selected.first, selected.second)
            }
            .setNegativeButton("\u1015\u101a\u103a\u1016\u103b\u1000\u103a", null)
            .show()
    }

    /**
     * Same background-then-main-thread pattern as the winning-number load; here "id" is read with
     * getString, so a numeric JSON id arrives as its text. A missing "data" array throws and is
     * caught, giving an empty list.
     */
    private fun fetchSalesTimesFromServer(callback: (List<Pair<String, String>>) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            val resultList = mutableListOf<Pair<String, String>>()
            try {
                val url = URL("https://lottery-admin.example/backend/get_times.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(response)
                    if (json.has("status") && json.getString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            resultList.add(Pair(obj.getString("id"), obj.getString("time")))
                        }
                    }
                }
                conn.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
            // A screen closed meanwhile gets no callback, so no dialog opens on it.
            handler.post { if (!isDestroyed) callback(resultList) }
        }
        executor.shutdown()
    }

    private fun showNumberInputDialog(sessionId: String, sessionName: String) {
        val input = EditText(this).apply {
            // Digits-only keyboard with at most two characters, though the value is still checked
            // on confirm.
            hint = "\u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038 (00-99)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(2))
            setPadding(50, 30, 50, 30)
        }

        AlertDialog.Builder(this)
            .setTitle("\ud83c\udfc6 $sessionName \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038")
            .setView(input)
            .setPositiveButton("\u101e\u102d\u1019\u103a\u1038\u1019\u101a\u103a") { _, _ ->
                val number = input.text.toString().trim()
                // Two digits save as typed; one digit is zero-padded, so "7" saves as "07"; empty
                // or other input only shows a toast, and the dialog closes either way.
                if (number.length == 2 && number.all { it.isDigit() }) {
                    saveWinningNumber(sessionId, sessionName, number)
                } else if (number.length == 1 && number.all { it.isDigit() }) {
                    saveWinningNumber(sessionId, sessionName, "0$number")
                } else {
                    Toast.makeText(this, "\u1002\u100f\u1014\u103a\u1038 \u1042 \u101c\u102f\u1036\u1038\u1011\u100a\u1037\u103a\u1015\u102b (00-99)", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("\u1015\u101a\u103a\u1016\u103b\u1000\u103a", null)
            .show()
    }

    private fun saveWinningNumber(sessionId: String, sessionName: String, number: String) {
        val prefs = getSharedPreferences("AdminPrefs", MODE_PRIVATE)
        val selectedDate = prefs.getString("selected_date", "") ?: ""
        // Same date rule as loadWinningNumbers, so the reload after saving looks at the date the
        // number was stored under.
        val currentDate = if (selectedDate.isEmpty()) {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        } else selectedDate
        // Saved to the local store and the server; the list reloads once the server has answered.
        WinningNumberStore.saveWinningNumber(this, currentDate, sessionId, number) { runOnUiThread { loadWinningNumbers() } }
        // Shown right away, before the store's callback has reported anything back.
        Toast.makeText(this, "$sessionName \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038: $number \u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
    }

    private fun showDeleteConfirmation(item: WinningNumberItem) {
        AlertDialog.Builder(this)
            .setTitle("\u1016\u103b\u1000\u103a\u1019\u103e\u102c\u101c\u102c\u1038?")
            .setMessage("${item.sessionName} \u1011\u103d\u1000\u103a\u1002\u100f\u1014\u103a\u1038 ${item.number} \u1000\u102d\u102f \u1016\u103b\u1000\u103a\u1019\u103e\u102c\u101c\u102c\u1038?")
            .setPositiveButton("\u1016\u103b\u1000\u103a\u1019\u101a\u103a") { _, _ ->
                WinningNumberStore.deleteWinningNumber(this, item.date, item.sessionId) { runOnUiThread { loadWinningNumbers() } }
                // The delete uses the row's own date, which can differ from the selected date when
                // the server returned another date for it; the toast appears before the store
                // answers.
                Toast.makeText(this, "\u1016\u103b\u1000\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("\u1019\u1016\u103b\u1000\u103a\u1018\u1030\u1038", null)
            .show()
    }

    /**
     * Inner class reading the activity's list live, so changes appear once the activity calls
     * notifyDataSetChanged.
     */
    inner class WinningNumberAdapter(
        private val items: List<WinningNumberItem>,
        private val onDelete: (WinningNumberItem) -> Unit
    ) : RecyclerView.Adapter<WinningNumberAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvSessionName: TextView = view.findViewById(R.id.tvSessionName)
            val tvNumber: TextView = view.findViewById(R.id.tvNumber)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_winning_number, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvSessionName.text = "\ud83c\udfc6 ${item.sessionName}"
            holder.tvNumber.text = item.number
            // Turns yyyy-MM-dd into dd-MM-yyyy for display; text that fails to parse, or parses to
            // null, is shown unchanged.
            val displayDate = try {
                val inputFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val outputFmt = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                inputFmt.parse(item.date)?.let { outputFmt.format(it) } ?: item.date
            } catch (e: Exception) { item.date }
            holder.tvDate.text = displayDate
            // Set on every bind because holders are recycled; the lambda captures this row, so a
            // reused holder deletes the item it currently shows.
            holder.btnDelete.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount() = items.size
    }
}

/*
 * Shows the backend's sales times as a list and sends the user to AddTimeActivity to add or edit
 * one. onCreate wires the views and an adapter that reads the shared `times` list. onResume calls
 * loadTimes, which fetches through SalesTimeStore on a background thread and posts the result to
 * the main thread, where the list is replaced and redrawn. A tapped row passes its fields to
 * AddTimeActivity as extras; coming back triggers onResume, so saved changes appear after the next
 * fetch.
 */
package com.synerel.two_d_admin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.synerel.two_d_admin.store.SalesTimeStore
import java.util.concurrent.Executors

/**
 * Lists the sales times from get_time_settings.php; a row opens AddTimeActivity in edit mode and
 * the FAB opens it in add mode. The list is fetched again on every resume.
 */
class TimeSettingActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    /**
     * The one list the adapter reads; it is changed only inside the block posted to the main
     * thread, so the adapter never sees a half-filled list.
     */
    private val times = mutableListOf<SalesTime>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_setting)

        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, AddTimeActivity::class.java))
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter exists before any data arrives, so it reports zero items until the first
        // load finishes.
        recyclerView.adapter = TimeAdapter()
    }

    override fun onResume() {
        super.onResume()
        // Fetches again each time the screen becomes visible, including on return from
        // AddTimeActivity.
        loadTimes()
    }

    private fun loadTimes() {
        // The handler is bound to the main looper because views may only be touched on the UI
        // thread, while the fetch runs on the executor's thread.
        val handler = Handler(Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            val fetched = SalesTimeStore.fetchSalesTimesFromBackend(applicationContext)
            handler.post {
                // The old contents are replaced as a whole, and the full-refresh notify is needed
                // because no per-item changes are tracked.
                times.clear()
                times.addAll(fetched)
                recyclerView.adapter?.notifyDataSetChanged()
                // The empty message shows only when the fetch returned no times.
                tvEmpty.visibility = if (times.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun openEdit(time: SalesTime) {
        val intent = Intent(this, AddTimeActivity::class.java)
        // A non-numeric id is sent as -1, so "7" becomes 7 and "abc" becomes -1.
        intent.putExtra("id", time.id.toIntOrNull() ?: -1)
        intent.putExtra("time", time.name)
        intent.putExtra("commission", time.commission.toInt())
        intent.putExtra("ratio", time.multiplier)
        startActivity(intent)
    }

    inner class TimeAdapter : RecyclerView.Adapter<TimeAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTimeName: TextView = view.findViewById(R.id.tvTimeName)
            val tvCommission: TextView = view.findViewById(R.id.tvCommission)
            val tvRatio: TextView = view.findViewById(R.id.tvRatio)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_setting, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val time = times[position]
            holder.tvTimeName.text = time.name
            // The commission is shown with the same Int conversion that openEdit sends.
            holder.tvCommission.text = "ကော်မရှင်: ${time.commission.toInt()}%"
            holder.tvRatio.text = "အဆ: ${time.multiplier}"
            // The listener is set again on every bind and captures this position's time, so a
            // recycled holder opens the correct item.
            holder.itemView.setOnClickListener { openEdit(time) }
        }

        override fun getItemCount() = times.size
    }
}

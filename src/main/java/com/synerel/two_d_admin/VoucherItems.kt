/*
 * Provides the fetch-and-show routine for one voucher's items and the adapter that draws them.
 * loadVoucherItems runs a GET on its own thread. It then parses the reply on the UI thread into
 * (number, amount) pairs, installs a new VoucherEntryAdapter and writes the summed total. Network
 * and parse failures each show a Toast. Callers must set the layout manager beforehand.
 */
package com.synerel.two_d_admin

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * The items (number, amount) of one voucher, shared by AdminVoucherDetailActivity and
 * UserVoucherDetailActivity: fetched from get_voucher_items.php and shown in [recyclerView] with
 * their total in [tvTotal].
 */
fun loadVoucherItems(
    activity: Activity,
    baseUrl: String,
    voucherId: Int,
    recyclerView: RecyclerView,
    tvTotal: TextView
) {
    // The request runs on a new thread because Android rejects network calls on the main thread.
    Thread {
        try {
            val conn = URL("${baseUrl}get_voucher_items.php?voucher_id=$voucherId").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()

            // Parsing happens inside runOnUiThread because it ends by setting the adapter and the
            // total text.
            activity.runOnUiThread {
                try {
                    val json = JSONObject(response)
                    if (json.optString("status") == "success") {
                        val dataArray = json.getJSONArray("data")
                        // Numbers stay strings, so a leading zero such as "05" is kept.
                        val items = ArrayList<Pair<String, Int>>()
                        for (i in 0 until dataArray.length()) {
                            val item = dataArray.getJSONObject(i)
                            items.add(item.getString("number") to item.getInt("amount"))
                        }
                        // Each load installs a new adapter instead of updating the existing one.
                        recyclerView.adapter = VoucherEntryAdapter(items)
                        val df = DecimalFormat("#,###")
                        // The total is the sum of all amounts, with grouping; for example, 1000
                        // and 2500 show as "3,500" using the default locale's separator.
                        tvTotal.text = "စုစုပေါင်း: ${df.format(items.sumOf { it.second })} Ks"
                    } else {
                        // A non-success reply leaves any earlier list and total on screen.
                        Toast.makeText(activity, json.optString("message", "Error"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(activity, "Parse Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // This catches connection failures, timeouts and HTTP error statuses, all of which
            // throw while the body is read.
            e.printStackTrace()
            activity.runOnUiThread {
                Toast.makeText(activity, "Network Error", Toast.LENGTH_SHORT).show()
            }
        }
    }.start()
}

/** One row per voucher item: the number and its amount. */
class VoucherEntryAdapter(
    private val items: List<Pair<String, Int>>
) : RecyclerView.Adapter<VoucherEntryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNumber: TextView = view.findViewById(R.id.tvNumber)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_voucher_entry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (number, amount) = items[position]
        holder.tvNumber.text = number
        // Amounts are grouped, so 12500 shows as "12,500".
        holder.tvAmount.text = DecimalFormat("#,###").format(amount)
    }

    override fun getItemCount(): Int = items.size
}

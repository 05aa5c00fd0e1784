/*
 * Supplies the list of sales times, each with an id, name, commission and multiplier, from an
 * in-memory list that is loaded once and reused until clearCache. The first load reads a JSON time
 * list from AdminPrefs. If that list is absent or fails to parse, it reads the list this store
 * wrote to its own preferences. A backend fetch can replace the in-memory list, while add, delete
 * and save write the whole list back to the store's own preferences.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.util.Log

import com.synerel.two_d_admin.SalesTime

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

object SalesTimeStore {

    private const val PREFS_NAME = "sales_time_store"
    private const val KEY_SALES_TIMES = "sales_times"

    /**
     * Shared by every method. Null means the next getSalesTimes call reloads from preferences.
     */
    private var salesTimesCache: MutableList<SalesTime>? = null

    fun getSalesTimes(context: Context): List<SalesTime> {

        // Hands back the cached list object itself, not a copy.
        if (salesTimesCache != null) return salesTimesCache!!

        val list = mutableListOf<SalesTime>()

        // FIRST: Try the time list stored in AdminPrefs
        val adminPrefs = context.getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
        val timeListJson = adminPrefs.getString("time_list", null)
        
        if (timeListJson != null) {
            // AdminPrefs entries use the keys "id" (an int turned into a string), "time",
            // "commission" and "ratio". If parsing fails midway, the entries already added stay in
            // the list and the fallback entries are appended after them.
            try {
                val arr = JSONArray(timeListJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        SalesTime(
                            id = obj.getInt("id").toString(),
                            name = obj.getString("time"),
                            commission = obj.getDouble("commission"),
                            multiplier = obj.getInt("ratio")
                        )
                    )
                }
                salesTimesCache = list
                return list
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // FALLBACK: Get from local SharedPreferences
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With nothing stored, the default "[]" yields an empty list. That empty list is still
        // cached below, so later calls return it until clearCache or a save.
        val json = prefs.getString(KEY_SALES_TIMES, "[]") ?: "[]"

        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    SalesTime(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        commission = obj.getDouble("commission"),
                        multiplier = obj.getInt("multiplier")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        salesTimesCache = list
        return list
    }

    // Fetch sales times from backend API
    fun fetchSalesTimesFromBackend(context: Context): List<SalesTime> {
        val list = mutableListOf<SalesTime>()
        try {
            // Get sales times from backend
            val url = URL("https://admin-api.example/backend/get_time_settings.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val resp = conn.inputStream.bufferedReader().readText()
                conn.disconnect()
                
                val json = JSONObject(resp)
                // Success here is the boolean "success" key, not a "status" string.
                if (json.getBoolean("success")) {
                    val timeArr = json.getJSONArray("data")
                    for (i in 0 until timeArr.length()) {
                        val obj = timeArr.getJSONObject(i)
                        list.add(
                            SalesTime(
                                id = obj.getInt("id").toString(),
                                name = obj.getString("time"),
                                commission = obj.getInt("commission").toDouble(),
                                multiplier = obj.getInt("ratio")
                            )
                        )
                    }
                    // The fetched list replaces the in-memory one but is not written to
                    // preferences, so it lasts only until clearCache or the end of the process.
                    if (list.isNotEmpty()) salesTimesCache = list
                }
            } else {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("SalesTimeStore", "Error fetching sales times: ${e.message}", e)
        }
        
        // If nothing was fetched, fall back to the cached or stored list
        if (list.isEmpty()) {
            // A non-200 reply, a false "success", an error or an empty array all end here and
            // return the cached or stored list.
            return getSalesTimes(context)
        }
        
        return list
    }

    fun saveSalesTimes(context: Context, salesTimes: List<SalesTime>) {
        // The cache takes its own copy, so later changes to the caller's list do not reach it.
        salesTimesCache = salesTimes.toMutableList()

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val arr = JSONArray()
        salesTimes.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id)
                put("name", it.name)
                put("commission", it.commission)
                put("multiplier", it.multiplier)
            })
        }

        // apply() writes in the background, while the in-memory list is already updated.
        prefs.edit()
            .putString(KEY_SALES_TIMES, arr.toString())
            .apply()
    }

    fun addSalesTime(context: Context, salesTime: SalesTime) {
        // Reads, appends and rewrites the whole list with no id check, so adding an existing id
        // gives two entries.
        val list = getSalesTimes(context).toMutableList()
        list.add(salesTime)
        saveSalesTimes(context, list)
    }

    fun deleteSalesTime(context: Context, id: String) {
        // Removes every entry with that id. An unknown id rewrites the list unchanged.
        val list = getSalesTimes(context).filter { it.id != id }
        saveSalesTimes(context, list)
    }

    fun clearCache() {
        // Only the memory is cleared, so stored preferences are read again on the next load.
        salesTimesCache = null
    }
}

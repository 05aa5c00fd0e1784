/*
 * Keeps a list of broker names and their submission records in memory, and stores both as JSON
 * strings in a private SharedPreferences file. Every public method except clearAll begins with
 * ensureLoaded, which fills the two lists from storage once. Every method that changes data ends
 * with save, which rewrites both arrays in full. Records are appended in submission order. Readers
 * filter that list by broker, date or session, and the index-based lookups count into each
 * broker's newest-first view.
 */
package com.synerel.two_d_admin.store

import android.content.Context
import android.content.SharedPreferences
import com.synerel.two_d_admin.ledger.AppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object BrokerStore {
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so the copies made by toList, filter and
     * forEach are not disturbed by concurrent changes.
     */
    private val brokers = CopyOnWriteArrayList<String>()
    private val records = CopyOnWriteArrayList<Record>()

    /**
     * Set once the lists have been filled; forceReload resets it, and clearAll sets it so stored
     * data is not read back into the cleared lists.
     */
    private var loaded = false

    private fun prefs(): SharedPreferences? {
        // Null when no application context is set, in which case loading and saving do nothing.
        val ctx = AppState.appContext ?: return null
        return ctx.getSharedPreferences("broker_store", Context.MODE_PRIVATE)
    }

    private fun ensureLoaded() {
        if (loaded) return
        // Marked before reading, so repeated calls never append the stored entries a second time.
        loaded = true

        val p = prefs() ?: return

        // Each array is parsed in its own runCatching, so a malformed brokers array does not stop
        // records from loading, and entries parsed before a bad one stay in the list.
        runCatching {
            val bStr = p.getString("brokers", "[]") ?: "[]"
            val bArr = JSONArray(bStr)
            for (i in 0 until bArr.length()) {
                brokers.add(bArr.getString(i))
            }
        }

        runCatching {
            val rStr = p.getString("records", "[]") ?: "[]"
            val rArr = JSONArray(rStr)
            for (i in 0 until rArr.length()) {
                val o = rArr.getJSONObject(i)
                val brokerName = o.getString("brokerName")
                val date = o.getString("date")
                val timeOfDay = o.getString("timeOfDay")
                val itemsArr = o.getJSONArray("items")
                val items = mutableListOf<Pair<String, Int>>()
                for (j in 0 until itemsArr.length()) {
                    val item = itemsArr.getJSONObject(j)
                    items.add(item.getString("n") to item.getInt("a"))
                }
                val total = o.getInt("total")
                val timestamp = o.optString("timestamp", "")   // empty when absent
                // An entry stored without an id gets a new random id on every load, and a missing
                // type becomes 1.
                records.add(Record(brokerName, date, timeOfDay, items, total, timestamp,
                    o.optString("id", UUID.randomUUID().toString()), o.optInt("type", 1)))
            }
        }
    }

    /**
     * Rewrites both arrays completely; apply updates the preferences in memory at once and writes
     * to disk in the background.
     */
    private fun save() {
        val p = prefs() ?: return
        runCatching {
            val bArr = JSONArray()
            brokers.forEach(bArr::put)

            val rArr = JSONArray()
            records.forEach { r ->
                val ro = JSONObject()
                ro.put("brokerName", r.brokerName)
                ro.put("date", r.date)
                ro.put("timeOfDay", r.timeOfDay)

                val itemsArr = JSONArray()
                r.items.forEach { (n, a) ->
                    val io = JSONObject()
                    io.put("n", n)
                    io.put("a", a)
                    itemsArr.put(io)
                }
                ro.put("items", itemsArr)
                ro.put("total", r.total)
                ro.put("timestamp", r.timestamp)
                ro.put("id", r.id)
                ro.put("type", r.type)
                rArr.put(ro)
            }

            p.edit()
                .putString("brokers", bArr.toString())
                .putString("records", rArr.toString())
                .apply()
        }
    }

    fun getBrokers(): List<String> {
        ensureLoaded()
        return brokers.toList()
    }

    fun addBroker(name: String) {
        ensureLoaded()
        val n = name.trim()
        // Blank names and names already listed are ignored without saving; " Bob " is stored as
        // "Bob".
        if (n.isNotEmpty() && !brokers.contains(n)) {
            brokers.add(n)
            save()
        }
    }

    fun addSubmission(
        brokerName: String,
        date: String,
        timeOfDay: String,
        items: List<Pair<String, Int>>
    ) {
        ensureLoaded()
        // Repeated numbers in one submission are combined before the total is taken.
        val merged = mergeByNumber(items)
        // Only the time of day is stamped, to the second, so two submissions in the same second
        // share a timestamp.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            .format(Date())
        val total = merged.sumOf { it.second }
        // The broker name is not added to the broker list here, so it appears in getBrokers only
        // after addBroker.
        records.add(Record(brokerName, date, timeOfDay, merged, total, timestamp))
        save()
    }

    fun getBrokerRecords(brokerName: String): List<Record> {
        ensureLoaded()
        // Records are kept in submission order, so reversed is newest first across dates.
        return records.filter { it.brokerName == brokerName }
            .reversed()   // newest first
    }

    /** All submissions for a given date+session across all brokers, newest first. */
    fun getAllRecordsForDateSession(date: String, timeOfDay: String): List<Record> {
        ensureLoaded()
        // HH:mm:ss strings compare in clock order, so the descending sort puts "14:32:05" before
        // "09:10:00".
        return records
            .filter { it.date == date && it.timeOfDay == timeOfDay }
            .sortedByDescending { it.timestamp }
    }

    /** Delete a specific record identified by its fields (not by list index). */
    fun deleteRecordByDetails(brokerName: String, date: String, timeOfDay: String, timestamp: String) {
        ensureLoaded()
        // Only the first match is removed; another record with the same four fields stays.
        val rec = records.firstOrNull {
            it.brokerName == brokerName && it.date == date &&
            it.timeOfDay == timeOfDay && it.timestamp == timestamp
        } ?: return
        records.remove(rec)
        // If no records left for this broker, drop the broker from the list too
        val remaining = records.filter { it.brokerName == brokerName }
        if (remaining.isEmpty()) brokers.remove(brokerName)
        save()
    }

    fun getRecord(brokerName: String, index: Int): Record? {
        ensureLoaded()
        // The index counts into the newest-first list, so 0 is the broker's latest record.
        return getBrokerRecords(brokerName).getOrNull(index)
    }

    /** Removes the record with this type and id; false when no such record is held. */
    fun softDeleteRecord(type: Int, id: String): Boolean {
        ensureLoaded()
        // Looks up by type and id, so the result does not depend on the order of records.
        val rec = records.firstOrNull { it.type == type && it.id == id } ?: return false
        records.remove(rec)
        // Like deleteRecordByDetails, a broker with no records left leaves the list.
        if (records.none { it.brokerName == rec.brokerName }) brokers.remove(rec.brokerName)
        save()
        return true
    }

    /** Sum of all submissions per number for a given session. */
    fun getSubmittedTotals(timeOfDay: String, date: String): Map<String, Int> {
        ensureLoaded()
        val result = mutableMapOf<String, Int>()
        // Amounts for one number add up across all brokers in the session: records holding
        // ("12",100) and ("12",25) give "12" to 125.
        records.forEach { r ->
            if (r.timeOfDay == timeOfDay && r.date == date) {
                r.items.forEach { (number, amount) ->
                    result[number] = (result[number] ?: 0) + amount
                }
            }
        }
        return result
    }

    fun deleteBroker(brokerName: String) {
        ensureLoaded()
        brokers.remove(brokerName)
        // Removes the name and every record under it, including records whose broker was never on
        // the list.
        records.removeAll { it.brokerName == brokerName }
        save()
    }

    fun deleteRecord(brokerName: String, index: Int) {
        ensureLoaded()
        // Resolves the index against the same newest-first view that getRecord uses, then removes
        // that record from the full list.
        val list = getBrokerRecords(brokerName)
        val rec = list.getOrNull(index) ?: return
        records.remove(rec)

        val remaining = records.filter { it.brokerName == brokerName }
        if (remaining.isEmpty()) {
            brokers.remove(brokerName)
        }
        save()
    }

    /** Clear cache and reload fresh data from SharedPreferences */
    fun forceReload() {
        // Clears the lists before resetting the flag so that ensureLoaded refills empty lists
        // instead of appending to the old ones.
        brokers.clear()
        records.clear()
        loaded = false
        ensureLoaded()
    }

    /** Clear all data and persist the empty state */
    fun clearAll() {
        brokers.clear()
        records.clear()
        // Marked as loaded so that later calls keep the empty lists instead of reading storage
        // again.
        loaded = true
        save()
    }

    /**
     * mutableMapOf keeps insertion order, so numbers stay in first-appearance order:
     * ("12",100),("34",50),("12",25) becomes ("12",125),("34",50).
     */
    private fun mergeByNumber(items: List<Pair<String, Int>>): List<Pair<String, Int>> {
        val map = mutableMapOf<String, Int>()
        items.forEach { (number, amount) ->
            map[number] = (map[number] ?: 0) + amount
        }
        return map.entries.map { it.key to it.value }
    }

    /**
     * Equality covers every field, including the random id, so records.remove matches the exact
     * record found, not others with the same content.
     */
    data class Record(
        val brokerName: String,
        val date: String,
        val timeOfDay: String,
        val items: List<Pair<String, Int>>,
        val total: Int,
        val timestamp: String = "",   // e.g. "14:32:05" — distinguishes duplicate submissions
        val id: String = UUID.randomUUID().toString(),
        val type: Int = 1   // 1: a break submission (the only kind this app writes)
    )
}
